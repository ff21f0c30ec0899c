package org.obnelix.analysis;

import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.obnelix.math.MatrixUtils;
import org.obnelix.math.NegativeBinomial;
import org.obnelix.math.RMath;
import org.obnelix.util.EJMLSolver;
import org.obnelix.util.NetlibSolver;

/**
 * Negative Binomial GLM fitting using IRLS (Iteratively Reweighted Least Squares)
 *
 * This class implements the core GLM fitting algorithm from ObneLix:
 * log(μ_ij) = log(s_j) + x_j^T β_i
 *
 * Where:
 * - μ_ij: expected count for gene i in sample j
 * - s_j: size factor for sample j
 * - x_j: design matrix row for sample j
 * - β_i: coefficient vector for gene i
 *
 * The fitting process uses ridge regularization to handle numerical stability:
 * - penalty: λ = 1e-6 for each coefficient
 * - maximum iterations: 100
 * - tolerance: 1e-6
 */
public class NegativeBinomialGLM {

    /**
     * Default fitting parameters
     */
    private static final double DEFAULT_TOL = 1e-6;
    private static final int DEFAULT_MAXIT = 100;
    /**
     * Flooring mu at 0.5 keeps log(mu/s) and (y - mu)/mu finite even for zero counts. Where the
     * floor applies, mu no longer equals s*exp(x'beta).
     */
    private static final double MIN_MU = 0.5;
    /**
     * exp(30) is about 1.07e13, so a coefficient beyond plus or minus 30 stops the fit.
     */
    private static final double LARGE_BETA = 30.0;

    /**
     * GLM fitting result for a single gene
     */
    public static class GLMResult {
        public double[] beta;        // Coefficients (on log scale)
        public double[] betaSE;      // Standard errors of coefficients
        public double[] mu;          // Expected counts (one per sample)
        public double deviance;      // Deviance
        public int iterations;       // Number of iterations
        public boolean converged;    // Whether converged

        /**
         * These defaults are what a fit returns when it exits early: zero beta, betaSE and mu, and
         * NaN deviance.
         */
        public GLMResult(int numCoef, int numSamples) {
            this.beta = new double[numCoef];
            this.betaSE = new double[numCoef];
            this.mu = new double[numSamples];
            this.deviance = Double.NaN;
            this.iterations = 0;
            this.converged = false;
        }
    }

