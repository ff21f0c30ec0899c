package org.obnelix.analysis;

import java.util.Arrays;

import org.apache.commons.math3.linear.RealMatrix;
import org.obnelix.data.DESeqDataSet;
import org.obnelix.math.MathUtils;
import org.obnelix.math.MatrixUtils;
import org.obnelix.math.NegativeBinomial;

/**
 * Maximum likelihood dispersion estimation using posterior likelihood optimization
 * and a moment-based dispersion estimate
 */
public class DispersionEstimator {

    @SuppressWarnings("unused")
    private static final double DEFAULT_KAPPA_0 = 1.0;  // Initial step size
    private static final double DEFAULT_TOL = 1e-6;     // Convergence tolerance
    private static final int DEFAULT_MAXIT = 100;       // Maximum iterations
    private static final double MIN_DISP = 1e-8;        // Minimum dispersion
    private static final double MIN_LOG_ALPHA_HARD = -30.0; // Hard lower bound for logAlpha (safety)
    private static final double MIN_LOG_ALPHA_BREAK = StrictMath.log(1e-9); // Break threshold for early termination
    private static final double MAX_LOG_ALPHA = 10.0;   // Upper bound for logAlpha

    // Backtracking line search parameters
    private static final double EPSILON = 1e-4;          // Sufficient increase condition parameter

    /**
     * Result of dispersion fitting including iteration count
     */
    public static class DispersionResult {
        /**
         * Log-scale estimate. iterations is the number of loop passes, or DEFAULT_MAXIT when the
         * loop ran out.
         */
        public final double logAlpha;
        public final int iterations;

        public DispersionResult(double logAlpha, int iterations) {
            this.logAlpha = logAlpha;
            this.iterations = iterations;
        }
    }

    /**
     * Compute log posterior for dispersion estimation
     * Corresponds to R ObneLix logPostDisp function
     *
     * @param logAlpha log-scale dispersion parameter
     * @param counts Observed counts
     * @param mu Fitted mean values
     * @param logAlphaPriorMean Prior mean for log dispersion
     * @param logAlphaPriorVar Prior variance
     * @param usePrior Whether to include prior
     * @param designMatrix Optional design matrix (nullable if useCoxReid=false)
     * @param useCoxReid Whether to use Cox-Reid adjustment
     * @return Log posterior
     */
    public static double logPosterior(double logAlpha, int[] counts, double[] mu,
                                       double logAlphaPriorMean, double logAlphaPriorVar,
                                       boolean usePrior, RealMatrix designMatrix, boolean useCoxReid) {
        // Convert to alpha scale: alpha = exp(logAlpha)
        double alpha = StrictMath.exp(logAlpha);

        // Log-likelihood
        double llPart = NegativeBinomial.logLikelihood(counts, mu, alpha);

        // Log prior (if applicable)
        double priorPart = 0.0;
        // Gaussian log prior on logAlpha without its normalising constant; only differences of lp
        // are ever used. logAlphaPriorVar must be nonzero when usePrior is set.
        if (usePrior) {
            double diff = logAlpha - logAlphaPriorMean;
            priorPart = -0.5 * diff * diff / logAlphaPriorVar;
        }

        // Cox-Reid adjustment (if applicable): -0.5 * log(det(X'WX))
        double crTerm = 0.0;
        // Cox-Reid is silently skipped when designMatrix is null, even if useCoxReid is true.
        if (useCoxReid && designMatrix != null) {
            crTerm = computeCoxReidAdjustment(mu, alpha, designMatrix);
        }

        return llPart + priorPart + crTerm;
    }

