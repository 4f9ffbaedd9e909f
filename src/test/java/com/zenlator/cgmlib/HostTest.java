package com.zenlator.cgmlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zenlator.blecomm.BleAdapter;
import com.zenlator.blecomm.controller.BleController;
import com.zenlator.blecomm.controller.CgmController;
import com.zenlator.cgmlib.constants.Constants;
import com.zenlator.cgmlib.inter.NewSensorCallBack;
import com.zenlator.stubs.CloudServer;
import com.zenlator.stubs.Transmitter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/**
 * The host app's side for the tests: a fresh CgmManager for each test (the singletons outlive a
 * test in Robolectric's sandbox), the cloud stand-in with the library pointed at it, Bluetooth on,
 * and AsyncTask work run in order on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected static final String SN = "AB1234";
    protected static final String MAC = "00:11:22:33:44:55";
    protected static final String USER = "user-1";
    /** Long enough for the BLE adapter's 10 s between a disconnect and the next connect. */
    protected static final Duration RECONNECT = Duration.ofSeconds(11);

    protected Application app;
    protected CgmManager manager;
    protected CloudServer cloud;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        restartManager();
        Constants.USER_TOKEN = "";
        Constants.isForceDelete = false;
        Constants.hasOTAProcess = false;
        Constants.hasNeedGetBroadcast = true;
        Constants.hasOtaConnectTimeout = false;
        Constants.mStartTimeOta = 0L;
        cloud = new CloudServer(new File("stubs/cloud/files"), "1.0.2");
        Constants.API_HOST = cloud.url();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void stopHost() throws Exception {
        Timer timer = (Timer) field(manager, "mTaskTimer");
        if (timer != null) {
            timer.cancel();
        }
        cloud.close();
    }

    /** A new manager and BLE adapter, as after the host app restarts; stored data stays. */
    protected void restartManager() throws Exception {
        CgmManager old = CgmManager.getInstance();
        Timer timer = (Timer) field(old, "mTaskTimer");
        if (timer != null) {
            timer.cancel();
        }
        Constructor<CgmManager> constructor = CgmManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        setField(CgmManager.class, null, "instance", constructor.newInstance());
        manager = CgmManager.getInstance();
        setField(BleAdapter.class, null, "instance", null);
        ((Map<?, ?>) field(BleAdapter.class, null, "registered")).clear();
    }

    /** A controller of the host's own for SN, over the installed adapter; heard gets "op success". */
    protected static CgmController ownController(List<String> heard) {
        BleController.setBleAdapter(BleAdapter.getInstance());
        CgmController controller = new CgmController();
        controller.setSn(SN);
        controller.setHostAddress("host".getBytes(StandardCharsets.US_ASCII));
        controller.setMessageCallback((operation, success, payload) -> heard.add(operation + " " + success));
        return controller;
    }

    /** The installed adapter's link is lost: a supervision timeout (status 8). */
    protected static void loseLink() {
        BluetoothGatt gatt = (BluetoothGatt) field(BleAdapter.getInstance(), "mBluetoothGatt");
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        idleFor(Duration.ofSeconds(1));
    }

    protected void networkOff() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** What a callback heard, as "success", "failure 13" or "ota 1 false". */
    protected static class Heard implements NewSensorCallBack {
        public final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onSuccess() {
            events.add("success");
        }

        @Override
        public void onFailure(int type) {
            events.add("failure " + type);
        }

        @Override
        public void onOtaStateChange(int state, boolean hasOtaSucc) {
            events.add("ota " + state + " " + hasOtaSucc);
        }

        public String last() {
            synchronized (events) {
                return events.isEmpty() ? null : events.get(events.size() - 1);
            }
        }
    }

    /** Runs the main looper, 10 ms at a time, until the condition holds; fails after ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Init as the host calls it; the licence stand-in refuses it. */
    protected void initRefused() {
        Heard heard = new Heard();
        manager.init(app, "secret4", heard);
        waitFor(() -> heard.last() != null);
        assertEquals("failure 10002", heard.last());
    }

    /** The state a past authorisation leaves: what the licence stand-in never grants. */
    protected void authorise() throws Exception {
        setField(CgmManager.class, manager, "hasInitConfig", true);
    }

    /**
     * Pairs the way pair does once its device check has passed: pair runs up to the licence
     * stand-in, which refuses (10003); the pairing step the authorised callback would call follows.
     */
    protected Heard pairBehindLicence(Transmitter transmitter, String userId, boolean isNew) throws Exception {
        Heard heard = startPairBehindLicence(transmitter, userId, isNew);
        waitFor(() -> heard.last() != null);
        idleFor(Duration.ofSeconds(2));
        return heard;
    }

    /** The same, up to the transmitter's advertisement. */
    protected Heard startPairBehindLicence(Transmitter transmitter, String userId, boolean isNew) throws Exception {
        Heard refused = new Heard();
        manager.pair(userId, transmitter.sn, refused);
        waitFor(() -> refused.last() != null);
        assertEquals("failure 10003", refused.last());
        Heard heard = new Heard();
        call(manager, "onPair", new Class<?>[]{String.class, String.class, boolean.class,
                com.zenlator.cgmlib.inter.Callback.class}, transmitter.sn, userId, isNew, heard);
        manager.setScanData(transmitter.scanResult(-60));
        return heard;
    }

    /** A transmitter whose sensor started at start (seconds), paired behind the licence. */
    protected Transmitter pairTransmitter(long start, boolean isNew) throws Exception {
        Transmitter transmitter = new Transmitter(SN, MAC);
        transmitter.addEvent(0, 0, start);
        assertEquals("success", pairBehindLicence(transmitter, USER, isNew).last());
        return transmitter;
    }

    /** A refused init, the authorisation it would have given, and a pairing behind the licence. */
    protected Transmitter pairedSince(long start) throws Exception {
        initRefused();
        authorise();
        return pairTransmitter(start, true);
    }

    /** Paired with a sensor started half an hour ago. */
    protected Transmitter paired() throws Exception {
        return pairedSince(System.currentTimeMillis() / 1000 - 1800);
    }

    protected static Object field(Object target, String name) {
        return field(target.getClass(), target, name);
    }

    protected static Object field(Class<?> type, Object target, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    protected static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }
}
