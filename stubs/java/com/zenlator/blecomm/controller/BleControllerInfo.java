package com.zenlator.blecomm.controller;

/**
 * Stand-in (see README): a transmitter seen in an advertisement, handed to the DiscoveredCallback.
 */
public class BleControllerInfo {
    public final String mac;
    public final String sn;
    public final int rssi;

    public BleControllerInfo(String mac, String sn, int rssi) {
        this.mac = mac;
        this.sn = sn;
        this.rssi = rssi;
    }
}
