package org.obnelix.data;

import java.util.Arrays;

import org.apache.commons.math3.linear.RealMatrix;
import org.obnelix.analysis.NegativeBinomialGLM;

/**
 * Main data container for ObneLix analysis
 * Stores count data, experimental design, and intermediate results
 */
public class DESeqDataSet {
    /**
     * counts and colData are held by reference. CountMatrix copies on read, but ColData hands out
     * its stored factor lists.
     */
    private final CountMatrix counts;
    private final ColData colData;
    private final String designFormula;
    
    // Estimated parameters
    private double[] sizeFactors;
    private double[] dispersions;         // Final dispersions
    private double[] dispersionGeneEst;   // Gene-wise dispersion estimates
    private double[] dispersionFit;        // Fitted values from mean-dispersion trend
    private double[] dispersionMAP;        // Maximum a posteriori dispersions
    private double[] baseMean;             // Mean of normalized counts per gene
    private double[] baseVar;              // Variance of normalized counts per gene
    private RealMatrix coefficients;
    private RealMatrix standardErrors;
    private RealMatrix designMatrix;
    
    // Final GLM results
    private NegativeBinomialGLM.GLMResult[] finalGLMs;
    
    /**
     * Constructor
     * @param counts Count matrix
     * @param colData Sample metadata
     * @param designFormula R-style formula for design
     */
    public DESeqDataSet(CountMatrix counts, ColData colData, String designFormula) {
        // Samples are paired by position between counts and colData. Names are not compared.
        if (counts.getNumSamples() != colData.getNumSamples()) {
            throw new IllegalArgumentException("Number of samples in counts must match colData");
        }
        
        this.counts = counts;
        this.colData = colData;
        this.designFormula = designFormula;
        
        // Initialize arrays
        int numGenes = counts.getNumGenes();
        // sizeFactors is sized by sample. Every other estimate array here is sized by gene.
        this.sizeFactors = new double[counts.getNumSamples()];
        this.dispersions = new double[numGenes];
        this.dispersionGeneEst = new double[numGenes];
        this.dispersionFit = new double[numGenes];
        this.dispersionMAP = new double[numGenes];
        this.baseMean = new double[numGenes];
        this.baseVar = new double[numGenes];
        
        // Initialize to NaN
        Arrays.fill(sizeFactors, Double.NaN);
        // Every estimate starts as NaN, meaning not yet set. For size factors, this makes
        // getNormalizedCounts return NaN until estimation has run.
        Arrays.fill(dispersions, Double.NaN);
        Arrays.fill(dispersionGeneEst, Double.NaN);
        Arrays.fill(dispersionFit, Double.NaN);
        Arrays.fill(dispersionMAP, Double.NaN);
        Arrays.fill(baseMean, Double.NaN);
        Arrays.fill(baseVar, Double.NaN);
    }
    
    /**
     * Get count matrix
     */
    public CountMatrix getCounts() {
        return counts;
    }
    
    /**
     * Get sample metadata
     */
    public ColData getColData() {
        return colData;
    }
    
    /**
     * Get design formula
     */
    public String getDesignFormula() {
        return designFormula;
    }
    
    /**
     * Get size factors
     */
    public double[] getSizeFactors() {
        // Array getters and setters clone, so edits outside this class never reach the stored
        // state.
        return sizeFactors.clone();
    }
    
    /**
     * Set size factors
     */
    public void setSizeFactors(double[] sizeFactors) {
        // Only the length is checked. NaN or zero factors are accepted and later show up as NaN
        // normalized counts.
        if (sizeFactors.length != counts.getNumSamples()) {
            throw new IllegalArgumentException("Size factors length must match number of samples");
        }
        this.sizeFactors = sizeFactors.clone();
    }
    
    /**
     * Get final dispersions
     */
    public double[] getDispersions() {
        return dispersions.clone();
    }
    
    /**
     * Set final dispersions
     */
    public void setDispersions(double[] dispersions) {
        // All gene-level setters require one value per gene and store a copy.
        if (dispersions.length != counts.getNumGenes()) {
            throw new IllegalArgumentException("Dispersions length must match number of genes");
        }
        this.dispersions = dispersions.clone();
    }
    
    /**
     * Get gene-wise dispersion estimates
     */
    public double[] getDispersionGeneEst() {
        return dispersionGeneEst.clone();
    }
    
    /**
     * Set gene-wise dispersion estimates
     */
    public void setDispersionGeneEst(double[] dispersionGeneEst) {
        if (dispersionGeneEst.length != counts.getNumGenes()) {
            throw new IllegalArgumentException("Dispersion gene estimates length must match number of genes");
        }
        this.dispersionGeneEst = dispersionGeneEst.clone();
    }
    