    /**
     * Compute Cox-Reid adjustment: -0.5 * log(det(X'WX))
     * Where W is a diagonal matrix of weights: w_ii = (1/mu_i + alpha)^{-1}
     */
    private static double computeCoxReidAdjustment(double[] mu, double alpha, RealMatrix designMatrix) {
        int n = mu.length;

        // Create weight vector: w_ii = (1/mu_i + alpha)^{-1}
        double[] weights = new double[n];
        for (int i = 0; i < n; i++) {
            double muInv = 1.0 / mu[i];
            // Equals mu / (1 + alpha * mu). Example: mu = 10, alpha = 0.1 gives 1 / (0.1 + 0.1) =
            // 5. mu = 0 gives infinite muInv and weight 0, which the guard below raises to 1e-10.
            weights[i] = 1.0 / (muInv + alpha);

            // Numerical safety: ensure positive weights
            if (weights[i] <= 0 || !Double.isFinite(weights[i])) {
                weights[i] = 1e-10;
            }
        }

        // Create diagonal weight matrix
        RealMatrix W = MatrixUtils.createDiagonalMatrix(weights);

        // Compute X'WX
        RealMatrix XtW = designMatrix.transpose().multiply(W);
        RealMatrix XtWX = XtW.multiply(designMatrix);

        // Compute determinant
        double det = MatrixUtils.determinant(XtWX);

        // Handle numerical issues
        if (det <= 0 || !Double.isFinite(det)) {
            // A singular or non-positive X'WX contributes nothing. The derivative makes the same
            // choice, so value and gradient stay consistent.
            return 0.0;  // Fallback: no adjustment
        }

        // -0.5 * log(det(X'WX))
        return -0.5 * StrictMath.log(det);
    }

    /**
     * Compute derivative of Cox-Reid term with respect to alpha
     * Returns: -0.5 * trace((X'WX)^-1 * X' * dW/dalpha * X)
     * where dW/dalpha_ii = -(1/mu_i + alpha)^{-2}
     */
    private static double computeCoxReidDerivative(double[] mu, double alpha, RealMatrix designMatrix) {
        int n = mu.length;

        // wdiag = (1/mu + dispersion)^(-1)
        double[] w = new double[n];
        for (int i = 0; i < n; i++) {
            double muInv = 1.0 / mu[i];
            w[i] = 1.0 / (muInv + alpha);
            if (w[i] <= 0 || !Double.isFinite(w[i])) {
                w[i] = 1e-10;
            }
        }

        // dwdiag = (-1) * (1/mu + dispersion)^(-2)
        double[] dw = new double[n];
        for (int i = 0; i < n; i++) {
            double muInv = 1.0 / mu[i];
            double denom = muInv + alpha;
            // This is -w^2 before clamping. For mu = 10, alpha = 0.1: -1 / 0.2^2 = -25.
            dw[i] = -1.0 / (denom * denom);
            if (!Double.isFinite(dw[i])) {
                dw[i] = 0.0;
            }
        }

        RealMatrix W = MatrixUtils.createDiagonalMatrix(w);
        RealMatrix dW = MatrixUtils.createDiagonalMatrix(dw);

        // Compute X'WX
        RealMatrix XtW = designMatrix.transpose().multiply(W);
        RealMatrix b = XtW.multiply(designMatrix);

        // Compute X'dWX
        RealMatrix XtdW = designMatrix.transpose().multiply(dW);
        RealMatrix db = XtdW.multiply(designMatrix);

        // Trace(b^-1 * db)
        try {
            double det_b = MatrixUtils.determinant(b);
            if (det_b <= 0 || !Double.isFinite(det_b)) {
                // Mirrors the fallback in computeCoxReidAdjustment, so a zero value goes with a
                // zero slope.
                return 0.0;
            }

            RealMatrix b_inv = MatrixUtils.inverse(b);
            RealMatrix b_inv_db = b_inv.multiply(db);

            // Trace is the sum of diagonal elements
            double trace = 0.0;
            for (int i = 0; i < b_inv_db.getRowDimension(); i++) {
                trace += b_inv_db.getEntry(i, i);
            }

            // Derivative of determinant: d(det(b))/dalpha = det(b) * trace(b^-1 * db)
            double ddetb = det_b * trace;

            // Derivative of -0.5 * log(det(b)): -0.5 * (1/det(b)) * d(det(b))/dalpha
            //                                  = -0.5 * trace(b^-1 * db)
            return -0.5 * ddetb / det_b;
        } catch (Exception e) {
            // Any failure while inverting b, such as a singular matrix, yields zero Cox-Reid
            // slope.
            return 0.0;
        }
    }

