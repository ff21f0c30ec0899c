package org.obnelix.analysis;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.obnelix.data.DESeqDataSet;

/**
 * Compute initial dispersion estimates (alpha_init)
 * Port of ObneLix's getInitialAlpha
 */
public class DispersionInitializer {
    
    /**
     * Compute rough dispersion estimate via linear regression
     * Follows R's roughDispEstimate(y, x) with the linearModelMuNormalized method
     * 
     * In ObneLix workflow:
     * 1. estimateDispersionsGeneEst calls getInitialAlpha(object)
     * 2. getInitialAlpha calls roughDispEstimate(y = counts(object, normalized=TRUE), x = getModelMatrix(object))
     * 3. getModelMatrix(object) returns modelMatrix(object, colData(object)) with intercept
     * 4. roughDispEstimate uses linearModelMuNormalized(y, x) with QR decomposition
     * 
     * @param normalizedCounts Normalized counts matrix (genes x samples)
     * @param designMatrix Design matrix (samples x covariates) - should include intercept
     * @return Rough dispersion estimate for each gene
     */
    public static double[] roughDispEstimate(
            double[][] normalizedCounts,
            RealMatrix designMatrix) 
    {
        // normalizedCounts is genes by samples. Each row needs at least m entries, one per
        // design-matrix row.
        int numGenes = normalizedCounts.length;
        int m = designMatrix.getRowDimension();
        int p = designMatrix.getColumnDimension();
        
        // Linear model fitted values via QR decomposition
        double[][] mu = linearModelMu(normalizedCounts, designMatrix);
        
        // R's line: mu[which(mu < 1)] <- 1
        for (int i = 0; i < numGenes; i++) {
            // Flooring fitted means at 1 keeps the mu^2 denominator from blowing up for near-zero
            // or negative projections.
            for (int j = 0; j < m; j++) {
                if (mu[i][j] < 1.0) {
                    mu[i][j] = 1.0;
                }
            }
        }
        
        // Compute method of moments dispersion using corrected mu
        // Method of moments: disps = ((y - mu)^2 - mu) / mu^2
        // Then sum over samples with df correction
        double[] roughDisp = new double[numGenes];
        
        // A negative total (less spread than Poisson) is floored at 0 after the loop. When m
        // equals p the divisor is zero and the result is infinite or NaN, which getInitialAlpha
        // resolves.
        for (int i = 0; i < numGenes; i++) {
            double sum = 0;
            
            for (int j = 0; j < m; j++) {
                double y = normalizedCounts[i][j];
                double mu_ij = mu[i][j];
                double residual = y - mu_ij;
                
                // Per-sample moments dispersion estimate
                double disp_ij = (residual * residual - mu_ij) / (mu_ij * mu_ij);
                
                // Example: y of 10 and mu of 5 give (25 - 5)/25 = 0.8.
                sum += disp_ij;
            }
            
            // Divide by residual degrees of freedom (m - p), floored at zero
            roughDisp[i] = Math.max(sum / (m - p), 0.0);
        }
        
        return roughDisp;
    }
    
    /**
     * Compute method of moments dispersion estimate
     * Matches R's code:
     * xim = mean(1/sizeFactors)
     * momentsDisp = (rowVars(counts(object, normalized=TRUE)) - xim * rowMeans(counts(object, normalized=TRUE))) / rowMeans(counts(object, normalized=TRUE))^2
     */
    public static double[] momentsDispEstimate(DESeqDataSet dds) {
        int numGenes = dds.getNumGenes();
        double[] sizeFactors = dds.getSizeFactors();
        
        // Compute xim = mean(1/sizeFactors)
        double xim = 0.0;
        // xim scales the Poisson part of the variance subtracted below. Example: size factors 0.5
        // and 2 give xim = (2 + 0.5)/2 = 1.25.
        for (double sf : sizeFactors) {
            xim += 1.0 / sf;
        }
        xim /= sizeFactors.length;
        
        double[] momentsDisp = new double[numGenes];
        
        for (int i = 0; i < numGenes; i++) {
            double baseMean = dds.getBaseMean(i);
            double baseVar = dds.getBaseVar(i);
            
            // momentsDisp = (baseVar - xim * baseMean) / baseMean^2
            if (baseMean > 0) {
                // Genes with a zero baseMean get 0 instead of a division by zero.
                momentsDisp[i] = (baseVar - xim * baseMean) / (baseMean * baseMean);
            } else {
                momentsDisp[i] = 0.0;
            }
        }
        
        return momentsDisp;
    }
    