    /**
     * Get fitted dispersions from mean-dispersion trend
     */
    public double[] getDispersionFit() {
        return dispersionFit.clone();
    }
    
    /**
     * Set fitted dispersions
     */
    public void setDispersionFit(double[] dispersionFit) {
        if (dispersionFit.length != counts.getNumGenes()) {
            throw new IllegalArgumentException("Dispersion fit length must match number of genes");
        }
        this.dispersionFit = dispersionFit.clone();
    }
    
    /**
     * Get MAP dispersions
     */
    public double[] getDispersionMAP() {
        return dispersionMAP.clone();
    }
    
    /**
     * Set MAP dispersions
     */
    public void setDispersionMAP(double[] dispersionMAP) {
        if (dispersionMAP.length != counts.getNumGenes()) {
            throw new IllegalArgumentException("Dispersion MAP length must match number of genes");
        }
        this.dispersionMAP = dispersionMAP.clone();
    }
    
    /**
     * Get coefficient matrix (genes x coefficients)
     */
    public RealMatrix getCoefficients() {
        // Matrices are stored and returned by reference, unlike the arrays, and are null until
        // set.
        return coefficients;
    }
    
    /**
     * Set coefficient matrix
     */
    public void setCoefficients(RealMatrix coefficients) {
        this.coefficients = coefficients;
    }
    
    /**
     * Get standard errors matrix (genes x coefficients)
     */
    public RealMatrix getStandardErrors() {
        return standardErrors;
    }
    
    /**
     * Set standard errors matrix
     */
    public void setStandardErrors(RealMatrix standardErrors) {
        this.standardErrors = standardErrors;
    }
    
    /**
     * Get design matrix (samples x coefficients)
     */
    public RealMatrix getDesignMatrix() {
        return designMatrix;
    }
    
    /**
     * Set design matrix
     */
    public void setDesignMatrix(RealMatrix designMatrix) {
        this.designMatrix = designMatrix;
    }
    
    /**
     * Get base means (average of normalized counts per gene)
     */
    public double getBaseMean(int geneIndex) {
        // Reads one entry without copying the array. The value is NaN until setBaseMeans is
        // called.
        return baseMean[geneIndex];
    }
    
    /**
     * Get base means array
     */
    public double[] getBaseMeans() {
        return baseMean.clone();
    }
    
    /**
     * Set base means
     */
    public void setBaseMeans(double[] baseMean) {
        if (baseMean.length != counts.getNumGenes()) {
            throw new IllegalArgumentException("baseMean length must match number of genes");
        }
        this.baseMean = baseMean.clone();
    }
    
    /**
     * Get base variance for a gene
     */
    public double getBaseVar(int geneIndex) {
        return baseVar[geneIndex];
    }
    
    /**
     * Get base variances array
     */
    public double[] getBaseVars() {
        return baseVar.clone();
    }
    
    /**
     * Set base variances
     */
    public void setBaseVars(double[] baseVar) {
        if (baseVar.length != counts.getNumGenes()) {
            throw new IllegalArgumentException("baseVar length must match number of genes");
        }
        this.baseVar = baseVar.clone();
    }
    
    /**
     * Get number of genes
     */
    public int getNumGenes() {
        return counts.getNumGenes();
    }
    
    /**
     * Get number of samples
     */
    public int getNumSamples() {
        return counts.getNumSamples();
    }
    
    /**
     * Calculate normalized counts (counts divided by size factors)
     */
    public double[] getNormalizedCounts(int geneIndex) {
        // getGeneCounts returns a copy of the row, so the stored counts stay unchanged.
        int[] rawCounts = counts.getGeneCounts(geneIndex);
        double[] normalized = new double[rawCounts.length];
        
        for (int i = 0; i < rawCounts.length; i++) {
            // Zero, negative or NaN size factors give NaN, so callers filter with Double.isFinite.
            // A count of 12 with a size factor of 1.5 gives 8.
            if (!Double.isNaN(sizeFactors[i]) && sizeFactors[i] > 0) {
                normalized[i] = rawCounts[i] / sizeFactors[i];
            } else {
                normalized[i] = Double.NaN;
            }
        }
        
        return normalized;
    }
    
    /**
     * Get final GLM results
     */
    public NegativeBinomialGLM.GLMResult[] getFinalGLMs() {
        // Returned by reference, and null until setFinalGLMs is called.
        return finalGLMs;
    }
    
    /**
     * Store final GLM results
     */
    public void setFinalGLMs(NegativeBinomialGLM.GLMResult[] finalGLMs) {
        this.finalGLMs = finalGLMs;
    }
    
    @Override
    public String toString() {
        return String.format("DESeqDataSet[%d genes x %d samples, design: %s]", 
                           getNumGenes(), getNumSamples(), designFormula);
    }
}
