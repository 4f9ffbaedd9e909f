/*
 * Checks how stored history records not yet sent reach the local cloud server, once by the
 * manager's own timer and once by the alarm that WarmLockBradcastReceiver schedules. Each upload
 * is judged on both ends: the server's records list grows and DbManager's raw history list
 * empties.
 */
package com.zenlator.cgmlib;

import static com.zenlator.cgmlib.HistoryQueryTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.IntentFilter;

import com.zenlator.cgmlib.constants.Constants;
import com.zenlator.cgmlib.cron.WarmLockBradcastReceiver;
import com.zenlator.cgmlib.db.DbManager;
import com.zenlator.cgmlib.entity.CgmsHistoryEntity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class UploadTest extends HostTest {

    /** Records with the raw data of full-history pages, not sent yet. */
    private void storeUnsent(int first, int count) {
        List<CgmsHistoryEntity> records = new ArrayList<>();
        for (int i = first; i < first + count; i++) {
            // Records are five minutes apart: storeUnsent(3, 1) stores index 3 at
            // 1_790_000_900_000 ms with raw bytes {3, 1, 2, 3}.
            CgmsHistoryEntity record = record(i, 7, 6.0f, 1_790_000_000_000L + i * 300_000L);
            record._setEncrypValue(new byte[]{(byte) i, 1, 2, 3});
            records.add(record);
        }
        DbManager.getInstance().addHistory(records, SN, 1_790_000_000_000L);
    }

    @Test
    public void timerPostsUnsentRecordsAndMarksThemSent() throws Exception {
        manager.init(app, "secret4", new Heard());
        storeUnsent(1, 3);
        waitFor(() -> cloud.records.size() == 3);
        // An empty raw history list means each posted record was marked sent.
        waitFor(() -> DbManager.getInstance().getRawHistoryList().isEmpty());
        JSONObject record = cloud.records.get(0);
        assertEquals(SN, record.getString("deviceSn"));
        assertEquals("AwECAw==", record.getString("data"));
    }

    @Test
    public void alarmPostsOnceAndNothingWhileUploadIsDisabled() throws Exception {
        initRefused();
        ((Timer) field(manager, "mTaskTimer")).cancel();
        storeUnsent(1, 2);
        WarmLockBradcastReceiver receiver = new WarmLockBradcastReceiver();
        app.registerReceiver(receiver, new IntentFilter(Constants.LOCK_ACTION), Context.RECEIVER_NOT_EXPORTED);
        receiver.startTask(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor(() -> cloud.records.size() == 2 && DbManager.getInstance().getRawHistoryList().isEmpty());

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor(() -> true);
        manager.setEnableUploadData(false);
        storeUnsent(3, 1);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor(() -> true);
        // Record 3 was stored after upload was disabled, so the count stays at the first firing's
        // 2.
        assertEquals(2, cloud.records.size());
        // Disabling upload does not stop the alarm from being scheduled again.
        assertTrue(alarms.peekNextScheduledAlarm() != null);
    }
}
