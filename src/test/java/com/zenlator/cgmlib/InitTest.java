package com.zenlator.cgmlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenlator.cgmlib.db.DbManager;
import com.zenlator.cgmlib.entity.TransmitterEntity;
import com.zenlator.cgmlib.utils.SPUtils;

import org.junit.Test;

public class InitTest extends HostTest {

    @Test
    public void answersByLicenceNetworkAndCachedToken() throws Exception {
        initRefused();
        assertNull(manager.getCgmInfo());

        networkOff();
        restartManager();
        Heard noNetwork = new Heard();
        manager.init(app, "secret4", noNetwork);
        waitFor(() -> noNetwork.last() != null);
        assertEquals("failure 9", noNetwork.last());

        SPUtils.put(app, "SP_TOKEN", "token of an earlier authorisation");
        restartManager();
        Heard cached = new Heard();
        manager.init(app, "secret4", cached);
        waitFor(() -> cached.last() != null);
        assertEquals("success", cached.last());
        waitFor(() -> "1.0.2".equals(SPUtils.get(app, "SP_VERSION_REMOTE", "")));
    }

    @Test
    public void restoresTheStoredTransmitterWhateverTheAnswer() throws Exception {
        initRefused();
        // Written straight to the database as a past pairing would leave it.
        TransmitterEntity entity = new TransmitterEntity(SN, USER, true);
        entity.deviceMac = MAC;
        entity.token = "AQIDBAUGAQIDBAUGBwgJCgsMDQ4PEA==";
        DbManager.getInstance().onTransmitterAdd(entity);

        restartManager();
        initRefused();
        // After the restart, the refused init still reads back the stored serial and paired flag.
        assertEquals(SN, manager.getCgmInfo().deviceSn);
        assertTrue(manager.getCgmInfo().isPair);
    }
}
