package com.zenlator.cgmlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenlator.cgmlib.db.DbManager;
import com.zenlator.cgmlib.entity.TransmitterEntity;
import com.zenlator.cgmlib.utils.Base64Utils;
import com.zenlator.cgmlib.utils.Md5Util;
import com.zenlator.cgmlib.utils.SPUtils;
import com.zenlator.stubs.Transmitter;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class PairTest extends HostTest {

    private String pair(String userId, String sn) {
        Heard heard = new Heard();
        manager.pair(userId, sn, heard);
        return heard.last();
    }

    @Test
    public void checksInitBluetoothUserSerialAndNetworkInOrder() throws Exception {
        assertEquals("failure 13", pair(USER, SN));
        initRefused();
        authorise();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("failure 4", pair(USER, SN));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals("failure 7", pair("", SN));
        assertEquals("failure 8", pair(USER, "AB123"));
        assertEquals("failure 8", pair(USER, "AB-123"));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        networkOff();
        assertEquals("failure 9", pair(USER, SN));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        pairTransmitter(System.currentTimeMillis() / 1000 - 1800, true);
        assertEquals("failure 10", pair(USER, SN));
    }

    @Test
    public void pairsOverBleBehindTheLicence() throws Exception {
        Transmitter transmitter = paired();

        assertArrayEquals(Md5Util.getMD5(USER).getBytes(StandardCharsets.UTF_8), transmitter.hostAddress);
        TransmitterEntity stored = DbManager.getInstance().getTransmitter();
        assertEquals(MAC, stored.deviceMac);
        assertEquals(Base64Utils.encodeBase64(Base64Utils.concat(transmitter.id, transmitter.key)), stored.token);
        assertEquals(14, stored.expirationTime);
        assertEquals(transmitter.events.get(0).time, stored.sensorFirstTime);
        assertEquals("1.0.1", SPUtils.get(app, "SP_VERSION", ""));
        assertTrue(manager.getCgmInfo().isPair);
    }

    @Test
    public void legacyModeBondsWithTheRawUserId() throws Exception {
        initRefused();
        authorise();
        manager.setLegacyModeCompatible(true);
        Transmitter transmitter = pairTransmitter(System.currentTimeMillis() / 1000 - 1800, false);
        assertArrayEquals(USER.getBytes(StandardCharsets.UTF_8), transmitter.hostAddress);
        assertEquals("old", DbManager.getInstance().getTransmitter().other);
    }
}