    /**
     * Fits GLM model to count data using IRLS with overflow protection
     *
     * @param counts Count data (one per sample)
     * @param designMatrix Design matrix
     * @param sizeFactors Size factors (one per sample)
     * @param alpha Dispersion parameter
     * @param betaInit Initial beta estimates
     * @param lambda Ridge penalty parameters (one per coefficient)
     * @return GLM fitting result
     */
    public static GLMResult fitGLM(int[] counts, RealMatrix designMatrix,
                                  double[] sizeFactors, double alpha,
                                  double[] betaInit, double[] lambda) {

        // designMatrix rows and sizeFactors must both have counts.length entries, and lambda must
        // have one entry per column.
        int numSamples = counts.length;
        int numCoef = designMatrix.getColumnDimension();

        GLMResult result = new GLMResult(numCoef, numSamples);

        // Convert counts to double
        double[] y = new double[numSamples];
        for (int i = 0; i < numSamples; i++) {
            y[i] = counts[i];
        }

        // Initialize beta
        double[] beta = betaInit.clone();
        RealMatrix ridge = MatrixUtils.createDiagonalMatrix(lambda);

        // With devOld at 0, the first relative change is close to 1; the iter > 0 test below also
        // forces at least two iterations.
        double devOld = 0.0;
        double dev = 0.0;

        // IRLS iteration
        for (int iter = 0; iter < DEFAULT_MAXIT; iter++) {
            result.iterations = iter + 1;

            // Compute mu = s * exp(X * beta)
            RealVector betaVec = MatrixUtils.createVector(beta);
            RealVector muVec = designMatrix.operate(betaVec);

            double[] mu = new double[numSamples];
            for (int i = 0; i < numSamples; i++) {
                mu[i] = sizeFactors[i] * RMath.exp(muVec.getEntry(i));
                // Apply minimum mu threshold
                mu[i] = Math.max(mu[i], MIN_MU);
            }

            // Compute weights w = mu / (1 + alpha * mu)
            double[] w = new double[numSamples];
            for (int i = 0; i < numSamples; i++) {
                // Example: mu = 10 and alpha = 0.1 give w = 10/(1 + 1) = 5.
                w[i] = mu[i] / (1.0 + alpha * mu[i]);
            }

            // Compute working response z
            // z_i = log(mu_i / s_i) + (y_i - mu_i) / mu_i
            double[] z = new double[numSamples];
            for (int i = 0; i < numSamples; i++) {
                z[i] = RMath.log(mu[i] / sizeFactors[i]) + (y[i] - mu[i]) / mu[i];
            }

            // Solve weighted least squares: beta = (X'WX + λI)^(-1) X'Wz
            try {
                RealMatrix XtWX = computeXtWX(designMatrix, w);
                RealMatrix XtWXplusRidge = XtWX.add(ridge);
                RealVector XtWz = computeXtWz(designMatrix, w, z);

                // Solve the system: (X'WX + λI) beta = X'Wz
                RealVector betaNew = EJMLSolver.solveQR(XtWXplusRidge, XtWz);

                // Check for divergence
                boolean diverged = false;
                for (int i = 0; i < numCoef; i++) {
                    // On divergence beta is not updated. If it happens before the 100th iteration,
                    // the result keeps its constructor defaults. On the 100th, the block after the
                    // loop fills the result from the previous beta.
                    if (Math.abs(betaNew.getEntry(i)) > LARGE_BETA) {
                        diverged = true;
                        break;
                    }
                }

                if (diverged) {
                    result.converged = false;
                    break;
                }

                // Update mu with new beta for deviance calculation
                beta = betaNew.toArray();
                RealVector updatedBetaVec = MatrixUtils.createVector(beta);
                RealVector updatedMuVec = designMatrix.operate(updatedBetaVec);
                double[] updatedMu = new double[numSamples];
                for (int i = 0; i < numSamples; i++) {
                    updatedMu[i] = sizeFactors[i] * RMath.exp(updatedMuVec.getEntry(i));
                    updatedMu[i] = Math.max(updatedMu[i], MIN_MU);
                }

                // Compute deviance: -2 * log-likelihood (with updated mu)
                dev = computeDeviance(counts, updatedMu, alpha);

                // Use updated mu for convergence check and final results
                mu = updatedMu;

                // Check convergence: |dev - devOld| / (|dev| + 0.1) < 1e-6
                double convTest = Math.abs(dev - devOld) / (Math.abs(dev) + 0.1);
                // Example: dev 1000.0005 after 1000.0 gives 0.0005/1000.1, about 5e-7, which is
                // below 1e-6, so the fit has converged.
                if (iter > 0 && convTest < DEFAULT_TOL) {
                    result.converged = true;
                    result.beta = beta;
                    result.mu = mu;
                    result.deviance = dev;
                    // Compute standard errors
                    // Use final weights from current mu
                    double[] finalW = new double[numSamples];
                    for (int i = 0; i < numSamples; i++) {
                        finalW[i] = mu[i] / (1.0 + alpha * mu[i]);
                    }
                    RealMatrix finalXtWX = computeXtWX(designMatrix, finalW);
                    RealMatrix finalXtWXplusRidge = finalXtWX.add(ridge);
                    // Standard errors use weights from the mu after this update, not the mu that
                    // produced the step.
                    result.betaSE = computeBetaSE(finalXtWX, finalXtWXplusRidge);
                    break;
                }

                devOld = dev;

            } catch (Exception e) {
                // Any solver or matrix failure ends the fit with the constructor defaults, as for
                // divergence.
                result.converged = false;
                break;
            }
        }

        // If the iteration limit was reached without convergence, still return results
        if (!result.converged && result.iterations == DEFAULT_MAXIT) {
            // Compute final mu
            RealVector betaVec = MatrixUtils.createVector(beta);
            RealVector muVec = designMatrix.operate(betaVec);
            double[] mu = new double[numSamples];
            for (int i = 0; i < numSamples; i++) {
                mu[i] = sizeFactors[i] * RMath.exp(muVec.getEntry(i));
                mu[i] = Math.max(mu[i], MIN_MU);
            }

            double[] w = new double[numSamples];
            for (int i = 0; i < numSamples; i++) {
                w[i] = mu[i] / (1.0 + alpha * mu[i]);
            }

            RealMatrix XtWX = computeXtWX(designMatrix, w);
            RealMatrix XtWXplusRidge = XtWX.add(ridge);
            // Returns the last beta; converged stays false.
            result.beta = beta;
            result.mu = mu;
            result.deviance = dev;
            result.betaSE = computeBetaSE(XtWX, XtWXplusRidge);
        }

        return result;
    }

    /**
     * Computes X'WX matrix (weighted cross-product) using a direct formula
     *
     * X'WX[i,j] = sum over k of (X[k,i] * w[k] * X[k,j])
     *
     * Complexity: O(n*p^2)
     */
    private static RealMatrix computeXtWX(RealMatrix X, double[] w) {
        int n = X.getRowDimension();
        int p = X.getColumnDimension();

        // Direct formula computation
        RealMatrix XtWX = MatrixUtils.createMatrix(new double[p][p]);

        for (int i = 0; i < p; i++) {
            for (int j = 0; j < p; j++) {
                double sum = 0.0;
                for (int k = 0; k < n; k++) {
                    // The result is symmetric, but all p*p entries are computed.
                    sum += X.getEntry(k, i) * w[k] * X.getEntry(k, j);
                }
                XtWX.setEntry(i, j, sum);
            }
        }

        return XtWX;
    }