    /**
     * Compute derivative of log posterior with respect to log dispersion
     * Corresponds to R ObneLix dLogPostDisp function
     *
     * dlp = dalpha/dlog(alpha) * (dll/dalpha + dCR/dalpha) + dlog(p(log(alpha)))/dlog(alpha)
     *
     * @param logAlpha Log dispersion parameter
     * @param counts Observed counts
     * @param mu Fitted mean values
     * @param logAlphaPriorMean Prior mean for log dispersion
     * @param logAlphaPriorVar Prior variance
     * @param usePrior Whether to include prior
     * @param designMatrix Optional design matrix
     * @param useCoxReid Whether to use Cox-Reid adjustment
     * @return Gradient of log posterior with respect to log dispersion
     */
    public static double dLogPosterior(double logAlpha, int[] counts, double[] mu,
                                        double logAlphaPriorMean, double logAlphaPriorVar,
                                        boolean usePrior, RealMatrix designMatrix, boolean useCoxReid) {
        double alpha = StrictMath.exp(logAlpha);

        // Compute dll/dalpha
        double dllDalpha = 0.0;
        // Assumes mu has at least counts.length entries. Only fitDispersionWithIter checks the
        // lengths.
        for (int i = 0; i < counts.length; i++) {
            dllDalpha += NegativeBinomial.dLogLikelihoodDAlpha(counts[i], mu[i], alpha);
        }

        // Compute dCR/dalpha (derivative of Cox-Reid adjustment)
        double crDerivDalpha = 0.0;
        if (useCoxReid && designMatrix != null) {
            crDerivDalpha = computeCoxReidDerivative(mu, alpha, designMatrix);
        }

        // Convert to log scale: alpha = exp(logAlpha), so dalpha/dlogAlpha = alpha
        // d(ll)/dlogAlpha = d(ll)/dalpha * dalpha/dlogAlpha = dll/dalpha * alpha
        double dllDlogAlpha = (dllDalpha + crDerivDalpha) * alpha;

        // Prior term: -0.5 * (x - mu)^2 / var
        // d/dx: -(x - mu) / var
        double priorPart = 0.0;
        if (usePrior) {
            priorPart = -(logAlpha - logAlphaPriorMean) / logAlphaPriorVar;
        }

        return dllDlogAlpha + priorPart;
    }

