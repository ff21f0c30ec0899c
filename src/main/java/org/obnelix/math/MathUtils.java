package org.obnelix.math;

import java.util.Arrays;

import org.apache.commons.math3.special.Gamma;

/**
 * Mathematical utility functions for statistical computations.
 */
public class MathUtils {
    
    /**
     * Log-gamma function for numerical stability.
     * Wraps the special function from Apache Commons Math.
     * 
     * @param x The argument
     * @return lgamma(x)
     */
    public static double lgamma(double x) {
        // Argument handling for zero, negative or NaN input is whatever Gamma.logGamma does.
        return Gamma.logGamma(x);
    }
    
    /**
     * Digamma function (logarithmic derivative of gamma).
     * 
     * @param x The argument
     * @return digamma(x)
     */
    public static double digamma(double x) {
        return Gamma.digamma(x);
    }
    
    /**
     * Function for log(1 + exp(x)) computation.
     * 
     * Used to avoid overflow in exp() and underflow in log1p().
     * Crossover points:
     * - For x <= -37: returns exp(x)
     * - For -37 < x <= 18: returns log1p(exp(x))
     * - For 18 < x <= 33.3: returns x + exp(-x)
     * - For x > 33.3: returns x
     * 
     * @param x Input value
     * @return log(1 + exp(x))
     */
    public static double log1pexp(double x) {
        // Below -37, exp(x) is so small that log1p(exp(x)) equals exp(x) in double precision.
        // Above 33.3, exp(-x) is lost when added to x. In the band from 18 to 33.3, x + exp(-x)
        // avoids evaluating the large exp(x).
        if (x <= -37) {
            return Math.exp(x);
        } else if (x <= 18) {
            return Math.log1p(Math.exp(x));
        } else if (x <= 33.3) {
            return x + Math.exp(-x);
        } else {
            return x;
        }
    }
    
    /**
     * The median function.
     * 
     * @param values Array of values
     * @return Median value
     */
    public static double median(double[] values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Array cannot be null or empty");
        }
        
        // Sorting a clone leaves the caller's array unchanged. Example: {3,1,2,4} sorts to
        // 1,2,3,4, and the median is (2+3)/2 = 2.5.
        double[] sorted = values.clone();
        Arrays.sort(sorted);
        
        int n = sorted.length;
        if (n % 2 == 0) {
            return (sorted[n / 2 - 1] + sorted[n / 2]) / 2.0;
        } else {
            return sorted[n / 2];
        }
    }
    
    /**
     * Compute the geometric mean.
     * 
     * @param values Array of values (non-positive values are skipped)
     * @return Geometric mean, or 0 if no value is positive
     */
    public static double geometricMean(double[] values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Array cannot be null or empty");
        }
        
        double logSum = 0.0;
        int count = 0;
        
        for (double value : values) {
            // Zero and negative values are skipped, not rejected. Example: {1, 4, 0} gives exp(ln
            // 4 / 2) = 2.
            if (value > 0) {
                logSum += Math.log(value);
                count++;
            }
        }
        
        if (count == 0) {
            return 0.0;
        }
        
        return Math.exp(logSum / count);
    }
    
    /**
     * Compute the median absolute deviation (MAD).
     * 
     * @param values Array of values
     * @return MAD value
     */
    public static double mad(double[] values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Array cannot be null or empty");
        }
        
        // Unscaled MAD. Example: {1,2,3,4,100} has median 3, deviations 2,1,0,1,97, and MAD 1.
        double med = median(values);
        double[] deviations = new double[values.length];
        
        for (int i = 0; i < values.length; i++) {
            deviations[i] = Math.abs(values[i] - med);
        }
        
        return median(deviations);
    }
    
    /**
     * Compute trimmed mean.
     * 
     * @param values Array of values
     * @param trim Fraction to trim from each end (0 to 0.5)
     * @return Trimmed mean
     */
    public static double trimmedMean(double[] values, double trim) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Array cannot be null or empty");
        }
        if (trim < 0 || trim >= 0.5) {
            throw new IllegalArgumentException("Trim must be between 0 and 0.5");
        }
        
        double[] sorted = values.clone();
        Arrays.sort(sorted);
        
        int n = sorted.length;
        // With n = 10 and trim = 0.1, lowerTrim = 1 and upperTrim = 9, so sorted[1..8] are
        // averaged. Since trim < 0.5, upperTrim is always greater than lowerTrim, so count is at
        // least 1.
        int lowerTrim = (int) Math.floor(n * trim);
        int upperTrim = n - lowerTrim;
        
        double sum = 0.0;
        int count = 0;
        
        for (int i = lowerTrim; i < upperTrim; i++) {
            sum += sorted[i];
            count++;
        }
        
        return sum / count;
    }
    
    /**
     * Check if a value is finite (not NaN or infinite).
     * 
     * @param x Value to check
     * @return true if finite, false otherwise
     */
    public static boolean isFinite(double x) {
        return !Double.isNaN(x) && !Double.isInfinite(x);
    }
    
    /**
     * Safe division that returns 0 if denominator is 0.
     * 
     * @param numerator Numerator
     * @param denominator Denominator
     * @return Result of division or 0 if denominator is 0
     */
    public static double safeDivide(double numerator, double denominator) {
        // -0.0 == 0.0 is true, so a negative zero denominator also yields 0. A NaN denominator
        // still yields NaN.
        return denominator == 0.0 ? 0.0 : numerator / denominator;
    }
}
