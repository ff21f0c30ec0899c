package org.obnelix.analysis;

import java.util.Arrays;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Performs Wald test for statistical significance of coefficients
 */
public class WaldTest {
    /**
     * Shared standard normal. Only its cumulative probabilities are read.
     */
    private static final NormalDistribution STANDARD_NORMAL = new NormalDistribution(0, 1);
    
    /**
     * Computes Wald statistics (z-scores) for each gene
     * Wald statistic = coefficient / standard error
     * 
     * @param beta Array of beta coefficients
     * @param betaSE Array of standard errors
     * @return Array of Wald statistics
     */
    public static double[] computeWaldStatistics(double[] beta, double[] betaSE) {
        // betaSE must be at least as long as beta.
        int n = beta.length;
        double[] waldStats = new double[n];
        
        for (int i = 0; i < n; i++) {
            // Zero, negative, infinite or NaN standard errors all give a NaN statistic, since NaN
            // fails both tests.
            if (betaSE[i] > 0 && Double.isFinite(betaSE[i])) {
                waldStats[i] = beta[i] / betaSE[i];
            } else {
                waldStats[i] = Double.NaN;
            }
        }
        
        return waldStats;
    }
    
    /**
     * Computes two-sided p-values from Wald statistics
     * 
     * @param waldStatistics Array of Wald statistics
     * @return Array of p-values
     */
    public static double[] computePValues(double[] waldStatistics) {
        int n = waldStatistics.length;
        double[] pValues = new double[n];
        
        for (int i = 0; i < n; i++) {
            if (Double.isFinite(waldStatistics[i])) {
                // Two-sided test
                double absStat = Math.abs(waldStatistics[i]);
                // Twice the lower tail at -|z| gives the two-sided p-value, e.g. z = 1.96 gives
                // about 0.05. Reading the lower tail avoids the cancellation of 1 - cdf for large
                // |z|.
                pValues[i] = 2.0 * STANDARD_NORMAL.cumulativeProbability(-absStat);
            } else {
                pValues[i] = Double.NaN;
            }
        }
        
        return pValues;
    }
    
    /**
     * Performs complete Wald test
     * 
     * @param beta Array of beta coefficients
     * @param betaSE Array of standard errors
     * @return 2D array where [0] = Wald statistics, [1] = p-values
     */
    public static double[][] performWaldTest(double[] beta, double[] betaSE) {
        double[] waldStats = computeWaldStatistics(beta, betaSE);
        double[] pValues = computePValues(waldStats);
        
        // Return as 2D array for easier use
        return new double[][] {waldStats, pValues};
    }
    
    /**
     * Adjusts p-values for multiple testing using Benjamini-Hochberg method
     * 
     * @param pValues Array of p-values
     * @return Array of adjusted p-values (padj)
     */
    public static double[] adjustPValuesBH(double[] pValues) {
        int n = pValues.length;
        double[] padj = new double[n];
        
        // Create index array for sorting
        Integer[] indices = new Integer[n];
        for (int i = 0; i < n; i++) {
            indices[i] = i;
        }
        
        // Sort indices by p-values (NaN values go to the end)
        Arrays.sort(indices, (i, j) -> {
            double pi = pValues[i];
            double pj = pValues[j];
            // NaN sorts last, so positions 0..m-1 hold the non-NaN p-values in ascending order.
            if (Double.isNaN(pi) && Double.isNaN(pj)) return 0;
            if (Double.isNaN(pi)) return 1;
            if (Double.isNaN(pj)) return -1;
            return Double.compare(pi, pj);
        });
        
        // Count non-NaN p-values
        int m = 0;
        for (double p : pValues) {
            if (!Double.isNaN(p)) m++;
        }
        
        // Apply BH correction
        double[] sortedPadj = new double[n];
        // Taking the running minimum from the largest rank downward keeps adjusted values
        // non-decreasing with rank.
        double cumMin = Double.MAX_VALUE;
        
        // Work backwards through the sorted p-values
        for (int i = m - 1; i >= 0; i--) {
            int idx = indices[i];
            double p = pValues[idx];
            
            // BH formula: p * m / rank
            double adjusted = p * m / (i + 1);
            adjusted = Math.min(adjusted, 1.0);
            
            cumMin = Math.min(cumMin, adjusted);
            sortedPadj[i] = cumMin;
        }
        
        // Map back to original order
        for (int i = 0; i < m; i++) {
            padj[indices[i]] = sortedPadj[i];
        }
        
        // Set NaN for invalid p-values
        for (int i = m; i < n; i++) {
            // Positions from m onward hold exactly the NaN inputs.
            padj[indices[i]] = Double.NaN;
        }
        
        return padj;
    }
}
