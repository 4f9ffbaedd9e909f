package com.zenlator.blecomm;

/**
 * Stand-in (see README) for the protocol library's store of seen devices, the type that
 * BleAdapter.getDeviceStore answers; the adapters here keep their own store and answer null.
 */
public class BluetoothDeviceStore {
}
