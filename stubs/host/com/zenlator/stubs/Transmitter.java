package com.zenlator.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.zenlator.blecomm.BleAdapter;
import com.zenlator.blecomm.controller.BleController;
import com.zenlator.blecomm.controller.CgmController;
import com.zenlator.blecomm.parser.CgmParser;
import com.zenlator.cgmlib.utils.Base64Utils;
import com.zenlator.cgmlib.utils.UuidUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in (see README) for the transmitter, a device: a plain model of one sensor's state that
 * builds its advertisement and answers each command in the protocol stand-in's byte layout
 * (BleController, CgmParser). It is joined to the app through Robolectric's Bluetooth shadows:
 * each GATT the app opens to its device gets the transmitter's service, and what the app writes
 * is answered by notification on the same characteristic.
 */
public class Transmitter {
    public static final UUID SERVICE = UuidUtils.toUuid(0xF000);
    public static final UUID MAIN = UuidUtils.toUuid(0xF001);
    public static final UUID PRIVATE = UuidUtils.toUuid(0xF002);
    public static final UUID FORCE_UNPAIR = UuidUtils.toUuid(0xF101);
    private static final UUID NOTIFY_CONFIG = UuidUtils.toUuid(0x2902);
    private static final byte[] FORCE_UNPAIR_COMMAND = "force unpair all".getBytes(StandardCharsets.US_ASCII);
    private static final int PAGE_SIZE = 10;

    /** One event of the current sensor; times in seconds. */
    public static class Event {
        public final int index;
        public final int type;
        public final float value;
        public final long time;
        public final byte[] raw;

        Event(int index, int type, float value, long time, byte[] raw) {
            this.index = index;
            this.type = type;
            this.value = value;
            this.time = time;
            this.raw = raw;
        }
    }

    public final String sn;
    public final String mac;
    public final BluetoothDevice device;
    public final List<Event> events = new ArrayList<>();
    /** Every packet written to the main characteristic, in order. */
    public final List<byte[]> received = new ArrayList<>();
    public int sensorIndex;
    public int expirationDays = 14;
    public String firmware = "0.1.0.1";
    public float[] parameters = new float[CgmParser.CONFIG_COUNT];
    /** Seconds the transmitter's clock is ahead of the phone's. */
    public long clockOffset;
    /** Out of range, it lets no connection come up. */
    public boolean inRange = true;
    public byte[] hostAddress;
    public byte[] id;
    public byte[] key;
    public byte[] privateValue = new byte[0];
    public int privateReads;
    /** A command op the transmitter turns down, or 0. */
    public int refused;
    /** Without it, the transmitter has no force-unpair characteristic. */
    public boolean hasForceUnpair = true;

    private final SecureRandom random = new SecureRandom();

