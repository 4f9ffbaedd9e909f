/*
 * Sends every level method through one private log that drops the line while disabled. Otherwise
 * it writes the line to android.util.Log and forwards it to CgmManager.log. Most methods use the
 * CgmLib tag; otaDebug and BLE_ERROR use their own tags.
 */
package com.zenlator.cgmlib;

import android.util.Log;

/**
 * The library's log. While enabled (CgmManager.setLogListener), each line goes to android.util.Log
 * and to the host's OnLogListener, with the android.util.Log level.
 */
public class LogUtils {
    private static final String TAG = "CgmLib";
    /**
     * A static flag, so it holds for the whole process; it stays false until setEnable(true).
     */
    private static boolean enable = false;

    public static void setEnable(boolean isEnable) {
        enable = isEnable;
    }

    public static void v(String msg) {
        log(Log.VERBOSE, TAG, msg);
    }

    public static void d(String msg) {
        log(Log.DEBUG, TAG, msg);
    }

    public static void i(String msg) {
        log(Log.INFO, TAG, msg);
    }

    public static void e(String msg) {
        log(Log.ERROR, TAG, msg);
    }

    public static void debug(String msg) {
        log(Log.DEBUG, TAG, msg);
    }

    public static void error(String msg) {
        log(Log.ERROR, TAG, msg);
    }

    public static void otaDebug(String msg) {
        log(Log.DEBUG, "OTA", msg);
    }

    public static void BLE_ERROR(String msg) {
        log(Log.ERROR, "BLE", msg);
    }

    private static void log(int level, String tag, String msg) {
        if (!enable) {
            return;
        }
        Log.println(level, tag, msg);
        // Only the level and message are forwarded, so lines tagged OTA or BLE reach the host
        // looking the same as CgmLib lines.
        CgmManager.getInstance().log(level, msg);
    }
}
