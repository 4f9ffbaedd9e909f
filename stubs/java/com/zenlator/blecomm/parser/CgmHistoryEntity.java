package com.zenlator.blecomm.parser;

/**
 * Stand-in (see README): a history record that CgmParser fills.
 */
public interface CgmHistoryEntity {
    void _setDatetime(long datetime);

    void _setEventIndex(int eventIndex);

    void _setSensorIndex(int sensorIndex);

    void _setEventType(int eventType);

    void _setEventValue(float eventValue);

    void _setRawValue(float[] rawValue);

    void _setEncrypValue(byte[] encrypValue);
}
