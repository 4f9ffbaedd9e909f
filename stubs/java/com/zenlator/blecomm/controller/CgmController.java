package com.zenlator.blecomm.controller;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in (see README) for the protocol library's CGM commands. Each queues its packet (layout in
 * BleController); arguments in seconds are sent as s32, indexes as u16, values as f32.
 */
public class CgmController extends BleController {
    public static final int OP_UNBOND = 5;
    public static final int OP_SET_TIME = 7;
    public static final int OP_CALIBRATION = 8;
    public static final int OP_HISTORY = 9;
    public static final int OP_FULL_HISTORY = 10;
    public static final int OP_NEW_SENSOR = 11;
    public static final int OP_DEVICE_INFO = 4096;
    public static final int OP_SET_DEFAULT_PARAM = 4357;
    public static final int OP_DEFAULT_PARAM = 4877;

    /**
     * The transmitter answers with its broadcast, reported as operation 1.
     */
    public void getBroadcastData() {
        send(OP_BROADCAST, new byte[0]);
    }

    public void pair() {
        send(OP_BOND, getHostAddress());
    }

    public void unpair() {
        send(OP_UNBOND, new byte[0]);
    }

    public void setDatetime(long seconds) {
        send(OP_SET_TIME, arguments(4).putInt((int) seconds).array());
    }

    public void calibration(float glucose, long seconds) {
        send(OP_CALIBRATION, arguments(8).putFloat(glucose).putInt((int) seconds).array());
    }

    public void getHistories(int eventIndex) {
        send(OP_HISTORY, arguments(2).putShort((short) eventIndex).array());
    }

    public void getFullHistories(int eventIndex) {
        send(OP_FULL_HISTORY, arguments(2).putShort((short) eventIndex).array());
    }

    public void newSensor(boolean isNew, long seconds) {
        send(OP_NEW_SENSOR, arguments(5).put((byte) (isNew ? 1 : 0)).putInt((int) seconds).array());
    }

    public void getDeviceInfo() {
        send(OP_DEVICE_INFO, new byte[0]);
    }

    public void getDefaultParamData() {
        send(OP_DEFAULT_PARAM, new byte[0]);
    }

    public void setDefaultParamData(float[] values) {
        ByteBuffer buffer = arguments(values.length * 4);
        for (float value : values) {
            buffer.putFloat(value);
        }
        send(OP_SET_DEFAULT_PARAM, buffer.array());
    }

    private static ByteBuffer arguments(int length) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    }
}
