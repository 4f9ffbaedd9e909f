package com.zenlator.cgmlib.entity;

/**
 * One downloadable file of a CgmVersionEntity.
 */
public class VersionEntity {
}
