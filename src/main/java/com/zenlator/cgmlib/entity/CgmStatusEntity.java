/*
 * Snapshot of a sensor's live status: pairing validity, event index, state, warm-up and remaining
 * time, trend values and the latest glucose reading with its time. equals compares these by value,
 * and compares glucoseTime by its millisecond timestamp rather than by Date identity.
 */
package com.zenlator.cgmlib.entity;

import java.util.Date;
import java.util.Objects;

public class CgmStatusEntity {
    public int eventIndex;
    public int state;
    public int warmUpRemainTime;
    public int remainHour;
    public int glucoseTreadType;
    public Date glucoseTime;
    public float glucose;
    public float glucoseTread;
    public boolean pairingValid = false;

    /**
     * Arguments are stored as given; realtimeGlucose goes into glucose, and glucoseTime may be
     * null, which equals handles.
     */
    public CgmStatusEntity(boolean pairingValid, int eventIndex, int state, int warmUpRemainTime, int remainHour, int glucoseTreadType, Date glucoseTime, float realtimeGlucose, float glucoseTread) {
        this.pairingValid = pairingValid;
        this.state = state;
        this.warmUpRemainTime = warmUpRemainTime;
        this.remainHour = remainHour;
        this.glucoseTreadType = glucoseTreadType;
        this.glucoseTime = glucoseTime;
        this.glucose = realtimeGlucose;
        this.glucoseTread = glucoseTread;
        this.eventIndex = eventIndex;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof CgmStatusEntity)) return false;
        CgmStatusEntity that = (CgmStatusEntity) object;

        // Despite its name, changed is true when the two times match: both are non-null with equal
        // milliseconds, or both are null. If exactly one is null, it is false.
        boolean changed = false;
        if (glucoseTime != null && that.glucoseTime != null) {
            changed = ((glucoseTime.getTime() == that.glucoseTime.getTime()));
        } else if ((glucoseTime == null && that.glucoseTime != null) || (glucoseTime != null && that.glucoseTime == null)) {
            changed = false;
        } else {
            changed = true;
        }

        // pairingValid and glucoseTread are left out, so two statuses that differ only in those
        // fields compare equal.
        return this.eventIndex == that.eventIndex && this.state == that.state && this.warmUpRemainTime == that.warmUpRemainTime
                && this.remainHour == that.remainHour && this.glucoseTreadType == that.glucoseTreadType
                && Float.compare(that.glucose, glucose) == 0 && changed;
    }

    /**
     * Omits eventIndex, pairingValid and glucoseTread; every field hashed here is also compared by
     * equals, and Date hashes by its time, so equal objects still produce equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(state, warmUpRemainTime, remainHour, glucoseTreadType, glucoseTime, glucose);
    }

    @Override
    public String toString() {
        return "pairingValid=" + pairingValid + ",state=" + state + ", warmUpRemainTime=" + warmUpRemainTime +
                ", remainHour=" + remainHour + ", glucoseTread=" + glucoseTreadType + ", glucoseTime=" + glucoseTime +
                ", glucose=" + glucose + '}';
    }
}
