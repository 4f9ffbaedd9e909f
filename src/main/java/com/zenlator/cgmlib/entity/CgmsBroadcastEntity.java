/*
 * Receives a parsed broadcast packet from the blecomm parser through the CgmBroadcastEntity
 * setters: the time, state, glucose, primary value and an embedded history record.
 * warmUpRemainTime, remainDays, glucoseTread and glucoseTime have no setter here, so they keep
 * their defaults unless other code assigns them directly.
 */
package com.zenlator.cgmlib.entity;

import com.zenlator.blecomm.parser.CgmBroadcastEntity;
import com.zenlator.blecomm.parser.CgmHistoryEntity;

import java.util.Date;

public class CgmsBroadcastEntity implements CgmBroadcastEntity {
    public long dateTime;
    public int state;
    int primary;
    public int warmUpRemainTime;
    public int remainDays;
    public int glucoseTread;
    public Date glucoseTime;
    public float glucose;
    public CgmsHistoryEntity history;


    public CgmsBroadcastEntity() {
    }

    @Override
    public void _setDatetime(long datetime) {
        this.dateTime = datetime;
    }

    /**
     * The battery level is discarded; no field stores it.
     */
    @Override
    public void _setBattery(int battery) {
    }

    @Override
    public void _setState(int state) {
        this.state = state;
    }

    @Override
    public void _setGlucose(float glucose) {
        this.glucose = glucose;
    }

    @Override
    public void _setPrimary(int primary) {
        this.primary = primary;
    }

    @Override
    public void _setHistory(CgmHistoryEntity history) {
        // The cast requires the parser to pass a CgmsHistoryEntity; any other implementation
        // throws ClassCastException, while null passes through unchanged.
        this.history = (CgmsHistoryEntity) history;
    }

    @Override
    public String toString() {
        return "CgmsBroadcastEntity{" +
                "dateTime=" + dateTime +
                ", state=" + state +
                ", primary=" + primary +
                ", warmUpRemainTime=" + warmUpRemainTime +
                ", remainDays=" + remainDays +
                ", glucoseTread=" + glucoseTread +
                ", glucoseTime=" + glucoseTime +
                ", glucose=" + glucose +
                ", history=" + history +
                '}';
    }
}
