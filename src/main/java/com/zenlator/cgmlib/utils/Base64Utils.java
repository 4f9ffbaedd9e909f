/*
 * Byte-array helpers: joining and slicing arrays, Base64 text through android.util.Base64 with no
 * line breaks, and upper-case hex dumps.
 */
package com.zenlator.cgmlib.utils;

import android.util.Base64;

public class Base64Utils {

    public static byte[] concat(byte[] first, byte[] second) {
        // The result is exactly as long as both inputs together; a null input throws here.
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * The length bytes from start on.
     */
    public static byte[] subByte(byte[] bytes, int start, int length) {
        byte[] result = new byte[length];
        // System.arraycopy throws IndexOutOfBoundsException when start + length runs past the end
        // of bytes.
        System.arraycopy(bytes, start, result, 0, length);
        return result;
    }

    public static String encodeBase64(byte[] bytes) {
        // NO_WRAP keeps the text on a single line; decodeBase64 uses the same flag.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] decodeBase64(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    /**
     * Two upper-case hex digits a byte, with no separator.
     */
    public static String byte2HexStr(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF turns the signed byte into 0–255, so -1 prints as FF and not as a
            // sign-extended value.
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }
}
