package com.zenlator.cgmlib.inter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.zenlator.cgmlib.entity.CgmEntity;
import com.zenlator.cgmlib.entity.CgmStatusEntity;
import com.zenlator.cgmlib.entity.GlucoseEntity;
import com.zenlator.cgmlib.entity.GlucoseTrendEntity;
import com.zenlator.cgmlib.entity.HistoryEntity;

import java.util.Date;
import java.util.List;

/**
 * Contract for talking to a CGM transmitter. pair, unPair, newSensor and calibration report their
 * outcome through the given Callback rather than a return value. getCgmInfo, getCgmStatus,
 * getHistory and getGlucoseTrends return their results directly. setScanData has two overloads:
 * one takes a ScanResult, the other takes the device, raw scan record and RSSI separately.
 * getGlucoseTrends takes either a reading list or a time range, with the same max and min
 * thresholds.
 */
public interface ICgmComInterface {

    /**
     * Sensor pairing
     *
     * @param userId   Patient user ID.
     * @param deviceSn The serial number of the sensor.
     * @param callback The call back method of data sending or receiving.
     */
    void pair(String userId, String deviceSn, Callback callback);

    /**
     * Unpair.
     *
     * @param callback The call back method of data sending or receiving.
     */
    void unPair(Callback callback);

    /**
     * New sensor.
     *
     * @param isNewSensor Is new sensor.
     * @param endTime     Sensor Installation End Time.
     * @param callback    The call back method of data sending or receiving.
     */
    void newSensor(boolean isNewSensor, Date endTime, Callback callback);

    /**
     * Calibration sensor.
     *
     * @param callback The call back method of data sending or receiving.
     */
    void calibration(float glucose, Date date, Callback callback);

    /**
     * Force to delete the information
     */
    void forceDelete();

    /**
     * Enable or disable the task of writing.
     */
    void setEnabledTask(boolean enable);

    /**
     * Get base cgm data.
     */
    CgmEntity getCgmInfo();

    /**
     * Get cgm status.
     */
    CgmStatusEntity getCgmStatus();

    /**
     * Clear cgm data.
     */
    void clearInfo();

    /**
     * Set device scan result.
     *
     * @param scanResult Device scan result.
     */
    void setScanData(ScanResult scanResult);

    /**
     * Set device scan result.
     */
    void setScanData(BluetoothDevice device, byte[] scanRecord, int rssi);

    /**
     * Enable or disable uploading data.
     */
    void setEnableUploadData(boolean isEnable);

    /**
     * Get history data.
     *
     * @param startTime Task start time.
     * @param endTime   Task end time.
     */
    HistoryEntity getHistory(String deviceSn, Date startTime, Date endTime);

    /**
     * Get glucose trends.
     */
    GlucoseTrendEntity getGlucoseTrends(List<GlucoseEntity> glucoseList, float max, float min);

    /**
     * Get glucose trends.
     *
     * @param startTime Task start time.
     * @param endTime   Task end time.
     * @param max       Maximum threshold.
     * @param min       Minimum threshold.
     */
    GlucoseTrendEntity getGlucoseTrends(Date startTime, Date endTime, float max, float min);

}
