/*
 * Locates, reads and parses settings files kept in the app's external Downloads folder. getPath
 * builds an absolute path from a bare file name, readFile turns a file into UTF-8 text, and
 * getConfig maps that text into a positional float array, so the output of each fits the input of
 * the next. The string constants are file names only, ready to pass to getPath; nothing here opens
 * or unpacks the zip names. No state is kept, so the methods can be called in any order.
 */
package com.zenlator.cgmlib.utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {

    /**
     * Zip file names, kept as constants so callers pass the same strings to getPath.
     */
    public static final String G14 = "G7_T01.zip";
    public static final String G10 = "G7_T01A.zip";
    public static final String G7 = "G7_T01B.zip";

    /**
     * Settings file names with a .json extension, resolved the same way through getPath.
     */
    public static final String In14 = "settings14.json";
    public static final String In10 = "settings10.json";
    public static final String In7 = "settings7.json";

    /**
     * Joins the app-specific external Downloads directory with name using the platform separator.
     * name is appended as given, so it may also hold subfolders.
     */
    public static String getPath(Context context, String name) {
        File path = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return path.getAbsolutePath() + File.separator + name;
    }

    /**
     * Reads the whole file as UTF-8, one line at a time. readLine drops each line ending, and the
     * loop appends a single \n after every line. CRLF files therefore come back with \n endings,
     * and the result ends in \n unless the file is empty.
     */
    public static String readFile(String path) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            FileInputStream fis = new FileInputStream(path);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            br.close();
            isr.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * Maps a settings JSON object to a fixed 41-slot array. Callers read the values by index, so
     * the key-to-index order must stay as it is. A missing or non-numeric key puts NaN in that
     * slot, which is the optDouble default. Text that is no JSON object gives null.
     */
    public static float[] getConfig(String json) {
        float[] config = new float[41];
        try {
            JSONObject obj = new JSONObject(json);
            // Each value passes through double before the float cast, so any precision beyond
            // float is lost. For example, {"calFactor": 2.5} yields config[1] = 2.5 and NaN in the
            // other 40 slots.
            config[0] = (float) (obj.optDouble("expirationTime"));
            config[1] = (float) (obj.optDouble("calFactor"));
            config[2] = (float) (obj.optDouble("offsetDefault"));
            config[3] = (float) (obj.optDouble("calFactor1"));
            config[4] = (float) (obj.optDouble("calFactor2"));
            config[5] = (float) (obj.optDouble("calFactor3"));
            config[6] = (float) (obj.optDouble("calFactor4"));
            config[7] = (float) (obj.optDouble("calFactor5"));
            config[8] = (float) (obj.optDouble("calFactorHours2"));
            config[9] = (float) (obj.optDouble("calFactorHours3"));
            config[10] = (float) (obj.optDouble("calFactorHours4"));
            config[11] = (float) (obj.optDouble("offset1"));
            config[12] = (float) (obj.optDouble("offset2"));
            config[13] = (float) (obj.optDouble("offset3"));
            config[14] = (float) (obj.optDouble("offset4"));
            config[15] = (float) (obj.optDouble("offset5"));
            config[16] = (float) (obj.optDouble("offsetHours2"));
            config[17] = (float) (obj.optDouble("offsetHours3"));
            config[18] = (float) (obj.optDouble("offsetHours4"));
            config[19] = (float) (obj.optDouble("initializationBias"));
            config[20] = (float) (obj.optDouble("isigRef"));
            config[21] = (float) (obj.optDouble("isigNonlinearC1"));
            config[22] = (float) (obj.optDouble("isigNonlinearC0"));
            config[23] = (float) (obj.optDouble("calFactorLowerScale"));
            config[24] = (float) (obj.optDouble("calFactorUpperScale"));
            config[25] = (float) (obj.optDouble("sensFactorLower"));
            config[26] = (float) (obj.optDouble("sensFactorUpper"));
            config[27] = (float) (obj.optDouble("realLower"));
            config[28] = (float) (obj.optDouble("realUpper"));
            config[29] = (float) (obj.optDouble("realNewSensor"));
            config[30] = (float) (obj.optDouble("realRef"));
            config[31] = (float) (obj.optDouble("realRefFactor"));
            config[32] = (float) (obj.optDouble("realRefChangeStartHour"));
            config[33] = (float) (obj.optDouble("realRefChangePerHour"));
            config[34] = (float) (obj.optDouble("realRefSensChanged"));
            config[35] = (float) (obj.optDouble("imagLower"));
            config[36] = (float) (obj.optDouble("imagUpper"));
            config[37] = (float) (obj.optDouble("imagRef"));
            config[38] = (float) (obj.optDouble("imagRefFactor"));
            config[39] = (float) (obj.optDouble("imagRefSensChanged"));
            config[40] = (float) (obj.optDouble("imagRefOffset"));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return config;
    }
}
