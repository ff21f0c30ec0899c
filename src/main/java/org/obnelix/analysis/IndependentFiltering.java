package org.obnelix.analysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.math3.analysis.interpolation.LoessInterpolator;

/**
 * Implementation of ObneLix's independent filtering algorithm
 *
 * This implementation uses:
 * - A theta grid of quantiles for the filter cutoffs
 * - LOESS smoothing (with a manual LOWESS fallback) of the rejection counts
 * - RMSE-based threshold selection (max fit - RMSE method)
 */
public class IndependentFiltering {

    /**
     * Applies independent filtering using ObneLix's algorithm
     *
     * The algorithm tests multiple filtering thresholds (theta quantiles) and
     * selects one based on a smoothed curve of the number of significant genes.
     *
     * @param filter Filter statistic per gene
     * @param pValues Raw p-values from statistical test
     * @param alpha Desired significance level
     * @return Adjusted p-values (BH-adjusted, filtered genes = NaN)
     */
    public static double[] applyIndependentFiltering(double[] filter, double[] pValues, double alpha) {
        // filter and pValues are parallel per-gene arrays; filter needs at least n entries or line
        // 52 throws ArrayIndexOutOfBoundsException.
        int n = pValues.length;

        // Generate theta grid (quantiles from lower bound to upper bound, 50 points)
        double[] theta = generateTheta(filter);

        // Compute cutoff thresholds at theta quantiles
        double[] cutoffs = computeQuantiles(filter, theta);

        // Test each cutoff threshold
        int[] numRej = new int[cutoffs.length];
        // One full-length padj vector is kept per cutoff so the chosen one can be returned without
        // recomputing. There are always 50 cutoffs, so 20,000 genes take 1,000,000 doubles.
        double[][] padjMatrix = new double[cutoffs.length][n];

        // Test all cutoffs
        for (int cutoffIdx = 0; cutoffIdx < cutoffs.length; cutoffIdx++) {
            double cutoff = cutoffs[cutoffIdx];

            // Step 1: Identify genes passing filter
            List<Integer> passFilter = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                // NaN filter values never pass, so those genes get NaN at every cutoff. The test
                // is >=, so ties with the cutoff pass. When no filter value is zero, theta[0] is
                // 0, its cutoff is the minimum, and every non-NaN gene passes.
                if (!Double.isNaN(filter[i]) && filter[i] >= cutoff) {
                    passFilter.add(i);
                }
            }

            // Also reached for every cutoff when all filter values are NaN: the cutoffs are then
            // NaN and no comparison with NaN is true.
            if (passFilter.isEmpty()) {
                // No genes pass this cutoff
                Arrays.fill(padjMatrix[cutoffIdx], Double.NaN);
                numRej[cutoffIdx] = 0;
                continue;
            }

            // Step 2: Get p-values for genes passing filter
            double[] filteredPValues = new double[passFilter.size()];
            for (int i = 0; i < passFilter.size(); i++) {
                // BH runs only over the passing subset, so the number of tests shrinks as the
                // cutoff rises. Example: p = 0.001 at rank 10 gives 0.001*1000/10 = 0.1 among 1000
                // tests but 0.04 among 400 tests with the rank unchanged.
                filteredPValues[i] = pValues[passFilter.get(i)];
            }

            // Step 3: Adjust p-values with BH within filtered subset
            double[] filteredPadj = WaldTest.adjustPValuesBH(filteredPValues);

            // Step 4: Create full padj array (NaN for filtered genes)
            double[] padj = new double[n];
            Arrays.fill(padj, Double.NaN);
            for (int i = 0; i < passFilter.size(); i++) {
                // Assumes filteredPadj[i] belongs to the same gene as filteredPValues[i], i.e.
                // index passFilter.get(i).
                padj[passFilter.get(i)] = filteredPadj[i];
            }

            padjMatrix[cutoffIdx] = padj;

            // Step 5: Count rejections (genes with padj < alpha)
            int rejections = 0;
            for (double p : padj) {
                // NaN entries, from filtered genes or NaN p-values, never count, and padj equal to
                // alpha is not a rejection.
                if (!Double.isNaN(p) && p < alpha) {
                    rejections++;
                }
            }
            numRej[cutoffIdx] = rejections;
        }

        // Step 6: Select optimal threshold using LOWESS smoothing
        int bestIdx = selectBestCutoff(theta, numRej);

