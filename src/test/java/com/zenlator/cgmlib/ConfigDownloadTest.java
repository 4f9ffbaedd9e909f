/*
 * Tests HttpUtils2's configuration download against the local cloud server. config() clears
 * SP_VERSION_REMOTE, starts HttpUtils2.config and waits until that key holds a value again. The
 * tests check that each listed file lands byte for byte in the app's external downloads directory,
 * with its MD5 stored under its key. They also check that a repeat run makes one request and that
 * a file failing its MD5 check is neither kept nor recorded.
 */
package com.zenlator.cgmlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import com.zenlator.cgmlib.utils.HttpUtils2;
import com.zenlator.cgmlib.utils.SPUtils;

import org.junit.Test;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * The download init starts after a successful authorisation, called as that success would.
 */
public class ConfigDownloadTest extends HostTest {
    /**
     * Each pair is a preference key followed by the file name stored under it.
     */
    private static final String[][] FILES = {{"SP_in7", "settings7.json"}, {"SP_in10", "settings10.json"},
            {"SP_in14", "settings14.json"}, {"SP_G7_T01", "G7_T01.zip"}, {"SP_G7_T01A", "G7_T01A.zip"},
            {"SP_G7_T01B", "G7_T01B.zip"}};

    private File downloads() {
        return app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    private void config() {
        SPUtils.remove(app, "SP_VERSION_REMOTE");
        HttpUtils2.config(app);
        // The wait ends once the remote version has been stored again.
        waitFor(() -> !SPUtils.get(app, "SP_VERSION_REMOTE", "").equals(""));
    }

    @Test
    public void downloadsEachListedFileOnceChecked() throws Exception {
        config();
        assertEquals("1.0.2", SPUtils.get(app, "SP_VERSION_REMOTE", ""));
        for (String[] file : FILES) {
            byte[] served = Files.readAllBytes(new File("stubs/cloud/files", file[1]).toPath());
            assertArrayEquals(served, Files.readAllBytes(new File(downloads(), file[1]).toPath()));
            // BigInteger with signum 1 reads the digest as positive, and %032x restores leading
            // zeros, giving the same 32-digit form as Md5Util.
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(served)));
            assertEquals(md5, SPUtils.get(app, file[0], ""));
        }

        int requests = cloud.requests.size();
        config();
        // A second run adds exactly one request, so files whose stored MD5 already matches are not
        // fetched again.
        assertEquals(requests + 1, cloud.requests.size());
    }

    @Test
    public void dropsAFileWhoseMd5DoesNotMatch() {
        // The expected MD5 given here is not the file's digest, so the check must fail.
        HttpUtils2.downloadFile(app, cloud.url() + "/files/settings7.json", "settings7.json",
                "0123456789abcdef0123456789abcdef", 1);
        assertFalse(new File(downloads(), "settings7.json").exists());
        assertEquals("", SPUtils.get(app, "SP_in7", ""));
    }
}
