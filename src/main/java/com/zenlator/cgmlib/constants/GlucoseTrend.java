/*
 * Trend codes from 0 for unknown through 1 for fast rise, 4 for steady and 7 for fast fall. The
 * fields are not final, so any caller can reassign them.
 */
package com.zenlator.cgmlib.constants;

public class GlucoseTrend {

    public static int GLUCOSE_TREND_UNKOWN = 0x0;
    public static int GLUCOSE_TREND_FAST_UP = 0x1; // ↑ 快速上升
    public static int GLUCOSE_TREND_UP = 0x2; // ↗︎ 上升
    public static int GLUCOSE_TREND_SLOW_UP = 0x3; // ↗︎ 缓慢上升
    public static int GLUCOSE_TREND_STEADY = 0x4; // ↔/→ 平坦
    public static int GLUCOSE_TREND_SLOW_DOWN = 0x5; // ↘︎ 缓慢下降
    public static int GLUCOSE_TREND_DOWN = 0x6; // ↘︎ 下降
    public static int GLUCOSE_TREND_FAST_DOWN = 0x7; // ↓ 快速下降
}