        // Log threshold selection for debugging
        System.err.println(String.format("Independent filtering: %d cutoffs tested, best at quantile %.2f (theta=%.6f, cutoff=%.15f) with %d rejections",
            cutoffs.length, (double)bestIdx/(cutoffs.length-1) * (theta[theta.length-1] - theta[0]) + theta[0], theta[bestIdx], cutoffs[bestIdx], numRej[bestIdx]));

        // Genes that fail the chosen cutoff keep NaN in the returned vector.
        return padjMatrix[bestIdx];
    }

    /**
     * Generates a theta grid of 50 equally spaced quantiles, starting at the
     * fraction of zero filter values.
     *
     * The upper bound is 0.95 if the lower bound is below 0.95, otherwise 1.
     *
     * @param filter Filter statistic per gene
     * @return Array of 50 theta values
     */
    private static double[] generateTheta(double[] filter) {
        // Step 1: fraction of valid filter values equal to zero
        int numZeros = 0;
        // NaN filter values are left out of both counts, so the fraction is over valid values
        // only.
        int numValid = 0;
        for (double f : filter) {
            if (!Double.isNaN(f)) {
                numValid++;
                if (f == 0.0) {
                    numZeros++;
                }
            }
        }
        // Example: 3000 zeros among 10000 valid values give 0.3. If every value is NaN, the lower
        // bound is 0.
        double lowerQuantile = numValid > 0 ? (double) numZeros / numValid : 0.0;

        // Step 2: Upper bound is 0.95 unless the lower bound already reaches it
        double upperQuantile = lowerQuantile < 0.95 ? 0.95 : 1.0;

        // Step 3: Generate 50 equally spaced quantiles from lower to upper
        double[] theta = new double[50];
        for (int i = 0; i < 50; i++) {
            // Example: for a lower bound of 0.3, the step is 0.65/49, about 0.0133; theta[0] is
            // 0.3 and theta[49] is 0.95. If every valid value is zero, all 50 entries equal 1.0.
            theta[i] = lowerQuantile + (upperQuantile - lowerQuantile) * i / 49.0;
        }

        return theta;
    }

    /**
     * Select best cutoff threshold from a smoothed rejection curve.
     *
     * 1. Smooth the rejection counts over theta (LOESS, f=0.2)
     * 2. Compute the RMSE of the residuals where rejections are positive
     * 3. Select the first cutoff whose rejection count exceeds max fit - RMSE
     *
     * @param theta Theta grid values (quantile fractions)
     * @param numRej Number of rejections at each cutoff
     * @return Index of best cutoff threshold
     */
    private static int selectBestCutoff(double[] theta, int[] numRej) {
        // theta and numRej both have 50 entries, one per cutoff.
        int n = theta.length;

        // Find maximum number of rejections
        int maxNumRej = 0;
        for (int nRej : numRej) {
            if (nRej > maxNumRej) {
                maxNumRej = nRej;
            }
        }

        // Edge case: too few rejections, return first cutoff
        if (maxNumRej <= 10) {
            // With at most 10 rejections at any cutoff, no curve is fitted and the lowest
            // quantile, the least filtering, is used.
            return 0;
        }

        // 1. Fit intermediate LOWESS curve with f=0.2
        double[] loFit;
        try {
            // Bandwidth 0.2 of 50 points means about 10 points per local fit, with 3 robustness
            // iterations. LoessInterpolator throws for x values that are not strictly increasing,
            // e.g. a constant theta grid, and that sends control to the fallback.
            LoessInterpolator loess = new LoessInterpolator(0.2, 3);
            double[] numRejDouble = new double[numRej.length];
            for (int i = 0; i < numRej.length; i++) {
                numRejDouble[i] = numRej[i];
            }
            // loFit[i] is the smoothed count at theta[i].
            loFit = loess.smooth(theta, numRejDouble);
        } catch (Exception e) {
            System.err.println("  Warning: LoessInterpolator failed, using fallback (may not match R exactly)");
            // The fallback does a single weighted pass without robustness reweighting, so its fit
            // can differ from the LOESS fit.
            loFit = lowess(theta, numRej, 0.2);
        }

        // 2. Calculate residuals (numRej - fit) where numRej > 0
        List<Double> residuals = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Cutoffs with zero rejections are left out, so a run of zeros at high quantiles does
            // not inflate the RMSE.
            if (numRej[i] > 0) {
                residuals.add((double)numRej[i] - loFit[i]);
            }
        }

        if (residuals.isEmpty()) {
            return 0;
        }

        // RMSE = sqrt(mean(residuals^2))
        double sumSquared = 0.0;
        for (Double r : residuals) {
            sumSquared += r * r;
        }
        // Example: residuals 3 and -4 give sqrt((9 + 16)/2), about 3.54.
        double rmse = Math.sqrt(sumSquared / residuals.size());

        // 3. maxFit = max of loFit curve
        double maxFit = 0.0;
        // maxFit starts at 0, so if no fitted value is positive it stays 0 with index 0. maxFitIdx
        // is only printed.
        int maxFitIdx = 0;
        for (int i = 0; i < loFit.length; i++) {
            if (loFit[i] > maxFit) {
                maxFit = loFit[i];
                maxFitIdx = i;
            }
        }

        // 4. thresh = maxFit - RMSE
        // 5. Return first cutoff where numRej > thresh
        double thresh = maxFit - rmse;

        // Debug info
        System.err.println(String.format("  Lowess: maxFit=%.6f (idx=%d), RMSE=%.6f, thresh=%.6f",
            maxFit, maxFitIdx, rmse, thresh));

        // The smallest quantile whose raw count is within one RMSE of the fitted peak is taken.
        // Example: maxFit 120 and RMSE 5 give thresh 115, so the first cutoff with at least 116
        // rejections wins.
        for (int i = 0; i < n; i++) {
            if (numRej[i] > thresh) {
                return i;
            }
        }

        // Fallback
        for (int i = 0; i < n; i++) {
            // Reached only when no raw count exceeds thresh. The fit's peak then overshoots every
            // observed count by more than the RMSE.
            if (numRej[i] > 0.9 * maxFit) {
                return i;
            }
        }

        for (int i = 0; i < n; i++) {
            if (numRej[i] > 0.8 * maxFit) {
                return i;
            }
        }

        // Nothing exceeds 80% of the fitted peak, so the lowest quantile is used.
        return 0;
    }

    /**
     * Manual LOWESS implementation with bandwidth fraction f
     *
     * LOWESS (Locally Weighted Scatterplot Smoothing) uses:
     * 1. Local linear regression at each point
     * 2. Tricube weighting function: w(d) = (1 - (d/dmax)^3)^3
     * 3. Bandwidth parameter f determines the span (fraction of data points)
     *
     * @param x X values (theta quantiles)
     * @param y Y values (rejection counts)
     * @param f Bandwidth parameter (fraction of points used in local regression)
     * @return Smoothed Y values
     */
    private static double[] lowess(double[] x, int[] y, double f) {
        int n = x.length;
        double[] ySmooth = new double[n];

        // Determine bandwidth (number of points to use for local regression)
        int bandwidth = Math.max(2, (int) Math.ceil(f * n));

        for (int i = 0; i < n; i++) {
            double xi = x[i];

            // Calculate distances from xi
            double[] distances = new double[n];
            for (int j = 0; j < n; j++) {
                distances[j] = Math.abs(x[j] - xi);
            }

            // Find the bandwidth-th nearest neighbor distance (dmax)
            double[] sortedDistances = distances.clone();
            Arrays.sort(sortedDistances);
            // Sorted distances include xi itself at 0. With 50 points, f = 0.2 gives bandwidth 10.
            // On an even grid of step h, an interior point gets 5h and the first point gets 9h. A
            // point exactly at maxDist gets weight 0.
            double maxDist = sortedDistances[Math.min(bandwidth - 1, n - 1)];

            // Avoid division by zero
            if (maxDist == 0) {
                // All x coincide, e.g. a constant theta grid. Then every u is 0 and every weight
                // is 1.
                maxDist = 1e-10;
            }

            // Calculate tricube weights: w(d) = (1 - (d/dmax)^3)^3
            double[] weights = new double[n];
            for (int j = 0; j < n; j++) {
                if (distances[j] <= maxDist) {
                    double u = distances[j] / maxDist;
                    double w = 1.0 - u * u * u;
                    weights[j] = w * w * w;
                } else {
                    weights[j] = 0.0;  // Zero weight for points outside bandwidth
                }
            }

            // Compute weighted linear regression: y = a + b*x
            // Using weighted least squares:
            // sum_w * a + sum_wx * b = sum_wy
            // sum_wx * a + sum_wxx * b = sum_wxy

            double sumW = 0.0;
            double sumWx = 0.0;
            double sumWy = 0.0;
            double sumWxx = 0.0;
            double sumWxy = 0.0;

            for (int j = 0; j < n; j++) {
                double w = weights[j];
                sumW += w;
                sumWx += w * x[j];
                sumWy += w * y[j];
                sumWxx += w * x[j] * x[j];
                sumWxy += w * x[j] * y[j];
            }

            // Solve for a and b using weighted least squares
            // Determinant = sum_w * sum_wxx - (sum_wx)^2
            double det = sumW * sumWxx - sumWx * sumWx;

            double a, b;
            // xi always has distance 0 and weight 1, so sumW >= 1 and the weighted-mean fallback
            // cannot divide by zero. The determinant vanishes when all weighted x are equal, e.g.
            // a constant grid.
            if (Math.abs(det) < 1e-10) {
                // Degenerate case: use mean
                a = sumWy / sumW;
                b = 0.0;
            } else {
                // Cramer's rule on the 2x2 normal equations written above.
                a = (sumWxx * sumWy - sumWx * sumWxy) / det;
                b = (sumW * sumWxy - sumWx * sumWy) / det;
            }

            // Evaluate fitted value at xi
            ySmooth[i] = a + b * xi;
        }

        return ySmooth;
    }

    /**
     * Computes quantiles of values at given probability levels
     *
     * @param values Data values
     * @param quantiles Target quantiles (values in [0, 1])
     * @return Quantile thresholds
     */
    private static double[] computeQuantiles(double[] values, double[] quantiles) {
        // Remove NaN values and sort
        List<Double> validValues = new ArrayList<>();
        // Only NaN is dropped; infinite values stay and sort to the ends.
        for (double v : values) {
            if (!Double.isNaN(v)) {
                validValues.add(v);
            }
        }

        // NaN cutoffs make every filter comparison false, so no gene passes at any cutoff.
        if (validValues.isEmpty()) {
            // All NaN - return NaN for all quantiles
            double[] result = new double[quantiles.length];
            Arrays.fill(result, Double.NaN);
            return result;
        }

        Collections.sort(validValues);
        int n = validValues.size();

        double[] result = new double[quantiles.length];
        for (int i = 0; i < quantiles.length; i++) {
            double q = quantiles[i];
            // theta can be exactly 1.0 when the zero fraction is at least 0.95; that maps straight
            // to the maximum.
            if (q <= 0.0) {
                result[i] = validValues.get(0);
            } else if (q >= 1.0) {
                result[i] = validValues.get(n - 1);
            } else {
                // Use linear interpolation (R's default quantile method type 7)
                double pos = (n - 1) * q;
                // Example: 11 values with q = 0.25 give pos 2.5, so the midpoint of the 3rd and
                // 4th sorted values.
                int lower = (int) Math.floor(pos);
                int upper = (int) Math.ceil(pos);
                double fraction = pos - lower;

                if (lower == upper) {
                    result[i] = validValues.get(lower);
                } else {
                    result[i] = validValues.get(lower) * (1.0 - fraction) +
                                validValues.get(upper) * fraction;
                }
            }
        }

        return result;
    }

    /**
     * Overloaded method for backward compatibility
     *
     * @param filter Filter statistic per gene
     * @param pValues Raw p-values
     * @param alpha Significance level
     * @param theta Custom theta grid (ignored)
     * @return Adjusted p-values (BH-adjusted, filtered genes = NaN)
     * @deprecated Use applyIndependentFiltering(double[], double[], double) instead.
     *             The theta parameter is ignored.
     */
    @Deprecated
    public static double[] applyIndependentFiltering(double[] filter, double[] pValues,
                                                     double alpha, double[] theta) {
        // Ignore theta parameter - the grid is generated internally
        return applyIndependentFiltering(filter, pValues, alpha);
    }

    /**
     * Returns a uniform theta grid
     *
     * @return Default theta vector (0, 0.05, 0.10, ..., 1.0)
     * @deprecated The filtering algorithm generates its own theta grid
     */
    @Deprecated
    public static double[] getDefaultTheta() {
        // Return a uniform grid for backward compatibility
        double[] theta = new double[21];
        for (int i = 0; i <= 20; i++) {
            theta[i] = i * 0.05;  // 0, 0.05, 0.10, ..., 1.0
        }
        return theta;
    }
}
