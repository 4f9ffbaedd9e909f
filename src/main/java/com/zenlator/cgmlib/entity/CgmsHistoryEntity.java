/*
 * One history record parsed from the sensor. The blecomm parser fills it through the
 * CgmHistoryEntity setters, while deviceSn, sensorId, dataStatus and id are public fields left for
 * other code to set. The timestamp is kept both as epoch milliseconds and as a formatted string,
 * and the encrypted payload is kept as Base64 text in data.
 */
package com.zenlator.cgmlib.entity;

import android.util.Log;

import com.zenlator.blecomm.parser.CgmHistoryEntity;
import com.zenlator.cgmlib.utils.Base64Utils;
import com.zenlator.cgmlib.utils.DateUtils;

import java.util.Date;

public class CgmsHistoryEntity implements CgmHistoryEntity {
    public int eventIndex;

    public String deviceTime;
    public int sensorIndex;
    public int eventType;
    public int dataStatus;
    public float eventValue;
    public String data;

    public String deviceSn;

    public long deviceTimeL;
    public String sensorId;
    public int id;

    public CgmsHistoryEntity() {
    }

    @Override
    public void _setDatetime(long datetime) {
        // The parser supplies seconds, so multiplying by 1000 gives milliseconds (90 becomes
        // 90000) in long arithmetic; deviceTime is then the ALL_TIME formatting of that instant,
        // which keeps the two fields consistent.
        deviceTimeL = datetime*1000;
        deviceTime = DateUtils.dateToString(new Date(deviceTimeL), DateUtils.DateFormat.ALL_TIME);
    }

    @Override
    public void _setEventIndex(int eventIndex) {
        this.eventIndex = eventIndex;
    }

    @Override
    public void _setSensorIndex(int sensorIndex) {
        this.sensorIndex = sensorIndex;
    }

    @Override
    public void _setEventType(int eventType) {
        this.eventType = eventType;
    }

    @Override
    public void _setEventValue(float eventValue) {
        this.eventValue = eventValue;
    }

    @Override
    public void _setRawValue(float[] rawValue) {
    }

    @Override
    public void _setEncrypValue(byte[] encrypValue) {
        // data is overwritten on each call and logged at debug level; toString prints it twice,
        // once as encrypStr and once as data.
        data = Base64Utils.encodeBase64(encrypValue);
        Log.d("PARSE", "result : " + data);
    }

    @Override
    public String toString() {
        return "History [" +
                "eventIndex=" + eventIndex +
                ", deviceTime=" + deviceTime +
                ", sensorIndex=" + sensorIndex +
                ", eventType=" + eventType +
                ", dataStatus=" + dataStatus +
                ", eventValue=" + eventValue +
                ", encrypStr='" + data + '\'' +
                ", deviceSn='" + deviceSn + '\'' +
                ", data='" + data + '\'' +
                ']';
    }
}
