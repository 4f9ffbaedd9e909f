/*
 * Stores and reads the library's values in one private SharedPreferences file. put picks the typed
 * setter from the value's runtime class, and get picks the typed getter from the default's class.
 * Both put and remove commit synchronously.
 */
package com.zenlator.cgmlib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's values in the app's SharedPreferences. get answers in the type of its default
 * (String, Integer, Long, Float or Boolean).
 */
public class SPUtils {
    /**
     * Every key shares this file; ConfigDownloadTest reads keys such as SP_VERSION_REMOTE and
     * SP_in7 through get.
     */
    private static final String FILE_NAME = "cgmlib";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Any other type, null included, is stored as String.valueOf text: null becomes
            // "null", and a Double becomes its decimal text.
            editor.putString(key, String.valueOf(value));
        }
        // commit writes before returning, unlike apply; its boolean result is ignored here.
        editor.commit();
    }

    /**
     * The default's class decides which getter runs. A key stored under a different type makes
     * SharedPreferences throw ClassCastException.
     */
    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = preferences(context);
        if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        }
        // A null default falls through to here and reads a String. A default of an unlisted type,
        // such as Double, throws ClassCastException at this cast.
        return sp.getString(key, (String) defaultValue);
    }

    public static void remove(Context context, String key) {
        // Commits at once, like put, so a following get no longer sees the key.
        preferences(context).edit().remove(key).commit();
    }
}
