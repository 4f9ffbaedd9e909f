/*
 * Plain glucose row with every value kept as a string; toString prints the serial, time and data
 * but leaves out sensorId and glucose.
 */
package com.zenlator.cgmlib.entity;

public class GlucoseEntity {
    public String sensorId;
    public String glucose;
    public String deviceTime;
    public String data;
    public String deviceSn;

    @Override
    public String toString() {
        return deviceSn + " " + deviceTime + "    " + data;
    }
}
