/*
 * Stores history records straight through DbManager for two serials and checks how
 * CgmManager.getHistory sorts them into lists by event type and filters them by serial and time.
 * record builds each entry, the test writes them and queries with and without a serial, and the
 * glucose and times helpers turn the returned GlucoseEntity lists into strings for comparison. The
 * last check reads the overall date range of the stored data.
 */
package com.zenlator.cgmlib;

import static org.junit.Assert.assertEquals;

import com.zenlator.cgmlib.db.DbManager;
import com.zenlator.cgmlib.entity.CgmsHistoryEntity;
import com.zenlator.cgmlib.entity.GlucoseEntity;
import com.zenlator.cgmlib.entity.HistoryEntity;
import com.zenlator.cgmlib.utils.DateUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class HistoryQueryTest extends HostTest {
    private static final long MINUTE = 60_000L;

    /**
     * Takes the time in milliseconds but stores seconds, so 90_500 ms becomes 90; the sensor index
     * is always 1.
     */
    static CgmsHistoryEntity record(int index, int type, float value, long millis) {
        CgmsHistoryEntity record = new CgmsHistoryEntity();
        record._setEventIndex(index);
        record._setSensorIndex(1);
        record._setEventType(type);
        record._setEventValue(value);
        record._setDatetime(millis / 1000);
        return record;
    }

    @Test
    public void groupsStoredRecordsByKindWithinInclusiveBounds() {
        // Init runs first, through the refused licence, as the host would call it before anything
        // is stored.
        initRefused();
        long t0 = DateUtils.stringToDate("2026-12-01 08:00:00", DateUtils.DateFormat.ALL_TIME).getTime();
        // The assertions below show where each type lands: 7 and 8 in listGlucose, 14 in
        // listCalibration, 0 in listStartUp, 5 in listError and 6 in listExpired. Type 4 at t0 +
        // 25 minutes is in none of the checked lists, and the reading two days later falls outside
        // the query.
        DbManager.getInstance().addHistory(Arrays.asList(
                record(1, 0, 0, t0),
                record(2, 7, 5.5f, t0 + 5 * MINUTE),
                record(3, 8, 6.0f, t0 + 10 * MINUTE),
                record(4, 14, 6.2f, t0 + 15 * MINUTE),
                record(5, 5, 0, t0 + 20 * MINUTE),
                record(6, 4, 30, t0 + 25 * MINUTE),
                record(7, 6, 0, t0 + 30 * MINUTE),
                record(8, 7, 9.0f, t0 + 2880 * MINUTE)), SN, t0);
        // A reading for a second serial at the same minute as the 5.5 reading, so the serial
        // filter has something to exclude.
        DbManager.getInstance().addHistory(Collections.singletonList(record(1, 7, 4.0f, t0 + 5 * MINUTE)), "ZZ9999", t0);

        // Both bounds are inclusive: the start-up at exactly t0 and the expiry at exactly t0 + 30
        // minutes are returned.
        HistoryEntity history = manager.getHistory(SN, new Date(t0), new Date(t0 + 30 * MINUTE));
        assertEquals(Arrays.asList("5.5", "6.0"), glucose(history.listGlucose));
        assertEquals(Collections.singletonList("6.2"), glucose(history.listCalibration));
        assertEquals(Collections.singletonList("2026-12-01 08:00:00"), times(history.listStartUp));
        assertEquals(Collections.singletonList("2026-12-01 08:20:00"), times(history.listError));
        assertEquals(Collections.singletonList("2026-12-01 08:30:00"), times(history.listExpired));

        // A null serial reads every device. Ending one millisecond before t0 + 10 minutes drops
        // the 6.0 reading and keeps both readings at t0 + 5 minutes.
        HistoryEntity everyDevice = manager.getHistory(null, new Date(t0), new Date(t0 + 10 * MINUTE - 1));
        assertEquals(Arrays.asList("5.5", "4.0"), glucose(everyDevice.listGlucose));

        // The range runs from t0, the start-up record, to the reading 2880 minutes (two days)
        // later.
        assertEquals(Arrays.asList("2026-12-01 08:00:00", "2026-12-03 08:00:00"), manager.getGlucoseDateRange());
    }

    private static List<String> glucose(List<GlucoseEntity> list) {
        List<String> values = new ArrayList<>();
        for (GlucoseEntity entity : list) {
            values.add(entity.glucose);
        }
        return values;
    }

    private static List<String> times(List<GlucoseEntity> list) {
        List<String> values = new ArrayList<>();
        for (GlucoseEntity entity : list) {
            values.add(entity.deviceTime);
        }
        return values;
    }
}
