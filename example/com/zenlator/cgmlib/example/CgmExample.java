/*
 * Runs the library end to end under Robolectric as a host app would. It starts a local cloud
 * server that serves files from stubs/cloud/files, points Constants.API_HOST at it and enables the
 * shadow Bluetooth adapter. It then calls init and pair through CgmManager and prints how each
 * callback answered. Next it writes three days of five-minute readings straight into DbManager,
 * reads them back with getHistory and prints the glucose trends, computed once from the returned
 * list and once from the date range. A log listener registered before the first request counts the
 * lines the library logs.
 */
package com.zenlator.cgmlib.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.zenlator.cgmlib.CgmManager;
import com.zenlator.cgmlib.constants.Constants;
import com.zenlator.cgmlib.db.DbManager;
import com.zenlator.cgmlib.entity.CgmsHistoryEntity;
import com.zenlator.cgmlib.entity.GlucoseTrendEntity;
import com.zenlator.cgmlib.entity.HistoryEntity;
import com.zenlator.cgmlib.inter.Callback;
import com.zenlator.stubs.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host app's part, with Robolectric as the Android host: run with mvn -q -Pexample test.
 */
@RunWith(RobolectricTestRunner.class)
public class CgmExample {
    /**
     * Serial passed to pair, used to store the readings and used again by getHistory to read them
     * back; the two must match for the query to find anything.
     */
    private static final String SN = "AB1234";

    /** What a callback answered, once the main looper has run it. */
    private static String answer(Consumer<Callback> request) throws InterruptedException {
        // A one-element array, so the anonymous callback can hand its outcome back through an
        // effectively-final local.
        String[] answer = new String[1];
        request.accept(new Callback() {
            @Override
            public void onSuccess() {
                answer[0] = "success";
            }

            @Override
            public void onFailure(int type) {
                answer[0] = "failure " + type;
            }
        });
        // Idles up to 500 times, 10 ms apart (about five seconds), and stops as soon as either
        // callback has written; if neither writes, the method returns null.
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            // Runs what the library has posted to the main looper, so callbacks delivered there
            // can fire while this thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer[0];
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The try-with-resources block closes the server when run ends, even if a step throws.
        try (CloudServer cloud = new CloudServer(new File("stubs/cloud/files"), "1.0.2")) {
            // Set before init, so the library's requests built from API_HOST reach the local
            // server.
            Constants.API_HOST = cloud.url();
            // CommandsTest shows commands answering failure 4 while the adapter is disabled.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            CgmManager manager = CgmManager.getInstance();
            AtomicInteger logLines = new AtomicInteger();
            manager.setLogListener(true, (level, line) -> logLines.incrementAndGet());
            manager.addCgmStatusChangeListener(status -> System.out.println("status: " + status));

            System.out.println("init: " + answer(callback -> manager.init(app, "app-secret-4", callback))
                    + " (the cloud stand-in's licence check refuses every app; nothing here passes it)");
            System.out.println("pair: " + answer(callback -> manager.pair("user-1", SN, callback)));

            // Local midnight three days back, so the 864 readings end just before today's
            // midnight.
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, -3);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            Date begin = day.getTime();
            List<CgmsHistoryEntity> readings = new ArrayList<>();
            // 3 × 288 = 864 readings, because a day holds 288 five-minute slots.
            for (int i = 0; i < 3 * 288; i++) {
                CgmsHistoryEntity reading = new CgmsHistoryEntity();
                // Event indices count from 1, and all readings share sensor index 1. Event type 7
                // is also the type GlucoseTrendsTest stores for its readings.
                reading._setEventIndex(i + 1);
                reading._setSensorIndex(1);
                reading._setEventType(7);
                // A daily sine wave plus a small i % 7 ripple, rounded to whole tenths and divided
                // by 10. For example, i = 0 gives round(70)/10 = 7.0, and i = 72 (06:00, where the
                // sine is 1, ripple 2) gives round(107)/10 = 10.7.
                reading._setEventValue(Math.round(70 + 35 * Math.sin(i * 2 * Math.PI / 288) + (i % 7)) / 10f);
                // Seconds since the epoch: begin in ms / 1000, plus 300 s per index.
                reading._setDatetime(begin.getTime() / 1000 + i * 300L);
                readings.add(reading);
            }
            DbManager.getInstance().addHistory(readings, SN, begin.getTime());
            // Exactly three days after begin, in milliseconds.
            Date end = new Date(begin.getTime() + 3 * 24 * 3600 * 1000L);

            HistoryEntity history = manager.getHistory(SN, begin, end);
            // get(0) and the last-element lookup throw if getHistory returned no readings.
            System.out.println("history: " + history.listGlucose.size() + " glucose readings from "
                    + history.listGlucose.get(0).deviceTime + " (" + history.listGlucose.get(0).glucose + " mmol/L) to "
                    + history.listGlucose.get(history.listGlucose.size() - 1).deviceTime + ", stored range "
                    + manager.getGlucoseDateRange());
            // Both forms get the same 3.9 and 10 limits, so the two printed lines can be compared.
            print("trends of the history", manager.getGlucoseTrends(history.listGlucose, 3.9f, 10f));
            print("trends of the period", manager.getGlucoseTrends(begin, end, 3.9f, 10f));
            System.out.println("log: the library logged " + logLines.get() + " lines");
        }
    }

    /**
     * dailyPrctile50 is indexed by five-minute slot of the day: 0 is 00:00, and 144 is 12:00 (144
     * × 5 = 720 minutes). It is null for less than a full day of data, as GlucoseTrendsTest
     * checks.
     */
    private static void print(String title, GlucoseTrendEntity trend) {
        System.out.printf("%s: mean %.2f mmol/L, LBGI %.2f, below %.1f%%, in range %.1f%%, above %.1f%%, HbA1c %.2f%%,"
                        + " median at 00:00 %.1f and at 12:00 %.1f%n", title, trend.mbg, trend.lbgi, trend.lpt, trend.mpt,
                trend.hpt, trend.hba1c, trend.dailyPrctile50[0], trend.dailyPrctile50[144]);
    }
}