    /**
     * Fit dispersion using gradient ascent with backtracking line search (adaptive step size)
     * Corresponds to R ObneLix fitDisp function
     *
     * @param counts Observed counts
     * @param mu Fitted mean values
     * @param initialLogAlpha Initial log dispersion estimate
     * @param logAlphaPriorMean Prior mean for log dispersion
     * @param logAlphaPriorVar Prior variance
     * @param usePrior Whether to include prior
     * @param designMatrix Optional design matrix
     * @param useCoxReid Whether to use Cox-Reid adjustment
     * @return Result containing optimized log dispersion and iteration count
     */
    public static DispersionResult fitDispersionWithIter(int[] counts, double[] mu,
                                                          double initialLogAlpha,
                                                          double logAlphaPriorMean, double logAlphaPriorVar,
                                                          boolean usePrior, RealMatrix designMatrix,
                                                          boolean useCoxReid) {
        if (counts.length != mu.length) {
            throw new IllegalArgumentException("Counts and mu must have same length");
        }

        double logAlpha = initialLogAlpha;
        // kappa starts at full step. Bound clipping, backtracking and the periodic halving below
        // only ever lower it from there.
        double kappa = DEFAULT_KAPPA_0;  // Step size for backtracking line search
        int iterAccept = 0;

        // Debug flag (controlled by system property)
        String debugGene = System.getProperty("obnelix.debug.gene");
        // Any value turns on per-iteration output for every call of this method, not only for the
        // gene named in the property.
        boolean isDebug = (debugGene != null); // Enabled when debug.gene is set

        // Backtracking line search algorithm
        for (int iter = 0; iter < DEFAULT_MAXIT; iter++) {
            // Compute current log posterior and gradient
            double lp = logPosterior(logAlpha, counts, mu, logAlphaPriorMean, logAlphaPriorVar,
                    usePrior, designMatrix, useCoxReid);
            double dlp = dLogPosterior(logAlpha, counts, mu, logAlphaPriorMean, logAlphaPriorVar,
                    usePrior, designMatrix, useCoxReid);

            if (isDebug) {
                System.err.println(String.format("  Iter %d: logAlpha=%.6f, lp=%.6f, dlp=%.6f, kappa=%.6f",
                    iter, logAlpha, lp, dlp, kappa));
            }

            // Proposed update with current kappa
            double logAlphaPropose = logAlpha + kappa * dlp;

            // Bound check: if proposed value is out of bounds, adjust kappa
            if (logAlphaPropose < MIN_LOG_ALPHA_HARD) {
                // Shrink kappa so the step lands exactly on MIN_LOG_ALPHA_HARD. A proposal can
                // only pass the bound when dlp is nonzero, so the division is defined. The reduced
                // kappa carries into later iterations.
                kappa = (MIN_LOG_ALPHA_HARD - logAlpha) / dlp;
            }
            if (logAlphaPropose > MAX_LOG_ALPHA) {
                // Same clipping at the upper bound. With logAlpha = 9, dlp = 4 and kappa = 1,
                // kappa becomes (10 - 9) / 4 = 0.25, so the step lands on logAlpha = 10.
                kappa = (MAX_LOG_ALPHA - logAlpha) / dlp;
            }

            // Evaluate proposed point
            double lpPropose = logPosterior(logAlpha + kappa * dlp, counts, mu,
                    logAlphaPriorMean, logAlphaPriorVar, usePrior, designMatrix, useCoxReid);

            // Sufficient increase condition (Armijo condition)
            // f(x + alpha*p) <= f(x) + c1*alpha*p^T*grad(f(x))
            // Using negative log posterior for minimization
            double thetaKappa = -lpPropose;
            // Armijo test on the negated posterior. The search direction is the gradient itself,
            // so p^T grad = dlp^2. Example: lp = -100, dlp = 2, kappa = 1 gives a required
            // lpPropose >= -100 + 1e-4 * 4 = -99.9996.
            double thetaHatKappa = -lp - kappa * EPSILON * dlp * dlp;

            // On failure kappa is halved and the same logAlpha is retried. Every pass, accepted or
            // not, counts toward DEFAULT_MAXIT.
            if (thetaKappa <= thetaHatKappa) {
                // Sufficient increase condition satisfied
                iterAccept++;
                logAlpha = logAlpha + kappa * dlp;

                // Convergence check
                double change = lpPropose - lp;

                if (isDebug) {
                    System.err.println(String.format("    ACCEPT: change=%.10f, tol=%.2e, iterAccept=%d",
                        change, DEFAULT_TOL, iterAccept));
                }

                // Convergence is judged on the gain in log posterior, not on the change in
                // logAlpha. After acceptance the gain is already at least kappa * EPSILON * dlp^2,
                // so it is never negative.
                if (change < DEFAULT_TOL) {
                    if (isDebug) {
                        System.err.println(String.format("    CONVERGED at iter %d", iter + 1));
                    }
                    // iter + 1 counts all loop passes, including rejected steps. A value of 1
                    // means the very first step was accepted and also met the tolerance.
                    return new DispersionResult(logAlpha, iter + 1);
                }

                // Breaking condition: dispersion has become negligibly small
                if (logAlpha < MIN_LOG_ALPHA_BREAK) {
                    return new DispersionResult(logAlpha, iter + 1);
                }

                // Update for next iteration
                lp = lpPropose;
                dlp = dLogPosterior(logAlpha, counts, mu, logAlphaPriorMean, logAlphaPriorVar,
                        usePrior, designMatrix, useCoxReid);

                // Increase kappa back toward 1.0
                kappa = Math.min(kappa * 1.1, DEFAULT_KAPPA_0);

                // Halve kappa periodically after accepted steps
                if (iterAccept % 5 == 0) {
                    kappa = kappa / 2.0;
                    if (isDebug) {
                        System.err.println(String.format("    HALVE kappa at accept %d: kappa=%.6f", iterAccept, kappa));
                    }
                }
            } else {
                // Sufficient increase condition not satisfied: reduce step size
                kappa *= 0.5;
            }
        }

        // Returning exactly DEFAULT_MAXIT marks the fit as not converged. Callers test dispIter <
        // DEFAULT_MAXIT.
        return new DispersionResult(logAlpha, DEFAULT_MAXIT);
    }

