/*
 * Checks that a listener given to setLogListener hears SDK lines while logging is enabled and
 * nothing once the same listener is passed with false. Init and forceDelete serve only as sources
 * of DEBUG and INFO lines.
 */
package com.zenlator.cgmlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.zenlator.cgmlib.inter.OnLogListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogTest extends HostTest {

    @Test
    public void listenerHearsLinesOnlyWhileLoggingIsEnabled() {
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        OnLogListener listener = (level, line) -> lines.add(level + " " + line);
        manager.setLogListener(true, listener);
        initRefused();
        assertTrue(lines.contains(Log.DEBUG + " MT SDK v1.2.0"));

        manager.setLogListener(false, listener);
        // Lines counted when logging is turned off; forceDelete must add none.
        int heard = lines.size();
        manager.forceDelete();
        assertEquals(heard, lines.size());

        manager.setLogListener(true, listener);
        manager.forceDelete();
        assertTrue(lines.contains(Log.INFO + " force delete succ，please pair"));
    }
}
