/*
 * Holds a per-species, per-gene count table and reports on it. Counts live in a map from species
 * to a map from gene to count, while the two name lists fix which rows and columns exist and in
 * what order. exportToCsv and getStats both read counts only through getGeneCount, so a species or
 * gene missing from the maps reads as 0 rather than failing. The class itself offers no way to
 * change the table after construction.
 */
package com.melvafen.extract;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeneCountMatrix {
    private final List<String> speciesNames;
    private final List<String> geneNames;
    private final Map<String, Map<String, Integer>> matrix;
    
    public GeneCountMatrix(List<String> speciesNames, List<String> geneNames, 
                          Map<String, Map<String, Integer>> matrix) {
        // The name lists and the outer map are copied, but the inner per-species maps are still
        // shared with the caller, so changes to them show up here.
        this.speciesNames = new ArrayList<>(speciesNames);
        this.geneNames = new ArrayList<>(geneNames);
        this.matrix = new HashMap<>(matrix);
    }
    
    public List<String> getSpeciesNames() {
        return new ArrayList<>(speciesNames);
    }
    
    public List<String> getGeneNames() {
        return new ArrayList<>(geneNames);
    }
    
    /**
     * Returns 0 both when the species has no inner map and when the gene is missing from it, so
     * callers cannot tell an absent row from a stored zero.
     */
    public Integer getGeneCount(String species, String gene) {
        Map<String, Integer> speciesMap = matrix.get(species);
        return speciesMap != null ? speciesMap.getOrDefault(gene, 0) : 0;
    }
    
    public void exportToCsv(String filename) throws IOException {
        try (PrintWriter writer = new PrintWriter(new FileWriter(filename))) {
            // Write header
            writer.print("Species");
            // The header is "Species" followed by each gene in geneNames order, e.g.
            // "Species,atpA,rbcL"; names are written verbatim with no quoting or escaping.
            for (String gene : geneNames) {
                writer.print("," + gene);
            }
            writer.println();
            
            // Write data rows
            for (String species : speciesNames) {
                writer.print(species);
                // Each row walks the same gene order as the header so the columns line up.
                for (String gene : geneNames) {
                    writer.print("," + getGeneCount(species, gene));
                }
                writer.println();
            }
        }
    }
    
    public MatrixStats getStats() {
        MatrixStats stats = new MatrixStats();
        stats.speciesCount = speciesNames.size();
        stats.geneCount = geneNames.size();
        
        // Worked case: 2 species and 3 genes with counts 1,0,2 and 0,0,1 give 6 entries, 3
        // non-zero, 4 occurrences, sparsity 0.5 and average 2.0.
        int totalEntries = 0;
        int nonZeroEntries = 0;
        int totalGeneOccurrences = 0;
        
        for (String species : speciesNames) {
            for (String gene : geneNames) {
                Integer count = getGeneCount(species, gene);
                totalEntries++;
                if (count > 0) {
                    nonZeroEntries++;
                    totalGeneOccurrences += count;
                }
            }
        }
        
        stats.totalEntries = totalEntries;
        stats.nonZeroEntries = nonZeroEntries;
        stats.totalGeneOccurrences = totalGeneOccurrences;
        // sparsity is the share of non-zero cells; with no species both ratios are 0.0/0 and come
        // out as NaN, and with species but no genes only sparsity does.
        stats.sparsity = (double) nonZeroEntries / totalEntries;
        stats.averageGenesPerSpecies = (double) totalGeneOccurrences / speciesNames.size();
        
        return stats;
    }
    
    @Override
    public String toString() {
        return String.format("GeneCountMatrix{%d species, %d genes}", 
            speciesNames.size(), geneNames.size());
    }
    
    /**
     * Plain result holder filled field by field by getStats.
     */
    public static class MatrixStats {
        public int speciesCount;
        public int geneCount;
        public int totalEntries;
        public int nonZeroEntries;
        public int totalGeneOccurrences;
        public double sparsity;
        public double averageGenesPerSpecies;
        
        @Override
        public String toString() {
            // sparsity is printed to three decimals and the per-species average to one.
            return String.format(
                "MatrixStats{species=%d, genes=%d, entries=%d, nonZero=%d, " +
                "totalOccurrences=%d, sparsity=%.3f, avgGenesPerSpecies=%.1f}",
                speciesCount, geneCount, totalEntries, nonZeroEntries, 
                totalGeneOccurrences, sparsity, averageGenesPerSpecies
            );
        }
    }
}
