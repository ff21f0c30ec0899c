package org.obnelix.analysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.obnelix.data.DESeqDataSet;

/**
 * Simple GLM functions for parameter estimation
 * Simplified implementation that avoids complex matrix operations when possible
 */
public class SimpleGLM {
    
    /**
     * Estimate mean counts for a design with a single grouping factor
     * Much simpler than full GLM when design is simple
     * 
     * @param dds DESeqDataSet with size factors estimated
     * @return Matrix of fitted means (genes x samples)
     */
    public static double[][] estimateMeansGrouped(DESeqDataSet dds) {
        int numGenes = dds.getNumGenes();
        int numSamples = dds.getNumSamples();
        
        // Extract condition factor if present
        List<String> conditions = dds.getColData().getFactor("condition");
        // getFactor returns null when no factor has that name, so a missing "condition" column
        // fails here rather than inside the loops below.
        if (conditions == null) {
            throw new IllegalArgumentException("Design must include 'condition' factor");
        }
        
        // Get size factors (should already be estimated)
        double[] sizeFactors = dds.getSizeFactors();
        
        // Create group indices
        Set<String> uniqueConditions = new LinkedHashSet<>(conditions);
        // Groups keep first-appearance order from the LinkedHashSet. The HashMap lookups below do
        // not depend on that order.
        List<String> groups = new ArrayList<>(uniqueConditions);
        Map<String, List<Integer>> groupIndices = new HashMap<>();
        
        for (String group : groups) {
            groupIndices.put(group, new ArrayList<>());
        }
        
        // Each label was collected from this same list, so every sample lands in exactly one
        // group. The factor must have at least numSamples entries.
        for (int j = 0; j < numSamples; j++) {
            String group = conditions.get(j);
            groupIndices.get(group).add(j);
        }
        
        // Calculate mu for each gene-sample combination
        double[][] muMatrix = new double[numGenes][numSamples];
        
        for (int i = 0; i < numGenes; i++) {
            double[] normalizedCounts = dds.getNormalizedCounts(i);
            
            // Calculate mean normalized counts for each group
            Map<String, Double> groupNormalizedMeans = new HashMap<>();
            
            for (String group : groups) {
                List<Integer> indices = groupIndices.get(group);
                
                // Calculate mean of normalized counts in this group
                double sum = 0.0;
                // count includes only usable values, so the mean is over finite, non-negative
                // entries. Counts 0, 0, 1 average 0.33, which the floor below raises to 0.5.
                int count = 0;
                for (int j : indices) {
                    // NaN normalized counts come from a missing or non-positive size factor and
                    // are left out of both sum and count.
                    if (Double.isFinite(normalizedCounts[j]) && normalizedCounts[j] >= 0) {
                        sum += normalizedCounts[j];
                        count++;
                    }
                }
                
                // Ensure minimum mean of 0.5 to avoid zero values that cause numerical issues
                double meanNormalized = count > 0 ? Math.max(sum / count, 0.5) : 0.5;
                groupNormalizedMeans.put(group, meanNormalized);
            }
            
            // Scale back to counts using size factors
            for (int j = 0; j < numSamples; j++) {
                String group = conditions.get(j);
                double normalizedMean = groupNormalizedMeans.get(group);
                // The fitted mean is the group's normalized mean times this sample's size factor,
                // e.g. 10 × 1.2 = 12. A NaN size factor makes this entry NaN.
                muMatrix[i][j] = normalizedMean * sizeFactors[j];
            }
        }
        
        return muMatrix;
    }
    
    /**
     * Estimate overall mean (no grouping)
     * Each gene gets a single estimate across all samples
     * 
     * @param dds DESeqDataSet
     * @return Matrix of fitted means
     */
    public static double[][] estimateMeansOverall(DESeqDataSet dds) {
        int numGenes = dds.getNumGenes();
        int numSamples = dds.getNumSamples();
        
        // Every row scales one value by each sample's size factor, as in the grouped version.
        double[] sizeFactors = dds.getSizeFactors();
        double[][] muMatrix = new double[numGenes][numSamples];
        
        for (int i = 0; i < numGenes; i++) {
            double[] normalizedCounts = dds.getNormalizedCounts(i);
            
            // Calculate overall mean
            double sum = 0.0;
            int count = 0;
            // Same filtering and 0.5 floor as the grouped version, applied across all samples at
            // once.
            for (double nc : normalizedCounts) {
                if (Double.isFinite(nc) && nc >= 0) {
                    sum += nc;
                    count++;
                }
            }
            
            // Ensure minimum mean of 0.5 to avoid zero values that cause numerical issues
            double mean = count > 0 ? Math.max(sum / count, 0.5) : 0.5;
            
            // Scale back to counts using size factors
            for (int j = 0; j < numSamples; j++) {
                muMatrix[i][j] = mean * sizeFactors[j];
            }
        }
        
        return muMatrix;
    }
}
