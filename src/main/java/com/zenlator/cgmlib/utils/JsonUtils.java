/*
 * Flattens a configuration JSON object into a fixed 41-slot float array whose positions, not its
 * key names, carry the meaning for whoever consumes it.
 */
package com.zenlator.cgmlib.utils;

import org.json.JSONObject;

public class JsonUtils {

    /**
     * Slot order is the contract: index 0 is expirationTime, index 1 calFactor, and so on up to 40
     * imagRefOffset, so inserting a key anywhere but at the end shifts every later slot. optDouble
     * yields NaN for a missing or non-numeric key, so absent values arrive as NaN, not 0.
     */
    public static float[] toConfig(JSONObject object) {
        // The size is the highest index, 40, plus one, so adding a field means growing the array
        // as well.
        float[] floats = new float[41];
        // Each double is narrowed to float, which keeps about seven significant digits; for
        // example, 1234567891 is stored as 1234567936.
        floats[0] = (float) object.optDouble("expirationTime");
        floats[1] = (float) object.optDouble("calFactor");
        floats[2] = (float) object.optDouble("offsetDefault");
        floats[3] = (float) object.optDouble("calFactor1");
        floats[4] = (float) object.optDouble("calFactor2");
        floats[5] = (float) object.optDouble("calFactor3");
        floats[6] = (float) object.optDouble("calFactor4");
        floats[7] = (float) object.optDouble("calFactor5");
        floats[8] = (float) object.optDouble("calFactorHours2");
        floats[9] = (float) object.optDouble("calFactorHours3");
        floats[10] = (float) object.optDouble("calFactorHours4");
        floats[11] = (float) object.optDouble("offset1");
        floats[12] = (float) object.optDouble("offset2");
        floats[13] = (float) object.optDouble("offset3");
        floats[14] = (float) object.optDouble("offset4");
        floats[15] = (float) object.optDouble("offset5");
        floats[16] = (float) object.optDouble("offsetHours2");
        floats[17] = (float) object.optDouble("offsetHours3");
        floats[18] = (float) object.optDouble("offsetHours4");
        floats[19] = (float) object.optDouble("initializationBias");
        floats[20] = (float) object.optDouble("isigRef");
        floats[21] = (float) object.optDouble("isigNonlinearC1");
        floats[22] = (float) object.optDouble("isigNonlinearC0");
        floats[23] = (float) object.optDouble("calFactorLowerScale");
        floats[24] = (float) object.optDouble("calFactorUpperScale");
        floats[25] = (float) object.optDouble("sensFactorLower");
        floats[26] = (float) object.optDouble("sensFactorUpper");
        floats[27] = (float) object.optDouble("realLower");
        floats[28] = (float) object.optDouble("realUpper");
        floats[29] = (float) object.optDouble("realNewSensor");
        floats[30] = (float) object.optDouble("realRef");
        floats[31] = (float) object.optDouble("realRefFactor");
        floats[32] = (float) object.optDouble("realRefChangeStartHour");
        floats[33] = (float) object.optDouble("realRefChangePerHour");
        floats[34] = (float) object.optDouble("realRefSensChanged");
        floats[35] = (float) object.optDouble("imagLower");
        floats[36] = (float) object.optDouble("imagUpper");
        floats[37] = (float) object.optDouble("imagRef");
        floats[38] = (float) object.optDouble("imagRefFactor");
        floats[39] = (float) object.optDouble("imagRefSensChanged");
        floats[40] = (float) object.optDouble("imagRefOffset");
        return floats;
    }


}
