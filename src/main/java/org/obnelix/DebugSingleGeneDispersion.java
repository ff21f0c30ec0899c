/*
 * Replays negative binomial dispersion fitting for one gene with fixed counts and size factors,
 * printing each intermediate value to standard output. It normalizes the counts and fits a
 * two-coefficient GLM at dispersion 0.1. The fitted means then go to
 * DispersionEstimator.fitDispersionWithIter four times, varying the starting dispersion and
 * whether a Cox-Reid term built from the design matrix is used. Every later log-likelihood and
 * Cox-Reid evaluation reuses those same fitted means, so only alpha changes between them.
 * computeCoxReidAdjustment recomputes the adjustment term on its own so that its values can be
 * printed beside the likelihoods.
 */
package org.obnelix;

import java.util.Arrays;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.obnelix.analysis.DispersionEstimator;
import org.obnelix.analysis.NegativeBinomialGLM;
import org.obnelix.math.NegativeBinomial;

/**
 * Debug single gene dispersion estimation
 */
public class DebugSingleGeneDispersion {

    public static void main(String[] args) {
        System.out.println("=== Debug Single Gene Dispersion Estimation ===\n");

        // LITCHI002656 data
        String gene = "LITCHI002656";
        // The six counts line up by index with sizeFactors and with the rows of the design matrix
        // below; the normalization loop hard-codes length 6, so changing the number of samples
        // means editing all of them together.
        int[] counts = {59, 65, 84, 108, 124, 123};

        // Size factors
        double[] sizeFactors = {1.0120131, 0.9867314, 0.9980131, 1.0147522, 1.0203035, 0.9978771};

        System.out.println("Gene: " + gene);
        System.out.println("Raw counts: " + Arrays.toString(counts));
        System.out.println("Size factors: " + Arrays.toString(sizeFactors));

        // Normalize counts
        double[] normCounts = new double[6];
        // Each count is divided by its sample's size factor, e.g. 59 / 1.0120131 ≈ 58.30 for
        // sample 0.
        for (int i = 0; i < 6; i++) {
            normCounts[i] = counts[i] / sizeFactors[i];
        }
        System.out.println("Normalized counts: " + Arrays.toString(normCounts));

        // Plain arithmetic mean of the normalized counts; it is printed for reference only and is
        // not passed to any fit.
        double meanNormCount = Arrays.stream(normCounts).average().orElse(0.0);
        System.out.println("Mean normalized count: " + meanNormCount);
        System.out.println();

        // Create design matrix
        // 使用2个系数: intercept + condition
        double[][] designData = {
                {1, 1},
                {1, 1},
                {1, 1},
                {1, 0},
                {1, 0},
                {1, 0}
        };
        // Column 0 is the intercept for every sample, while column 1 is 1 only for samples 0–2, so
        // the second coefficient carries the difference between the first three and the last three
        // samples.
        RealMatrix designMatrix = new Array2DRowRealMatrix(designData);

        System.out.println("=== Design Matrix ===");
        for (int i = 0; i < designMatrix.getRowDimension(); i++) {
            System.out.printf("Sample %d: [%.0f, %.0f]\n", i,
                designMatrix.getEntry(i, 0),
                designMatrix.getEntry(i, 1));
        }
        System.out.println();

        // Initial GLM fit
        System.out.println("=== Initial GLM Fit (alpha=0.1) ===");
        double initialAlpha = 0.1;
        // The starting coefficients and the ridge penalty are both sized to 2, matching the design
        // matrix's two columns.
        double[] betaInit = NegativeBinomialGLM.createInitialBetaFromCounts(counts, sizeFactors, 2);
        double[] lambda = NegativeBinomialGLM.createRidgePenalty(2);

        System.out.println("Initial beta: " + Arrays.toString(betaInit));

        // Alpha 0.1 is used here only to obtain fitted means; glmResult.mu is then held fixed
        // through every dispersion test and likelihood evaluation below.
        NegativeBinomialGLM.GLMResult glmResult = NegativeBinomialGLM.fitGLM(
            counts, designMatrix, sizeFactors, initialAlpha, betaInit, lambda
        );

        System.out.println("Converged: " + glmResult.converged);
        System.out.println("Beta coefficients: " + Arrays.toString(glmResult.beta));
        System.out.println("Mu (fitted means): " + Arrays.toString(glmResult.mu));

        double meanMu = Arrays.stream(glmResult.mu).average().orElse(0.0);
        System.out.println("Mean mu: " + meanMu);
        System.out.println();

        // Test dispersion estimation
        System.out.println("=== Dispersion Estimation ===");

        // Case 1: WITH Cox-Reid adjustment
        System.out.println("\n[Test 1] With Cox-Reid, initial_alpha=0.1:");
        // The estimator works on log dispersion, so the start value 0.1 enters as ln 0.1 ≈ −2.3026
        // and the result is mapped back with Math.exp.
        double initialLogAlpha1 = Math.log(0.1);
        DispersionEstimator.DispersionResult dispResult1 =
            DispersionEstimator.fitDispersionWithIter(
                counts, glmResult.mu, initialLogAlpha1, 0.0, 1.0, false,
                designMatrix,  // Design matrix for Cox-Reid
                true           // Enable Cox-Reid
            );

        double estimatedAlpha1 = Math.exp(dispResult1.logAlpha);
        System.out.printf("  Estimated alpha: %.6f (iter=%d)\n", estimatedAlpha1, dispResult1.iterations);

        // Case 2: WITHOUT Cox-Reid adjustment
        System.out.println("\n[Test 2] NO Cox-Reid, initial_alpha=0.1:");
        double initialLogAlpha2 = Math.log(0.1);
        // Without Cox-Reid the design matrix is passed as null together with the false flag,
        // keeping the two arguments consistent.
        DispersionEstimator.DispersionResult dispResult2 =
            DispersionEstimator.fitDispersionWithIter(
                counts, glmResult.mu, initialLogAlpha2, 0.0, 1.0, false,
                null,   // No design matrix
                false   // Disable Cox-Reid
            );

        double estimatedAlpha2 = Math.exp(dispResult2.logAlpha);
        System.out.printf("  Estimated alpha: %.6f (iter=%d)\n", estimatedAlpha2, dispResult2.iterations);

        // Case 3: initial alpha=1.0, NO Cox-Reid (Java pipeline)
        System.out.println("\n[Test 3] NO Cox-Reid, initial_alpha=1.0 (Java pipeline):");
        // ln 1.0 = 0, so this run starts from log-dispersion zero; comparing it with Test 2 shows
        // whether the starting point alone changes the estimate.
        double initialLogAlpha3 = Math.log(1.0);
        DispersionEstimator.DispersionResult dispResult3 =
            DispersionEstimator.fitDispersionWithIter(
                counts, glmResult.mu, initialLogAlpha3, 0.0, 1.0, false,
                null,   // No design matrix
                false   // Disable Cox-Reid
            );

        double estimatedAlpha3 = Math.exp(dispResult3.logAlpha);
        System.out.printf("  Estimated alpha: %.6f (iter=%d)\n", estimatedAlpha3, dispResult3.iterations);

        // Case 4: WITH Cox-Reid adjustment (initial_alpha=1.0)
        System.out.println("\n[Test 4] With Cox-Reid, initial_alpha=1.0:");
        double initialLogAlpha4 = Math.log(1.0);
        DispersionEstimator.DispersionResult dispResult4 =
            DispersionEstimator.fitDispersionWithIter(
                counts, glmResult.mu, initialLogAlpha4, 0.0, 1.0, false,
                designMatrix,  // Design matrix for Cox-Reid
                true           // Enable Cox-Reid
            );

        double estimatedAlpha4 = Math.exp(dispResult4.logAlpha);
        System.out.printf("  Estimated alpha: %.6f (iter=%d)\n", estimatedAlpha4, dispResult4.iterations);

        System.out.println("\n=== Summary ===");
        // These summary figures are printed literals, not results of this run.
        System.out.println("R full pipeline result: 0.040461");
        System.out.println("Java full pipeline result: 0.000342");
        System.out.println();

        // Compute log-likelihood for different alphas
        System.out.println("=== Log-likelihood for different alpha values ===");
        double[] alphasToTest = {0.0001, 0.001, 0.01, 0.1, 0.5};
        // Evaluates the plain likelihood over a grid of alphas at the fixed means, showing where
        // the maximum lies independently of any optimizer.
        for (double alpha : alphasToTest) {
            double ll = NegativeBinomial.logLikelihood(counts, glmResult.mu, alpha);
            System.out.printf("alpha=%.4f: log-lik=%.6f\n", alpha, ll);
        }

        System.out.println();
        System.out.println("=== Comparing R and Java alpha values (using Test 3 results) ===");
        // Fixed comparison value labelled R; alphaJava comes from Test 3, which ran without
        // Cox-Reid.
        double alphaR = 0.00588;
        double alphaJava = estimatedAlpha3;  // Use Test 3 (Java pipeline)

        double llR = NegativeBinomial.logLikelihood(counts, glmResult.mu, alphaR);
        double llJava = NegativeBinomial.logLikelihood(counts, glmResult.mu, alphaJava);

        System.out.printf("R alpha=%.6f: log-lik=%.6f\n", alphaR, llR);
        System.out.printf("Java alpha=%.6f: log-lik=%.6f\n", alphaJava, llJava);

        System.out.println();
        System.out.println("=== Cox-Reid Adjustment ===");
        // Compute Cox-Reid manually for both alphas
        double crR = computeCoxReidAdjustment(glmResult.mu, alphaR, designMatrix);
        double crJava = computeCoxReidAdjustment(glmResult.mu, alphaJava, designMatrix);
        System.out.printf("R (alpha=%.6f): %.6f\n", alphaR, crR);
        System.out.printf("Java (alpha=%.6f): %.6f\n", alphaJava, crJava);

        System.out.println();
        System.out.println("=== Total log-posterior (LL + CR) ===");
        // The printed total adds the log-likelihood and the adjustment term for each alpha.
        System.out.printf("R:    %.6f + %.6f = %.6f\n", llR, crR, llR + crR);
        System.out.printf("Java: %.6f + %.6f = %.6f\n", llJava, crJava, llJava + crJava);
    }

