/*
 * Runs one gene's counts through the GLM fit and the dispersion estimate, printing each
 * intermediate value. Six counts, their size factors and a two-column design go to
 * NegativeBinomialGLM.fitGLM. Its fitted mu then feeds DispersionEstimator.fitDispersionWithIter
 * together with the log of a starting dispersion. The estimate is exponentiated, clamped to [1e-8,
 * 10] and compared with a hard-coded value of 1e-8.
 */
package org.obnelix.test;

import java.util.Arrays;

import org.apache.commons.math3.linear.RealMatrix;
import org.obnelix.analysis.DispersionEstimator;
import org.obnelix.analysis.NegativeBinomialGLM;
import org.obnelix.math.MatrixUtils;

/**
 * Debug specific gene LITCHI019967 with dispersion = 1e-08
 */
public class DebugLITCHI019967 {

    public static void main(String[] args) throws Exception {
        // Test data for LITCHI019967
        int[] counts = {15, 15, 20, 7, 3, 0};
        // One size factor per count, matched by index; the normalization loop reads both arrays
        // with the same index, so they must have equal length.
        double[] sizeFactors = {1.104332, 1.115631, 1.086766, 1.041926, 0.8975723, 0.8305518};

        // Design matrix: intercept column plus condition indicator
        double[][] designData = {
            {1.0, 1.0},
            {1.0, 1.0},
            {1.0, 1.0},
            {1.0, 0.0},
            {1.0, 0.0},
            {1.0, 0.0}
        };
        // Rows follow the sample order of counts: the first three samples carry condition 1, the
        // last three condition 0.
        RealMatrix designMatrix = MatrixUtils.createMatrix(designData);

        System.out.println("=== Debugging LITCHI019967 ===");
        System.out.println("Counts: " + Arrays.toString(counts));
        System.out.println("Size factors: " + Arrays.toString(sizeFactors));
        System.out.println("Design matrix:");
        for (int i = 0; i < designMatrix.getRowDimension(); i++) {
            System.out.println("  " + Arrays.toString(designMatrix.getRow(i)));
        }

        // Calculate normalized counts
        double[] normCounts = new double[counts.length];
        for (int i = 0; i < counts.length; i++) {
            // Dividing the int by a double gives floating-point division, so 15 / 1.104332 is
            // about 13.583 rather than a truncated integer; the zero count stays 0.
            normCounts[i] = counts[i] / sizeFactors[i];
        }
        System.out.println("\nNormalized counts: " + Arrays.toString(normCounts));

        // Calculate base mean
        double baseMean = Arrays.stream(normCounts).average().orElse(0);
        // The mean is about 55.49 / 6 ≈ 9.249; baseMean and normCounts are only printed, and both
        // fits below use the raw counts and size factors.
        System.out.println("Base mean: " + baseMean);

        // Calculate initial dispersion guess
        double initialDisp = 0.01; // Common starting value
        System.out.println("Initial dispersion guess: " + initialDisp);

        // Fit GLM to get mu
        System.out.println("\n=== Fitting GLM for mu ===");
        NegativeBinomialGLM.GLMResult glmResult = NegativeBinomialGLM.fitGLM(
            counts, designMatrix, sizeFactors, initialDisp, null, new double[]{0.0, 0.0}
        );
        double[] mu = glmResult.mu;
        System.out.println("Fitted mu: " + Arrays.toString(mu));

        // Estimate dispersion
        System.out.println("\n=== Estimating dispersion (MLE with Cox-Reid) ===");
        // ln(0.01) is about -4.605; the estimator works on log(alpha), and Math.exp turns its
        // result back below.
        double initialLogAlpha = Math.log(initialDisp);
        System.out.println("Initial log(alpha): " + initialLogAlpha);

        // Set system property to enable debug logging for this gene
        System.setProperty("obnelix.debug.gene", "LITCHI019967");

        DispersionEstimator.DispersionResult result =
            DispersionEstimator.fitDispersionWithIter(
                counts, mu, initialLogAlpha,
                0.0,
                1.0,
                false,
                designMatrix,
                true
            );

        double alpha = Math.exp(result.logAlpha);

        System.out.println("\n=== Results ===");
        System.out.println("Final log(alpha): " + result.logAlpha);
        System.out.println("Final alpha (dispersion): " + alpha);
        System.out.println("Iterations: " + result.iterations);

        // Apply minDisp clamping
        double minDisp = 1e-8;
        double maxDisp = 10.0;
        // Values below 1e-8 are raised to 1e-8 and values above 10 lowered to 10, so an estimate
        // of 3e-12 prints as 1e-8.
        double clampedAlpha = Math.max(minDisp, Math.min(alpha, maxDisp));
        System.out.println("\nAfter clamping to [" + minDisp + ", " + maxDisp + "]: " + clampedAlpha);

        System.out.println("\nExpected (R): 1.0e-08");
        System.out.println("Java result:  " + clampedAlpha);
        // The tolerance is an absolute 1e-10, and clamping never goes below 1e-8, so this is true
        // only when the clamped value is under 1.01e-8.
        System.out.println("Match: " + (Math.abs(clampedAlpha - 1e-8) < 1e-10));
    }
}
