package com.zenlator.blecomm.parser;

/**
 * Stand-in (see README): a transmitter's device information that CgmParser fills.
 */
public interface CgmDeviceEntity {
    void _setSn(String sn);

    void _setEndian(int endian);

    void _setDeviceType(int type);

    void _setModel(int model);

    void _setEdition(String edition);

    void _setCapacity(int capacity);
}
