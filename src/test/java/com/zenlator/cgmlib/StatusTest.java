/*
 * Checks the status the manager reports from a paired transmitter's advertisements. Each test puts
 * events or a clock offset into the simulated transmitter, feeds its scan result to the manager
 * and reads what the status listener collected. sent counts the commands the transmitter received,
 * which shows what the app sent or left out.
 */
package com.zenlator.cgmlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenlator.blecomm.controller.CgmController;
import com.zenlator.cgmlib.entity.CgmStatusEntity;
import com.zenlator.stubs.Transmitter;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatusTest extends HostTest {
    /**
     * Filled by the status listener and cleared before each advertisement, so that a read sees
     * only the statuses caused by that advertisement.
     */
    private final List<CgmStatusEntity> statuses = Collections.synchronizedList(new ArrayList<>());

    private CgmStatusEntity advertise(Transmitter transmitter) {
        statuses.clear();
        manager.setScanData(transmitter.scanResult(-60));
        idleFor(RECONNECT);
        return statuses.isEmpty() ? null : statuses.get(statuses.size() - 1);
    }

    static int sent(Transmitter transmitter, int op) {
        int count = 0;
        for (byte[] packet : transmitter.received) {
            // The opcode is the first two bytes, little-endian: a packet starting 0x05, 0x01
            // counts as op 0x0105, which is 261.
            if (((packet[0] & 0xFF) | (packet[1] & 0xFF) << 8) == op) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void reportsGlucoseTimeRemainingHoursAndTrend() throws Exception {
        Transmitter transmitter = paired();
        manager.addCgmStatusChangeListener(statuses::add);
        long now = transmitter.clock();
        for (int i = 0; i < 4; i++) {
            // Four readings five minutes apart (6.5, 7.0, 7.5 and 8.0), the last at now; the
            // broadcast carries only the latest, so glucose is 8.0.
            transmitter.addEvent(7, 6.5f + 0.5f * i, now - (3 - i) * 300);
        }
        advertise(transmitter);

        // Only the report of this second advertisement is checked.
        statuses.clear();
        manager.setScanData(transmitter.device, transmitter.advertisement(), -60);
        idleFor(Duration.ofSeconds(2));
        CgmStatusEntity status = statuses.get(0);
        assertEquals(8.0f, status.glucose, 0);
        assertEquals(now * 1000, status.glucoseTime.getTime());
        assertEquals(0, status.state);
        // 336 hours is 14 days, the simulated transmitter's default expirationDays.
        assertEquals(336, status.remainHour);
        assertEquals(3, status.glucoseTreadType);
        assertSame(status, manager.getCgmStatus());
    }

    @Test
    public void reportsWarmUpNewAndExpiredStates() throws Exception {
        Transmitter transmitter = paired();
        manager.addCgmStatusChangeListener(statuses::add);
        transmitter.addEvent(4, 30, transmitter.clock());
        CgmStatusEntity warmUp = advertise(transmitter);
        assertEquals(5, warmUp.state);
        assertEquals(30, warmUp.warmUpRemainTime);

        transmitter.addEvent(4, -1, transmitter.clock());
        assertEquals(4, advertise(transmitter).state);
        // With a pairing this recent, the new sensor is reported but not confirmed by the app;
        // compare the last test.
        assertEquals(0, sent(transmitter, CgmController.OP_NEW_SENSOR));

        transmitter.addEvent(6, 0, transmitter.clock());
        CgmStatusEntity expired = advertise(transmitter);
        assertEquals(6, expired.state);
        assertEquals(0, expired.remainHour);
    }

    @Test
    public void setsAClockMoreThanAMinuteOffInsteadOfReporting() throws Exception {
        Transmitter transmitter = paired();
        manager.addCgmStatusChangeListener(statuses::add);
        transmitter.clockOffset = -30;
        assertTrue(advertise(transmitter) != null);
        assertEquals(-30, transmitter.clockOffset);

        transmitter.clockOffset = -120;
        assertEquals(null, advertise(transmitter));
        // The transmitter stores the sent time minus the phone's now as its offset, so a correct
        // set leaves 0, with 1 second allowed for the clock ticking.
        assertTrue(Math.abs(transmitter.clockOffset) <= 1);
    }

    @Test
    public void confirmsANewSensorByItselfAfterFifteenDaysAtMostFiveTimes() throws Exception {
        Transmitter transmitter = pairedSince(System.currentTimeMillis() / 1000 - 16 * 24 * 3600);
        transmitter.addEvent(4, -1, transmitter.clock());
        for (int i = 0; i < 6; i++) {
            manager.setScanData(transmitter.scanResult(-60));
        }
        idleFor(RECONNECT);
        // Six advertisements of the same unconfirmed sensor, but only five confirmations are sent.
        assertEquals(5, sent(transmitter, CgmController.OP_NEW_SENSOR));
    }
}