    /**
     * Fit dispersion using gradient ascent with backtracking line search (adaptive step size)
     * Variant without iteration tracking
     *
     * @param counts Observed counts
     * @param mu Fitted mean values
     * @param initialLogAlpha Initial log dispersion estimate
     * @param logAlphaPriorMean Prior mean for log dispersion
     * @param logAlphaPriorVar Prior variance
     * @param usePrior Whether to include prior
     * @param designMatrix Optional design matrix
     * @param useCoxReid Whether to use Cox-Reid adjustment
     * @return Optimized log dispersion
     */
    public static double fitDispersion(int[] counts, double[] mu,
                                        double initialLogAlpha,
                                        double logAlphaPriorMean, double logAlphaPriorVar,
                                        boolean usePrior, RealMatrix designMatrix,
                                        boolean useCoxReid) {
        return fitDispersionWithIter(counts, mu, initialLogAlpha, logAlphaPriorMean,
                logAlphaPriorVar, usePrior, designMatrix, useCoxReid).logAlpha;
    }

    /**
     * fitDispersion without Cox-Reid adjustment
     */
    public static double fitDispersion(int[] counts, double[] mu,
                                        double initialLogAlpha,
                                        double logAlphaPriorMean, double logAlphaPriorVar,
                                        boolean usePrior) {
        return fitDispersion(counts, mu, initialLogAlpha, logAlphaPriorMean, logAlphaPriorVar,
                usePrior, null, false);
    }

    /**
     * Fit dispersion with iteration info (without Cox-Reid)
     */
    public static DispersionResult fitDispersionWithIter(int[] counts, double[] mu,
                                        double initialLogAlpha,
                                        double logAlphaPriorMean, double logAlphaPriorVar,
                                        boolean usePrior) {
        return fitDispersionWithIter(counts, mu, initialLogAlpha, logAlphaPriorMean, logAlphaPriorVar,
                usePrior, null, false);
    }

