package org.obnelix.analysis;

import java.util.ArrayList;
import java.util.List;

import org.obnelix.data.DESeqDataSet;
import org.obnelix.math.MathUtils;
import org.obnelix.math.RMath;

/**
 * Size factor estimation for library size normalization
 * Implements the median-of-ratios method from ObneLix
 */
public class SizeFactorEstimator {
    
    /**
     * Method for calculating the geometric mean
     */
    public enum EstimationType {
        /** Standard ratio-based method, treats each gene as valid */
        RATIO,
        /** Use only positive counts for geometric mean calculation */
        POSCOUNTS
    }
    
    /**
     * Estimate size factors using the median-of-ratios method
     * Compatible with ObneLix's estimateSizeFactors function
     * 
     * @param dds DESeqDataSet containing count data
     * @param type Method for calculating geometric means (RATIO or POSCOUNTS)
     */
    public static void estimateSizeFactors(DESeqDataSet dds, EstimationType type) {
        // Get the count matrix from DESeqDataSet
        int[][] counts = dds.getCounts().getCounts();
        // Requires at least one gene row, because the sample count is read from row 0.
        int numGenes = counts.length;
        int numSamples = counts[0].length;
        
        // Step 1: Calculate geometric mean for each gene
        double[] logGeoMeans = calculateLogGeometricMeans(counts, type);
        
        // Step 2: Check if any non-infinite log geometric means exist
        if (allInfinite(logGeoMeans)) {
            // Under RATIO this happens when every gene has a zero in some sample. Under POSCOUNTS
            // it happens only when every gene is zero in all samples.
            throw new IllegalStateException(
                "Every gene contains at least one zero, cannot compute log geometric means");
        }
        
        // Step 3: Calculate size factors (median-of-ratios for each sample)
        double[] sizeFactors = new double[numSamples];
        
        // Calculate ratios and median for each sample
        for (int j = 0; j < numSamples; j++) {
            // A sample with no usable gene gets NaN, and getNormalizedCounts then yields NaN for
            // that sample.
            sizeFactors[j] = calculateSizeFactorForSample(counts, j, logGeoMeans);
        }
        
        // Store size factors in the dataset
        dds.setSizeFactors(sizeFactors);
    }
    
    /**
     * Estimate size factors using default RATIO method
     * Convenience method that calls estimateSizeFactors with RATIO type
     * 
     * @param dds DESeqDataSet containing count data
     */
    public static void estimateSizeFactors(DESeqDataSet dds) {
        estimateSizeFactors(dds, EstimationType.RATIO);
    }
    
    /**
     * Calculate log geometric means for each gene
     */
    private static double[] calculateLogGeometricMeans(int[][] counts, EstimationType type) {
        int numGenes = counts.length;
        int numSamples = counts[0].length;
        double[] logGeoMeans = new double[numGenes];
        
        for (int i = 0; i < numGenes; i++) {
            if (type == EstimationType.RATIO) {
                // RATIO method: check for any zeros
                double sum = 0.0;
                for (int j = 0; j < numSamples; j++) {
                    // Counts are validated as non-negative, so this catches zeros. A single zero
                    // makes the geometric mean 0 and its log negative infinity.
                    if (counts[i][j] <= 0) {
                        // If RATIO and any 0, geo mean = 0, so log geo mean = -Inf
                        sum = Double.NEGATIVE_INFINITY;
                        break;
                    }
                    sum += RMath.log(counts[i][j]);
                }
                // Counts 4 and 16 give (ln 4 + ln 16) / 2 = ln 8, i.e. a geometric mean of 8.
                logGeoMeans[i] = (sum == Double.NEGATIVE_INFINITY) ? 
                    Double.NEGATIVE_INFINITY : sum / numSamples;
            } else {
                // POSCOUNTS method: skip zeros
                double sum = 0.0;
                int nonZeroCount = 0;
                for (int j = 0; j < numSamples; j++) {
                    if (counts[i][j] > 0) {
                        sum += RMath.log(counts[i][j]);
                        nonZeroCount++;
                    }
                }
                if (nonZeroCount > 0) {
                    // This divides by all samples, not only the positive ones. Counts 4 and 0 give
                    // ln 4 / 2 = ln 2.
                    logGeoMeans[i] = sum / numSamples;
                } else {
                    // If all counts are 0, set to -Inf
                    logGeoMeans[i] = Double.NEGATIVE_INFINITY;
                }
            }
        }
        
        return logGeoMeans;
    }
    
    /**
     * Calculate size factor for a single sample using median of ratios
     */
    private static double calculateSizeFactorForSample(int[][] counts, int sampleIndex, 
                                                      double[] logGeoMeans) {
        List<Double> ratios = new ArrayList<>();
        
        // Collect log ratios
        for (int i = 0; i < counts.length; i++) {
            // Genes with an infinite log geometric mean, or a zero in this sample, contribute no
            // ratio.
            if (Double.isFinite(logGeoMeans[i]) && counts[i][sampleIndex] > 0) {
                double logRatio = RMath.log(counts[i][sampleIndex]) - logGeoMeans[i];
                ratios.add(logRatio);
            }
        }
        
        if (ratios.isEmpty()) {
            return Double.NaN;
        }
        
        // Calculate median of ratios
        double[] ratioArray = ratios.stream().mapToDouble(Double::doubleValue).toArray();
        // The median is taken in log space. Log ratios ln 0.5, 0 and ln 2 have median 0, so the
        // size factor is exp(0) = 1.
        double medianLogRatio = MathUtils.median(ratioArray);
        
        // Return exponential of median log ratio
        return RMath.exp(medianLogRatio);
    }
    
    /**
     * Check if all values are infinite
     */
    private static boolean allInfinite(double[] values) {
        // Returns true for an empty array as well.
        for (double value : values) {
            if (Double.isFinite(value)) {
                return false;
            }
        }
        return true;
    }
}
