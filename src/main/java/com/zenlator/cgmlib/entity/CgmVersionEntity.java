/*
 * Holds an overall version string plus one VersionEntity per named variant field, each null until
 * assigned.
 */
package com.zenlator.cgmlib.entity;

public class CgmVersionEntity {
    public String version;

    public VersionEntity ini7;
    public VersionEntity ini10;
    public VersionEntity ini14;

    public VersionEntity G7_T01B;
    public VersionEntity G7_T01;
    public VersionEntity G7_T01A;

}
