package com.zenlator.blecomm.controller;

import android.os.Handler;
import android.os.Looper;

import com.zenlator.blecomm.BleAdapter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Stand-in (see README) for the transmitter protocol library's controller: one transmitter, its
 * bond (host address, id, key) and a queue of commands sent over the shared adapter's link.
 * <p>
 * The stand-in's byte layout, little-endian: a packet written to the main characteristic is
 * op u16 then the command's arguments; the transmitter's reply, notified on it, is op u16,
 * status u8 (0 done, else refused), then the reply's payload (layouts in CgmParser). On a new
 * link a bonded controller first sends verify (op 6) with its id and key; a refused verify drops
 * the queued commands. Results reach the MessageCallback as (operation, success, payload):
 * the reply's op, or 1 for an advertisement or a transmitter not found within the discover
 * timeout, 2 for a failed connect, 3 for a reply that did not come.
 */
public class BleController {
    public static final int OP_BROADCAST = 1;
    public static final int OP_CONNECT = 2;
    public static final int OP_TIMEOUT = 3;
    public static final int OP_BOND = 4;
    public static final int OP_VERIFY = 6;
    public static final int ID_LENGTH = 6;
    public static final int KEY_LENGTH = 16;
    public static final long REPLY_TIMEOUT_MILLIS = 10 * 1000;

    public interface MessageCallback {
        void onReceive(int operation, boolean success, byte[] payload);
    }

    public interface DiscoveredCallback {
        void onDiscovered(BleControllerInfo controllerInfo);
    }

    private static BleAdapter bleAdapter;
    private static DiscoveredCallback discoveredCallback;

    private String mac;
    private String sn;
    private String name;
    private byte[] hostAddress;
    private byte[] id;
    private byte[] key;
    private MessageCallback messageCallback;

    private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable replyTimeout = new Runnable() {
        @Override
        public void run() {
            abort(OP_TIMEOUT);
            bleAdapter.executeDisconnect();
        }
    };
    /**
     * The op of the packet written and not answered yet, or 0.
     */
    private int awaiting;
    private boolean verified;

    public static void setBleAdapter(BleAdapter adapter) {
        bleAdapter = adapter;
    }

    public static void setDiscoveredCallback(DiscoveredCallback callback) {
        discoveredCallback = callback;
    }

    public static DiscoveredCallback getDiscoveredCallback() {
        return discoveredCallback;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getSn() {
        return sn;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHostAddress(byte[] hostAddress) {
        this.hostAddress = hostAddress;
    }

    protected byte[] getHostAddress() {
        return hostAddress;
    }

    public void setId(byte[] id) {
        this.id = id;
    }

    public byte[] getId() {
        return id;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public byte[] getKey() {
        return key;
    }

    public void setMessageCallback(MessageCallback messageCallback) {
        this.messageCallback = messageCallback;
    }

    public void register() {
        BleAdapter.register(this);
    }

    public void unregister() {
        BleAdapter.unregister(this);
    }

    /**
     * Queues a command and asks the adapter for the link.
     */
    protected void send(int op, byte[] arguments) {
        queue.add(ByteBuffer.allocate(2 + arguments.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) op).put(arguments).array());
        bleAdapter.request(this);
    }

    /**
     * The link is up (again): verify first where bonded, else write the next command.
     */
    public void onLinkReady() {
        if (awaiting != 0 || queue.isEmpty()) {
            return;
        }
        byte[] next = queue.peek();
        if (id != null && !verified && opOf(next) != OP_BOND) {
            byte[] credentials = Arrays.copyOf(id, ID_LENGTH + KEY_LENGTH);
            System.arraycopy(key, 0, credentials, ID_LENGTH, KEY_LENGTH);
            write(ByteBuffer.allocate(2 + credentials.length).order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) OP_VERIFY).put(credentials).array());
        } else {
            write(queue.poll());
        }
    }

    private void write(byte[] packet) {
        awaiting = opOf(packet);
        handler.postDelayed(replyTimeout, REPLY_TIMEOUT_MILLIS);
        bleAdapter.executeWrite(packet);
    }

    public void onData(byte[] data) {
        if (data == null || data.length < 3 || opOf(data) != awaiting) {
            return;
        }
        handler.removeCallbacks(replyTimeout);
        awaiting = 0;
        int op = opOf(data);
        boolean success = data[2] == 0;
        byte[] payload = Arrays.copyOfRange(data, 3, data.length);
        if (op == OP_VERIFY) {
            verified = success;
            if (!success) {
                queue.clear();
                report(op, false, payload);
                bleAdapter.executeDisconnect();
                return;
            }
        } else if (op == OP_BOND && success && payload.length >= ID_LENGTH + KEY_LENGTH) {
            id = Arrays.copyOfRange(payload, 0, ID_LENGTH);
            key = Arrays.copyOfRange(payload, ID_LENGTH, ID_LENGTH + KEY_LENGTH);
            verified = true;
        }
        report(op, success, payload);
        onLinkReady();
    }

    public void onBroadcast(byte[] broadcast) {
        report(OP_BROADCAST, true, broadcast);
    }

    /**
     * The link dropped: a command still unanswered failed with 3; queued ones wait for a new link.
     */
    public void onLinkLost() {
        verified = false;
        if (awaiting != 0) {
            abort(OP_TIMEOUT);
        } else if (!queue.isEmpty()) {
            bleAdapter.request(this);
        }
    }

    /**
     * Drops the queued commands and reports the failure.
     */
    public void abort(int operation) {
        handler.removeCallbacks(replyTimeout);
        awaiting = 0;
        queue.clear();
        report(operation, false, null);
    }

    private void report(int operation, boolean success, byte[] payload) {
        if (messageCallback != null) {
            messageCallback.onReceive(operation, success, payload);
        }
    }

    private static int opOf(byte[] packet) {
        return (packet[0] & 0xFF) | (packet[1] & 0xFF) << 8;
    }
}
