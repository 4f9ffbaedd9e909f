/*
 * Drives history download from the paired test transmitter and checks what the manager stores and
 * announces. The first test queues 24 readings and expects one sync round to request pages, notify
 * listeners once and store each reading's raw bytes. The second feeds error events and watches the
 * status listener and the stored transmitter for the insert-error state. Both use pairedSince from
 * HostTest and count the requests the transmitter received with StatusTest.sent.
 */
package com.zenlator.cgmlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.zenlator.blecomm.controller.CgmController;
import com.zenlator.cgmlib.db.DbManager;
import com.zenlator.cgmlib.entity.CgmStatusEntity;
import com.zenlator.cgmlib.entity.HistoryEntity;
import com.zenlator.cgmlib.utils.Base64Utils;
import com.zenlator.stubs.Transmitter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class HistorySyncTest extends HostTest {

    @Test
    public void pullsPagesUntilCaughtUpAndStoresTheRawData() throws Exception {
        // Starting two hours back puts the 24 readings, 300 s apart, between start + 300 s and
        // about now.
        long start = System.currentTimeMillis() / 1000 - 7200;
        Transmitter transmitter = pairedSince(start);
        for (int i = 1; i <= 24; i++) {
            transmitter.addEvent(7, 5 + i * 0.1f, start + i * 300);
        }
        AtomicInteger told = new AtomicInteger();
        manager.addHistoriesChangeListener(told::incrementAndGet);
        // Counts the requests sent before the scan, so the later check counts only this sync
        // round's.
        int pages = StatusTest.sent(transmitter, CgmController.OP_HISTORY);

        manager.setScanData(transmitter.scanResult(-60));
        idleFor(RECONNECT.plusSeconds(1));
        assertEquals(1, told.get());
        // The 24 readings take three more history requests and three full-history requests, yet
        // the listener fires once.
        assertEquals(pages + 3, StatusTest.sent(transmitter, CgmController.OP_HISTORY));
        assertEquals(3, StatusTest.sent(transmitter, CgmController.OP_FULL_HISTORY));
        HistoryEntity history = manager.getHistory(SN, new Date(start * 1000), new Date());
        assertEquals(1, history.listStartUp.size());
        assertEquals(24, history.listGlucose.size());
        for (int i = 0; i < 24; i++) {
            // Event 0 is the start-up queued by pairTransmitter, so reading i is event i + 1; its
            // raw bytes are stored as Base64.
            assertEquals(Base64Utils.encodeBase64(transmitter.events.get(i + 1).raw), history.listGlucose.get(i).data);
        }
    }

    @Test
    public void fourErrorsWithinTwoHoursMarkAnInsertError() throws Exception {
        long start = System.currentTimeMillis() / 1000 - 5 * 3600;
        Transmitter transmitter = pairedSince(start);
        List<CgmStatusEntity> statuses = new ArrayList<>();
        manager.addCgmStatusChangeListener(statuses::add);
        // Errors at 10, 70, 130 and 190 minutes: any two-hour window holds at most three of them,
        // such as 10 to 130 or 70 to 190, so state 3 must not appear.
        for (int minutes : new int[]{10, 70, 130, 190}) {
            transmitter.addEvent(5, 0, start + minutes * 60);
        }
        transmitter.addEvent(7, 6, start + 200 * 60);
        manager.setScanData(transmitter.scanResult(-60));
        manager.setScanData(transmitter.scanResult(-60));
        idleFor(RECONNECT);
        assertNotEquals(3, statuses.get(statuses.size() - 1).state);

        // Adds errors at 200 and 210 minutes, so 130, 190, 200 and 210 now fall within 80 minutes:
        // four inside two hours.
        for (int minutes : new int[]{200, 210}) {
            transmitter.addEvent(5, 0, start + minutes * 60);
        }
        transmitter.addEvent(7, 6, start + 220 * 60);
        manager.setScanData(transmitter.scanResult(-60));
        idleFor(RECONNECT);
        manager.setScanData(transmitter.scanResult(-60));
        idleFor(RECONNECT);
        // The expected state and flag are checked only after two scan-and-reconnect rounds.
        assertEquals(3, statuses.get(statuses.size() - 1).state);
        assertEquals(1, DbManager.getInstance().getTransmitter().isSensorInsertError);
    }
}