    public Transmitter(String sn, String mac) {
        this.sn = sn;
        this.mac = mac;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    public long clock() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    /**
     * A sensor's event at the given time (seconds); raw holds what the sensor measured for it.
     */
    public Event addEvent(int type, float value, long time) {
        if (sensorIndex == 0) {
            sensorIndex = 1;
        }
        int index = events.size() + 1;
        byte[] raw = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) index).putInt((int) time).putFloat(value).array();
        Event event = new Event(index, type, value, time, raw);
        events.add(event);
        return event;
    }

    public boolean isBonded() {
        return id != null;
    }

    public ScanResult scanResult(int rssi) {
        return new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, 0);
    }

    /**
     * Manufacturer data: length, 0xFF, company 0xFFFF, the serial, then the broadcast.
     */
    public byte[] advertisement() {
        byte[] broadcast = broadcast();
        ByteBuffer out = ByteBuffer.allocate(2 + 2 + BleAdapter.SN_LENGTH + broadcast.length);
        out.put((byte) (out.capacity() - 1)).put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF);
        return out.put(sn.getBytes(StandardCharsets.US_ASCII)).put(broadcast).array();
    }

    public byte[] broadcast() {
        Event latest = events.isEmpty() ? null : events.get(events.size() - 1);
        float glucose = latest != null && (latest.type == 7 || latest.type == 8) ? latest.value : 0;
        ByteBuffer out = buffer(CgmParser.BROADCAST_LENGTH).putInt((int) clock()).put((byte) 100)
                .put((byte) 0).putFloat(glucose).put((byte) 1);
        if (latest == null) {
            return out.array();
        }
        return putEvent(out, latest).array();
    }

    private ByteBuffer putEvent(ByteBuffer out, Event event) {
        return out.putShort((short) event.index).put((byte) sensorIndex).put((byte) event.type)
                .putFloat(event.value).putInt((int) event.time);
    }

    private void attach(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic main = new BluetoothGattCharacteristic(MAIN,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        main.addDescriptor(new BluetoothGattDescriptor(NOTIFY_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic secret = new BluetoothGattCharacteristic(PRIVATE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        secret.addDescriptor(new BluetoothGattDescriptor(NOTIFY_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        secret.setValue(privateValue);
        service.addCharacteristic(main);
        service.addCharacteristic(secret);
        if (hasForceUnpair) {
            service.addCharacteristic(new BluetoothGattCharacteristic(FORCE_UNPAIR,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(main);
        shadowOf(gatt).allowCharacteristicNotification(secret);
        shadowOf(gatt).setGattCallback(new Link(shadowOf(gatt).getGattCallback()));
        if (inRange) {
            shadowOf(gatt).notifyConnection(mac);
        }
    }

    /**
     * One connection: hands the app's callbacks on, and answers what the app writes.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private boolean notifying;
        private boolean verified;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getCharacteristic().getUuid().equals(MAIN)) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (characteristic.getUuid().equals(PRIVATE)) {
                privateReads++;
            }
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] written = characteristic.getValue();
            app.onCharacteristicWrite(gatt, characteristic, status);
            UUID uuid = characteristic.getUuid();
            if (uuid.equals(FORCE_UNPAIR) && Arrays.equals(written, FORCE_UNPAIR_COMMAND)) {
                hostAddress = id = key = null;
            } else if (uuid.equals(PRIVATE)) {
                privateValue = written.clone();
                characteristic.setValue(privateValue);
            } else if (uuid.equals(MAIN)) {
                received.add(written.clone());
                byte[] reply = answer(written);
                if (notifying && reply != null) {
                    characteristic.setValue(reply);
                    app.onCharacteristicChanged(gatt, characteristic, reply);
                }
            }
        }

        private byte[] answer(byte[] packet) {
            ByteBuffer in = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
            int op = in.getShort() & 0xFFFF;
            if (op == BleController.OP_VERIFY) {
                byte[] credentials = new byte[in.remaining()];
                in.get(credentials);
                verified = isBonded() && Arrays.equals(credentials, Base64Utils.concat(id, key));
                return reply(op, verified, new byte[0]);
            }
            if (op == BleController.OP_BOND) {
                byte[] host = new byte[in.remaining()];
                in.get(host);
                if (isBonded() && !Arrays.equals(host, hostAddress)) {
                    return reply(op, false, new byte[0]);
                }
                hostAddress = host;
                id = new byte[BleController.ID_LENGTH];
                key = new byte[BleController.KEY_LENGTH];
                random.nextBytes(id);
                random.nextBytes(key);
                verified = true;
                return reply(op, true, Base64Utils.concat(id, key));
            }
            if (!verified || !isBonded() || op == refused) {
                return reply(op, false, new byte[0]);
            }
            switch (op) {
                case BleController.OP_BROADCAST:
                    return reply(op, true, broadcast());
                case CgmController.OP_UNBOND:
                    hostAddress = id = key = null;
                    verified = false;
                    return reply(op, true, new byte[0]);
                case CgmController.OP_SET_TIME:
                    clockOffset = in.getInt() - System.currentTimeMillis() / 1000;
                    return reply(op, true, new byte[0]);
                case CgmController.OP_CALIBRATION: {
                    float glucose = in.getFloat();
                    addEvent(14, glucose, in.getInt());
                    return reply(op, true, new byte[0]);
                }
                case CgmController.OP_HISTORY:
                case CgmController.OP_FULL_HISTORY:
                    return reply(op, true, page(in.getShort() & 0xFFFF, op == CgmController.OP_FULL_HISTORY));
                case CgmController.OP_NEW_SENSOR: {
                    boolean isNew = in.get() != 0;
                    long time = in.getInt();
                    if (isNew) {
                        sensorIndex++;
                        events.clear();
                    }
                    addEvent(0, 0, time);
                    return reply(op, true, new byte[0]);
                }
                case CgmController.OP_DEVICE_INFO: {
                    byte[] serial = sn.getBytes(StandardCharsets.US_ASCII);
                    byte[] edition = firmware.getBytes(StandardCharsets.US_ASCII);
                    return reply(op, true, buffer(7 + serial.length + edition.length).put((byte) 0).put((byte) 1)
                            .put((byte) 7).putShort((short) PAGE_SIZE).put((byte) serial.length).put(serial)
                            .put((byte) edition.length).put(edition).array());
                }
                case CgmController.OP_DEFAULT_PARAM: {
                    ByteBuffer out = buffer(parameters.length * 4).putFloat(expirationDays);
                    for (int i = 1; i < parameters.length; i++) {
                        out.putFloat(parameters[i]);
                    }
                    return reply(op, true, out.array());
                }
                case CgmController.OP_SET_DEFAULT_PARAM:
                    for (int i = 0; i < parameters.length && in.remaining() >= 4; i++) {
                        parameters[i] = in.getFloat();
                    }
                    expirationDays = (int) parameters[0];
                    return reply(op, true, new byte[0]);
                default:
                    return reply(op, false, new byte[0]);
            }
        }
    }

    /**
     * Up to PAGE_SIZE events from the given index on; full pages carry each event's raw bytes.
     */
    private byte[] page(int first, boolean full) {
        List<Event> page = new ArrayList<>();
        for (Event event : events) {
            if (event.index >= first && page.size() < PAGE_SIZE) {
                page.add(event);
            }
        }
        ByteBuffer out = buffer(1 + page.size() * (CgmParser.EVENT_LENGTH + 256)).put((byte) page.size());
        for (Event event : page) {
            if (full) {
                out.putShort((short) event.index).put((byte) event.type).putFloat(event.value)
                        .putInt((int) event.time).put((byte) event.raw.length).put(event.raw);
            } else {
                putEvent(out, event);
            }
        }
        return Arrays.copyOf(out.array(), out.position());
    }

    private static byte[] reply(int op, boolean done, byte[] payload) {
        return buffer(3 + payload.length).putShort((short) op).put((byte) (done ? 0 : 1)).put(payload).array();
    }

    private static ByteBuffer buffer(int length) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    }
}
