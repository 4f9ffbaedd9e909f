/*
 * Pairs a controller through G7BleAdapter, completes the connect with one scan result, then drops
 * the link and checks what the controller reports.
 */
package com.zenlator.cgmlib;

import static org.junit.Assert.assertEquals;

import com.zenlator.blecomm.BleAdapter;
import com.zenlator.cgmlib.adapter.G7BleAdapter;
import com.zenlator.stubs.Transmitter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class G7BleAdapterTest extends HostTest {

    @Test
    public void aLostLinkIsADisconnectNotAFailedConnect() {
        G7BleAdapter.init(app);
        Transmitter transmitter = new Transmitter(SN, MAC);
        List<String> heard = new ArrayList<>();
        ownController(heard).pair();
        // Delivers the advertisement straight to BleAdapter's scan callback, bypassing a real
        // scan.
        BleAdapter.getInstance().scanCallback(transmitter.device, transmitter.advertisement(), -60);
        waitFor(() -> heard.size() == 1);

        loseLink();
        // The list still holds only the entry heard on connect, so losing the link added no
        // failed-connect report.
        assertEquals(Arrays.asList("4 true"), heard);
    }
}
