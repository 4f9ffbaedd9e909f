package com.zenlator.blecomm.parser;

/**
 * Stand-in (see README): a transmitter's broadcast that CgmParser fills.
 */
public interface CgmBroadcastEntity {
    void _setDatetime(long datetime);

    void _setBattery(int battery);

    void _setState(int state);

    void _setGlucose(float glucose);

    void _setPrimary(int primary);

    void _setHistory(CgmHistoryEntity history);
}
