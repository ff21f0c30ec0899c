package org.obnelix.analysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * Fit dispersion-mean relationship
 * 
 * Uses a Gamma GLM with identity link, in the manner of R's stats::glm.fit,
 * for ObneLix-style dispersion fitting.
 */
public class DispersionFit {
    
    /**
     * Curve returned by fitParametric or fitMean. fitType decides how predict reads coefficients:
     * two values for "parametric", one for "mean".
     */
    public static class DispersionFunction {
        public String fitType;  // "parametric", "local", "mean"
        public double[] coefficients;  // For parametric fit
        public double[] fittedValues;
        public double varLogDispEsts;  // Variance of log dispersions (for Bayesian shrinkage)
        
        /**
         * Parametric example: coefficients [0.01, 2.0] and baseMean 50 give 0.01 + 2.0/50 = 0.05.
         * Any fitType other than "parametric" or "mean" throws.
         */
        public double predict(double baseMean) {
            if (fitType.equals("parametric")) {
                // dispFunc = asymptDisp + extraPois / mean
                if (baseMean < 1e-10) {
                    return Double.NaN;
                }
                return coefficients[0] + coefficients[1] / baseMean;
            } else if (fitType.equals("mean")) {
                return coefficients[0];
            } else {
                throw new UnsupportedOperationException("Local fit prediction not yet implemented");
            }
        }
        
        public double[] predict(double[] baseMeans) {
            double[] predictions = new double[baseMeans.length];
            for (int i = 0; i < baseMeans.length; i++) {
                predictions[i] = predict(baseMeans[i]);
            }
            return predictions;
        }
    }
    
