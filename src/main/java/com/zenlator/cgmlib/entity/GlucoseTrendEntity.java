/*
 * Holds computed glucose statistics: six scalar values and five double arrays whose names end in
 * 10, 25, 50, 75 and 90. Nothing in this class computes them. toString prints every field and
 * expands the arrays with Arrays.toString, which prints null for any array that is unset.
 */
package com.zenlator.cgmlib.entity;

import java.util.Arrays;

public class GlucoseTrendEntity {
    public double hba1c;
    public double mbg;
    public double lbgi;

    public double lpt;
    public double mpt;
    public double hpt;

    public double[] dailyPrctile10;
    public double[] dailyPrctile25;
    public double[] dailyPrctile50;

    public double[] dailyPrctile75;
    public double[] dailyPrctile90;


    @Override
    public String toString() {
        return "GlucoseTrendEntity{" +
                "hba1c=" + hba1c +
                ", mbg=" + mbg +
                ", lpt=" + lpt +
                ", mpt=" + mpt +
                ", hpt=" + hpt +
                ", dailyPrctile10=" + Arrays.toString(dailyPrctile10) +
                ", dailyPrctile25=" + Arrays.toString(dailyPrctile25) +
                ", dailyPrctile50=" + Arrays.toString(dailyPrctile50) +
                ", dailyPrctile75=" + Arrays.toString(dailyPrctile75) +
                ", dailyPrctile90=" + Arrays.toString(dailyPrctile90) +
                ", lbgi=" + lbgi +
                '}';
    }
}