    /**
     * Linear model mu estimation using QR decomposition
     * Works with normalized counts directly
     * 
     * Port of ObneLix's linearModelMuNormalized
     */
    private static double[][] linearModelMu(double[][] y, RealMatrix x) {
        int numGenes = y.length;
        int numSamples = x.getRowDimension();
        int numCoef = x.getColumnDimension();
        
        // QR decomposition: x = Q * R, where R is upper triangular
        QRDecomposition qr = new QRDecomposition(x);
        
        // Q is square (samples by samples), and only its first numCoef columns enter mu. R_square
        // must be invertible, so x needs full column rank or the LU inversion fails.
        RealMatrix Q = qr.getQ();
        RealMatrix R = qr.getR();
        
        // Extract R_square: upper-left submatrix of R
        // R is (numSamples x numCoef), but R_square is (numCoef x numCoef)
        RealMatrix R_square = R.getSubMatrix(0, numCoef - 1, 0, numCoef - 1);
        
        // Invert R_square
        RealMatrix Rinv = new LUDecomposition(R_square).getSolver().getInverse();
        
        // x %*% Rinv: (numSamples x numCoef), equal to the first numCoef columns of Q
        RealMatrix xRinv = x.multiply(Rinv);
        
        // mu = (y %*% Q[, 1:numCoef]) %*% t(x %*% Rinv), i.e. projection of y onto the column space of x
        double[][] mu = new double[numGenes][numSamples];
        
        // For each gene, mu = Q1 * (Q1' * y), the least-squares fit of y on x. x * Rinv equals Q1,
        // so both factors use the same basis.
        for (int i = 0; i < numGenes; i++) {
            // yQ[k] = sum_j(y[i][j] * Q[j][k])
            double[] yQ = new double[numCoef];
            for (int k = 0; k < numCoef; k++) {
                double sum = 0.0;
                for (int j = 0; j < numSamples; j++) {
                    sum += y[i][j] * Q.getEntry(j, k);
                }
                yQ[k] = sum;
            }
            
            // mu[i][j] = sum_k(yQ[k] * xRinv[j][k])
            for (int j = 0; j < numSamples; j++) {
                double sum = 0.0;
                for (int k = 0; k < numCoef; k++) {
                    sum += yQ[k] * xRinv.getEntry(j, k);
                }
                mu[i][j] = sum;
            }
        }
        
        return mu;
    }
    
    /**
     * Get initial dispersion estimates
     * 
     * Mimics ObneLix's getInitialAlpha algorithm
     */
    public static double[] getInitialAlpha(
            DESeqDataSet dds,
            RealMatrix designMatrix,
            double minDisp,
            double maxDisp) 
    {
        int numGenes = dds.getNumGenes();
        int numSamples = dds.getNumSamples();
        
        // Get normalized counts
        double[][] normalizedCounts = new double[numGenes][numSamples];
        for (int i = 0; i < numGenes; i++) {
            normalizedCounts[i] = dds.getNormalizedCounts(i);
        }
        
        // Compute rough dispersion estimates (from linear regression)
        double[] roughDisp = roughDispEstimate(normalizedCounts, designMatrix);
        
        // Compute method of moments estimates
        double[] momentsDisp = momentsDispEstimate(dds);
        
        // Take minimum of the two
        double[] alphaInit = new double[numGenes];
        
        for (int i = 0; i < numGenes; i++) {
            // Takes the smaller of the two estimates, then clamps it into [minDisp, maxDisp].
            double alpha = Math.min(roughDisp[i], momentsDisp[i]);
            
            // Clamp to valid range
            alphaInit[i] = Math.max(minDisp, Math.min(alpha, maxDisp));
            
            // Handle NA/infinite values
            if (!Double.isFinite(alphaInit[i]) || alphaInit[i] <= 0) {
                // NaN passes through Math.min and Math.max, so it is caught here. That includes a
                // NaN from roughDispEstimate when samples equal coefficients.
                alphaInit[i] = 0.1;  // Default reasonable value
            }
        }
        
        return alphaInit;
    }
}