    /**
     * Fit parametric dispersion curve: disp = asymptDisp + extraPois/mean
     * 
     * Modelled on ObneLix's parametricDispersionFit() using a Gamma GLM
     */
    public static DispersionFunction fitParametric(
            double[] baseMeans, 
            double[] dispersions, 
            double minDisp) 
    {
        boolean debug = true;  // Enable detailed logging
        
        if (debug) {
            System.err.println("\n=== fitParametric() input data ===");
            System.err.println("Total genes: " + dispersions.length);
            System.err.println("First 10 baseMeans: " + Arrays.toString(Arrays.copyOfRange(baseMeans, 0, Math.min(10, baseMeans.length))));
            System.err.println("First 10 dispersions: " + Arrays.toString(Arrays.copyOfRange(dispersions, 0, Math.min(10, dispersions.length))));
        }
        
        // Filter genes for fitting
        List<Integer> useIdx = new ArrayList<>();
        // Genes with NaN dispersion, or below 100*minDisp, are left out of the fit. For example,
        // with minDisp 1e-8 the cutoff is 1e-6.
        for (int i = 0; i < dispersions.length; i++) {
            if (!Double.isNaN(dispersions[i]) && dispersions[i] >= minDisp * 100) {
                useIdx.add(i);
            }
        }
        
        // Ten is the floor both here and for each round's good points. The debug output in
        // fitGammaGLM reads the first five points and relies on it.
        if (useIdx.size() < 10) {
            throw new RuntimeException("Too few genes for parametric fit");
        }
        
        double[] means = new double[useIdx.size()];
        double[] disps = new double[useIdx.size()];
        for (int i = 0; i < useIdx.size(); i++) {
            means[i] = baseMeans[useIdx.get(i)];
            disps[i] = dispersions[useIdx.get(i)];
        }
        
        if (debug) {
            System.err.println("After >100*minDisp filter: " + means.length + " genes");
            System.err.println("First 10 filtered baseMeans: " + Arrays.toString(Arrays.copyOfRange(means, 0, Math.min(10, means.length))));
            System.err.println("First 10 filtered dispersions: " + Arrays.toString(Arrays.copyOfRange(disps, 0, Math.min(10, disps.length))));
        }
        
        // Starting coefficients
        double[] coefs = new double[]{0.1, 1.0};  // asymptDisp, extraPois
        
        // Outer iteration parameters
        int maxIter = 10;
        double convTol = 1e-6;
        
        if (debug) {
            System.err.println("\n=== Java Parametric Dispersion Fitting ===");
            System.err.println("Using " + means.length + " genes for fitting");
        }
        
        // Iterative fitting
        for (int iter = 0; iter < maxIter; iter++) {
            if (debug) {
                System.err.println("\n=== Iteration " + (iter + 1) + " ===");
                System.err.println(String.format("Current coefs: [%.10f, %.10f]", coefs[0], coefs[1]));
            }
            
            // Find good points (adaptive outlier filtering)
            List<Integer> good = new ArrayList<>();
            // The good set is rebuilt from all filtered genes every round, so a gene dropped under
            // one curve can return under the next.
            for (int i = 0; i < means.length; i++) {
                double fitted = coefs[0] + coefs[1] / means[i];
                double residual = disps[i] / fitted;
                
                // Keeps genes whose dispersion lies between 1e-4 and 15 times the current curve.
                // For example, a fitted value of 0.05 keeps dispersions between 5e-6 and 0.75.
                if (residual > 1e-4 && residual < 15.0) {
                    good.add(i);
                }
            }
            
            if (debug) {
                System.err.println("Good points: " + good.size() + " (out of " + means.length + ")");
            }
            
            if (good.size() < 10) {
                throw new RuntimeException("Parametric dispersion fit failed: too few good points");
            }
            
            // Fit GLM: Gamma(link="identity")
            double[] oldCoefs = coefs.clone();
            // fitGammaGLM works on its own copy of the start values. oldCoefs keeps the previous
            // round for the convergence test.
            coefs = fitGammaGLM(means, disps, good, coefs, debug);
            
            if (debug) {
                System.err.println(String.format("New coefs: [%.10f, %.10f]", coefs[0], coefs[1]));
            }
            
            // Reject non-positive coefficients
            if (coefs[0] <= 0 || coefs[1] <= 0) {
                throw new RuntimeException("Parametric dispersion fit failed: negative coefficients");
            }
            
            // Convergence: sum of squared log ratios of coefficients
            double convTest = 0.0;
            // Example: asymptDisp moving from 0.1 to 0.1001 with extraPois unchanged gives a log
            // ratio of about 1e-3 and a sum near 1e-6, right at the threshold.
            for (int i = 0; i < coefs.length; i++) {
                double logRatio = StrictMath.log(coefs[i] / oldCoefs[i]);
                convTest += logRatio * logRatio;
            }
            
            if (debug) {
                System.err.println(String.format("Convergence test: %.10e (threshold: 1e-6)", convTest));
            }
            
            if (convTest < convTol) {
                if (debug) {
                    System.err.println("\n*** CONVERGED ***\n");
                }
                break;
            }
            
            // Running out of rounds without passing the test is an error; the latest coefficients
            // are not returned.
            if (iter == maxIter - 1) {
                throw new RuntimeException("Dispersion fit did not converge");
            }
        }
        
        // Create dispersion function
        DispersionFunction dispFunc = new DispersionFunction();
        dispFunc.fitType = "parametric";
        dispFunc.coefficients = coefs;
        
        // Print final coefficients
        System.err.println("\n=== Dispersion Fit Coefficients ===");
        System.err.println(String.format("asymptDisp: %.15f", coefs[0]));
        System.err.println(String.format("extraPois:  %.15f", coefs[1]));
        System.err.println();
        
        // Compute fitted values for ALL genes
        dispFunc.fittedValues = new double[baseMeans.length];
        // Fitted values cover every input gene, including those filtered out of the fit. Means
        // below 1e-10 give NaN.
        for (int i = 0; i < baseMeans.length; i++) {
            dispFunc.fittedValues[i] = dispFunc.predict(baseMeans[i]);
        }
        
        // Compute varLogDispEsts from the Median Absolute Deviation (MAD)
        // of log-scale residuals
        List<Double> residuals = new ArrayList<>();
        for (int i = 0; i < baseMeans.length; i++) {
            // Uses the same 100*minDisp cutoff as the fit. It skips NaN or non-positive fitted
            // values so that both logs are defined.
            if (dispersions[i] >= minDisp * 100 && !Double.isNaN(dispersions[i]) && !Double.isNaN(dispFunc.fittedValues[i]) && dispFunc.fittedValues[i] > 0) {
                double residual = StrictMath.log(dispersions[i]) - StrictMath.log(dispFunc.fittedValues[i]);
                residuals.add(residual);
            }
        }
        
        if (residuals.isEmpty()) {
            System.err.println("Warning: No valid residuals for varLogDispEsts calculation");
            dispFunc.varLogDispEsts = 0.25;  // Fallback (~0.5^2)
        } else {
            // Compute Median Absolute Deviation (MAD)
            double mad = computeMAD(residuals);
            // Squaring the scaled MAD gives a robust variance of log dispersion around the curve.
            // For example, a raw MAD of 0.5 scales to 0.7413 and squares to about 0.55.
            dispFunc.varLogDispEsts = mad * mad;
            System.err.println(String.format("varLogDispEsts: %.10f (from MAD = %.10f, n = %d residuals)", dispFunc.varLogDispEsts, mad, residuals.size()));
        }
        
        return dispFunc;
    }
    
