package com.zenlator.blecomm;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.zenlator.blecomm.controller.BleController;
import com.zenlator.blecomm.controller.BleControllerInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in (see README) for the transmitter protocol library's BLE adapter. A subclass does the
 * Android side (connect, discover, notify, write); this class hands advertisements to the
 * controllers registered for their transmitter, gives the link to one controller at a time, and
 * hands that controller the link's events and data.
 * <p>
 * An advertisement carries manufacturer data (AD type 0xFF): company id u16 0xFFFF, the serial as
 * 6 ASCII bytes, then a broadcast (layout in CgmParser). A controller that asks for the link waits
 * until its transmitter is ready to connect; one that knows no mac yet learns it from the first
 * advertisement with its serial. After the discover timeout it fails with operation 1.
 */
public abstract class BleAdapter {
    public static final int COMPANY_ID = 0xFFFF;
    public static final int SN_LENGTH = 6;

    protected static BleAdapter instance;

    private static final Map<String, BleController> registered = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BleController> waiting = new ArrayList<>();
    private final Map<BleController, Runnable> discoverTimeouts = new HashMap<>();
    private BleController current;
    private boolean linkUp;
    private int discoverTimeoutSeconds = 30;

    public static BleAdapter getInstance() {
        return instance;
    }

    /**
     * A transmitter has one registered controller: a later one for the same mac replaces it.
     */
    public static synchronized void register(BleController controller) {
        if (controller.getMac() != null) {
            registered.put(controller.getMac(), controller);
        }
    }

    public static synchronized void unregister(BleController controller) {
        registered.values().remove(controller);
    }

    public void setDiscoverTimeoutSeconds(int seconds) {
        discoverTimeoutSeconds = seconds;
    }

    public int getServiceUUID() {
        return 0xF000;
    }

    public int getCharacteristicUUID() {
        return 0xF001;
    }

    public int getPrivateCharacteristicUUID() {
        return 0xF002;
    }

    /**
     * A controller with packets to send asks for the link.
     */
    public void request(final BleController controller) {
        if (controller == current) {
            if (linkUp) {
                controller.onLinkReady();
            }
            return;
        }
        if (!waiting.contains(controller)) {
            waiting.add(controller);
            Runnable timeout = new Runnable() {
                @Override
                public void run() {
                    discoverTimeouts.remove(controller);
                    if (waiting.remove(controller)) {
                        controller.abort(BleController.OP_BROADCAST);
                    }
                }
            };
            discoverTimeouts.put(controller, timeout);
            handler.postDelayed(timeout, discoverTimeoutSeconds * 1000L);
        }
        connectNext();
    }

    private void connectNext() {
        if (current != null) {
            return;
        }
        for (BleController controller : waiting) {
            String mac = controller.getMac();
            if (mac != null && isReadyToConnect(mac)) {
                waiting.remove(controller);
                handler.removeCallbacks(discoverTimeouts.remove(controller));
                current = controller;
                executeConnect(mac);
                return;
            }
        }
    }

    /**
     * rawBytes is the whole advertisement.
     */
    protected void onAdvertiseWithAndroidRawBytes(String mac, int rssi, byte[] rawBytes) {
        byte[] data = manufacturerData(rawBytes);
        if (data == null) {
            return;
        }
        String sn = new String(data, 2, SN_LENGTH, StandardCharsets.US_ASCII);
        byte[] broadcast = Arrays.copyOfRange(data, 2 + SN_LENGTH, data.length);
        BleController.DiscoveredCallback discovered = BleController.getDiscoveredCallback();
        if (discovered != null) {
            discovered.onDiscovered(new BleControllerInfo(mac, sn, rssi));
        }
        BleController controller;
        synchronized (BleAdapter.class) {
            controller = registered.get(mac);
        }
        if (controller != null) {
            controller.onBroadcast(broadcast);
        }
        for (BleController waiter : waiting) {
            if (waiter.getMac() == null && sn.equalsIgnoreCase(waiter.getSn())) {
                waiter.setMac(mac);
            }
        }
        connectNext();
    }

    /**
     * The manufacturer data of the stand-in's company id with a serial, or null.
     */
    private static byte[] manufacturerData(byte[] raw) {
        int i = 0;
        while (raw != null && i + 1 < raw.length) {
            int length = raw[i] & 0xFF;
            if (length == 0 || i + 1 + length > raw.length) {
                return null;
            }
            int type = raw[i + 1] & 0xFF;
            int company = length >= 3 ? (raw[i + 2] & 0xFF) | (raw[i + 3] & 0xFF) << 8 : -1;
            if (type == 0xFF && company == COMPANY_ID && length - 3 >= SN_LENGTH) {
                return Arrays.copyOfRange(raw, i + 2, i + 1 + length);
            }
            i += 1 + length;
        }
        return null;
    }

    protected void onConnectSuccess() {
        linkUp = current != null;
        if (current != null) {
            current.onLinkReady();
        }
    }

    protected void onConnectFailure() {
        BleController controller = current;
        current = null;
        linkUp = false;
        if (controller != null) {
            controller.abort(BleController.OP_CONNECT);
        }
        connectNext();
    }

    protected void onDisconnected() {
        BleController controller = current;
        current = null;
        linkUp = false;
        if (controller != null) {
            controller.onLinkLost();
        }
        connectNext();
    }

    protected void onReceiveData(byte[] data) {
        if (current != null) {
            current.onData(data);
        }
    }

    /**
     * Data of the main characteristic is a reply; the private characteristic is not part of the
     * protocol.
     */
    protected void onReceiveData(int characteristic, byte[] data) {
        if (characteristic == getCharacteristicUUID()) {
            onReceiveData(data);
        }
    }

    public abstract void scanCallback(BluetoothDevice device, byte[] scanRecord, int rssi);

    public abstract void setDiscoverCallback();

    public abstract void executeStartScan();

    public abstract void executeStopScan();

    public abstract boolean isReadyToConnect(String mac);

    public abstract void executeConnect(String mac);

    public abstract void executeDisconnect();

    public abstract void executeWrite(byte[] packet);

    public abstract void executeWriteCharacteristic(int characteristic, byte[] value);

    public abstract void executeReadCharacteristic(int characteristic);

    public abstract BluetoothDeviceStore getDeviceStore();

    public abstract void startBtScan(Boolean isPeriodic);

    public abstract void stopBtScan(Boolean isPeriodic);
}
