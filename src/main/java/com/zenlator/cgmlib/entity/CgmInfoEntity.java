/*
 * Receives device information from the blecomm parser. The parser calls each _set method through
 * the CgmDeviceEntity interface, and each method stores its argument unchanged in the matching
 * public field for callers to read afterwards. Each field keeps its default of null or 0 until the
 * parser has called its setter.
 */
package com.zenlator.cgmlib.entity;

import com.zenlator.blecomm.parser.CgmDeviceEntity;

public class CgmInfoEntity implements CgmDeviceEntity {
    public String sn;
    public int endian;
    public int deviceType;
    public int model;
    public String edition;
    public int capacity;

    public CgmInfoEntity() {
    }

    @Override
    public void _setSn(String sn) {
        this.sn = sn;
    }

    @Override
    public void _setEndian(int endian) {
        this.endian = endian;
    }

    @Override
    public void _setDeviceType(int type) {
        this.deviceType = type;
    }

    @Override
    public void _setModel(int model) {
        this.model = model;
    }

    @Override
    public void _setEdition(String edition) {
        this.edition = edition;
    }

    @Override
    public void _setCapacity(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public String toString() {
        return "CgmInfoEntity{" +
                "sn='" + sn + '\'' +
                ", endian=" + endian +
                ", deviceType=" + deviceType +
                ", model=" + model +
                ", edition='" + edition + '\'' +
                ", capacity=" + capacity +
                '}';
    }
}