    /**
     * Compute Median Absolute Deviation (MAD)
     * 
     * MAD = median(|x - median(x)|), scaled by 1.4826 so that it
     * approximates the standard deviation for Gaussian data.
     */
    private static double computeMAD(List<Double> values) {
        // Returns 0 for empty input; both callers check for emptiness first.
        if (values.isEmpty()) return 0.0;
        
        // Sort values
        List<Double> sorted = new ArrayList<>(values);
        // Sorting a copy leaves the caller's list in its original order.
        Collections.sort(sorted);
        
        // Compute median
        double median = getMedian(sorted);
        
        // Compute absolute deviations from median
        List<Double> absDeviations = new ArrayList<>();
        // Deviations are taken in input order, which does not matter because they are sorted next.
        for (double v : values) {
            absDeviations.add(Math.abs(v - median));
        }
        
        // Sort absolute deviations
        Collections.sort(absDeviations);
        
        // Compute median of absolute deviations
        double mad = getMedian(absDeviations);
        
        // Apply normal consistency factor
        final double FINITE_SAMPLE_CORRECTION_FACTOR = 1.4826;
        // Because of the 1.4826 factor, the result is on a standard-deviation scale, which is why
        // callers square it directly.
        return mad * FINITE_SAMPLE_CORRECTION_FACTOR;
    }
    
    /**
     * Helper to get median of a sorted list
     */
    private static double getMedian(List<Double> sortedValues) {
        // Input must already be sorted ascending. Example: [1, 2, 3, 4] gives 2.5, and [1, 2, 3]
        // gives 2.
        int n = sortedValues.size();
        if (n == 0) return 0.0;
        if (n % 2 == 1) {
            return sortedValues.get(n / 2);
        } else {
            return (sortedValues.get(n / 2 - 1) + sortedValues.get(n / 2)) / 2.0;
        }
    }
    
