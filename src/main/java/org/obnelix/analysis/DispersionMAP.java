package org.obnelix.analysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.special.Gamma;
import org.obnelix.data.CountMatrix;
import org.obnelix.data.DESeqDataSet;
import org.obnelix.util.EJMLSolver;

/**
 * Estimate maximum a posteriori (MAP) dispersion
 * 
 * Following ObneLix's implementation:
 * 1. Estimate dispersion prior variance from gene-wise estimates
 * 2. For each gene, fit dispersion using Cox-Reid adjusted profile likelihood with a prior
 * 3. Shrink dispersion estimates toward the fitted trend
 */
public class DispersionMAP {
    
    /**
     * Estimate dispersion prior variance
     * 1. Calculate residuals: log(dispGeneEst) - log(dispFit) for genes with dispGeneEst >= minDisp * 100
     * 2. Calculate mad (median absolute deviation) / 0.6745 = roughStdDev
     * 3. varLogDispEsts = roughStdDev ^ 2
     * 4. If numSamples > numCoef: return max(varLogDispEsts - trigamma(df/2), 0.25) where df = numSamples - numCoef
     * 5. Otherwise return varLogDispEsts
     * 
     * @param dispGeneEst Gene-wise dispersion estimates
     * @param dispFit Fitted dispersion values (trend)
     * @param minDisp Minimum dispersion value
     * @param numSamples Number of samples
     * @param numCoef Number of coefficients in design matrix
     * @return Dispersion prior variance
     */
    public static double estimateDispersionPriorVariance(
            double[] dispGeneEst, double[] dispFit, double minDisp,
            int numSamples, int numCoef) {
        
        // Calculate log residuals for genes with dispGeneEst >= minDisp * 100
        List<Double> logResiduals = new ArrayList<>();
        for (int i = 0; i < dispGeneEst.length; i++) {
            // Only estimates of at least 100 * minDisp with a positive trend enter. A NaN estimate
            // already fails the first comparison.
            if (dispGeneEst[i] >= minDisp * 100 && dispFit[i] > 0 && 
                !Double.isNaN(dispGeneEst[i]) && !Double.isNaN(dispFit[i])) {
                double logResid = StrictMath.log(dispGeneEst[i]) - StrictMath.log(dispFit[i]);
                logResiduals.add(logResid);
            }
        }
        
        if (logResiduals.isEmpty()) {
            // With no usable residuals, the same 0.25 used as a floor below is returned.
            return 0.25;
        }
        
        // Unscaled median absolute deviation around the median
        double mad = computeMAD(logResiduals);
        
        // roughStdDev = mad / qnorm(3/4), qnorm(3/4) ≈ 0.6745
        double roughStdDev = mad / 0.6745;
        
        // varLogDispEsts = roughStdDev ^ 2
        double varLogDispEsts = StrictMath.pow(roughStdDev, 2);
        
        // If numSamples > numCoef: varLogDispEsts -= trigamma(df/2) where df = numSamples - numCoef
        double expVarLogDisp;
        if (numSamples > numCoef) {
            // df already holds half the residual degrees of freedom, which is the argument
            // trigamma receives. Example: 6 samples and 2 coefficients give 2.0, and trigamma(2) ≈
            // 0.645.
            double df = (numSamples - numCoef) / 2.0;
            expVarLogDisp = trigamma(df);
            // The 0.25 floor applies only in this branch. With numSamples <= numCoef the raw
            // variance is returned and may be 0.
            varLogDispEsts = Math.max(varLogDispEsts - expVarLogDisp, 0.25);
        }
        
        // Return varLogDispEsts
        return varLogDispEsts;
    }
    
    /**
     * Trigamma function
     */
    private static double trigamma(double x) {
        // Use Apache Commons Math's trigamma implementation
        return Gamma.trigamma(x);
    }
    
