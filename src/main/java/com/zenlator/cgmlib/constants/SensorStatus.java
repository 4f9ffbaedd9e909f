/*
 * Sensor status codes 0 to 6. Each SENSOR_SRTTUS_ name repeats the value of a SENSOR_STATUS_ name,
 * so a comparison against either spelling matches the same status.
 */
package com.zenlator.cgmlib.constants;

public class SensorStatus {

    // sensor运行中，无错误
    public static final int SENSOR_STATUS_NORMAL = 0x0;

    // sensor稳定
    public static final int SENSOR_SRTTUS_STABLE = 0x1;

    // sensor稳定
    public static final int SENSOR_STATUS_STABLE = 0x1;

    // sensor出现错误
    public static final int SENSOR_STATUS_ERROR = 0x2;

    // sensor需要更换
    public static final int SENSOR_STATUS_REPLACE = 0x3;

    /**
     * Both spellings carry 4.
     */
    public static final int SENSOR_SRTTUS_NEW = 0x4;
    public static final int SENSOR_STATUS_NEW = 0x4;

    public static final int SENSOR_SRTTUS_WARMUP = 0x5;

    // sensor预热中
    public static final int SENSOR_STATUS_WARMUP = 0x5;

    // sensor失效
    public static final int SENSOR_STATUS_EXPIRATION = 0x6;


}
