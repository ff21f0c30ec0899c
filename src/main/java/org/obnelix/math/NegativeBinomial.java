package org.obnelix.math;

/**
 * Negative Binomial distribution operations.
 * 
 * The negative binomial (NB) distribution models overdispersed count data
 * commonly found in RNA-seq and other genomics applications.
 * 
 * Parameterization:
 * - mu (μ): mean parameter
 * - alpha (α): dispersion parameter
 * - size (r): reciprocal of dispersion = 1/alpha
 * 
 * Variance: Var(Y) = μ + α·μ²
 */
public class NegativeBinomial {
    
    /**
     * Compute the log-likelihood of negative binomial distribution.
     * 
     * The NB log-likelihood for a single observation y is computed as:
     * lgamma(y + 1/α) - lgamma(1/α) + y·log(μ) - y·log(μ + 1/α) - (1/α)·log(1 + μ·α)
     * 
     * @param y Observed count (non-negative integer)
     * @param mu Mean parameter μ
     * @param alpha Dispersion parameter α
     * @return Log-likelihood value
     * @throws IllegalArgumentException if parameters are invalid
     */
    public static double logLikelihood(int y, double mu, double alpha) {
        // NaN passes both checks because every comparison with NaN is false.
        if (alpha <= 0) {
            throw new IllegalArgumentException("Dispersion alpha must be positive");
        }
        if (mu <= 0) {
            throw new IllegalArgumentException("Mean mu must be positive");
        }
        
        // As alpha shrinks, alphaInv grows without bound, and alpha = 0 is rejected above.
        double alphaInv = 1.0 / alpha;
        
        // Main formula
        double loglik = MathUtils.lgamma(y + alphaInv) 
                      - MathUtils.lgamma(alphaInv)
                      + y * Math.log(mu)
                      - y * Math.log(mu + alphaInv)
                      - alphaInv * Math.log(1.0 + mu * alpha);
        
        return loglik;
    }
    
    /**
     * Compute log-likelihood for an array of observations.
     * 
     * @param counts Array of observed counts
     * @param mu Mean parameter (same for all observations)
     * @param alpha Dispersion parameter
     * @return Sum of log-likelihoods
     */
    public static double logLikelihood(int[] counts, double mu, double alpha) {
        // An empty array gives 0.0. An invalid mu or alpha throws from the scalar method.
        double ll = 0.0;
        for (int y : counts) {
            ll += logLikelihood(y, mu, alpha);
        }
        return ll;
    }
    
    /**
     * Compute log-likelihood with varying mu values.
     * 
     * @param counts Array of observed counts
     * @param mu Array of mean parameters
     * @param alpha Dispersion parameter
     * @return Sum of log-likelihoods
     */
    public static double logLikelihood(int[] counts, double[] mu, double alpha) {
        // All entries share one alpha. The first invalid mu[i] throws, and the partial sum is
        // discarded.
        if (counts.length != mu.length) {
            throw new IllegalArgumentException("Counts and mu must have same length");
        }
        
        double ll = 0.0;
        for (int i = 0; i < counts.length; i++) {
            ll += logLikelihood(counts[i], mu[i], alpha);
        }
        return ll;
    }
    
    /**
     * Compute weighted log-likelihood.
     * 
     * @param counts Array of observed counts
     * @param mu Array of mean parameters
     * @param alpha Dispersion parameter
     * @param weights Weights for each observation
     * @return Weighted sum of log-likelihoods
     */
    public static double logLikelihoodWeighted(int[] counts, double[] mu, 
                                               double alpha, double[] weights) {
        if (counts.length != mu.length || counts.length != weights.length) {
            throw new IllegalArgumentException("Arrays must have same length");
        }
        
        double ll = 0.0;
        for (int i = 0; i < counts.length; i++) {
            // Entries with weight 0 are still evaluated, so an invalid mu there still throws.
            ll += weights[i] * logLikelihood(counts[i], mu[i], alpha);
        }
        return ll;
    }
    
    /**
     * Compute the derivative of log-likelihood with respect to mu.
     * 
     * @param y Observed count
     * @param mu Mean parameter
     * @param alpha Dispersion parameter
     * @return Derivative of log-likelihood w.r.t. mu
     */
    public static double dLogLikelihoodDMu(int y, double mu, double alpha) {
        double alphaInv = 1.0 / alpha;
        // No argument checks here, unlike logLikelihood. mu = 0 gives Infinity when y > 0 and NaN
        // when y = 0.
        return y / mu - y / (mu + alphaInv) - 1.0 / (1.0 + mu * alpha);
    }
    
    /**
     * Compute the derivative of log-likelihood with respect to alpha.
     * 
     * @param y Observed count
     * @param mu Mean parameter
     * @param alpha Dispersion parameter
     * @return Derivative of log-likelihood w.r.t. alpha
     */
    public static double dLogLikelihoodDAlpha(int y, double mu, double alpha) {
        double alphaInv = 1.0 / alpha;
        double alphaSq = alpha * alpha;
        
        double term1 = MathUtils.digamma(alphaInv);
        double term2 = Math.log(1.0 + mu * alpha);
        double term3 = -mu * alpha / (1.0 + mu * alpha);
        double term4 = -MathUtils.digamma(y + alphaInv);
        double term5 = y / (mu + alphaInv);
        
        // The 1/alpha² factor comes from the chain rule, since d(1/α)/dα = -1/α².
        return (1.0 / alphaSq) * (term1 + term2 + term3 + term4 + term5);
    }
    
    /**
     * Variance of negative binomial distribution.
     * Var(Y) = μ + α·μ²
     * 
     * @param mu Mean parameter
     * @param alpha Dispersion parameter
     * @return Variance
     */
    public static double variance(double mu, double alpha) {
        // Example: mu = 10, alpha = 0.1 gives 10 + 0.1·100 = 20.
        return mu + alpha * mu * mu;
    }
    
    /**
     * Convert alpha (dispersion) to size (reciprocal of dispersion).
     * size = 1/alpha
     * 
     * @param alpha Dispersion parameter
     * @return Size parameter
     */
    public static double alphaToSize(double alpha) {
        // alpha = 0 gives Infinity through double division rather than an exception.
        return 1.0 / alpha;
    }
    
    /**
     * Convert size to alpha (dispersion).
     * alpha = 1/size
     * 
     * @param size Size parameter
     * @return Dispersion parameter
     */
    public static double sizeToAlpha(double size) {
        // Inverse of alphaToSize. size = 0 gives Infinity rather than an exception.
        return 1.0 / size;
    }
}
