/*
 * Stores readings at five-minute slots from a fixed local midnight and reads them back through
 * getHistory. It then checks that getGlucoseTrends gives the same results from the list and from
 * the date range. One test covers less than a day of data and the other two full days.
 */
package com.zenlator.cgmlib;

import static com.zenlator.cgmlib.HistoryQueryTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenlator.cgmlib.db.DbManager;
import com.zenlator.cgmlib.entity.CgmsHistoryEntity;
import com.zenlator.cgmlib.entity.GlucoseEntity;
import com.zenlator.cgmlib.entity.GlucoseTrendEntity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GlucoseTrendsTest extends HostTest {
    /**
     * One slot is 300000 ms, and a day is 288 slots, or 86400000 ms.
     */
    private static final long SLOT = 5 * 60_000L;
    private static final long DAY = 288 * SLOT;

    private long midnight() {
        Calendar calendar = Calendar.getInstance();
        // A fixed day, so every run sees the same day boundaries.
        calendar.set(2026, Calendar.NOVEMBER, 2, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private List<GlucoseEntity> store(List<CgmsHistoryEntity> records) {
        DbManager.getInstance().addHistory(records, SN, midnight());
        // Reads back three days from midnight, more than either test stores.
        return manager.getHistory(SN, new Date(midnight()), new Date(midnight() + 3 * DAY)).listGlucose;
    }

    @Test
    public void lessThanOneDayKeepsMeanLbgiAndTimeInRangeAtZero() {
        initRefused();
        List<CgmsHistoryEntity> records = new ArrayList<>();
        double sum = 0;
        for (int i = 0; i < 12; i++) {
            // Twelve readings, from 5.0 to 10.5 in steps of 0.5, fill slots 100 to 111 of day one.
            records.add(record(i + 1, 7, 5 + i * 0.5f, midnight() + (100 + i) * SLOT));
            sum += 5 + i * 0.5;
        }
        List<GlucoseEntity> list = store(records);

        for (GlucoseTrendEntity trend : new GlucoseTrendEntity[]{manager.getGlucoseTrends(list, 3.9f, 10f),
                manager.getGlucoseTrends(new Date(midnight()), new Date(midnight() + DAY), 3.9f, 10f)}) {
            assertEquals(0, trend.mbg, 0);
            assertEquals(0, trend.lbgi, 0);
            assertEquals(0, trend.lpt + trend.mpt + trend.hpt, 0);
            assertNull(trend.dailyPrctile50);
            // Only HbA1c is filled, from the mean: the sum is 93, the mean 7.75, and (7.75 × 18 +
            // 46.7) / 28.7 ≈ 6.4878.
            assertEquals((sum / 12 * 18 + 46.7) / 28.7, trend.hba1c, 1e-6);
        }
    }

    @Test
    public void fullDaysAreComputedFromTheClampedReadings() {
        initRefused();
        // day 1: 1.0 (clamped to 2) then 8.0; day 2: 4.0 then 30.0 (clamped to 25)
        List<CgmsHistoryEntity> records = new ArrayList<>();
        float[][] halves = {{1.0f, 8.0f}, {4.0f, 30.0f}};
        for (int day = 0; day < 2; day++) {
            for (int slot = 0; slot < 288; slot++) {
                // slot / 144 picks the first value for slots 0–143 and the second for 144–287.
                // Indices run from 1 to 576 across both days.
                records.add(record(day * 288 + slot + 1, 7, halves[day][slot / 144],
                        midnight() + day * DAY + slot * SLOT));
            }
        }
        List<GlucoseEntity> list = store(records);

        for (GlucoseTrendEntity trend : new GlucoseTrendEntity[]{manager.getGlucoseTrends(list, 3.9f, 10f),
                manager.getGlucoseTrends(new Date(midnight()), new Date(midnight() + 2 * DAY), 0, 0)}) {
            // Clamped values 2, 8, 4 and 25, each filling half a day, give (2 + 8 + 4 + 25) / 4 =
            // 9.75.
            assertEquals(9.75, trend.mbg, 1e-9);
            assertEquals(12.7458, trend.lbgi, 1e-4);
            // Only the 2s fall below 3.9, so 25% are low. The 8s and 4s make 50% in range, and the
            // 25s make 25% high.
            assertEquals(25, trend.lpt, 1e-9);
            assertEquals(50, trend.mpt, 1e-9);
            assertEquals(25, trend.hpt, 1e-9);
            // (9.75 × 18 + 46.7) / 28.7 = 222.2 / 28.7 ≈ 7.74216.
            assertEquals(7.74216, trend.hba1c, 1e-5);
            // Slot 10 sees 2 and 4, so the median is 3. Slot 200 sees 8 and 25, so the median is
            // 16.5. The 10th percentile at slot 10 is 2, and the 90th at slot 200 is 25.
            assertEquals(3.0, trend.dailyPrctile50[10], 1e-9);
            assertEquals(16.5, trend.dailyPrctile50[200], 1e-9);
            assertEquals(2.0, trend.dailyPrctile10[10], 1e-9);
            assertEquals(25.0, trend.dailyPrctile90[200], 1e-9);
        }
    }
}
