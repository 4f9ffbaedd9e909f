package com.zenlator.blecomm.parser;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (see README) for the transmitter protocol library's parser: it builds the entity classes
 * registered by the host from reply payloads. The stand-in's own byte layout, little-endian
 * throughout (packets and commands: see BleController):
 * <pre>
 * broadcast          time s32 (seconds), battery u8, state u8, glucose f32, primary u8, latest event
 * event              index u16, sensor index u8, type u8, value f32, time s32 (seconds)
 * history page       count u8, count x event
 * full history page  count u8, count x (index u16, type u8, value f32, time s32, raw length u8, raw)
 * device info        endian u8, type u8, model u8, capacity u16, serial (length u8, ASCII),
 *                    edition (length u8, ASCII)
 * default parameters 41 x f32 (expiration days first, in the order of the CgmConfigEntity setters;
 *                    the 41st has no setter)
 * </pre>
 * A payload too short for its layout gives an empty list, or an entity with what could be read.
 */
public class CgmParser {
    private static Class<? extends CgmHistoryEntity> historyClass;
    private static Class<? extends CgmBroadcastEntity> broadcastClass;
    private static Class<? extends CgmDeviceEntity> deviceInfoClass;
    private static Class<? extends CgmConfigEntity> deviceConfigClass;

    public static final int BROADCAST_LENGTH = 23;
    public static final int EVENT_LENGTH = 12;
    public static final int CONFIG_COUNT = 41;

    public static void setHistoryClass(Class<? extends CgmHistoryEntity> type) {
        historyClass = type;
    }

    public static void setBroadcastClass(Class<? extends CgmBroadcastEntity> type) {
        broadcastClass = type;
    }

    public static void setDeviceInfoClass(Class<? extends CgmDeviceEntity> type) {
        deviceInfoClass = type;
    }

    public static void setDeviceConfigClass(Class<? extends CgmConfigEntity> type) {
        deviceConfigClass = type;
    }

    public static CgmBroadcastEntity getBroadcast(byte[] payload) {
        CgmBroadcastEntity broadcast = create(broadcastClass);
        if (payload == null || payload.length < BROADCAST_LENGTH) {
            return broadcast;
        }
        ByteBuffer in = wrap(payload);
        broadcast._setDatetime(in.getInt());
        broadcast._setBattery(in.get() & 0xFF);
        broadcast._setState(in.get() & 0xFF);
        broadcast._setGlucose(in.getFloat());
        broadcast._setPrimary(in.get() & 0xFF);
        broadcast._setHistory(readEvent(in));
        return broadcast;
    }

    @SuppressWarnings("unchecked")
    public static <T extends CgmHistoryEntity> List<T> getHistories(byte[] payload) {
        List<T> list = new ArrayList<>();
        if (payload == null || payload.length < 1) {
            return list;
        }
        ByteBuffer in = wrap(payload);
        int count = in.get() & 0xFF;
        for (int i = 0; i < count && in.remaining() >= EVENT_LENGTH; i++) {
            list.add((T) readEvent(in));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public static <T extends CgmHistoryEntity> List<T> getEncrypFullHistories(byte[] payload, int sensorIndex) {
        List<T> list = new ArrayList<>();
        if (payload == null || payload.length < 1) {
            return list;
        }
        ByteBuffer in = wrap(payload);
        int count = in.get() & 0xFF;
        for (int i = 0; i < count && in.remaining() >= 12; i++) {
            CgmHistoryEntity history = create(historyClass);
            history._setEventIndex(in.getShort() & 0xFFFF);
            history._setSensorIndex(sensorIndex);
            history._setEventType(in.get() & 0xFF);
            history._setEventValue(in.getFloat());
            history._setDatetime(in.getInt());
            byte[] raw = new byte[Math.min(in.get() & 0xFF, in.remaining())];
            in.get(raw);
            history._setEncrypValue(raw);
            list.add((T) history);
        }
        return list;
    }

    public static CgmDeviceEntity getDeviceInfo(byte[] payload) {
        CgmDeviceEntity info = create(deviceInfoClass);
        if (payload == null || payload.length < 7) {
            return info;
        }
        ByteBuffer in = wrap(payload);
        info._setEndian(in.get() & 0xFF);
        info._setDeviceType(in.get() & 0xFF);
        info._setModel(in.get() & 0xFF);
        info._setCapacity(in.getShort() & 0xFFFF);
        info._setSn(readText(in));
        info._setEdition(readText(in));
        return info;
    }

    public static CgmConfigEntity getDeviceConfig(byte[] payload) {
        CgmConfigEntity config = create(deviceConfigClass);
        if (payload == null) {
            return config;
        }
        ByteBuffer in = wrap(payload);
        try {
            for (Method setter : configSetters()) {
                if (in.remaining() < 4) {
                    break;
                }
                setter.invoke(config, in.getFloat());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return config;
    }

    private static List<Method> configSetters() throws NoSuchMethodException {
        String[] names = {"Et", "Cf", "Ofs", "Cf1", "Cf2", "Cf3", "Cf4", "Cf5", "Cfh2", "Cfh3", "Cfh4",
                "Ofs1", "Ofs2", "Ofs3", "Ofs4", "Ofs5", "Ofsh2", "Ofsh3", "Ofsh4", "Ib", "Ird", "Inl1", "Inl0",
                "Cfls", "Cfus", "Sfl", "Sfu", "Rl", "Ru", "Rns", "Rr", "Rrf", "Rrcsh", "Rrcph", "Rrsc", "Il",
                "Iu", "Ir", "Irf", "Irsc"};
        List<Method> setters = new ArrayList<>();
        for (String name : names) {
            setters.add(CgmConfigEntity.class.getMethod("set" + name, float.class));
        }
        return setters;
    }

    private static CgmHistoryEntity readEvent(ByteBuffer in) {
        CgmHistoryEntity history = create(historyClass);
        history._setEventIndex(in.getShort() & 0xFFFF);
        history._setSensorIndex(in.get() & 0xFF);
        history._setEventType(in.get() & 0xFF);
        history._setEventValue(in.getFloat());
        history._setDatetime(in.getInt());
        return history;
    }

    private static String readText(ByteBuffer in) {
        if (!in.hasRemaining()) {
            return "";
        }
        byte[] text = new byte[Math.min(in.get() & 0xFF, in.remaining())];
        in.get(text);
        return new String(text, StandardCharsets.US_ASCII);
    }

    private static ByteBuffer wrap(byte[] payload) {
        return ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static <T> T create(Class<? extends T> type) {
        if (type == null) {
            throw new IllegalStateException("no entity class registered");
        }
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