    /**
     * Grid search for dispersion (fallback if optimization fails to converge)
     * Corresponds to R ObneLix fitDispGrid function
     *
     * @param counts Observed counts
     * @param mu Fitted mean values
     * @param logAlphaPriorMean Prior mean for log dispersion
     * @param logAlphaPriorVar Prior variance
     * @param usePrior Whether to include prior
     * @param designMatrix Optional design matrix
     * @param useCoxReid Whether to use Cox-Reid adjustment
     * @return Optimal log dispersion from grid search
     */
    public static double fitDispersionGrid(int[] counts, double[] mu,
                                            double logAlphaPriorMean, double logAlphaPriorVar,
                                            boolean usePrior, RealMatrix designMatrix,
                                            boolean useCoxReid) {
        // Debug flag for the grid search
        String debugGrid = System.getProperty("obnelix.debug.grid");
        // Unlike the gene debug flag, only the exact value "true" enables grid output.
        boolean isDebugGrid = (debugGrid != null && debugGrid.equals("true"));

        // logAlphaRange = c(log(minDisp), log(max(10, n)))
        double minLogAlpha = StrictMath.log(MIN_DISP);  // log(1e-8)
        // counts.length is the sample count. Example: 6 samples gives log(10), about 2.303,
        // against a minimum of log(1e-8), about -18.42. The coarse spacing is then about 20.72 /
        // 19, or 1.091.
        double maxLogAlpha = StrictMath.log(Math.max(10.0, counts.length));
        int gridSize = 20;

        if (isDebugGrid) {
            System.err.println("\n=== Grid Search Debug ===");
            System.err.println("minLogAlpha: " + minLogAlpha + " (alpha=" + StrictMath.exp(minLogAlpha) + ")");
            System.err.println("maxLogAlpha: " + maxLogAlpha + " (alpha=" + StrictMath.exp(maxLogAlpha) + ")");
        }

        // Generate coarse grid
        double[] coarseGrid = new double[gridSize];
        for (int i = 0; i < gridSize; i++) {
            // equally spaced values, like seq(from, to, length.out)
            coarseGrid[i] = minLogAlpha + (maxLogAlpha - minLogAlpha) * i / (gridSize - 1);
        }

        // Evaluate log posterior at each grid point
        double[] coarseLogPost = new double[gridSize];
        // Strict > keeps the first, smallest logAlpha on ties, and never selects a NaN posterior.
        // If every point is NaN, index 0 is returned.
        double maxCoarseLogPost = Double.NEGATIVE_INFINITY;
        int maxCoarseIdx = 0;

        for (int i = 0; i < gridSize; i++) {
            coarseLogPost[i] = logPosterior(coarseGrid[i], counts, mu, logAlphaPriorMean,
                    logAlphaPriorVar, usePrior, designMatrix, useCoxReid);

            if (coarseLogPost[i] > maxCoarseLogPost) {
                maxCoarseLogPost = coarseLogPost[i];
                maxCoarseIdx = i;
            }
        }

        // Spacing of the coarse grid
        double delta = (maxLogAlpha - minLogAlpha) / (gridSize - 1);

        // Fine grid spans one coarse step on either side of the coarse optimum
        double fineMin = coarseGrid[maxCoarseIdx] - delta;
        double fineMax = coarseGrid[maxCoarseIdx] + delta;

        // Generate fine grid
        double[] fineGrid = new double[gridSize];
        for (int i = 0; i < gridSize; i++) {
            fineGrid[i] = fineMin + (fineMax - fineMin) * i / (gridSize - 1);
        }

        // Evaluate log posterior at each fine grid point
        double[] fineLogPost = new double[gridSize];
        double maxFineLogPost = Double.NEGATIVE_INFINITY;
        int maxFineIdx = 0;

        for (int i = 0; i < gridSize; i++) {
            fineLogPost[i] = logPosterior(fineGrid[i], counts, mu, logAlphaPriorMean,
                    logAlphaPriorVar, usePrior, designMatrix, useCoxReid);

            if (fineLogPost[i] > maxFineLogPost) {
                maxFineLogPost = fineLogPost[i];
                maxFineIdx = i;
            }
        }

        // The design is assumed to be full rank
        return fineGrid[maxFineIdx];
    }

    /**
     * Estimate dispersions for all genes (gene-wise dispersion estimation)
     *
     * @param dds DESeqDataSet containing the counts
     * @param muMatrix Fitted mean values (normally estimated in a prior step)
     */
    public static void estimateDispersionsGeneEst(DESeqDataSet dds, double[][] muMatrix) {
        int numGenes = dds.getNumGenes();
        double[] dispGeneEst = new double[numGenes];

        // Moment-based initial estimate is used here
        double maxDisp = Math.max(10.0, dds.getNumSamples());

        for (int i = 0; i < numGenes; i++) {
            int[] counts = dds.getCounts().getGeneCounts(i);
            double[] mu = muMatrix[i];

            // Moment-based rough dispersion estimate
            // Use residual formula for NB: E[(y-mu)^2] = mu + alpha*mu^2
            double roughDisp = 0.0;
            int m = mu.length;
            // The divisor m - p is positive only with more than 2 samples.
            int p = 2;  // assume 2 parameter model

            for (int j = 0; j < m; j++) {
                double y = counts[j];
                // Flooring mu at 1 keeps the division by mu^2 from exploding for tiny fitted
                // means.
                double muVal = Math.max(1.0, mu[j]);
                // Estimate alpha: ((y-mu)^2 - mu) / mu^2
                double term = ((y - muVal) * (y - muVal) - muVal) / (muVal * muVal);
                roughDisp += term;
            }
            // Example: counts {10, 20, 30}, mu {20, 20, 20}. The terms are (100 - 20) / 400 = 0.2,
            // -20 / 400 = -0.05 and 0.2, so roughDisp = 0.35 / (3 - 2) = 0.35.
            roughDisp = Math.max(0.0, roughDisp / (m - p));

            // Bound the initial value: MIN_DISP <= alpha_init <= maxDisp
            double alphaInit = Math.max(MIN_DISP, Math.min(roughDisp, maxDisp));
            double initialLogAlpha = StrictMath.log(alphaInit);

            // Prior mean and variance are ignored because usePrior is false. No Cox-Reid term is
            // used on this path.
            double logAlpha = fitDispersion(counts, mu, initialLogAlpha, 0.0, 1.0, false);

            // Convert to alpha scale
            dispGeneEst[i] = StrictMath.exp(logAlpha);

            // Clamp to [MIN_DISP, maxDisp]
            dispGeneEst[i] = Math.max(MIN_DISP, Math.min(dispGeneEst[i], maxDisp));

            // Handle numerical issues
            if (!MathUtils.isFinite(dispGeneEst[i]) || dispGeneEst[i] <= 0) {
                dispGeneEst[i] = 0.01;  // Default moderate dispersion
            }
        }

        dds.setDispersionGeneEst(dispGeneEst);
    }

