/*
 * Plain holder for one engineering-data row: device serial, device time and payload text, which
 * toString prints separated by spaces.
 */
package com.zenlator.cgmlib.entity;

public class EngineeringDataEntity {
    public String deviceSn;
    public String deviceTime;
    public String data;

    @Override
    public String toString() {
        return deviceSn + " " + deviceTime + "    " + data;
    }
}