    /**
     * Compute Cox-Reid adjustment manually
     */
    private static double computeCoxReidAdjustment(
            double[] mu, double alpha, RealMatrix X) {

        // Returns −0.5·log det(XᵀWX), where W is diagonal with entries mu/(1+alpha·mu); mu must
        // have one entry per row of X.
        int n = mu.length;

        // Compute W = diag(mu / (1 + alpha * mu))
        double[] weights = new double[n];
        for (int i = 0; i < n; i++) {
            // Example: mu 100 and alpha 0.01 give a weight of 100/2 = 50; as alpha approaches 0
            // the weight approaches mu.
            weights[i] = mu[i] / (1.0 + alpha * mu[i]);
        }

        // Compute W as matrix
        RealMatrix W = new Array2DRowRealMatrix(n, n);
        // The dense n×n matrix is filled only on its diagonal, so the product below weights each
        // row of X by its sample's weight.
        for (int i = 0; i < n; i++) {
            W.setEntry(i, i, weights[i]);
        }

        // Compute X^T W X
        RealMatrix XtWX = X.transpose().multiply(W).multiply(X);

        // Compute log(det(X^T W X))
        LUDecomposition lu = new LUDecomposition(XtWX);
        double det = lu.getDeterminant();

        // A non-positive or non-finite determinant, e.g. when all weights in one group are zero,
        // would make the log undefined, so the term is dropped by returning 0 instead of NaN or
        // infinity.
        if (det <= 0 || !Double.isFinite(det)) {
            return 0.0;
        }

        return -0.5 * Math.log(det);
    }
}
