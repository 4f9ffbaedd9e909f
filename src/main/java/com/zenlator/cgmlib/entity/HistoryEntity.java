/*
 * Groups history rows into five GlucoseEntity lists by record kind; each list is null until
 * assigned.
 */
package com.zenlator.cgmlib.entity;

import java.util.List;

public class HistoryEntity {
    public List<GlucoseEntity> listCalibration;
    public List<GlucoseEntity> listStartUp;
    public List<GlucoseEntity> listExpired;
    public List<GlucoseEntity> listGlucose;
    public List<GlucoseEntity> listError;
}
