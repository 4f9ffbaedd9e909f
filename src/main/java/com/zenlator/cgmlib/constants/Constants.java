/*
 * Holds process-wide settings and lookup values for the library: status and event codes,
 * shared-preference keys, server path suffixes, glucose bounds and trend thresholds. Most values
 * are final, but several public statics (TEST_OTA_FUNCTION, hasOtaConnectTimeout,
 * hasNeedGetBroadcast, hasOTAProcess, USER_TOKEN, API_HOST, API_FROM, isForceDelete, mStartTimeOta
 * and the DFU temporaries) are mutable and shared by every caller in the process. getHost() picks
 * the server base, and callers append one of the URL_ paths to it.
 */
package com.zenlator.cgmlib.constants;

public class Constants {
    // Set to true to enable OTA function
    public static boolean TEST_OTA_FUNCTION = false;

    // sensor Status
    public static final int STATE_DFU_BEGIN = 1;
    public static final int STATE_DFU_COMPLETE = 2;
    public static final int STATE_PAIR_SUCC = 3;
    public static final int STATE_SENSOR_SUBMIT_SUCC = 4;
    public static final int STATE_OTA_CONNECT_TIMEOUT = 10;
    /**
     * 3 * 60 * 1000 evaluates to 180000, three minutes when read as milliseconds.
     */
    public static final int OTA_CONNECT_TIMEOUT = 3 * 60 * 1000;

    public static boolean hasOtaConnectTimeout = false;

    // Event type
    public static final int EVENT_PRIR_TIMEOUT = 6;
    public static final int OTA_UPDATE = 1;
    public static final int OTA_ACTIVE = 2;
    /**
     * 3 equals OTA_UPDATE | OTA_ACTIVE (1 | 2).
     */
    public static final int OTA_UPDATE_AND_ACTIVE = 3;
    public static final int EVENT_GET_BROADCAST = 5;

    public static boolean hasNeedGetBroadcast = true;


    public static boolean hasOTAProcess = false;

    // PendingIntent intent action
    public final static String LOCK_ACTION = "local_action";
    // User Token
    public static String USER_TOKEN = "";
    // When set, the cloud address getHost() answers in place of the hosts below
    public static String API_HOST = "";


    public static int API_FROM = 0;

    // http
    public static String getHost(){
        // A non-empty API_HOST takes priority over API_FROM, whatever API_FROM holds.
        if (!API_HOST.isEmpty()) {
            return API_HOST;
        }
        // This starting value is overwritten in both branches below: API_FROM 0 keeps the same
        // host, and any other value, such as 1 or -1, selects the gateway host.
        String url = "https://china.glucose-service.example";
        if(API_FROM == 0){
            url = "https://china.glucose-service.example";
        }else {
            url = "https://gateway.glucose-service.example";
        }
        return url;
    }

    // Shared Preferences
    public static final String SP_TOKEN = "SP_TOKEN";
    public static final String SP_VERSION = "SP_VERSION";
    public static final String SP_VERSION_REMOTE = "SP_VERSION_REMOTE";

    public static final String SP_IN7 = "SP_in7";
    public static final String SP_IN10 = "SP_in10";
    public static final String SP_IN14 = "SP_in14";
    public static final String SP_G7_T01B = "SP_G7_T01B";
    public static final String SP_G7_T01 = "SP_G7_T01";
    public static final String SP_G7_T01A = "SP_G7_T01A";
    public static boolean isForceDelete = false;
    public static long mStartTimeOta = 0L;


    // Temp variable for DFU
    public static String oldVersion = "";
    public static int oldEt = 0;
    public static String concurrentVersion = "";

    /**
     * 24 * 60 / 5 evaluates to 288 in integer arithmetic.
     */
    public static int ONE_DAY_NUM_GLUCOSE = 24 * 60 / 5;

    // url

    public final static String URL_PARAMS = "/backend/datacenter/cgm-record/getConfig";
    
    public final static String URL_AUTHORZATION = "/backend/datacenter/cgm-record/authorization";
    public final static String URL_AUTHORZATION_SN = "/backend/datacenter/cgm-record/verificationAuthority";

    /**
     * Appended to getHost() by the upload receiver, which posts its batch to getHost() +
     * URL_UPLOAD_DATA.
     */
    public final static String URL_UPLOAD_DATA = "/backend/datacenter/cgm-record/saveCgmRecordData";

    public final static String URL_OTA_VERSION = "/backend/datacenter/cgm-record/getOtaVersion";
    public final static String URL_OTA_UPLOAD_INFO = "/backend/datacenter/cgm-record/saveOtaUpdateRecord";

    // Glucose Range
    public static final float GLUCOSE_LOWER = 2.0f;
    public static final float GLUCOSE_UPPER = 25.0f;

    // Glucose trend upper and lower range
    public static final float SUPER_FAST_DOWN = -0.17f;
    /**
     * The thresholds are symmetric around zero at ±0.06, ±0.11 and ±0.17, each down value being
     * the negative of the matching up value.
     */
    public static final float FAST_DOWN = -0.11f;
    public static final float SLOW_DOWN = -0.06f;
    public static final float SLOW_UP = 0.06f;
    public static final float FAST_UP = 0.11f;
    public static final float SUPER_FAST_UP = 0.17f;

}
