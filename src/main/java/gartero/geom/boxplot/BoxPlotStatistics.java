/*
 * Computes box-plot summary values for one numeric sample. The constructor copies and sorts the
 * input, then runs four private steps in a fixed order. It finds the quartiles, takes the IQR from
 * them, sets whisker ends from 1.5×IQR fences, and collects the values outside the whiskers as
 * outliers. Results are fixed after construction, and the list and array getters hand out copies.
 */
package gartero.geom.boxplot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility class for calculating Box Plot statistics
 */
public class BoxPlotStatistics {
    /**
     * Original order is kept so the outlier list follows input order; sortedData drives the
     * quartiles, whiskers, min and max.
     */
    private double[] data;
    private double[] sortedData;
    private double q1;          // First quartile (25th percentile)
    private double median;      // Second quartile (50th percentile)
    private double q3;          // Third quartile (75th percentile)
    private double iqr;         // Interquartile range
    private double lowerWhisker; // Lower whisker (smallest value >= Q1 - 1.5*IQR)
    private double upperWhisker; // Upper whisker (largest value <= Q3 + 1.5*IQR)
    private List<Double> outliers; // Outliers outside whiskers

    public BoxPlotStatistics(double[] data) {
        // Every step indexes sortedData[0], so an empty array could not be summarized.
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("Data array cannot be null or empty");
        }
        
        this.data = data.clone();
        this.sortedData = data.clone();
        Arrays.sort(this.sortedData);
        
        // The order matters: the IQR needs the quartiles, the whiskers need the IQR, and the
        // outliers need the whiskers.
        calculateQuartiles();
        calculateIQR();
        calculateWhiskers();
        identifyOutliers();
    }

    /**
     * Quartiles are medians of the lower and upper halves, and the middle element is left out of
     * both halves when n is odd.
     */
    private void calculateQuartiles() {
        int n = sortedData.length;
        
        // Calculate median (Q2)
        if (n % 2 == 0) {
            median = (sortedData[n/2 - 1] + sortedData[n/2]) / 2.0;
        } else {
            median = sortedData[n/2];
        }
        
        // Calculate Q1 (25th percentile)
        int lowerHalfEnd = (n % 2 == 0) ? n/2 : n/2;
        // lowerHalfEnd is n/2 either way; for n = 9 the lower half is indices 0 to 3 and the upper
        // half is 5 to 8.
        int upperHalfStart = (n % 2 == 0) ? n/2 : n/2 + 1;
        
        // A half of even length averages its two middle values; for n = 8, Q1 = (9.7 + 11.2) / 2 =
        // 10.45.
        if (lowerHalfEnd % 2 == 0 && lowerHalfEnd > 0) {
            q1 = (sortedData[lowerHalfEnd/2 - 1] + sortedData[lowerHalfEnd/2]) / 2.0;
        } else if (lowerHalfEnd > 0) {
            q1 = sortedData[lowerHalfEnd/2];
        } else {
            // Reached only when n is 1, so both quartiles equal the single value.
            q1 = sortedData[0];
        }
        
        // Calculate Q3 (75th percentile)
        int upperHalfLength = n - upperHalfStart;
        // For n = 8, upperHalfStart is 4, the midpoint is 6, and Q3 = (19.2 + 38.7) / 2 = 28.95.
        if (upperHalfLength % 2 == 0 && upperHalfLength > 0) {
            int midPoint = upperHalfStart + upperHalfLength/2;
            q3 = (sortedData[midPoint - 1] + sortedData[midPoint]) / 2.0;
        } else if (upperHalfLength > 0) {
            q3 = sortedData[upperHalfStart + upperHalfLength/2];
        } else {
            q3 = sortedData[n - 1];
        }
    }

    private void calculateIQR() {
        iqr = q3 - q1;
    }

    private void calculateWhiskers() {
        // For group 1 (Q1 18.3, Q3 25.8, IQR 7.5) the fences are 7.05 and 37.05.
        double lowerBound = q1 - 1.5 * iqr;
        double upperBound = q3 + 1.5 * iqr;
        
        // Lower whisker: minimum data point >= lowerBound
        lowerWhisker = sortedData[0];
        // The first ascending value at or above the fence becomes the lower whisker end.
        for (double value : sortedData) {
            if (value >= lowerBound) {
                lowerWhisker = value;
                break;
            }
        }
        
        // Upper whisker: maximum data point <= upperBound
        upperWhisker = sortedData[sortedData.length - 1];
        // Scanning down from the largest value, the first one at or below the fence becomes the
        // upper whisker end.
        for (int i = sortedData.length - 1; i >= 0; i--) {
            if (sortedData[i] <= upperBound) {
                upperWhisker = sortedData[i];
                break;
            }
        }
    }

    private void identifyOutliers() {
        outliers = new ArrayList<>();
        // Each value is tested against the whisker ends, so repeated outlying values each appear
        // once per occurrence.
        for (double value : data) {
            if (value < lowerWhisker || value > upperWhisker) {
                outliers.add(value);
            }
        }
    }

    // Getters
    public double getQ1() { return q1; }
    public double getMedian() { return median; }
    public double getQ3() { return q3; }
    public double getIQR() { return iqr; }
    public double getLowerWhisker() { return lowerWhisker; }
    public double getUpperWhisker() { return upperWhisker; }
    public List<Double> getOutliers() { return new ArrayList<>(outliers); }
    public double[] getSortedData() { return sortedData.clone(); }
    /**
     * Min and max are the sorted extremes, outliers included.
     */
    public double getMin() { return sortedData[0]; }
    public double getMax() { return sortedData[sortedData.length - 1]; }

    @Override
    public String toString() {
        return String.format(
            "BoxPlotStatistics{Q1=%.2f, Median=%.2f, Q3=%.2f, IQR=%.2f, LowerWhisker=%.2f, UpperWhisker=%.2f, Outliers=%d}",
            q1, median, q3, iqr, lowerWhisker, upperWhisker, outliers.size()
        );
    }
}
