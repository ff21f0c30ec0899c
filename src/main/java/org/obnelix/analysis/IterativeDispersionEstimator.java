package org.obnelix.analysis;

import org.apache.commons.math3.linear.RealMatrix;
import org.obnelix.data.DESeqDataSet;

/**
 * Iterative dispersion estimation following ObneLix's pipeline
 *
 * This class implements an iterative approach combining dispersion estimation
 * and GLM fitting.
 *
 * The algorithm:
 * 1. Initialize dispersion estimates
 * 2. Loop for niter times:
 *    - Fit GLM with current dispersion estimates
 *    - Re-estimate dispersions from the fitted mu
 * 3. Refine non-converged genes with a grid search
 * 4. Return GLM results (dispersion estimates are stored in the data set)
 */
public class IterativeDispersionEstimator {

    /**
     * Default number of iterations
     */
    private static final int DEFAULT_NITER = 2;

    /**
     * Initial alpha value for dispersion estimation
     */
    private static final double INITIAL_ALPHA = 0.1;

    /**
     * Minimum dispersion value
     */
    private static final double MIN_DISP = 1e-8;

    /**
     * Maximum dispersion value
     */
    private static final double MAX_DISP = 10.0;

    /**
     * Estimates dispersions using iterative approach
     *
     * Combines GLM fitting and dispersion estimation in a loop, with the
     * dispersion estimates used as weights in the GLM iteration.
     *
     * @param dds DESeqDataSet with extracted size factors
     * @param designMatrix Design matrix
     * @param niter Number of iterations
     * @return Array of GLM results (one per gene)
     */
    public static NegativeBinomialGLM.GLMResult[] estimateDispersionsIterative(
            DESeqDataSet dds, RealMatrix designMatrix, int niter) {

        // The GLM input comes from dds: counts, size factors, and the design matrix rows are all
        // per sample and must line up.
        int numGenes = dds.getNumGenes();
        dds.getNumSamples();
        int numCoef = designMatrix.getColumnDimension();
        double[] sizeFactors = dds.getSizeFactors();

        // Initialize dispersion estimates
        double[] alphas = new double[numGenes];
        for (int i = 0; i < numGenes; i++) {
            // Every gene starts from the same dispersion, whatever its counts.
            alphas[i] = INITIAL_ALPHA;
        }

        // GLM results array
        NegativeBinomialGLM.GLMResult[] glmResults = new NegativeBinomialGLM.GLMResult[numGenes];
        // Overwritten each pass, so the convergence checks below see only the last pass. With
        // niter <= 0 no pass runs: glmResults stays all null and every entry here stays 0.
        int[] dispIter = new int[numGenes];

        // Iterative loop
        for (int iter = 0; iter < niter; iter++) {
            System.out.println("Iteration " + (iter + 1) + "/" + niter + "...");

            // Step 1: Fit GLM with current alpha
            int converged = 0;
            // Only alpha carries over between passes. Beta is rebuilt from the counts, and the
            // ridge penalty is recreated, for every gene in every pass.
            for (int i = 0; i < numGenes; i++) {
                // Get count data for this gene
                int[] geneCounts = dds.getCounts().getGeneCounts(i);

                // Create initial beta
                double[] betaInit = NegativeBinomialGLM.createInitialBetaFromCounts(
                    geneCounts, sizeFactors, numCoef);

                // Create ridge penalty
                double[] lambda = NegativeBinomialGLM.createRidgePenalty(numCoef);

                // Fit GLM
                glmResults[i] = NegativeBinomialGLM.fitGLM(
                    geneCounts, designMatrix, sizeFactors,
                    alphas[i], betaInit, lambda);

                if (glmResults[i].converged) {
                    converged++;
                }
            }
            System.out.println("  GLM: " + converged + "/" + numGenes + " genes converged");

            // Step 2: Re-estimate dispersions
            double[] dispGeneEst = new double[numGenes];
            for (int i = 0; i < numGenes; i++) {
                int[] counts = dds.getCounts().getGeneCounts(i);
                // mu comes from the fit made in this pass with the alpha from before this
                // re-estimate.
                double[] mu = glmResults[i].mu;

                // Estimate dispersion with current GLM results, starting from the current alpha
                double initialLogAlpha = StrictMath.log(alphas[i]);
                DispersionEstimator.DispersionResult result = DispersionEstimator.fitDispersionWithIter(
                    counts, mu, initialLogAlpha, 0.0, 1.0, false, designMatrix, true);
                double newAlpha = StrictMath.exp(result.logAlpha);

                dispIter[i] = result.iterations;

                // Handle non-finite results
                if (!Double.isFinite(newAlpha) || newAlpha <= 0) {
                    // StrictMath.exp yields 0 only on underflow. NaN, 0 and +Infinity all land on
                    // the floor 1e-8 here, not on the ceiling.
                    newAlpha = MIN_DISP;
                }
                // Keeps every estimate in [1e-8, 10] before it feeds the next pass's GLM weights.
                newAlpha = Math.max(MIN_DISP, Math.min(newAlpha, MAX_DISP));

                dispGeneEst[i] = newAlpha;
                alphas[i] = newAlpha;
            }

            // Update dispersion estimates in DESeqDataSet
            dds.setDispersionGeneEst(dispGeneEst);
            System.out.println("  Dispersion: mean = " + String.format("%.6f", mean(dispGeneEst)));
        }

        // Store final dispersion estimates
        double[] dispGeneEst = dds.getDispersionGeneEst();

        // Check convergence statistics and apply grid search for non-converged genes
        int numNonConverged = 0;
        int numToRefit = 0;
        // A gene counts as converged only when its last line search used between 2 and 99
        // iterations.
        for (int i = 0; i < numGenes; i++) {
            // Line search converged if: iterations < maxIter (100) AND iterations != 1
            // Convergence after a single iteration is treated as non-converged
            boolean converged = (dispIter[i] < 100 && dispIter[i] != 1);
            if (!converged) {
                numNonConverged++;
                // Genes already within 1e-7 of the floor are counted as non-converged but are not
                // refitted.
                if (dispGeneEst[i] > 1e-7) {
                    numToRefit++;
                }
            }
        }
        System.out.println("  Convergence: " + (numGenes - numNonConverged) + "/" + numGenes + " genes converged");

        // Apply grid search for non-converged genes with dispersion above 1e-7
        if (numToRefit > 0) {
            System.out.println("  Applying grid search for " + numToRefit + " non-converged genes...");
            int gridSearchCount = 0;
            for (int i = 0; i < numGenes; i++) {
                // Check if this gene needs grid search in the same way as above
                boolean converged = (dispIter[i] < 100 && dispIter[i] != 1);
                if (!converged && dispGeneEst[i] > 1e-7) {
                    int[] counts = dds.getCounts().getGeneCounts(i);
                    double[] mu = glmResults[i].mu;

                    // Run grid search
                    double logAlphaGrid = DispersionEstimator.fitDispersionGrid(
                        counts, mu, 0.0, 1.0, false, designMatrix, true);
                    double alphaGrid = StrictMath.exp(logAlphaGrid);
                    // The grid result is on the natural-log scale and is clamped to the same
                    // bounds as the line search.
                    alphaGrid = Math.max(MIN_DISP, Math.min(alphaGrid, MAX_DISP));

                    // Debug: print specific genes
                    if (i == 12 || i == 38 || i == 43 || i == 46) {
                        System.out.printf("    gene%d: line_search=%.10f grid_search=%.10f (iter=%d)\n",
                            i+1, dispGeneEst[i], alphaGrid, dispIter[i]);
                    }

                    // Replace the line search estimate with the grid search result
                    dispGeneEst[i] = alphaGrid;

                    gridSearchCount++;
                }
            }
            System.out.println("  Grid search applied to " + gridSearchCount + " genes");

            System.out.println("  Grid search complete");
        }

        // Ensure all dispersions are within bounds
        for (int i = 0; i < numGenes; i++) {
            // Puts every stored value in [1e-8, 10], whichever path produced it.
            dispGeneEst[i] = Math.max(MIN_DISP, Math.min(dispGeneEst[i], MAX_DISP));
        }
        dds.setDispersionGeneEst(dispGeneEst);

        // These fits used the alphas from before the final re-estimate and grid search, so their
        // mu does not reflect the stored dispersions.
        return glmResults;
    }

    /**
     * Estimates dispersions using iterative approach with default niter=2
     *
     * @param dds DESeqDataSet with extracted size factors
     * @param designMatrix Design matrix
     * @return Array of GLM results (one per gene)
     */
    public static NegativeBinomialGLM.GLMResult[] estimateDispersionsIterative(
            DESeqDataSet dds, RealMatrix designMatrix) {
        return estimateDispersionsIterative(dds, designMatrix, DEFAULT_NITER);
    }

    /**
     * Computes mean of the finite values of an array
     */
    private static double mean(double[] values) {
        double sum = 0.0;
        int count = 0;
        for (double v : values) {
            if (Double.isFinite(v)) {
                sum += v;
                count++;
            }
        }
        // An empty or all non-finite array gives 0.0.
        return count > 0 ? sum / count : 0.0;
    }
}
