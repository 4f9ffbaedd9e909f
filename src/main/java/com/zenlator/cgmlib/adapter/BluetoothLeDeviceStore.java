package com.zenlator.cgmlib.adapter;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * The devices seen in advertisements, keyed by address. A device seen again replaces the earlier
 * entry.
 */
public class BluetoothLeDeviceStore {
    private final Map<String, BluetoothDevice> deviceMap = new HashMap<>();

    public synchronized void addDevice(BluetoothDevice device) {
        if (device != null) {
            deviceMap.put(device.getAddress(), device);
        }
    }

    public synchronized Map<String, BluetoothDevice> getDeviceMap() {
        return new HashMap<>(deviceMap);
    }
}
