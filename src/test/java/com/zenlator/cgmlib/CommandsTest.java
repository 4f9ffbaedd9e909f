/*
 * Tests CgmManager's unPair, newSensor and calibration against a simulated Transmitter. It checks
 * the failure code each unmet precondition gives and what the transmitter receives. The helpers
 * wrap a command in a Heard and read its last outcome, "success" or "failure N". Many tests pair,
 * restart the manager so it reloads the stored transmitter, and feed an advertisement through
 * setScanData before a command can finish. The tests share state through the DbManager transmitter
 * record, files under FileUtils.getPath, and the Transmitter's received packets and events.
 */
package com.zenlator.cgmlib;

import static com.zenlator.cgmlib.StatusTest.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Environment;

import com.zenlator.blecomm.controller.CgmController;
import com.zenlator.cgmlib.db.DbManager;
import com.zenlator.cgmlib.entity.CgmStatusEntity;
import com.zenlator.cgmlib.entity.TransmitterEntity;
import com.zenlator.cgmlib.mode.CgmMode;
import com.zenlator.cgmlib.utils.FileUtils;
import com.zenlator.cgmlib.utils.SPUtils;
import com.zenlator.stubs.Transmitter;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

public class CommandsTest extends HostTest {

    /**
     * Commands checked while the adapter is off answer failure 4.
     */
    private void bluetooth(boolean enabled) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
    }

    /**
     * Reads the outcome straight after the call, with no idling, so the tests use it only where
     * the answer is a refusal.
     */
    private String unPair() {
        Heard heard = new Heard();
        manager.unPair(heard);
        return heard.last();
    }

    /**
     * The sensor time is always now.
     */
    private String newSensor(boolean isNew) {
        Heard heard = new Heard();
        manager.newSensor(isNew, new Date(), heard);
        return heard.last();
    }

    /**
     * The value 6.2 is fixed; calibrationWaitsForSixHoursOfSensor checks that it reaches the
     * transmitter.
     */
    private String calibration() {
        Heard heard = new Heard();
        manager.calibration(6.2f, new Date(), heard);
        return heard.last();
    }

    /** The host restarts: the stored transmitter comes back, the licence refuses again. */
    private void restartRestored(boolean authorised) throws Exception {
        restartManager();
        initRefused();
        // Without authorise, the restored manager refuses commands with failure 13, as
        // unPairChecksThenUnbondsAndForgetsTheTransmitter shows.
        if (authorised) {
            authorise();
        }
    }

    /** A command of a restored manager waits for the transmitter's next advertisement. */
    private Heard whenAdvertised(Transmitter transmitter, Consumer<Heard> command) {
        // The command is issued first, so it is already pending when the scan result arrives.
        Heard heard = new Heard();
        command.accept(heard);
        manager.setScanData(transmitter.scanResult(-60));
        // Blocks until the pending command has answered either way.
        waitFor(() -> heard.last() != null);
        return heard;
    }

    @Test
    public void unPairChecksThenUnbondsAndForgetsTheTransmitter() throws Exception {
        initRefused();
        // With init refused and nothing paired, unPair answers 11.
        assertEquals("failure 11", unPair());
        Transmitter transmitter = paired();
        restartRestored(false);
        // The transmitter is restored but not authorised, which gives 13.
        assertEquals("failure 13", unPair());
        authorise();
        bluetooth(false);
        // Authorised but with the adapter off gives 4, so authorisation is checked before
        // Bluetooth.
        assertEquals("failure 4", unPair());
        bluetooth(true);

        // Because Heard is a Callback, manager::unPair fits as Consumer<Heard>. On success, the
        // in-memory info, the stored record and the bond are all gone.
        assertEquals("success", whenAdvertised(transmitter, manager::unPair).last());
        assertNull(manager.getCgmInfo());
        assertNull(DbManager.getInstance().getTransmitter());
        assertTrue(!transmitter.isBonded());
    }

    @Test
    public void unPairCountsAFailedVerifyAsUnbonded() throws Exception {
        Transmitter transmitter = paired();
        // A chained assignment sets all three fields to null, so verification fails on reconnect.
        transmitter.hostAddress = transmitter.id = transmitter.key = null;
        Heard heard = new Heard();
        manager.unPair(heard);
        // Lets the RECONNECT delay pass so the command can run at all. Even with verification
        // failing, the test expects success and a removed record.
        idleFor(RECONNECT);
        waitFor(() -> heard.last() != null);
        assertEquals("success", heard.last());
        assertNull(DbManager.getInstance().getTransmitter());
    }

    @Test
    public void newSensorAndCalibrationCheckInitBluetoothTransmitterAndTask() throws Exception {
        // Before init, both commands answer 13. Then 4 with Bluetooth off even though nothing is
        // paired, then 11, then 12, so the checks go init, Bluetooth, transmitter, task.
        assertEquals("failure 13", newSensor(true));
        assertEquals("failure 13", calibration());
        initRefused();
        authorise();
        bluetooth(false);
        assertEquals("failure 4", newSensor(true));
        assertEquals("failure 4", calibration());
        bluetooth(true);
        assertEquals("failure 11", newSensor(true));
        assertEquals("failure 11", calibration());
        // The first argument is a seconds timestamp 1800 s (30 minutes) before now.
        pairTransmitter(System.currentTimeMillis() / 1000 - 1800, true);
        manager.setEnabledTask(false);
        assertEquals("failure 12", newSensor(true));
        assertEquals("failure 12", calibration());
    }

    @Test
    public void newSensorSendsTheSettingsFileBeforeTheConfirmThatClearsAnInsertError() throws Exception {
        Transmitter transmitter = paired();
        File settings = new File(FileUtils.getPath(app, "settings14.json"));
        Files.copy(new File("stubs/cloud/files/settings14.json").toPath(), settings.toPath());
        TransmitterEntity stored = DbManager.getInstance().getTransmitter();
        // Written back through onTransmitterUpdate, so restartRestored loads these values.
        stored.isSensorInsertError = 1;
        stored.sensorIndex = 1;
        stored.eventIndex = 1;
        DbManager.getInstance().onTransmitterUpdate(stored);
        restartRestored(true);
        // Cleared so that ops lists only the packets this newSensor sends.
        transmitter.received.clear();

        Date date = new Date();
        assertEquals("success", whenAdvertised(transmitter, heard -> manager.newSensor(true, date, heard)).last());
        List<Integer> ops = new ArrayList<>();
        for (byte[] packet : transmitter.received) {
            // The first two bytes read as a little-endian opcode, for example 0x34, 0x12 gives
            // 0x1234.
            ops.add((packet[0] & 0xFF) | (packet[1] & 0xFF) << 8);
        }
        assertTrue(ops.indexOf(CgmController.OP_SET_DEFAULT_PARAM) >= 0);
        // The line above guards this one: without it, a missing default-parameter packet (index
        // -1) would still pass as coming first.
        assertTrue(ops.indexOf(CgmController.OP_SET_DEFAULT_PARAM) < ops.indexOf(CgmController.OP_NEW_SENSOR));
        // The parameters the transmitter holds must equal the config parsed from the same file.
        assertArrayEquals(FileUtils.getConfig(FileUtils.readFile(settings.getPath())), transmitter.parameters, 0);
        assertEquals(0, DbManager.getInstance().getTransmitter().isSensorInsertError);
        Transmitter.Event confirmed = transmitter.events.get(transmitter.events.size() - 1);
        // The confirming event's time is the given date in whole seconds.
        assertEquals(date.getTime() / 1000, confirmed.time);
    }

    @Test
    public void newSensorSendsNoDefaultsFromAnUnreadableSettingsFileAndReportsARefusal() throws Exception {
        Transmitter transmitter = paired();
        Files.write(new File(FileUtils.getPath(app, "settings14.json")).toPath(), "not json".getBytes());
        Heard heard = new Heard();
        manager.newSensor(true, new Date(), heard);
        idleFor(RECONNECT);
        assertEquals("success", heard.last());
        // An unparsable settings file sends no default parameters, yet newSensor still succeeds.
        assertEquals(0, sent(transmitter, CgmController.OP_SET_DEFAULT_PARAM));
        assertEquals(14, transmitter.expirationDays);

        // The transmitter now refuses the new-sensor opcode.
        transmitter.refused = CgmController.OP_NEW_SENSOR;
        Heard refused = new Heard();
        manager.newSensor(false, new Date(), refused);
        idleFor(RECONNECT);
        // Comparing the whole list proves exactly one outcome, failure 0, with no success
        // alongside it.
        assertEquals(Arrays.asList("failure 0"), refused.events);
    }

    @Test
    public void aCommandSoonAfterADisconnectWaitsUntilTenSecondsHavePassed() throws Exception {
        Transmitter transmitter = paired();
        transmitter.received.clear();
        Heard heard = new Heard();
        manager.newSensor(false, new Date(), heard);
        // Five seconds after paired() returns, nothing has been sent.
        idleFor(Duration.ofSeconds(5));
        assertTrue(transmitter.received.isEmpty());
        // Eleven seconds in, the command has succeeded, so the wait ends somewhere between 5 and
        // 11 seconds.
        idleFor(Duration.ofSeconds(6));
        assertEquals("success", heard.last());
    }

    @Test
    public void calibrationWaitsForSixHoursOfSensor() throws Exception {
        Transmitter transmitter = paired();
        // A freshly paired transmitter refuses calibration with failure 6.
        assertEquals("failure 6", calibration());

        TransmitterEntity stored = DbManager.getInstance().getTransmitter();
        // The first sensor time is set 7 × 3600 = 25200 s back, past the six hours the test name
        // gives.
        stored.sensorFirstTime = (int) (System.currentTimeMillis() / 1000 - 7 * 3600);
        DbManager.getInstance().onTransmitterUpdate(stored);
        restartRestored(true);
        Date date = new Date();
        assertEquals("success", whenAdvertised(transmitter, heard -> manager.calibration(6.2f, date, heard)).last());
        Transmitter.Event calibration = transmitter.events.get(transmitter.events.size() - 1);
        // Calibration reaches the transmitter as an event of type 14 carrying the value and the
        // date in seconds.
        assertEquals(14, calibration.type);
        assertEquals(6.2f, calibration.value, 0);
        assertEquals(date.getTime() / 1000, calibration.time);
    }

    @Test
    public void disabledTaskIgnoresAdvertisementsOnlyAfterInit() throws Exception {
        Transmitter transmitter = paired();
        restartRestored(false);
        manager.setEnabledTask(false);
        // Before authorisation, setEnabledTask(false) has no effect and enableTask stays true.
        assertTrue(manager.getCgmInfo().enableTask);

        authorise();
        List<CgmStatusEntity> statuses = new ArrayList<>();
        manager.addCgmStatusChangeListener(statuses::add);
        manager.setEnabledTask(false);
        manager.setScanData(transmitter.scanResult(-60));
        idleFor(Duration.ofSeconds(2));
        // With the task disabled, an advertisement produces no status.
        assertTrue(statuses.isEmpty());

        manager.setEnabledTask(true);
        manager.setScanData(transmitter.scanResult(-60));
        idleFor(Duration.ofSeconds(2));
        // Re-enabled, one advertisement yields exactly one status.
        assertEquals(1, statuses.size());
    }

    @Test
    public void clearInfoKeepsTheRecordAndForceDeleteDropsIt() throws Exception {
        Transmitter transmitter = paired();
        List<CgmStatusEntity> statuses = new ArrayList<>();
        manager.addCgmStatusChangeListener(statuses::add);
        manager.setScanData(transmitter.scanResult(-60));
        idleFor(Duration.ofSeconds(2));
        assertEquals(1, statuses.size());
        // The listener receives the same object that getCgmStatus returns.
        assertTrue(statuses.get(0) == manager.getCgmStatus());
        manager.removeCgmStatusChangeListener();
        manager.setScanData(transmitter.scanResult(-60));
        idleFor(Duration.ofSeconds(2));
        // After removeCgmStatusChangeListener, the second advertisement adds nothing.
        assertEquals(1, statuses.size());

        manager.clearInfo();
        assertNull(manager.getCgmInfo());
        assertNull(manager.getCgmStatus());
        assertEquals("", SPUtils.get(app, "SP_VERSION", ""));
        // clearInfo drops the in-memory info, the status and SP_VERSION, but keeps the stored
        // record, so the restart below restores SN.
        assertNotNull(DbManager.getInstance().getTransmitter());

        restartRestored(true);
        assertEquals(SN, manager.getCgmInfo().deviceSn);
        int sentBefore = transmitter.received.size();
        manager.forceDelete();
        idleFor(Duration.ofSeconds(2));
        assertNull(manager.getCgmInfo());
        assertNull(DbManager.getInstance().getTransmitter());
        // forceDelete removes the record without sending the transmitter any packet.
        assertEquals(sentBefore, transmitter.received.size());
    }

    @Test
    public void secondFailedVerifyClearsThePairing() throws Exception {
        Transmitter transmitter = paired();
        // An all-zero key makes each verify fail.
        transmitter.key = new byte[16];
        Heard first = new Heard();
        manager.newSensor(false, new Date(), first);
        idleFor(RECONNECT);
        waitFor(() -> first.last() != null);
        assertEquals("failure 3", first.last());
        // After the first failed verify the answer is failure 3, and the pairing stays.
        assertTrue(manager.getCgmInfo().isPair);

        Heard second = new Heard();
        manager.newSensor(false, new Date(), second);
        idleFor(RECONNECT);
        waitFor(() -> second.last() != null);
        assertEquals("failure 15", second.last());
        assertEquals("", DbManager.getInstance().getTransmitter().token);
        // The second failed verify answers 15 and empties the stored token. Later commands are
        // refused with 15, and newSensor never reached the transmitter.
        assertEquals("failure 15", unPair());
        assertEquals(0, sent(transmitter, CgmController.OP_NEW_SENSOR));
    }

    @Test
    public void aModeWithoutAMessageCallbackAlsoClearsThePairingOnTheSecondFailedVerify() throws Exception {
        Transmitter transmitter = paired();
        transmitter.key = new byte[16];
        // Built directly, with no manager callback; two getDeviceInfo calls produce two failed
        // verifies.
        CgmMode mode = new CgmMode(DbManager.getInstance().getTransmitter());
        for (int i = 0; i < 2; i++) {
            mode.controller.getDeviceInfo();
            idleFor(RECONNECT);
        }
        assertFalse(mode.isPair);
        assertEquals("", DbManager.getInstance().getTransmitter().token);
    }
}
