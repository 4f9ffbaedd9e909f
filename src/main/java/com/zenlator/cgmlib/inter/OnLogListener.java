package com.zenlator.cgmlib.inter;

/**
 * Receives each line the library logs, with its android.util.Log level.
 */
public interface OnLogListener {
    void onLogListener(int level, String log);
}
