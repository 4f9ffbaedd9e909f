package com.zenlator.cgat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in (see README) for the glucose analysis library (native "cgat-lib"), computing in Java
 * from the data it is given. The data is days x five-minute slots of glucose, 0 where there is no
 * reading. Per-period answers hold one entry a day, then the whole period last.
 */
public class CGA {
    private static final double MG_PER_MMOL = 18.0;

    private final double[][] data;
    private final boolean mmol;

    /**
     * mmol: the readings are in mmol/L, else in mg/dL.
     */
    public CGA(double[][] data, boolean mmol) {
        this.data = data;
        this.mmol = mmol;
    }

    /**
     * Per slot, the mean over the days with a reading; NaN where no day has one.
     */
    public double[] getDailyTrendMean() {
        double[] mean = new double[slots()];
        for (int slot = 0; slot < mean.length; slot++) {
            mean[slot] = mean(slotReadings(slot));
        }
        return mean;
    }

    /**
     * Per slot, the percentile (0 to 100) of the days' readings, linearly interpolated between
     * sorted readings placed at 100 (i - 0.5) / n; NaN where no day has a reading.
     */
    public double[] getDailyTrendPrctile(int percent) {
        double[] result = new double[slots()];
        for (int slot = 0; slot < result.length; slot++) {
            result[slot] = percentile(slotReadings(slot), percent);
        }
        return result;
    }

    public double[] getPeriodNUM() {
        double[] num = new double[data.length + 1];
        for (int day = 0; day < data.length; day++) {
            num[day] = readings(data[day]).size();
            num[data.length] += num[day];
        }
        return num;
    }

    /**
     * Mean glucose a day and of the period; NaN without readings.
     */
    public double[] getPeriodMBG() {
        double[] mbg = new double[data.length + 1];
        for (int day = 0; day < data.length; day++) {
            mbg[day] = mean(readings(data[day]));
        }
        mbg[data.length] = mean(allReadings());
        return mbg;
    }

    /**
     * Low blood glucose index of the period: the mean of 10 f(BG)^2 over the readings where
     * f(BG) = 1.509 ((ln BG)^1.084 - 5.381) is below 0, BG in mg/dL. NaN without readings.
     */
    public double getLBGI() {
        List<Double> readings = allReadings();
        if (readings.isEmpty()) {
            return Double.NaN;
        }
        double sum = 0;
        for (double value : readings) {
            double f = 1.509 * (Math.pow(Math.log(toMgPerDl(value)), 1.084) - 5.381);
            if (f < 0) {
                sum += 10 * f * f;
            }
        }
        return sum / readings.size();
    }

    /**
     * Percent of readings a day and of the period in each band of ranges (n bounds give n - 1
     * bands): the first band holds readings below ranges[1], the last those above ranges[n - 2],
     * a band between holds ranges[i] to ranges[i + 1] inclusive. NaN without readings.
     */
    public double[][] getPeriodPT(double[] ranges) {
        double[][] pt = new double[data.length + 1][];
        for (int day = 0; day < data.length; day++) {
            pt[day] = bands(readings(data[day]), ranges);
        }
        pt[data.length] = bands(allReadings(), ranges);
        return pt;
    }

    /**
     * Estimated HbA1c (%) of the period's mean glucose: (mean mg/dL + 46.7) / 28.7.
     */
    public double getHBA1C() {
        return (toMgPerDl(mean(allReadings())) + 46.7) / 28.7;
    }

    private double[] bands(List<Double> readings, double[] ranges) {
        int count = ranges.length - 1;
        double[] percent = new double[count];
        if (readings.isEmpty()) {
            Arrays.fill(percent, Double.NaN);
            return percent;
        }
        for (double value : readings) {
            percent[band(value, ranges)] += 100.0 / readings.size();
        }
        return percent;
    }

    private static int band(double value, double[] ranges) {
        int last = ranges.length - 2;
        if (value < ranges[1]) {
            return 0;
        }
        for (int i = 1; i < last; i++) {
            if (value <= ranges[i + 1]) {
                return i;
            }
        }
        return last;
    }

    private double toMgPerDl(double value) {
        return mmol ? value * MG_PER_MMOL : value;
    }

    private int slots() {
        return data.length == 0 ? 0 : data[0].length;
    }

    private List<Double> slotReadings(int slot) {
        List<Double> values = new ArrayList<>();
        for (double[] day : data) {
            if (day[slot] > 0) {
                values.add(day[slot]);
            }
        }
        return values;
    }

    private static List<Double> readings(double[] day) {
        List<Double> values = new ArrayList<>();
        for (double value : day) {
            if (value > 0) {
                values.add(value);
            }
        }
        return values;
    }

    private List<Double> allReadings() {
        List<Double> values = new ArrayList<>();
        for (double[] day : data) {
            values.addAll(readings(day));
        }
        return values;
    }

    private static double mean(List<Double> values) {
        if (values.isEmpty()) {
            return Double.NaN;
        }
        double sum = 0;
        for (double value : values) {
            sum += value;
        }
        return sum / values.size();
    }

    private static double percentile(List<Double> values, int percent) {
        int n = values.size();
        if (n == 0) {
            return Double.NaN;
        }
        double[] sorted = new double[n];
        for (int i = 0; i < n; i++) {
            sorted[i] = values.get(i);
        }
        Arrays.sort(sorted);
        double position = percent * n / 100.0 + 0.5;
        if (position <= 1) {
            return sorted[0];
        }
        if (position >= n) {
            return sorted[n - 1];
        }
        int below = (int) Math.floor(position);
        double fraction = position - below;
        return sorted[below - 1] + fraction * (sorted[below] - sorted[below - 1]);
    }
}
