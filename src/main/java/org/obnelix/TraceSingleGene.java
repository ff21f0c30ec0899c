/*
 * Runs the dispersion estimate for one hard-coded gene step by step and prints each intermediate
 * value. Counts are divided by size factors to give normalized counts. Their mean and variance
 * feed a moments estimate, which is combined with a rough estimate into a clamped starting
 * dispersion. That starting value seeds a negative binomial GLM fit, and the fitted means then
 * drive the dispersion optimizer. The optimized value is kept only if it raises the log posterior
 * enough, and the final value is compared with a fixed reference value.
 */
package org.obnelix;

import java.util.Arrays;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.obnelix.analysis.DispersionEstimator;
import org.obnelix.analysis.DispersionInitializer;
import org.obnelix.analysis.NegativeBinomialGLM;

/**
 * Single gene dispersion trace - simplified version
 */
public class TraceSingleGene {

    public static void main(String[] args) {
        System.out.println("========================================");
        System.out.println("Java Single Gene Dispersion Trace");
        System.out.println("========================================\n");

        // Test gene: LITCHI001000
        String gene = "LITCHI001000";
        // The counts and size factors are parallel arrays indexed by sample; both must have the
        // same length, and that length must match the six design rows below.
        int[] counts = {3319, 3235, 3197, 4518, 5104, 4503};
        double[] sizeFactors = {1.104437, 1.1157789, 1.0870429, 1.041987, 0.8975092, 0.8305164};

        System.out.println("Test gene: " + gene);
        System.out.println("Raw counts: " + Arrays.toString(counts));
        System.out.println();

        System.out.println("Size factors:");
        for (int j = 0; j < sizeFactors.length; j++) {
            System.out.printf("  Sample %d: %.10f\n", j, sizeFactors[j]);
        }
        System.out.println();

        // Calculate normalized counts
        double[] normCounts = new double[counts.length];
        for (int j = 0; j < counts.length; j++) {
            // Each count is divided by its own sample's size factor, e.g. 3319 / 1.104437 ≈
            // 3005.2.
            normCounts[j] = (double)counts[j] / sizeFactors[j];
        }
        System.out.print("Normalized counts: ");
        for (int j = 0; j < normCounts.length; j++) {
            System.out.printf("%.10f", normCounts[j]);
            if (j < normCounts.length - 1) System.out.print(", ");
        }
        System.out.println("\n");

        // Calculate baseMean and baseVar
        double sum = 0.0;
        double sumSq = 0.0;
        for (double nc : normCounts) {
            sum += nc;
            sumSq += nc * nc;
        }
        double baseMean = sum / normCounts.length;
        // Sample variance with an n - 1 divisor, built from the running sum and sum of squares; it
        // needs at least two samples.
        double baseVar = (sumSq - (sum * sum / normCounts.length)) / (normCounts.length - 1);

        System.out.printf("baseMean: %.10f\n", baseMean);
        System.out.printf("baseVar: %.10f\n\n", baseVar);

        // Design matrix: [Intercept, Treatment]
        double[][] designData = {
            {1, 0},  // Sample 0
            {1, 0},  // Sample 1
            {1, 0},  // Sample 2
            {1, 1},  // Sample 3
            {1, 1},  // Sample 4
            {1, 1}   // Sample 5
        };
        // Column 0 is the intercept and column 1 flags samples 3 to 5, so the GLM fits one
        // baseline coefficient and one shift for the second group.
        RealMatrix designMatrix = new Array2DRowRealMatrix(designData);

        System.out.println("Design matrix:");
        for (int i = 0; i < designMatrix.getRowDimension(); i++) {
            System.out.printf("  Sample %d: [%.0f, %.0f]\n", i,
                designMatrix.getEntry(i, 0), designMatrix.getEntry(i, 1));
        }
        System.out.println();

        // Step 1: Calculate initial alpha (rough_disp + moments)
        System.out.println("=== Calculating Initial Alpha ===\n");

        // Rough disp estimate (single gene)
        double[][] normCountsMatrix = new double[1][];
        // Wrapping the single gene as a one-row matrix lets the matrix-based rough estimator be
        // reused; its one result is read at index 0.
        normCountsMatrix[0] = normCounts;
        double[] roughDisp = DispersionInitializer.roughDispEstimate(normCountsMatrix, designMatrix);
        System.out.printf("rough_disp: %.10f\n", roughDisp[0]);

        // Moments estimate
        double xim = 0.0;
        for (double sf : sizeFactors) {
            xim += 1.0 / sf;
        }
        // xim is the mean of the reciprocal size factors, which scales the part of the variance
        // expected from the mean alone.
        xim /= sizeFactors.length;
        System.out.printf("xim (mean of 1/sizeFactors): %.10f\n", xim);

        // Subtracting xim * baseMean removes the variance the mean already explains; the rest per
        // squared mean is the extra dispersion, and it turns negative when counts vary less than
        // that.
        double momentsDisp = (baseVar - xim * baseMean) / (baseMean * baseMean);
        System.out.printf("moments_disp: %.10f\n", momentsDisp);

        // Initial alpha = min(rough_disp, moments_disp)
        double minDisp = 1e-8;
        // With six samples the upper bound is max(10, 6) = 10.
        double maxDisp = Math.max(10, sizeFactors.length);
        double initialAlpha = Math.min(roughDisp[0], momentsDisp);
        // The smaller of the two estimates is clamped into [1e-8, maxDisp], so a negative moments
        // value ends up at 1e-8.
        initialAlpha = Math.max(minDisp, Math.min(initialAlpha, maxDisp));
        System.out.printf("initial_alpha: %.10f\n\n", initialAlpha);

        // Step 2: Fit GLM to get mu
        System.out.println("=== Fitting GLM ===\n");
        // The argument 2 equals the design matrix's column count, giving one starting coefficient
        // and one penalty entry per column.
        double[] betaInit = NegativeBinomialGLM.createInitialBetaFromCounts(counts, sizeFactors, 2);
        double[] lambda = NegativeBinomialGLM.createRidgePenalty(2);

        // The GLM is fitted at the starting dispersion, and its fitted means mu, one per sample,
        // are what the dispersion step fits against.
        NegativeBinomialGLM.GLMResult glmResult = NegativeBinomialGLM.fitGLM(counts, designMatrix, sizeFactors,
                                                          initialAlpha, betaInit, lambda);

        System.out.print("mu (from GLM): ");
        for (int j = 0; j < glmResult.mu.length; j++) {
            System.out.printf("%.10f", glmResult.mu[j]);
            if (j < glmResult.mu.length - 1) System.out.print(", ");
        }
        System.out.println("\n");

        // Step 3: Fit dispersion
        double initialLogAlpha = Math.log(initialAlpha);

        // First record initial logPosterior
        double initial_lp = DispersionEstimator.logPosterior(initialLogAlpha, counts, glmResult.mu,
                                                              0.0, 1.0, false, designMatrix, true);
        System.out.printf("initial_lp: %.10f\n\n", initial_lp);

        // The optimizer below receives the same counts, mu, prior arguments and design as the
        // initial_lp call, so the two log posterior values can be compared directly.
        System.out.println("=== Fitting Dispersion ===\n");

        // Optimize
        DispersionEstimator.DispersionResult result = DispersionEstimator.fitDispersionWithIter(counts, glmResult.mu,
                initialLogAlpha, 0.0, 1.0, false, designMatrix, true);

        System.out.printf("Fitted logAlpha: %.10f\n", result.logAlpha);
        System.out.printf("Iterations: %d\n", result.iterations);
        // The optimizer works on log alpha, so the fitted value is exponentiated back before use.
        double fittedAlpha = Math.exp(result.logAlpha);
        System.out.printf("Fitted alpha: %.10f\n\n", fittedAlpha);

        // Validate logAlpha
        double last_lp = DispersionEstimator.logPosterior(result.logAlpha, counts, glmResult.mu,
                                                           0.0, 1.0, false, designMatrix, true);
        System.out.printf("last_lp: %.10f\n", last_lp);
        System.out.printf("Improvement: %.10f\n\n", last_lp - initial_lp);

        // Compare: no increase if the fit did not improve the log posterior by a relative 1e-6
        boolean noIncrease = last_lp < initial_lp + Math.abs(initial_lp) / 1e6;
        // Example: with initial_lp = -50 the margin is 5e-5, so the fit counts as an increase only
        // if last_lp reaches at least -49.99995.
        System.out.printf("Convergence threshold: %.10f\n", Math.abs(initial_lp) / 1e6);
        System.out.printf("No increase: %s\n\n", noIncrease);

        // Apply to final result
        double finalAlpha = fittedAlpha;
        // When the optimizer did not raise the log posterior beyond that margin, the starting
        // dispersion is kept instead of the fitted one.
        if (noIncrease) {
            System.out.println("Reverting to initial alpha (convergence validation)");
            finalAlpha = initialAlpha;
        }

        System.out.printf("Final dispGeneEst: %.10f\n", finalAlpha);

        System.out.println("\n========================================");
        System.out.println("Comparison with R");
        System.out.println("========================================");
        System.out.println("R dispGeneEst: 0.0094299787");
        System.out.printf("Java dispGeneEst: %.10f\n", finalAlpha);
        // The relative error is given in percent of the reference value; e.g. a difference of
        // 0.0000943 gives about 1.00%.
        double diff = Math.abs(finalAlpha - 0.0094299787);
        double relErr = (diff / 0.0094299787) * 100;
        System.out.printf("Absolute difference: %.10f\n", diff);
        System.out.printf("Relative error: %.2f%%\n", relErr);
    }
}