    /**
     * Compute Median Absolute Deviation (MAD)
     * 
     * MAD = median(|x - median(x)|)
     */
    private static double computeMAD(List<Double> values) {
        if (values.isEmpty()) {
            return 0.0;
        }
        
        // Step 1: Calculate median of values
        List<Double> sorted = new ArrayList<>(values);
        // Sorts a copy, so the caller's list keeps its order.
        Collections.sort(sorted);
        double median;
        int n = sorted.size();
        if (n % 2 == 0) {
            // Even counts average the two middle values. Example: [1, 2, 4, 7] has median 3 and
            // deviations {2, 1, 1, 4}, so MAD = 1.5.
            median = (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2.0;
        } else {
            median = sorted.get(n / 2);
        }
        
        // Step 2: Calculate absolute deviations from median
        List<Double> absDeviations = new ArrayList<>();
        for (double v : values) {
            absDeviations.add(Math.abs(v - median));
        }
        
        // Step 3: Calculate median of absolute deviations
        Collections.sort(absDeviations);
        if (absDeviations.size() % 2 == 0) {
            int mid = absDeviations.size() / 2;
            return (absDeviations.get(mid - 1) + absDeviations.get(mid)) / 2.0;
        } else {
            return absDeviations.get(absDeviations.size() / 2);
        }
    }
    
    /**
     * Estimate MAP dispersion for all genes
     * 
     * @param dds DESeq dataset
     * @param designMatrix Design matrix
     * @param glmResults GLM results for each gene
     * @param dispGeneEst Gene-wise dispersion estimates
     * @param dispFit Fitted dispersion values (trend)
     * @param dispPriorVar Dispersion prior variance
     * @param minDisp Minimum dispersion value
     * @return MAP dispersion estimates
     */
    public static double[] estimateDispersionsMAP(
            DESeqDataSet dds, RealMatrix designMatrix,
            NegativeBinomialGLM.GLMResult[] glmResults,
            double[] dispGeneEst, double[] dispFit,
            double dispPriorVar, double minDisp) {
        
        int numGenes = dispGeneEst.length;
        double[] dispMAP = new double[numGenes];
        // The upper clamp grows with sample count: 4 samples give 10, 20 samples give 20.
        double maxDisp = Math.max(10.0, dds.getNumSamples());
        
        CountMatrix countMatrix = dds.getCounts();
        double[] sizeFactors = dds.getSizeFactors();
        
        // Cache design matrix as array for faster access
        CachedDesignMatrix cachedX = new CachedDesignMatrix(designMatrix);
        
        // Fit MAP dispersion for each gene
        for (int i = 0; i < numGenes; i++) {
            // Start from the gene-wise estimate unless it is far below the trend
            double alphaInit;
            // A gene-wise estimate at or below a tenth of the trend starts from the trend instead.
            // A NaN estimate fails this comparison and also starts from the trend.
            boolean isInitGeneEst = dispGeneEst[i] > (0.1 * dispFit[i]);

            if (isInitGeneEst) {
                alphaInit = dispGeneEst[i];
            } else {
                alphaInit = dispFit[i];
            }

            // if gene-est is NA, use fitted value
            if( Double.isNaN( alphaInit ) ) {
                alphaInit = dispFit[i];
            }
            
            // Get counts and fitted mean values for this gene
            int[] geneCounts = countMatrix.getGeneCounts(i);
            // The fitted means from the GLM stay fixed while alpha is optimized.
            double[] muHat = glmResults[i].mu;
            
            // Estimate MAP dispersion using Cox-Reid adjusted profile likelihood
            double alpha = fitDispersionWithPriorAndMu(
                geneCounts, muHat, cachedX, sizeFactors,
                dispFit[i], dispPriorVar, alphaInit, minDisp
            );
            
            dispMAP[i] = alpha;
            
            // Ensure dispersion is within bounds [minDisp, maxDisp]
            dispMAP[i] = Math.max(minDisp, Math.min(dispMAP[i], maxDisp));
        }
        
        return dispMAP;
    }
    
    /**
     * Fit dispersion for a single gene by maximizing the Cox-Reid adjusted log posterior
     * (log likelihood + log-normal prior on log(alpha) + Cox-Reid term) over log(alpha).
     * 
     * Uses gradient ascent with a backtracking (Armijo-type) step size, keeping
     * log(alpha) within [log(minDisp/10), 10].
     */
    private static double fitDispersionWithPriorAndMu(
            int[] counts, double[] mu, CachedDesignMatrix designMatrix,
            double[] sizeFactors, double dispFit, double dispPriorVar,
            double alphaInit, double minDisp) {
        
        // Check for invalid inputs
        if (Double.isNaN(alphaInit) || Double.isInfinite(alphaInit) || alphaInit <= 0) {
            // An unusable starting value is replaced by the trend, floored at minDisp.
            alphaInit = Math.max(dispFit, minDisp);
        }
        if (Double.isNaN(dispFit) || Double.isInfinite(dispFit) || dispFit <= 0) {
            return Math.max(alphaInit, minDisp);
        }
        // A prior variance of 0 skips the fit and returns the starting value.
        // estimateDispersionPriorVariance returns 0 when numSamples <= numCoef and all residuals
        // coincide.
        if (Double.isNaN(dispPriorVar) || Double.isInfinite(dispPriorVar) || dispPriorVar <= 0) {
            return Math.max(alphaInit, minDisp);
        }
        // Check if mu contains invalid values
        for (double muVal : mu) {
            // Every fitted mean must be finite and positive because the weights use 1/mu. A single
            // bad value returns the trend for the whole gene.
            if (Double.isNaN(muVal) || Double.isInfinite(muVal) || muVal <= 0) {
                return Math.max(dispFit, minDisp);
            }
        }
        
        // Prior parameters
        double logAlphaPriorMean = StrictMath.log(dispFit);
        double logAlphaPriorSigmaSq = dispPriorVar;

        // Initial value
        double logAlpha = StrictMath.log(alphaInit);
        
        // Convergence tolerance on the change of the log posterior
        double tol = 1e-6;
        int maxIter = 100;
        
        // logAlpha is kept within [log(minDisp/10), 10]
        double lowerLimit = StrictMath.log(minDisp/10);
        // Limits are in log space. The upper bound lets alpha reach about exp(10) ≈ 22026. With
        // minDisp = 1e-8 the lower bound is log(1e-9) ≈ -20.7.
        double upperLimit = 10;
        
        // kappa is the initial step size, set to 1
        double kappa = 1;
        double epsilon = 1e-4;
        
        // thetaHat is current log posterior
        double thetaHat = logPosterior(logAlpha, counts, mu, designMatrix, logAlphaPriorMean, logAlphaPriorSigmaSq, true, true);
        
        // dlp is derivative of log posterior wrt log_alpha 
        double dlp = dlogPosterior(logAlpha, counts, mu, designMatrix, logAlphaPriorMean, logAlphaPriorSigmaSq, true, true);
        
        // iterAccept: number of accepted steps
        int iterAccept = 0;
        
        // The budget of 100 counts rejected and accepted proposals alike. When it runs out, the
        // last accepted logAlpha is returned with no sign that it failed to converge.
        for (int iter = 0; iter < maxIter; iter++) {
            // proposed value: log_alpha + kappa * derivative
            double theta_kappa_value = logAlpha + kappa * dlp;
            
            // shrink kappa so that the proposed value stays within the boundaries
            if (theta_kappa_value < lowerLimit) {
                // Rescales kappa so the proposal lands exactly on the bound instead of leaving the
                // range. theta_kappa_value keeps its old value, so every later use recomputes
                // logAlpha + kappa * dlp.
                kappa = (lowerLimit - logAlpha) / dlp;
            }
            if (theta_kappa_value > upperLimit) {
                kappa = (upperLimit - logAlpha) / dlp;
            }
            
            // thetaKappa is the negative log posterior at the proposed value,
            // thetaHatKappa the required sufficient decrease
            double thetaKappa = -1 * logPosterior(logAlpha + kappa * dlp, counts, mu, designMatrix, logAlphaPriorMean, logAlphaPriorSigmaSq, true, true);
            // This is a sufficient-decrease rule on the negative log posterior. A step is accepted
            // only if it lowers -logPosterior by at least kappa * epsilon * dlp^2. Example: kappa
            // = 1 and dlp = 2 require a gain of at least 4e-4.
            double thetaHatKappa = -1 * thetaHat - kappa * epsilon * dlp * dlp;
            
            // accept the step only if thetaKappa is not larger than thetaHatKappa
            boolean conditionAccept = thetaKappa <= thetaHatKappa;
            if (conditionAccept) {
                iterAccept += 1;
                
                logAlpha = logAlpha + kappa * dlp;
                
                // log posterior at new value
                double thetaHatNew = logPosterior(logAlpha, counts, mu, designMatrix, logAlphaPriorMean, logAlphaPriorSigmaSq, true, true);
                
                // check if log posterior is NaN
                if (Double.isNaN(thetaHatNew) || Double.isInfinite(thetaHatNew)) {
                    // A non-finite posterior at the accepted point abandons the search and returns
                    // the trend, floored at minDisp.
                    return Math.max(dispFit, minDisp);
                }
                
                // stop when the improvement is below tol or logAlpha fell below the lower limit
                boolean converge = (thetaHatNew - thetaHat) < tol || logAlpha < lowerLimit;
                if (converge) {
                    break;
                }
                thetaHat = thetaHatNew;
                
                // update dlp = current derivative wrt logAlpha (at new logAlpha)
                dlp = dlogPosterior(logAlpha, counts, mu, designMatrix, logAlphaPriorMean, logAlphaPriorSigmaSq, true, true);
                
                // increase the step size
                kappa = Math.min(kappa * 1.1, 1);
                
                if (iterAccept % 5 == 0) {
                    kappa = kappa / 2;
                }
            } else {
                // if not accepted, reduce the step size
                kappa = kappa / 2;
            }
        }
        
        double alphaMAP = StrictMath.exp(logAlpha);
        
        // ensure minimum dispersion
        alphaMAP = Math.max(alphaMAP, minDisp);
        return alphaMAP;
    }

    /**
     * Log-posterior for log(alpha):
     * logPost(logα) = logLik(alpha = exp(logα)) + logPrior(logα) + Cox-Reid term
     * 
     * logPrior = -1/2 * (logAlpha-logAlphaPriorMean)^2 / logAlphaPriorSigmaSq
     * Cox-Reid term = -1/2 * log(det(X' W X)), W = diag(mu / (1 + mu*alpha))
     * 
     * @param logAlpha Log of dispersion parameter
     * @param y Count data for the gene
     * @param mu Fitted mean values
     * @param designMatrix Cached design matrix
     * @param logAlphaPriorMean Mean of log(dispersion) prior
     * @param logAlphaPriorSigmaSq Variance of prior on log(dispersion)
     * @param usePrior Whether to include the prior
     * @param useCR Whether to use Cox-Reid adjustment
     * @return Log posterior
     */
    private static double logPosterior(
            double logAlpha,
            int[] y, double[] mu,
            CachedDesignMatrix designMatrix,
            double logAlphaPriorMean,
            double logAlphaPriorSigmaSq,
            boolean usePrior,
            boolean useCR) {

        final double alpha = StrictMath.exp(logAlpha);
        final double alphaNeg1 = 1.0 / alpha;          // size = 1/alpha

        // 1) Log-likelihood
        //    logLik(alpha) = Σ_g [ lgamma(y + size) - lgamma(size) - y*log(mu + size) - size*log(1 + mu * alpha) ]
        double logLike = 0.0;
        int n = y.length;

        for (int i = 0; i < n; i++) {
                // The terms lgamma(y + 1) and y*log(mu) of the negative binomial log-pmf are left
                // out because they do not depend on alpha. Values are therefore comparable only
                // for the same gene and the same mu.
                logLike += lgamma(y[i] + alphaNeg1)
                        - lgamma(alphaNeg1)
                        - y[i] * StrictMath.log(mu[i] + alphaNeg1)
                        - alphaNeg1 * StrictMath.log(1.0 + mu[i] * alpha);
        }

        // 2) Optional lognormal prior in log-space
        double logPrior = 0.0;
        if (usePrior) {
                double d = logAlpha - logAlphaPriorMean;
                // The prior's normalizing constant is dropped for the same reason.
                logPrior = -0.5 * d * d / logAlphaPriorSigmaSq;
        }

        // 3) Optional Cox–Reid term: -1/2 * log det(X^T W X), W_g = 1/(1/mu_g + alpha)
        double coxReid = 0.0;
        if (useCR) {
                double[] wVec = new double[n];
                for (int i = 0; i < n; i++) {
                        // Equal to mu / (1 + mu*alpha). The caller has already rejected any mu <=
                        // 0.
                        wVec[i] = 1.0 / (1.0 / mu[i] + alpha);
                }
                final RealMatrix XtWX = computeXtWX(designMatrix, wVec);
                final double logDet = logDeterminant(XtWX);
                // If X'WX is singular (negative infinity) or has a negative determinant (NaN), the
                // Cox-Reid term is taken as zero. The posterior is then likelihood plus prior
                // only.
                if (!Double.isInfinite(logDet) && !Double.isNaN(logDet)) {
                        coxReid = -0.5 * logDet;
                }
        }

        // 4) Total log-posterior
        return logLike + logPrior + coxReid;
    }

    /**
     * Derivative of log-posterior wrt logAlpha:
     * logLike = alpha^-2 * Σ [ digamma(1/alpha) + log(1 + mu*alpha) - mu*alpha/(1 + mu*alpha)
     *                          - digamma(y + 1/alpha) + y/(mu + 1/alpha) ]
     * logPrior = -1 * (logAlpha-logAlphaPriorMean) / logAlphaPriorSigmaSq
     * if useCR: logLike += -1/2 * trace( (X' W X)^{-1} (X' dW X) ),
     *           W = (mu^-1 + alpha)^-1, dW = -(mu^-1 + alpha)^-2
     * result = alpha * logLike + logPrior
     * 
     * @param logAlpha Log of dispersion parameter
     * @param y Count data for the gene
     * @param mu Fitted mean values
     * @param designMatrix Cached design matrix
     * @param logAlphaPriorMean Mean of log(dispersion) prior
     * @param logAlphaPriorSigmaSq Variance of prior on log(dispersion)
     * @param usePrior Whether to include the prior
     * @param useCR Whether to use Cox-Reid adjustment
     * @return Derivative of log posterior wrt logAlpha
     */
    private static double dlogPosterior(double logAlpha, int[] y, double[] mu,
                                     CachedDesignMatrix designMatrix, double logAlphaPriorMean, double logAlphaPriorSigmaSq, 
                                     boolean usePrior, boolean useCR) {
        final double alpha      = StrictMath.exp(logAlpha);
        final double sizeCoef   = 1.0 / alpha;                 // size = 1/alpha
        final double sizeCoef2  = 1.0 / (alpha * alpha);

        /* ---------- 1) log–likelihood part ---------- */
        double logLike2 = 0.0;
        int n = y.length;

        for (int i = 0; i < n; i++) {
                logLike2 += digamma(sizeCoef)
                        + StrictMath.log(1 + mu[i] * alpha)
                        - (mu[i] * alpha) / (1 + mu[i] * alpha)
                        -   digamma( y[i] + sizeCoef )
                        + y[i] / (mu[i] + sizeCoef);
        }   
        // Each summand is minus the derivative of the log-likelihood term with respect to size =
        // 1/alpha. Since d(size)/d(alpha) = -1/alpha^2, multiplying by 1/alpha^2 gives the
        // derivative with respect to alpha.
        logLike2 = sizeCoef2 * logLike2;
            
        /* ---------- 2) prior derivative ---------- */
        double dlp = 0.0;
        if (usePrior) dlp = -1.0 * ( logAlpha - logAlphaPriorMean ) / logAlphaPriorSigmaSq;	

        /* ---------- 3) Cox–Reid correction (only if useCR == TRUE) ---------- */
        double dcr = 0.0;
        if(useCR){

                final double[] wVec  = new double[n];   // weights
                final double[] dwVec = new double[n];   // derivative of the weights wrt alpha

                for (int i = 0; i < n; i++) {
                        double temp  = ( 1 / mu[i] + alpha);
                        wVec[i]      = 1/temp;
                        // dW/dalpha = -(1/mu + alpha)^-2, which is -W^2.
                        dwVec[i]     = -1/(temp * temp);
                }

                /* compute B = X'diag(w)X   (p×p weighted cross-products) */
                final RealMatrix b = computeXtWX(designMatrix, wVec);

                /* compute C = X'diag(dw)X  (p×p weighted cross-products) */
                final RealMatrix c = computeXtWX(designMatrix, dwVec);

                /* dcr = -0.5 * trace( B^{-1} C ) */
                final double crTrace = traceOfProduct(b, c);
                // The derivative of -1/2 log det(B) with respect to alpha is -1/2 trace(B^-1
                // dB/dalpha). Because X does not depend on alpha, dB/dalpha is C.
                dcr  = -0.5 * crTrace;
        }

        /* ---------- 4) assemble derivative ---------- */
        double dlogPosterior = logLike2 + dcr;
        
		// The likelihood and Cox-Reid parts are derivatives with respect to alpha, so the chain
		// rule multiplies them by alpha = d(alpha)/d(logAlpha). The prior part is already a
		// derivative with respect to logAlpha and is added unscaled.
		return alpha * dlogPosterior + dlp;
    }
    
    /**
     * Compute log gamma function
     */
    private static double lgamma( double x ) {
        return Gamma.logGamma(x);
    }
    
    /**
     * Compute digamma function (derivative of lgamma)
     */
    private static double digamma(double x) {
        return Gamma.digamma(x);
    }
    
    /**
     * Fit beta coefficients for a given dispersion (for weighted least squares)
     * 
     * @param counts Count data for the gene
     * @param designMatrix Cached design matrix
     * @param sizeFactors Size factors
     * @param alpha Dispersion parameter
     * @return Beta coefficients
     */
    private static double[] fitBetaForDispersion(
            int[] counts, CachedDesignMatrix designMatrix,
            double[] sizeFactors, double alpha) {
        
        int p = designMatrix.getColumnDimension();
        
        // Initialize beta from counts
        double[] beta = NegativeBinomialGLM.createInitialBetaFromCounts(
            counts, sizeFactors, p);
        
        // IRLS iterations
        double[] lambda = new double[p];
        // Adds 1e-6 to each diagonal entry of X'WX, which shrinks beta slightly toward zero and
        // keeps A solvable when X'WX is singular.
        Arrays.fill(lambda, 1e-6);
        
        int maxIter = 25;
        double tol = 1e-6;
        
        for (int iter = 0; iter < maxIter; iter++) {
            // Compute mu = sizeFactors * exp(X * beta)
            double[] mu = computeMu(beta, designMatrix, sizeFactors);
            
            // Compute weights and working response
            double[] w = new double[counts.length];
            double[] z = new double[counts.length];
            
            for (int i = 0; i < counts.length; i++) {
                // The floor avoids division by zero in z and log(0) in eta.
                mu[i] = Math.max(mu[i], 1e-6);
                w[i] = mu[i] / (1.0 + alpha * mu[i]);
                // Recovers X*beta from mu, except where the floor changed mu.
                double eta = StrictMath.log(mu[i] / sizeFactors[i]);
                // Working response for the log link: z = eta + (y - mu) / mu.
                z[i] = eta + (counts[i] - mu[i]) / mu[i];
            }
            
            // Solve weighted least squares
            RealMatrix XtWX = computeXtWX(designMatrix, w);
            // The diagonal is overwritten with lambda; off-diagonal entries stay zero.
            RealMatrix ridge = MatrixUtils.createRealIdentityMatrix(p);
            for (int i = 0; i < p; i++) {
                ridge.setEntry(i, i, lambda[i]);
            }
            RealMatrix A = XtWX.add(ridge);
            RealVector XtWz = computeXtWz(designMatrix, w, z);
            RealVector betaNew = EJMLSolver.solveQR(A, XtWz);
            
            // Check convergence
            double maxDiff = 0.0;
            for (int i = 0; i < p; i++) {
                maxDiff = Math.max(maxDiff, Math.abs(betaNew.getEntry(i) - beta[i]));
            }
            
            beta = betaNew.toArray();
            
            // Convergence uses the largest absolute change of any coefficient. After 25 iterations
            // the last beta is returned as it is.
            if (maxDiff < tol) {
                break;
            }
        }
        
        return beta;
    }
    
    /**
     * Compute mu = sizeFactors * exp(X * beta)
     */
    private static double[] computeMu(double[] beta, CachedDesignMatrix X, double[] sizeFactors) {
        int n = X.getRowDimension();
        double[] mu = new double[n];
        
        for (int i = 0; i < n; i++) {
            double eta = 0.0;
            for (int j = 0; j < beta.length; j++) {
                eta += X.getEntry(i, j) * beta[j];
            }
            mu[i] = sizeFactors[i] * StrictMath.exp(eta);
        }
        
        return mu;
    }
    
    /**
     * Compute X'WX (W diagonal)
     */
    private static RealMatrix computeXtWX(CachedDesignMatrix X, double[] w) {
        int p = X.getColumnDimension();
        RealMatrix XtWX = MatrixUtils.createRealMatrix(p, p);
        
        // Both triangles are filled, at a cost of p*p*n multiplications per call, and this runs on
        // every posterior and gradient evaluation.
        for (int i = 0; i < p; i++) {
            for (int j = 0; j < p; j++) {
                double sum = 0.0;
                for (int k = 0; k < X.getRowDimension(); k++) {
                    sum += X.getEntry(k, i) * w[k] * X.getEntry(k, j);
                }
                XtWX.setEntry(i, j, sum);
            }
        }
        
        return XtWX;
    }
    
    /**
     * Compute log determinant of a matrix using LU decomposition.
     * Returns log(|det|) computed from the diagonal of U, NaN if the sign of the
     * diagonal product is negative, and negative infinity for singular matrices.
     */
    private static double logDeterminant(RealMatrix matrix) {
        try {
            LUDecomposition lu = new LUDecomposition(matrix);
            
            // Get U matrix from LU decomposition
            RealMatrix u = lu.getU();
            double logDet = 0.0;
            boolean isPositive = true;
            
            // Sum log absolute diagonal elements of U, tracking their sign
            for (int i = 0; i < u.getRowDimension(); i++) {
                double diag = u.getEntry(i, i);
                // Pivots below 1e-14 in absolute value count as singular, whatever the scale of
                // the matrix.
                if (Math.abs(diag) < 1e-14) {
                    return Double.NEGATIVE_INFINITY; // Singular matrix
                }
                // An odd number of negative pivots ends in NaN, which logPosterior handles like a
                // singular matrix.
                if (diag < 0) {
                    isPositive = !isPositive;
                }
                logDet += StrictMath.log(Math.abs(diag));
            }
            
            // If determinant is negative, return NaN
            if (!isPositive) {
                return Double.NaN;
            }
            
            return logDet;
        } catch (Exception e) {
            // Any exception from the decomposition is reported the same way as a singular matrix.
            return Double.NEGATIVE_INFINITY;
        }
    }
    
    /**
     * Compute trace of A^{-1} * B using QR solves via EJMLSolver.
     * Equivalent to: sum(diag(solve(A) %*% B))
     */
    private static double traceOfProduct(RealMatrix A, RealMatrix B) {
        try {
            // trace(A^{-1} * B) = sum over columns j of (A^{-1} * B[:,j])[j]
            
            double trace = 0.0;
            for (int i = 0; i < B.getColumnDimension(); i++) {
                // Solve A * x_j = B[:, j] for x_j using QR decomposition
                RealVector b_j = B.getColumnVector(i);
                // Column i of A^-1 B comes from solving A x = B[:, i] without forming the inverse.
                // Its i-th entry is the i-th diagonal element of the product.
                RealVector x_j = EJMLSolver.solveQR(A, b_j);
                // Add x_j[j] to trace
                trace += x_j.getEntry(i);
            }
            
            return trace;
        } catch (Exception e) {
            // Any failure in the solves yields 0, which removes the Cox-Reid part from the
            // gradient.
            return 0.0;
        }
    }
    
    /**
     * Compute X'Wz (where W is diagonal and z is working response)
     */
    private static RealVector computeXtWz(CachedDesignMatrix X, double[] w, double[] z) {
        int p = X.getColumnDimension();
        double[] result = new double[p];
        
        for (int i = 0; i < p; i++) {
            double sum = 0.0;
            for (int k = 0; k < X.getRowDimension(); k++) {
                sum += X.getEntry(k, i) * w[k] * z[k];
            }
            result[i] = sum;
        }
        
        return MatrixUtils.createRealVector(result);
    }
    
    /**
     * Complete dispersion estimation pipeline (following ObneLix)
     * 
     * @param dds DESeq dataset
     * @param designMatrix Design matrix
     * @param glmResults GLM results (from NegativeBinomialGLM.fitGLMRows)
     * @param baseMeans Base means for each gene
     * @param dispGeneEst Gene-wise dispersion estimates
     * @param fitType Dispersion fit type: "parametric" or "mean"
     * @param minDisp Minimum dispersion value
     * @return MAP dispersion results
     */
    public static MAPResult estimateDispersionsComplete(
            DESeqDataSet dds, RealMatrix designMatrix,
            NegativeBinomialGLM.GLMResult[] glmResults,
            double[] baseMeans, double[] dispGeneEst,
            String fitType, double minDisp) {
        
        // Step 1: Fit dispersion-mean trend
        DispersionFit.DispersionFunction dispFunc;
        try {
            // A null fitType throws inside the try. That exception, an unsupported name and a
            // failed parametric fit all end in the mean fit.
            if (fitType.equals("parametric")) {
                dispFunc = DispersionFit.fitParametric(baseMeans, dispGeneEst, minDisp);
            } else if (fitType.equals("mean")) {
                dispFunc = DispersionFit.fitMean(dispGeneEst, minDisp);
            } else {
                throw new IllegalArgumentException("Unsupported fitType: " + fitType);
            }
        } catch (Exception e) {
            // If the fit fails, fall back to mean
            System.err.println("Parametric fit failed, using mean: " + e.getMessage());
            // This call is outside the try, so its exceptions reach the caller.
            dispFunc = DispersionFit.fitMean(dispGeneEst, minDisp);
        }
        
        // dispFit is the same array as dispFunc.fittedValues. Both are stored in the result, so
        // writing to one changes the other.
        double[] dispFit = dispFunc.fittedValues;
        
        // Step 2: Estimate dispersion prior variance
        int numSamples = designMatrix.getRowDimension();
        int numCoef = designMatrix.getColumnDimension();
        double dispPriorVar = estimateDispersionPriorVariance(
            dispGeneEst, dispFit, minDisp, numSamples, numCoef
        );
        
        // Debug: log dispPriorVar calculation
        System.err.println("\n=== Dispersion Prior Variance ===");
        System.err.println(String.format("dispPriorVar: %.10f", dispPriorVar));
        System.err.println(String.format("numSamples: %d, numCoef: %d", numSamples, numCoef));
        
        // Step 3: Fit MAP dispersion
        double[] dispMAP = estimateDispersionsMAP(
            dds, designMatrix, glmResults,
            dispGeneEst, dispFit, dispPriorVar, minDisp
        );
        
        // Step 4: Detect outliers based on gene-wise estimates vs. fitted values,
        // using varLogDispEsts from the fitted dispersion function
        double outlierSD = 2;
        // The threshold uses the variance stored in the fitted function, not dispPriorVar.
        double varLogDispEsts = dispFunc.varLogDispEsts;
        boolean[] dispOutlier = new boolean[dispGeneEst.length];
        System.err.println(String.format("\nOutlier detection using varLogDispEsts = %.10f (sqrt = %.10f)", 
                varLogDispEsts, Math.sqrt(varLogDispEsts)));
        for (int i = 0; i < dispGeneEst.length; i++) {
            if (!Double.isNaN(dispGeneEst[i]) && !Double.isNaN(dispFit[i]) && 
                dispGeneEst[i] > 0 && dispFit[i] > 0) {
                // Only genes above the trend can be flagged. Example: trend 0.1 and variance 0.25
                // give sd 0.5, so estimates above 0.1 * e ≈ 0.272 are outliers.
                double threshold = StrictMath.log(dispFit[i]) + outlierSD * Math.sqrt(varLogDispEsts);
                dispOutlier[i] = StrictMath.log(dispGeneEst[i]) > threshold;
                
                // If it is an outlier, replace dispMAP with dispGeneEst
                if (dispOutlier[i]) {
                    // The replacement value bypasses the [minDisp, maxDisp] clamp applied to MAP
                    // estimates.
                    dispMAP[i] = dispGeneEst[i];
                }
            } else {
                dispOutlier[i] = false;
            }
        }
        
        // Count outliers
        int outlierCount = 0;
        for (boolean out : dispOutlier) {
            if (out) outlierCount++;
        }
        System.err.println(String.format("Outlier detection: %d genes marked as outliers (%.2f%%)", 
                outlierCount, outlierCount * 100.0 / dispGeneEst.length));
        
        MAPResult result = new MAPResult();
        result.dispFit = dispFit;
        result.dispMAP = dispMAP;
        result.dispPriorVar = dispPriorVar;
        result.dispOutlier = dispOutlier;
        result.dispersionFunction = dispFunc;
        
        return result;
    }
    
    /**
     * Result class for MAP dispersion estimation
     */
    public static class MAPResult {
        public double[] dispFit;              // Fitted dispersion values (trend)
        public double[] dispMAP;              // MAP dispersion estimates
        public double dispPriorVar;           // Dispersion prior variance
        public boolean[] dispOutlier;         // Outlier flags
        public DispersionFit.DispersionFunction dispersionFunction;  // Fitted dispersion function
    }
    
    /**
     * Cached design matrix for faster access
     */
    private static class CachedDesignMatrix {
        /**
         * A copy taken at construction, so later changes to the source matrix are not seen.
         */
        private final double[][] columns; // Column-major for better cache locality
        private final int numRows;
        private final int numCols;
        
        public CachedDesignMatrix(RealMatrix X) {
            this.numRows = X.getRowDimension();
            this.numCols = X.getColumnDimension();
            this.columns = new double[numCols][numRows];
            
            // Store in column-major order
            for (int j = 0; j < numCols; j++) {
                for (int i = 0; i < numRows; i++) {
                    columns[j][i] = X.getEntry(i, j);
                }
            }
        }
        
        public double getEntry(int i, int j) {
            // Arguments are (row, column), while storage is indexed column first.
            return columns[j][i];
        }
        
        public int getRowDimension() {
            return numRows;
        }
        
        public int getColumnDimension() {
            return numCols;
        }
    }
}
