/*
 * Declares the storage contract for sensor history: implementations add, update, delete and check
 * saved CgmsHistoryEntity rows, and return them either as GlucoseEntity lists or filtered by
 * device serial and sensor index, along with sensor start time and insertion-error queries.
 */
package com.zenlator.cgmlib.db.inter;

import com.zenlator.cgmlib.entity.CgmsHistoryEntity;
import com.zenlator.cgmlib.entity.GlucoseEntity;
import com.zenlator.cgmlib.mode.CgmMode;

import java.util.List;

public interface ICgmHistoryService {
    public void addHistory(CgmsHistoryEntity info);

    public void updateHistory(CgmsHistoryEntity info);

    public void deleteAllHistory();

    public boolean isExistHistory(CgmsHistoryEntity info);

    public List<GlucoseEntity> getHistoryList();

    List<GlucoseEntity> getRawHistoryList();

    public List<CgmsHistoryEntity> getCurDeviceHistoryList(String deviceSn, int sensorIndex);

    public boolean isSensorInsertError(CgmMode mode);

    long getSensorStartTime(String deviceSn, int sensorIndex);
}
