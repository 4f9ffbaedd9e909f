/*
 * Holds the pairing and sensor-tracking state of one transmitter as a plain mutable record:
 * pairing keys and identifiers, serial, MAC, token, user, expiration and a set of integer indexes.
 * Every field is public, so the getters and setters read and write the same storage that callers
 * can also reach directly. The class adds no checks or derived values. The three-argument
 * constructor fills the fields known at pairing time, and the rest stay at Java defaults until
 * they are set.
 */
package com.zenlator.cgmlib.entity;

import java.util.Arrays;

public class TransmitterEntity {
    public int id;
    /**
     * Identifier of access pairing.
     */
    public byte[] accessId;
    /**
     * Encryption key for pairing.
     */
    public byte[] encryptionKey;
    /**
     * Mac address of transmitter.
     */
    public String deviceMac;
    /**
     * The serial number of the transmitter.
     */
    public String deviceSn;
    /**
     * Authentication information.
     */
    public String token;
    /**
     * User ID information.
     */
    public String userId;
    /**
     * Expiration time of the transmitter.
     */
    public int expirationTime;
    /**
     * Current sensor index.
     */
    public int sensorIndex;
    /**
     * Current calibration value index.
     */
    public int eventIndex;
    /**
     * Full calibration value index.
     */
    public int fullEventIndex;
    /**
     * Full sensor index.
     */
    public int fullSensorIndex;
    /**
     * Sensor first time.
     */
    public int sensorFirstTime;
    /**
     * Pairing marker: "new" or "old".
     */
    public String other;

    /**
     * Returns the pairing marker; an object built with the no-argument constructor holds null here
     * until setOther is called.
     */
    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    /**
     * Builds a one-line debug string. Byte arrays go through Arrays.toString, so they print as
     * their element values, such as [1, 2, 3], and a null array prints as null. sensorFirstTime
     * and isSensorInsertError are not included.
     */
    @Override
    public String toString() {
        return "TransmitterEntity{" +
                "id=" + id +
                ", accessId=" + Arrays.toString(accessId) +
                ", encryptionKey=" + Arrays.toString(encryptionKey) +
                ", deviceMac='" + deviceMac + '\'' +
                ", deviceSn='" + deviceSn + '\'' +
                ", token='" + token + '\'' +
                ", userId='" + userId + '\'' +
                ", expirationTime=" + expirationTime +
                ", sensorIndex=" + sensorIndex +
                ", eventIndex=" + eventIndex +
                ", fullEventIndex=" + fullEventIndex +
                ", fullSensorIndex=" + fullSensorIndex +
                ", other=" + other +
                '}';
    }

    /**
     * Is sensor insert error.
     */
    public int isSensorInsertError;

    /**
     * Sets only deviceSn, userId and the marker; id, keys, MAC, token and every index stay 0 or
     * null until their setters or fields are assigned.
     */
    public TransmitterEntity(String deviceSn, String userId, boolean isNewPair) {
        this.deviceSn = deviceSn;
        this.userId = userId;
        // isNewPair true stores "new" and false stores "old"; this constructor produces no other
        // value.
        this.other = isNewPair?"new":"old";
    }

    public TransmitterEntity() {

    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public byte[] getAccessId() {
        return accessId;
    }

    /**
     * Stores the caller's array reference itself, so later changes to that array show through
     * getAccessId and toString.
     */
    public void setAccessId(byte[] accessId) {
        this.accessId = accessId;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(int expirationTime) {
        this.expirationTime = expirationTime;
    }

    public int getSensorIndex() {
        return sensorIndex;
    }

    public void setSensorIndex(int sensorIndex) {
        this.sensorIndex = sensorIndex;
    }

    public int getEventIndex() {
        return eventIndex;
    }

    public void setEventIndex(int eventIndex) {
        this.eventIndex = eventIndex;
    }

    public int getFullEventIndex() {
        return fullEventIndex;
    }

    public void setFullEventIndex(int fullEventIndex) {
        this.fullEventIndex = fullEventIndex;
    }

    public int getFullSensorIndex() {
        return fullSensorIndex;
    }

    public void setFullSensorIndex(int fullSensorIndex) {
        this.fullSensorIndex = fullSensorIndex;
    }
}
