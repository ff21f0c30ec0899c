package org.obnelix.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Count matrix for RNA-seq data
 * Rows represent genes, columns represent samples
 */
public class CountMatrix {
    private final int[][] counts;
    private final List<String> geneNames;
    private final List<String> sampleNames;
    
    /**
     * Constructor for count matrix
     * @param counts 2D array of raw counts [genes][samples]
     * @param geneNames List of gene identifiers
     * @param sampleNames List of sample identifiers
     */
    public CountMatrix(int[][] counts, List<String> geneNames, List<String> sampleNames) {
        if (counts.length != geneNames.size()) {
            throw new IllegalArgumentException("Number of rows must match number of gene names");
        }
        // Only row 0 is checked against the sample names. With no rows, the sample names are not
        // checked at all.
        if (counts.length > 0 && counts[0].length != sampleNames.size()) {
            throw new IllegalArgumentException("Number of columns must match number of sample names");
        }
        
        // Validate non-negative counts
        for (int i = 0; i < counts.length; i++) {
            for (int j = 0; j < counts[i].length; j++) {
                // Rejecting negatives here lets size-factor code treat any count <= 0 as a zero.
                if (counts[i][j] < 0) {
                    throw new IllegalArgumentException("Counts must be non-negative at row " + i + ", col " + j);
                }
            }
        }
        
        // Copying after validation means the caller's array cannot later change the stored counts.
        this.counts = deepCopy(counts);
        this.geneNames = new ArrayList<>(geneNames);
        this.sampleNames = new ArrayList<>(sampleNames);
    }
    
    /**
     * Get count for specific gene and sample
     */
    public int getCount(int geneIndex, int sampleIndex) {
        return counts[geneIndex][sampleIndex];
    }
    
    /**
     * Get all counts for a gene
     */
    public int[] getGeneCounts(int geneIndex) {
        return counts[geneIndex].clone();
    }
    
    /**
     * Get all counts for a sample
     */
    public int[] getSampleCounts(int sampleIndex) {
        int[] sampleCounts = new int[counts.length];
        for (int i = 0; i < counts.length; i++) {
            sampleCounts[i] = counts[i][sampleIndex];
        }
        return sampleCounts;
    }
    
    /**
     * Get the entire count matrix (defensive copy)
     */
    public int[][] getCounts() {
        // Each call copies the whole genes × samples matrix.
        return deepCopy(counts);
    }
    
    /**
     * Get number of genes (rows)
     */
    public int getNumGenes() {
        return counts.length;
    }
    
    /**
     * Get number of samples (columns)
     */
    public int getNumSamples() {
        // A matrix with no genes reports zero samples, whatever sample names were passed.
        return counts.length > 0 ? counts[0].length : 0;
    }
    
    /**
     * Get gene names
     */
    public List<String> getGeneNames() {
        return new ArrayList<>(geneNames);
    }
    
    /**
     * Get sample names
     */
    public List<String> getSampleNames() {
        return new ArrayList<>(sampleNames);
    }
    
    /**
     * Get index of a gene by name
     */
    public int getGeneIndex(String geneName) {
        // Returns -1 when the name is absent. With duplicate names, the first match wins.
        return geneNames.indexOf(geneName);
    }
    
    /**
     * Get index of a sample by name
     */
    public int getSampleIndex(String sampleName) {
        return sampleNames.indexOf(sampleName);
    }
    
    /**
     * Convert to double[][] for easier mathematical operations
     */
    public double[][] toDoubleMatrix() {
        double[][] result = new double[counts.length][];
        for (int i = 0; i < counts.length; i++) {
            result[i] = new double[counts[i].length];
            for (int j = 0; j < counts[i].length; j++) {
                result[i][j] = counts[i][j];
            }
        }
        return result;
    }
    
    /**
     * Deep copy of 2D int array
     */
    private static int[][] deepCopy(int[][] array) {
        int[][] copy = new int[array.length][];
        for (int i = 0; i < array.length; i++) {
            copy[i] = array[i].clone();
        }
        return copy;
    }
    
    @Override
    public String toString() {
        return String.format("CountMatrix[%d genes x %d samples]", 
                           getNumGenes(), getNumSamples());
    }
}