    /**
     * Computes X'Wz vector (weighted cross-product) using a direct formula
     *
     * X'Wz[i] = sum over k of (X[k,i] * w[k] * z[k])
     *
     * Complexity: O(n*p)
     */
    private static RealVector computeXtWz(RealMatrix X, double[] w, double[] z) {
        int n = X.getRowDimension();
        int p = X.getColumnDimension();

        // Direct formula computation
        double[] XtWz = new double[p];

        for (int i = 0; i < p; i++) {
            double sum = 0.0;
            for (int k = 0; k < n; k++) {
                sum += X.getEntry(k, i) * w[k] * z[k];
            }
            XtWz[i] = sum;
        }

        return MatrixUtils.createVector(XtWz);
    }

    /**
     * Computes deviance
     * deviance = -2 * sum(log-likelihood)
     */
    private static double computeDeviance(int[] counts, double[] mu, double alpha) {
        double dev = 0.0;
        for (int i = 0; i < counts.length; i++) {
            // For negative binomial:
            // dev = -2 * log P(y | mu, alpha)
            double ll = NegativeBinomial.logLikelihood(counts[i], mu[i], alpha);
            // Only the change between iterations is used in this class.
            dev += -2.0 * ll;
        }
        return dev;
    }

    /**
     * Computes standard errors for coefficients using sandwich variance
     */
    private static double[] computeBetaSE(RealMatrix XtWX, RealMatrix XtWXplusRidge) {
        return computeBetaSE(XtWX, XtWXplusRidge, true);
    }

    /**
     * Computes standard errors for coefficients using Netlib solver
     * @param XtWX Weighted cross-product matrix
     * @param XtWXplusRidge X'WX + λI (with ridge penalty)
     * @param useSandwich Whether to use sandwich variance or simple inversion of X'WX + λI
     * SE = sqrt(diag(sigma))
     */
    private static double[] computeBetaSE(RealMatrix XtWX, RealMatrix XtWXplusRidge, boolean useSandwich) {
        int p = XtWX.getRowDimension();

        try {
            // Step 1: Compute sigma matrix
            RealMatrix sigma;
            if (useSandwich) {
                // Sandwich variance from X'WX and the ridge penalty
                // sigma = (X'WX + λ)^(-1) * X'WX * (X'WX + λ)^(-1)
                RealMatrix ridge = XtWXplusRidge.subtract(XtWX);
                // The ridge matrix is recovered by subtraction, so it always matches the lambda
                // used in the solve.
                sigma = NetlibSolver.computeSandwichVariance(XtWX, ridge);
            } else {
                // Simple inversion of X'WX + λI
                sigma = NetlibSolver.invert(XtWXplusRidge);
            }

            // Step 2: Extract standard errors from diagonal
            double[] betaSE = new double[p];
            for (int i = 0; i < p; i++) {
                double variance = sigma.getEntry(i, i);
                // A negative diagonal from round-off gives SE 0 instead of NaN.
                betaSE[i] = Math.sqrt(Math.max(0.0, variance));
            }

            return betaSE;

        } catch (Exception e) {
            // If the computation fails, return NaN
            double[] betaSE = new double[p];
            // Any failure gives NaN for every coefficient, not only for the one that failed.
            for (int i = 0; i < p; i++) {
                betaSE[i] = Double.NaN;
            }
            return betaSE;
        }
    }

    /**
     * Creates initial beta estimates for GLM fitting
     * All coefficients start at zero; the caller sets the intercept if needed
     */
    public static double[] createInitialBeta(int numCoef) {
        return new double[numCoef];
    }

    /**
     * Creates initial beta estimates from count data
     * beta[0] = log(max(mean of counts/size_factors, 0.1))
     * Other coefficients = 0
     */
    public static double[] createInitialBetaFromCounts(int[] counts, double[] sizeFactors, int numCoef) {
        // Compute mean of normalized counts
        double sum = 0.0;
        for (int i = 0; i < counts.length; i++) {
            // A zero size factor makes the sum infinite.
            sum += counts[i] / sizeFactors[i];
        }
        // Example: counts {10, 20} with size factors {1, 2} give (10 + 10)/2 = 10, so the
        // intercept is log 10, about 2.303. All-zero counts use 0.1, about -2.303. Empty counts
        // give NaN, and Math.max keeps NaN. numCoef must be at least 1.
        double meanNormalized = sum / counts.length;

        double[] beta = new double[numCoef];

        // Intercept: log of mean normalized counts
        beta[0] = RMath.log(Math.max(meanNormalized, 0.1));  // Ensure not log(0)

        // Other coefficients: start at 0

        return beta;
    }

    /**
     * Creates ridge penalty vector
     * Default: λ = 1e-6 for all coefficients
     */
    public static double[] createRidgePenalty(int numCoef) {
        double[] lambda = new double[numCoef];
        for (int i = 0; i < numCoef; i++) {
            // The intercept is penalised like every other coefficient.
            lambda[i] = 1e-6;
        }
        return lambda;
    }
}
