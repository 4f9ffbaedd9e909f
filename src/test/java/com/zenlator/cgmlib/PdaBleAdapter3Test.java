/*
 * Runs the PdaBleAdapter3 adapter against a simulated transmitter. Two controller commands are
 * queued before the transmitter is seen, and the advertisement given to scanCallback lets the
 * adapter connect, after which both results arrive in order. The test then writes and reads the
 * private characteristic, which the transmitter tracks in privateValue and privateReads.
 */
package com.zenlator.cgmlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zenlator.blecomm.BleAdapter;
import com.zenlator.blecomm.controller.CgmController;
import com.zenlator.cgmlib.adapter.PdaBleAdapter3;
import com.zenlator.stubs.Transmitter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PdaBleAdapter3Test extends HostTest {

    @Test
    public void carriesCommandsAndReachesThePrivateCharacteristic() {
        PdaBleAdapter3.init(app);
        BleAdapter adapter = BleAdapter.getInstance();
        Transmitter transmitter = new Transmitter(SN, MAC);
        List<String> heard = new ArrayList<>();
        CgmController controller = ownController(heard);

        controller.pair();
        controller.getDeviceInfo();
        adapter.scanCallback(transmitter.device, transmitter.advertisement(), -60);
        waitFor(() -> heard.size() == 2);
        // Comparing the whole list also catches a duplicate or an extra callback, not just a
        // missing one.
        assertEquals(Arrays.asList("4 true", "4096 true"), heard);

        byte[] value = {1, 2, 3};
        adapter.executeWriteCharacteristic(adapter.getPrivateCharacteristicUUID(), value);
        waitFor(() -> Arrays.equals(value, transmitter.privateValue));
        adapter.executeReadCharacteristic(adapter.getPrivateCharacteristicUUID());
        waitFor(() -> transmitter.privateReads == 1);
        assertArrayEquals(value, transmitter.privateValue);

        // a lost link is a disconnect, no failed connect
        loseLink();
        assertEquals(Arrays.asList("4 true", "4096 true"), heard);
    }
}
