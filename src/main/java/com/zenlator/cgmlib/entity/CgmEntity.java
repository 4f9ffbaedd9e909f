/*
 * Plain record of one CGM device, holding its serial number, whether it is paired and whether its
 * task is enabled; toString prints all three.
 */
package com.zenlator.cgmlib.entity;

public class CgmEntity {
    public String deviceSn;
    public boolean isPair;
    public boolean enableTask;

    public CgmEntity(String deviceSn, boolean isPair, boolean enableTask) {
        this.deviceSn = deviceSn;
        this.isPair = isPair;
        this.enableTask = enableTask;
    }

    @Override
    public String toString() {
        return "SN：'" + deviceSn + '\'' +
                ", hasPair :" + isPair +
                ", enableTask  =" + enableTask ;
    }
}
