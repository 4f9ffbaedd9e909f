package com.zenlator.cgmlib;

import static com.zenlator.cgmlib.StatusTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenlator.blecomm.controller.BleController;
import com.zenlator.blecomm.controller.CgmController;
import com.zenlator.cgmlib.constants.Constants;
import com.zenlator.cgmlib.dfu.CgmDfuService;
import com.zenlator.cgmlib.dfu.DfuManager;
import com.zenlator.cgmlib.mode.CgmMode;
import com.zenlator.cgmlib.utils.FileUtils;
import com.zenlator.cgmlib.utils.HttpUtils2;
import com.zenlator.cgmlib.utils.SPUtils;
import com.zenlator.stubs.Transmitter;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

public class OtaTest extends HostTest {
    private Transmitter transmitter;
    /**
     * One callback per test, so events keeps every ota state and the final answer in order.
     */
    private final Heard heard = new Heard();

    /** Paired with firmware 1.0.1 and the config downloaded: remote 1.0.2 and its zips. */
    private void pairedWithConfig() throws Exception {
        transmitter = paired();
        HttpUtils2.config(app);
        waitFor(() -> "1.0.2".equals(SPUtils.get(app, "SP_VERSION_REMOTE", "")));
    }

    /** A new sensor goes in, and newSensor asks for the update check. */
    private void startOta() throws Exception {
        pairedWithConfig();
        transmitter.addEvent(4, -1, transmitter.clock());
        manager.newSensor(true, new Date(), true, heard);
    }