    /**
     * Fit Gamma GLM with identity link using Iteratively Reweighted Least Squares (IRLS)
     * 
     * - Gamma deviance
     * - IRLS with singularity checks
     * - Relative deviance and coefficient change convergence criteria
     * 
     * Model: y = asymptDisp + extraPois * (1/mean)
     */
    private static double[] fitGammaGLM(
            double[] means, double[] disps, List<Integer> good, 
            double[] start, boolean debug) 
    {
        // The caller guarantees at least ten good indices, so the debug lines that read the first
        // five entries stay in range.
        int n = good.size();
        double[] y = new double[n];
        double[] x = new double[n];  // x = 1/mean for design matrix
        
        for (int i = 0; i < n; i++) {
            int idx = good.get(i);
            y[i] = disps[idx];
            // Regressing on 1/mean makes the model linear in both coefficients: intercept
            // asymptDisp and slope extraPois.
            x[i] = 1.0 / means[idx];
        }
        
        // Initialize coefficients from the supplied start values
        double[] beta = start.clone();  // [intercept, slope]
        
        // IRLS iterations
        int maxIter = 25;
        
        // Tolerance for relative deviance and coefficient change
        double tol = 1e-10;
        
        boolean converged = false;
        // Starting at infinity makes the first deviance change infinite, so convergence cannot be
        // declared before the second iteration.
        double prevDeviance = Double.POSITIVE_INFINITY;
        
        if (debug) {
            System.err.println("  GLM fitting with n=" + n + " observations");
            System.err.println(String.format("  Starting GLM with coefs: [%.10f, %.10f]", beta[0], beta[1]));
        }
        
        for (int iter = 0; iter < maxIter; iter++) {
            // Step 1: Linear predictor and mean (identity link)
            double[] fitted = new double[n];
            for (int i = 0; i < n; i++) {
                fitted[i] = beta[0] + beta[1] * x[i];
                
                // Keep mu positive for the Gamma variance
                if (fitted[i] <= 0) {
                    // Clamping to 1e-10 keeps 1/mu^2 finite when the current coefficients predict
                    // a non-positive mean.
                    fitted[i] = 1e-10;
                }
            }
            
            if (debug && iter == 0) {
                System.err.println(String.format("  First 5 fitted values (mu): %.6f %.6f %.6f %.6f %.6f", 
                    fitted[0], fitted[1], fitted[2], fitted[3], fitted[4]));
                System.err.println(String.format("  First 5 x values: %.6f %.6f %.6f %.6f %.6f", 
                    x[0], x[1], x[2], x[3], x[4]));
            }
            
            // Step 2: Working weights and response (Gamma with identity link)
            // For identity link: mu.eta = 1 (dmu/deta = 1)
            // w = 1 / V(mu)
            // Gamma variance: V(mu) = mu^2
            // z = eta + (y - mu) * g'(mu) -> for identity link, eta = mu and g'(mu) = 1, so z = y
            
            double[] w = new double[n];
            double[] z = new double[n];
            double[] sqrtW = new double[n];
            
            for (int i = 0; i < n; i++) {
                // Weight: w = 1 / (mu^2)
                w[i] = 1.0 / (fitted[i] * fitted[i]);
                
                // Working response for identity link: z = y
                z[i] = y[i];
                
                // Pre-compute sqrt(weight) for efficiency
                sqrtW[i] = 1.0 / fitted[i];  // sqrt(w) = sqrt(1/mu^2) = 1/mu
            }
            
            if (debug && iter == 0) {
                System.err.println(String.format("  First 5 weights (w): %.6f %.6f %.6f %.6f %.6f", 
                    w[0], w[1], w[2], w[3], w[4]));
                System.err.println(String.format("  First 5 working response (z=y): %.6f %.6f %.6f %.6f %.6f", 
                    z[0], z[1], z[2], z[3], z[4]));
            }
            
            // Step 3: Weighted least squares
            // Solve: (X'WX)B = X'Wz using Apache Commons Math QR decomposition
            
            // Create weighted design matrix and response vector
            RealMatrix weightedX = MatrixUtils.createRealMatrix(n, 2);
            double[] weightedZArray = new double[n];
            
            // Scaling each row and the response by sqrt(w) turns the weighted problem into
            // ordinary least squares. QR then solves that n-by-2 overdetermined system.
            for (int i = 0; i < n; i++) {
                // Weighted design matrix: [sqrtW[i], sqrtW[i]*x[i]]
                weightedX.setEntry(i, 0, sqrtW[i]);
                weightedX.setEntry(i, 1, sqrtW[i] * x[i]);
                // Weighted response: sqrtW[i] * z[i]
                weightedZArray[i] = sqrtW[i] * z[i];
            }
            
            RealVector weightedZ = MatrixUtils.createRealVector(weightedZArray);
            
            // QR decomposition (more stable than normal equations)
            QRDecomposition qr = new QRDecomposition(weightedX);
            
            // On a singular design the loop stops with beta unchanged. If this happens on the
            // first iteration, beta is still the start values and the fit fails below.
            if (!qr.getSolver().isNonSingular()) {
                if (debug) {
                    System.err.println("  Iteration " + (iter+1) + ": Singular matrix, stopping");
                }
                break;
            }
            
            RealVector betaNewVec = qr.getSolver().solve(weightedZ);
            double[] betaNew = betaNewVec.toArray();
            
            // Step 4: Check for negative coefficients (constrain to positive)
            if (betaNew[0] <= 0 || betaNew[1] <= 0) {
                // A non-positive new coefficient ends IRLS without adopting betaNew. The previous
                // beta is kept if positive; otherwise the 0.01, 1.0 default is used. On the first
                // iteration nothing was adopted and the fit fails below.
                if (debug) {
                    System.err.println("  Iteration " + (iter+1) + ": Negative coefs [" + betaNew[0] + ", " + betaNew[1] + "], stopping");
                }
                // Revert to last valid coefficients
                if (beta[0] > 0 && beta[1] > 0) {
                    // Keep current beta
                } else {
                    // If current is also invalid, use defaults
                    beta[0] = 0.01;
                    beta[1] = 1.0;
                }
                break;
            }
            
            // Step 5: Compute Gamma deviance
            double deviance = 0.0;
            for (int i = 0; i < n; i++) {
                // Deviance uses the unclamped mean from betaNew. Terms with non-positive mu or y
                // are skipped, not counted.
                double mu = betaNew[0] + betaNew[1] * x[i];
                if (mu > 0 && y[i] > 0) {
                    // Deviance term: 2*((y-mu)/mu - log(y/mu))
                    deviance += 2.0 * ((y[i] - mu) / mu - StrictMath.log(y[i] / mu));
                }
            }
            
            if (debug && iter < 10) {
                System.err.println(String.format("  Deviance = %.2f Iterations - %d", 
                    deviance, iter + 1));
            }
            
            // Step 6: Check convergence
            double devianceChange = Math.abs(deviance - prevDeviance) / (0.1 + Math.abs(deviance));
            // Both changes are relative with a 0.1 offset, so coefficients near zero are judged
            // almost on absolute change. Example: 0.01 to 0.0100000001 gives 1e-10/0.11.
            double coefChange = 0.0;
            for (int i = 0; i < 2; i++) {
                double change = Math.abs(betaNew[i] - beta[i]) / (0.1 + Math.abs(beta[i]));
                coefChange = Math.max(coefChange, change);
            }
            
            // beta now refers to betaNew. Later overwrites touch only this array, never the
            // caller's start array.
            beta = betaNew;
            prevDeviance = deviance;
            
            if (devianceChange < tol && coefChange < tol) {
                converged = true;
                if (debug) {
                    System.err.println(String.format("  GLM converged: TRUE"));
                    System.err.println(String.format("  GLM iterations: %d", iter + 1));
                    System.err.println(String.format("  Final GLM coefs: [%.15f, %.15f]", beta[0], beta[1]));
                }
                break;
            }
        }
        
        if (debug && !converged) {
            System.err.println(String.format("  GLM converged: FALSE (max iterations reached)"));
            System.err.println(String.format("  Final GLM coefs: [%.15f, %.15f]", beta[0], beta[1]));
        }
        
        // prevDeviance is set only when a step is adopted. Returning the start values would look
        // like zero change to the caller's convergence test, so a stop before any step fails.
        if (prevDeviance == Double.POSITIVE_INFINITY) {
            throw new RuntimeException("Parametric dispersion fit failed: no valid IRLS step");
        }
        
        // Final validation
        if (beta[0] <= 0 || beta[1] <= 0) {
            // Replaces a non-positive result with the 0.01, 1.0 default before returning.
            beta[0] = 0.01;
            beta[1] = 1.0;
        }
        
        return beta;
    }
    
