/*
 * Turns a species-to-gene-count map into a dense integer table with sorted row and column labels,
 * and offers printing and row or column sums over it. generateMatrix does the layout: sorted
 * species names become rows, the sorted union of every gene name becomes columns, and cell [i][j]
 * holds that pair's count or 0. MatrixData carries the two label lists and the array together, and
 * the later methods index the array through those same lists, so they must keep matching sizes and
 * order. generateProteinMatrix runs records through a SpeciesGeneExtractor to get the counts
 * before calling generateMatrix.
 */
package com.melvafen.extract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeneCountMatrixGenerator {
    
    /**
     * Being a non-static inner class, a MatrixData can only be created through a
     * GeneCountMatrixGenerator instance; its lists and array are stored and handed out as the same
     * objects, not copies.
     */
    public class MatrixData {
        private final List<String> species;
        private final List<String> genes;
        private final int[][] matrix;
        
        public MatrixData(List<String> species, List<String> genes, int[][] matrix) {
            this.species = species;
            this.genes = genes;
            this.matrix = matrix;
        }
        
        public List<String> getSpecies() { return species; }
        public List<String> getGenes() { return genes; }
        public int[][] getMatrix() { return matrix; }
        
        public int getGeneCount(String speciesName, String geneName) {
            // Both lookups are linear indexOf searches; an unknown species or gene gives 0 instead
            // of an exception.
            int speciesIndex = species.indexOf(speciesName);
            int geneIndex = genes.indexOf(geneName);
            if (speciesIndex >= 0 && geneIndex >= 0) {
                return matrix[speciesIndex][geneIndex];
            }
            return 0;
        }
    }

    public MatrixData generateMatrix(Map<String, Map<String, Integer>> geneCountsBySpecies) {
        // An empty input yields empty labels and a 0x0 array, so printMatrix prints only its
        // header and the totals methods return empty maps.
        if (geneCountsBySpecies.isEmpty()) {
            return new MatrixData(new ArrayList<>(), new ArrayList<>(), new int[0][0]);
        }
        
        // Get all species
        List<String> species = new ArrayList<>(geneCountsBySpecies.keySet());
        // Worked case: {B={x=2}, A={y=1}} gives species [A, B], genes [x, y] and rows [0, 1] and
        // [2, 0].
        Collections.sort(species);
        
        // Get all unique gene names
        Set<String> allGeneNames = new HashSet<>();
        for (Map<String, Integer> geneCounts : geneCountsBySpecies.values()) {
            allGeneNames.addAll(geneCounts.keySet());
        }
        
        List<String> genes = new ArrayList<>(allGeneNames);
        Collections.sort(genes);
        
        // Create matrix
        int[][] matrix = new int[species.size()][genes.size()];
        
        // Fill matrix
        for (int i = 0; i < species.size(); i++) {
            String speciesName = species.get(i);
            Map<String, Integer> geneCounts = geneCountsBySpecies.get(speciesName);
            
            for (int j = 0; j < genes.size(); j++) {
                String geneName = genes.get(j);
                // Genes this species never reported are filled with 0, so every row spans the full
                // gene list.
                matrix[i][j] = geneCounts.getOrDefault(geneName, 0);
            }
        }
        
        return new MatrixData(species, genes, matrix);
    }
    
    /**
     * Generate a matrix including only protein-coding genes
     */
    public MatrixData generateProteinMatrix(List<GenbankRecord> allRecords) {
        // Pipeline: group genes by species, keep the protein-coding ones, count them per name,
        // then lay the counts out with generateMatrix.
        SpeciesGeneExtractor extractor = new SpeciesGeneExtractor();
        Map<String, List<Gene>> allGenes = extractor.extractGenesBySpecies(allRecords);
        Map<String, List<Gene>> proteinGenes = extractor.getProteinCodingGenes(allGenes);
        Map<String, Map<String, Integer>> geneCounts = extractor.createGeneCountMatrix(proteinGenes);
        
        return generateMatrix(geneCounts);
    }
    
    /**
     * Print matrix to console
     */
    public void printMatrix(MatrixData data) {
        List<String> species = data.getSpecies();
        List<String> genes = data.getGenes();
        int[][] matrix = data.getMatrix();
        
        // Print header
        System.out.print("Species/Gene");
        // Output is tab-separated with a "Species/Gene" corner cell and one row per species in the
        // sorted order.
        for (String gene : genes) {
            System.out.printf("\t%s", gene);
        }
        System.out.println();
        
        // Print data rows
        for (int i = 0; i < species.size(); i++) {
            System.out.printf("%s", species.get(i));
            for (int j = 0; j < genes.size(); j++) {
                System.out.printf("\t%d", matrix[i][j]);
            }
            System.out.println();
        }
    }
    
    /**
     * Get gene count totals across all species
     */
    public Map<String, Integer> getGeneTotals(MatrixData data) {
        Map<String, Integer> totals = new HashMap<>();
        List<String> genes = data.getGenes();
        int[][] matrix = data.getMatrix();
        
        for (int j = 0; j < genes.size(); j++) {
            int total = 0;
            // Sums column j over all rows; with rows [0, 1] and [2, 0], gene x totals 2 and gene y
            // totals 1.
            for (int i = 0; i < matrix.length; i++) {
                total += matrix[i][j];
            }
            totals.put(genes.get(j), total);
        }
        
        return totals;
    }
    
    /**
     * Get species count totals across all genes
     */
    public Map<String, Integer> getSpeciesTotals(MatrixData data) {
        Map<String, Integer> totals = new HashMap<>();
        List<String> species = data.getSpecies();
        int[][] matrix = data.getMatrix();
        
        for (int i = 0; i < species.size(); i++) {
            int total = 0;
            // Sums row i over its own length; for the same rows, A totals 1 and B totals 2.
            for (int j = 0; j < matrix[i].length; j++) {
                total += matrix[i][j];
            }
            totals.put(species.get(i), total);
        }
        
        return totals;
    }
}
