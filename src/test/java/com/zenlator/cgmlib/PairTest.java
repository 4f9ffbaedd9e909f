/*
 * Checks pair's argument and state checks and a full pairing with the test transmitter. The pair
 * helper reads the callback as soon as pair returns, so every answer it checks must arrive before
 * pair returns. Full pairings take HostTest's path of a refused licence followed by the direct
 * onPair call. The tests then inspect the stored TransmitterEntity, the host address the
 * transmitter received and the saved version.
 */
package com.zenlator.cgmlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenlator.blecomm.BleAdapter;
import com.zenlator.cgmlib.constants.Constants;
import com.zenlator.cgmlib.db.DbManager;
import com.zenlator.cgmlib.entity.TransmitterEntity;
import com.zenlator.cgmlib.utils.Base64Utils;
import com.zenlator.cgmlib.utils.Md5Util;
import com.zenlator.cgmlib.utils.SPUtils;
import com.zenlator.stubs.Transmitter;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

public class PairTest extends HostTest {

    private String pair(String userId, String sn) {
        Heard heard = new Heard();
        manager.pair(userId, sn, heard);
        return heard.last();
    }

    @Test
    public void checksInitBluetoothUserSerialAndNetworkInOrder() throws Exception {
        // Before any init the answer is failure 13, even with Bluetooth on and valid arguments.
        assertEquals("failure 13", pair(USER, SN));
        initRefused();
        authorise();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With Bluetooth off, pair fails with 4 even after init and authorisation.
        assertEquals("failure 4", pair(USER, SN));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // An empty user id gives 7; a five-character serial and a serial with a dash both give 8,
        // while SN has six letters and digits.
        assertEquals("failure 7", pair("", SN));
        assertEquals("failure 8", pair(USER, "AB123"));
        assertEquals("failure 8", pair(USER, "AB-123"));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be put back after the failure 9 check.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        networkOff();
        assertEquals("failure 9", pair(USER, SN));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        pairTransmitter(System.currentTimeMillis() / 1000 - 1800, true);
        // Once a pairing exists, pairing the same user and serial again gives failure 10.
        assertEquals("failure 10", pair(USER, SN));
    }

    @Test
    public void pairsOverBleBehindTheLicence() throws Exception {
        Transmitter transmitter = paired();

        // The host address sent is the MD5 string of the user id, as UTF-8 bytes.
        assertArrayEquals(Md5Util.getMD5(USER).getBytes(StandardCharsets.UTF_8), transmitter.hostAddress);
        TransmitterEntity stored = DbManager.getInstance().getTransmitter();
        assertEquals(MAC, stored.deviceMac);
        // The token is the transmitter id followed by its key, in one Base64 string; the
        // expiration is 14, and the first sensor time is the start-up event's.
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
        // Legacy mode, here with isNew false, sends the user id's own bytes instead of its MD5 and
        // marks the stored transmitter "old".
        Transmitter transmitter = pairTransmitter(System.currentTimeMillis() / 1000 - 1800, false);
        assertArrayEquals(USER.getBytes(StandardCharsets.UTF_8), transmitter.hostAddress);
        assertEquals("old", DbManager.getInstance().getTransmitter().other);
    }

    @Test
    public void aFailedServiceDiscoveryClosesTheLinkAndFailsWith2() throws Exception {
        initRefused();
        authorise();
        Transmitter transmitter = new Transmitter(SN, MAC);
        // Out of range, the transmitter leaves the connection to the test, which reports a failed
        // service discovery itself.
        transmitter.inRange = false;
        Heard heard = startPairBehindLicence(transmitter, USER, true);
        idleFor(Duration.ofMillis(100));
        BluetoothGatt gatt = (BluetoothGatt) field(BleAdapter.getInstance(), "mBluetoothGatt");
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        idleFor(Duration.ofMillis(100));
        // A failed discovery closes the GATT and answers failure 2.
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("failure 2", heard.last());
    }

    @Test
    public void aForceDeleteRepairGoesOnWithoutTheForceUnpairCharacteristic() throws Exception {
        initRefused();
        authorise();
        Constants.isForceDelete = true;
        Transmitter transmitter = new Transmitter(SN, MAC);
        // Without the force-unpair characteristic the pairing still succeeds, and the force-delete
        // flag is cleared.
        transmitter.hasForceUnpair = false;
        transmitter.addEvent(0, 0, System.currentTimeMillis() / 1000 - 1800);
        assertEquals("success", pairBehindLicence(transmitter, USER, true).last());
        assertFalse(Constants.isForceDelete);
    }
}
