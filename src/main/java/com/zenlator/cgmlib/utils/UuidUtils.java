package com.zenlator.cgmlib.utils;

import java.util.UUID;

/**
 * 16-bit Bluetooth ids and their UUIDs on the Bluetooth base UUID
 * (0000xxxx-0000-1000-8000-00805F9B34FB).
 */
public class UuidUtils {
    private static final long BASE_LSB = 0x800000805F9B34FBL;

    public static UUID toUuid(int id) {
        return new UUID(((long) (id & 0xFFFF) << 32) | 0x1000L, BASE_LSB);
    }

    public static int toIntBigEndian(UUID uuid) {
        return (int) (uuid.getMostSignificantBits() >>> 32);
    }
}