    /**
     * Gene-wise dispersion estimation with Cox-Reid adjustment and grid search fallback
     *
     * @param dds DESeqDataSet containing normalized counts
     * @param glmResults GLM results containing mu matrices (from GLM fitting step)
     */
    public static void estimateDispersionsGeneEstWithGLM(
            DESeqDataSet dds,
            org.obnelix.analysis.NegativeBinomialGLM.GLMResult[] glmResults) {
        int numGenes = dds.getNumGenes();
        double[] dispGeneEst = new double[numGenes];
        RealMatrix designMatrix = dds.getDesignMatrix();

        // maxDisp = max(10, number of samples)
        double maxDisp = Math.max(10.0, dds.getNumSamples());
        double minDisp = MIN_DISP;  // 1e-8

        // Initial dispersion values
        double[] alphaInit = DispersionInitializer.getInitialAlpha(dds, designMatrix, minDisp, maxDisp);

        String debugGene = System.getProperty("obnelix.debug.gene");

        for (int i = 0; i < numGenes; i++) {
            int[] counts = dds.getCounts().getGeneCounts(i);
            double[] mu = glmResults[i].mu;

            // Convert alphaInit[i] to logAlpha scale
            double initialLogAlpha = StrictMath.log(alphaInit[i]);

            String geneName = dds.getCounts().getGeneNames().get(i);
            // Gene names are compared with equals, so each name in the list must be non-null
            // whenever the debug property is set.
            boolean isDebugGene = debugGene != null && geneName.equals(debugGene);

            if (isDebugGene) {
                System.err.println("\n=== Debug Gene: " + debugGene + " ===");
                System.err.println("initial_alpha: " + alphaInit[i]);
                System.err.println("initial_logAlpha: " + initialLogAlpha);
                System.err.println("mu values: " + Arrays.toString(mu));
            }

            // Calculate initial log posterior
            double initial_lp = logPosterior(initialLogAlpha, counts, mu, 0.0, 1.0, false, designMatrix, true);
            if (isDebugGene) {
                System.err.println("initial_lp: " + initial_lp);
            }

            // Fit dispersion with Cox-Reid adjustment
            DispersionResult result = fitDispersionWithIter(counts, mu, initialLogAlpha, 0.0, 1.0, false, designMatrix, true);
            double logAlpha = result.logAlpha;
            int dispIter = result.iterations;

            if (isDebugGene) {
                System.err.println("After optimization:");
                System.err.println("  optimized_logAlpha: " + logAlpha);
                System.err.println("  optimized_alpha: " + StrictMath.exp(logAlpha));
                System.err.println("  dispIter: " + dispIter);
            }

            // Calculate last log posterior
            double last_lp = logPosterior(logAlpha, counts, mu, 0.0, 1.0, false, designMatrix, true);
            if (isDebugGene) {
                System.err.println("  last_lp: " + last_lp);
            }

            // The optimization must improve the log posterior by at least |initial_lp|/1e6
            double threshold = initial_lp + Math.abs(initial_lp) / 1e6;
            double improvement = last_lp - initial_lp;
            boolean noIncrease = (last_lp < threshold);

            if (isDebugGene) {
                System.err.println("\nConvergence validation:");
                System.err.println("  threshold (initial_lp + |initial_lp|/1e6): " + threshold);
                System.err.println("  improvement (last_lp - initial_lp): " + improvement);
                System.err.println("  required_improvement (|initial_lp|/1e6): " + Math.abs(initial_lp) / 1e6);
                System.err.println("  noIncrease: " + noIncrease);
            }

            if (noIncrease) {
                // No increase: revert to initial value
                if (isDebugGene) {
                    System.err.println("  ⚠️  Reverting to initial_alpha (optimization rejected)");
                }
                // Only the estimate is reverted. dispIter still comes from the rejected fit, so
                // the grid search below can still replace this value.
                logAlpha = initialLogAlpha;
            } else {
                if (isDebugGene) {
                    System.err.println("  ✓ Accepting optimized value");
                }
            }

            // Convert to alpha scale
            dispGeneEst[i] = StrictMath.exp(logAlpha);

            // dispGeneEstConv = (dispIter < maxIter & dispIter != 1)
            // Reject dispIter == 1 because backtracking with kappa < 1 may move away from optimum
            boolean dispGeneEstConv = (dispIter < DEFAULT_MAXIT && dispIter != 1);
            // Grid refit applies only above 10 * minDisp = 1e-7. Near-zero estimates from a
            // non-converged fit are kept.
            boolean refitDisp = (!dispGeneEstConv && dispGeneEst[i] > 10 * minDisp);

            if (isDebugGene) {
                System.err.println("\nGrid search check:");
                System.err.println("  dispGeneEstConv: " + dispGeneEstConv);
                System.err.println("  refitDisp: " + refitDisp);
            }

            // Not converged and dispersion not negligible: fit the dispersion parameter by grid search
            if (refitDisp) {
                if (isDebugGene) {
                    System.err.println("  -> Using grid search");
                }
                logAlpha = fitDispersionGrid(counts, mu, 0.0, 1.0, false, designMatrix, true);
                dispGeneEst[i] = StrictMath.exp(logAlpha);
            }

            // Handle numerical issues: check for NaN or Inf first
            if (!MathUtils.isFinite(dispGeneEst[i]) || dispGeneEst[i] <= 0) {
                dispGeneEst[i] = 0.01;  // Default moderate dispersion
            }

            // Clamp to [minDisp, maxDisp]
            dispGeneEst[i] = Math.max(minDisp, Math.min(dispGeneEst[i], maxDisp));

            // Genes with all-zero counts get no dispersion estimate
            boolean allZero = true;
            // Done after the NaN fallback and the clamp, so all-zero genes end up as NaN rather
            // than 0.01 or minDisp.
            for (int c : counts) {
                if (c > 0) {
                    allZero = false;
                    break;
                }
            }
            if (allZero) {
                dispGeneEst[i] = Double.NaN;
            }

            if (isDebugGene) {
                System.err.println("\nFinal result:");
                System.err.println("  dispGeneEst: " + dispGeneEst[i]);
                System.err.println("=== End Debug ===\n");
            }
        }

        dds.setDispersionGeneEst(dispGeneEst);
    }

    /**
     * Helper function to estimate initial mu matrix
     * Uses normalized counts as a simple approximation of GLM-fitted means
     *
     * @param dds DESeqDataSet
     * @return Estimated mu matrix (numGenes x numSamples)
     */
    public static double[][] estimateInitialMeans(DESeqDataSet dds) {
        int numGenes = dds.getNumGenes();
        int numSamples = dds.getNumSamples();
        double[][] muMatrix = new double[numGenes][numSamples];

        // Simple estimate: mu_ij = normalized_count_ij
        for (int i = 0; i < numGenes; i++) {
            double[] normalizedCounts = dds.getNormalizedCounts(i);
            for (int j = 0; j < numSamples; j++) {
                // Lower bound of 0.5 avoids log(0)
                muMatrix[i][j] = Math.max(normalizedCounts[j], 0.5);
            }
        }

        return muMatrix;
    }
}