    /**
     * Fit mean dispersion
     */
    public static DispersionFunction fitMean(double[] dispersions, double minDisp) {
        // Filter valid dispersions
        List<Double> validDisps = new ArrayList<>();
        for (double d : dispersions) {
            // NaN fails the > test and is excluded. This filter uses 10*minDisp, while the
            // residuals below use 100*minDisp.
            if (d > minDisp * 10) {
                validDisps.add(d);
            }
        }
        
        if (validDisps.isEmpty()) {
            throw new RuntimeException("No valid dispersions for mean fit");
        }
        
        // Trimmed mean
        Collections.sort(validDisps);
        // Example: 2500 values give trimCount 2, dropping the two lowest and the two highest.
        // Below 1000 values nothing is trimmed, and count always stays at least one.
        int trimCount = (int) (validDisps.size() * 0.001);  // 0.1% trim each side
        double sum = 0.0;
        int count = 0;
        for (int i = trimCount; i < validDisps.size() - trimCount; i++) {
            sum += validDisps.get(i);
            count++;
        }
        double meanDisp = sum / count;
        
        DispersionFunction dispFunc = new DispersionFunction();
        dispFunc.fitType = "mean";
        dispFunc.coefficients = new double[]{meanDisp};
        dispFunc.fittedValues = new double[dispersions.length];
        Arrays.fill(dispFunc.fittedValues, meanDisp);
        
        // Compute varLogDispEsts using MAD
        List<Double> residuals = new ArrayList<>();
        for (double d : dispersions) {
            // Taking the log needs meanDisp > 0. This holds whenever minDisp >= 0, since every
            // averaged value exceeds 10*minDisp.
            if (d > minDisp * 100 && !Double.isNaN(d) && meanDisp > 0) {
                double residual = StrictMath.log(d) - StrictMath.log(meanDisp);
                residuals.add(residual);
            }
        }
        
        if (residuals.isEmpty()) {
            dispFunc.varLogDispEsts = 0.25;  // Fallback (~0.5^2)
        } else {
            double mad = computeMAD(residuals);
            dispFunc.varLogDispEsts = mad * mad;
        }
        
        return dispFunc;
    }
}