    private void dfuBroadcast(String action, int data) {
        Intent intent = new Intent(action);
        intent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC);
        intent.putExtra(DfuBaseService.EXTRA_DATA, data);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        // A condition that is already true runs the main looper once for 10 ms, so the receiver
        // handles the broadcast before the test goes on.
        waitFor(() -> true);
    }

    private Handler otaHandler() throws Exception {
        return (Handler) field(manager, "mMainHandler");
    }

    /**
     * What step 2 does before the licence stand-in refuses its pairing, then the pairing step with
     * what its authorised callback does: step 3.
     */
    private void repairBehindLicence() throws Exception {
        Handler handler = otaHandler();
        // Drops the pending step 2 so that only this hand-made repair runs.
        handler.removeMessages(2);
        Constants.isForceDelete = true;
        setField(CgmManager.class, manager, "mStateDfu", 2);
        ((CgmMode) field(manager, "mCgmMode")).isPair = false;
        call(manager, "onPair", new Class<?>[]{String.class, String.class, boolean.class,
                com.zenlator.cgmlib.inter.Callback.class}, SN, USER, true, new Heard() {
                    @Override
                    public void onSuccess() {
                        handler.sendEmptyMessage(3);
                    }
                });
    }

    @Test
    public void startsTheUpdateServiceAndRelaysProgress() throws Exception {
        startOta();
        // The update service must start for this transmitter's MAC with G7_T01.zip from the
        // downloaded config.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(CgmDfuService.class.getName(), service.getComponent().getClassName());
        assertEquals(MAC, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(FileUtils.getPath(app, "G7_T01.zip"), service.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertEquals(Arrays.asList("ota 1 false"), heard.events);

        dfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, 40);
        dfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, 37);
        // The two progress values add only one entry between them, and relayed progress stays
        // state 1 with false.
        assertEquals(Arrays.asList("ota 1 false", "ota 1 false"), heard.events);

        // An abnormal end reported straight to DfuManager is relayed with false, and no repair is
        // scheduled: message 2 is absent.
        DfuManager.getInstance().updateProgress(DfuManager.ABNORMAL_OPERATION, 0);
        assertEquals("ota " + DfuManager.ABNORMAL_OPERATION + " false", heard.last());
        assertFalse(otaHandler().hasMessages(2));
    }

    @Test
    public void withoutTheCheckOrANewerVersionItIsThePlainNewSensor() throws Exception {
        pairedWithConfig();
        // Without the check flag the plain new-sensor command runs; waiting out a reconnect lets
        // its answer arrive.
        manager.newSensor(true, new Date(), false, heard);
        idleFor(RECONNECT);
        waitFor(() -> heard.last() != null);
        // A remote version equal to the paired firmware 1.0.1 is not newer, so the second call
        // also takes the plain path despite the check flag.
        SPUtils.put(app, "SP_VERSION_REMOTE", "1.0.1");
        manager.newSensor(true, new Date(), true, heard);
        idleFor(RECONNECT);
        waitFor(() -> heard.events.size() == 2);

        assertEquals(Arrays.asList("success", "success"), heard.events);
        // Both calls reach the transmitter as new-sensor commands, and no service is started.
        assertEquals(2, sent(transmitter, CgmController.OP_NEW_SENSOR));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void afterTheUpdateTheLicenceRefusesTheRepairThreeTimes() throws Exception {
        startOta();
        dfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED);
        assertEquals("ota 2 true", heard.last());
        // Eleven seconds after completion step 2 is still waiting on the handler; one more second
        // lets it run.
        idleFor(Duration.ofSeconds(11));
        assertTrue(otaHandler().hasMessages(2));

        idleFor(Duration.ofSeconds(1));
        waitFor(() -> "failure 18".equals(heard.last()));
        // Four licence requests have been made by the time failure 18 arrives; the test counts
        // three of them as the repair's refused attempts.
        assertEquals(3, cloud.requests.stream().filter(path -> path.endsWith("verificationAuthority")).count() - 1);
        waitFor(() -> cloud.otaRecords.size() == 1);
        // The OTA record reports that the first stage succeeded and the second failed.
        assertEquals("OTA1:成功,OTA2:失败", cloud.otaRecords.get(0).getString("result"));
    }

    @Test
    public void behindTheLicenceTheRepairReadsTheBroadcastAndConfirmsTheSensor() throws Exception {
        startOta();
        dfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED);
        // Kept to prove that the repair made a fresh pairing with a new key.
        byte[] oldKey = transmitter.key;
        transmitter.firmware = "0.2.0.1";
        repairBehindLicence();
        idleFor(RECONNECT);
        waitFor(() -> "success".equals(heard.last()));

        // After completion, repair states 3 and 4 follow with true, and the final success comes
        // after the new-sensor command.
        assertEquals(Arrays.asList("ota 1 false", "ota 2 true", "ota 3 true", "ota 4 true", "success"), heard.events);
        assertFalse(Arrays.equals(oldKey, transmitter.key));
        // The repair reads the broadcast once and sends one new-sensor command, and the saved
        // version becomes the remote 1.0.2.
        assertEquals(1, sent(transmitter, BleController.OP_BROADCAST));
        assertEquals(1, sent(transmitter, CgmController.OP_NEW_SENSOR));
        assertEquals("1.0.2", SPUtils.get(app, "SP_VERSION", ""));
        waitFor(() -> cloud.otaRecords.size() == 1);
        assertEquals("OTA1:成功,OTA2:成功", cloud.otaRecords.get(0).getString("result"));
    }

    @Test
    public void anUpdateErrorRepairsAfterThreeSecondsWithoutTheBroadcast() throws Exception {
        startOta();
        dfuBroadcast(DfuBaseService.BROADCAST_ERROR, DfuBaseService.ERROR_FILE_NOT_FOUND);
        // Less than three seconds after the error, step 2 is already pending.
        idleFor(Duration.ofMillis(2900));
        assertTrue(otaHandler().hasMessages(2));
        repairBehindLicence();
        idleFor(RECONNECT);
        waitFor(() -> "success".equals(heard.last()));

        // After an error, state 2 is skipped and states 3 and 4 carry false; no broadcast is read.
        assertEquals(Arrays.asList("ota 1 false", "ota 3 false", "ota 4 false", "success"), heard.events);
        assertEquals(0, sent(transmitter, BleController.OP_BROADCAST));
        waitFor(() -> cloud.otaRecords.size() == 1);
        // The OTA record reports that the first stage failed and the second succeeded.
        assertEquals("OTA1:失败,OTA2:成功", cloud.otaRecords.get(0).getString("result"));
    }

    @Test
    public void afterThreeMinutesLateResultsAreIgnoredAndTheRepairFollows() throws Exception {
        startOta();
        // Three minutes pass with no result, so a completion arriving now adds no state, while
        // step 2 is already pending.
        idleFor(Duration.ofMinutes(3));
        dfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED);
        assertEquals(Arrays.asList("ota 1 false"), heard.events);
        assertTrue(otaHandler().hasMessages(2));
    }

    @Test
    public void aRepairWithoutAnswerForSixtySecondsEndsIn18() throws Exception {
        startOta();
        dfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED);
        // A loopback socket with a backlog of one whose connections are never accepted, so a
        // request sent to it gets no answer.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Constants.API_HOST = "http://127.0.0.1:" + silent.getLocalPort();
            // During these 12 seconds step 2 runs and its licence request goes to the silent
            // socket; the host is restored afterwards so the OTA record can reach the cloud.
            idleFor(Duration.ofSeconds(12));
            Constants.API_HOST = cloud.url();
            // Sixty seconds without an answer end the repair in failure 18.
            idleFor(Duration.ofSeconds(60));
            assertEquals("failure 18", heard.last());
            waitFor(() -> cloud.otaRecords.size() == 1);
        }
        // the unanswered licence request fails now; its retries end quietly
        waitFor(() -> (int) field(manager, "mCountPair") > 3);
    }
}
