/*
 * Checks per-gene copy counts for one species by parsing a fixed GenBank file, keeping the first
 * record whose organism is Clematis crassifolia, and passing it through SpeciesGeneExtractor to
 * get a species-to-gene-count matrix. It prints each gene in a first list with FIXED only when its
 * count is 1, and each gene in a second list with CORRECT only when its count is 2. It then
 * tallies how many genes in that matrix row have a count of 1, 2 or anything else.
 */
package com.melvafen.extract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Final verification of the gene count fix
 */
public class FinalGeneCountVerification {
    public static void main(String[] args) throws IOException {
        // Parse data
        GenbankParser parser = new GenbankParser();
        List<GenbankRecord> records = parser.parseFile("demodata/sequence (1).gb");
        
        List<GenbankRecord> testRecords = new ArrayList<>();
        for (GenbankRecord record : records) {
            if ("Clematis crassifolia".equals(record.getOrganism())) {
                testRecords.add(record);
                // Stopping at the first match means only one record for the species reaches the
                // extractor.
                break;
            }
        }
        
        // Extract and get gene counts
        SpeciesGeneExtractor extractor = new SpeciesGeneExtractor();
        Map<String, List<Gene>> genes = extractor.extractGenesBySpecies(testRecords);
        Map<String, Map<String, Integer>> matrix = extractor.createGeneCountMatrix(genes);
        Map<String, Integer> geneCounts = matrix.get("Clematis crassifolia");
        
        // Check previously problematic genes
        String[] problemGenes = {"atpF", "petD", "petB", "rpoC1", "rps16", "ndhA", "clpP", "ycf3"};
        
        System.out.println("Previously problematic genes (should all be 1 now):");
        for (String gene : problemGenes) {
            // A gene absent from the matrix row is treated as 0 and so is reported as STILL WRONG.
            int count = geneCounts.get(gene) != null ? geneCounts.get(gene) : 0;
            String status = count == 1 ? "FIXED" : "STILL WRONG";
            System.out.printf("%-12s: %d (%s)%n", gene, count, status);
        }
        
        // Check that true IR genes are still 2
        System.out.println("\nConfirm true IR genes are still 2:");
        String[] irGenes = {"rrn16", "rrn23", "trnA-UGC", "ycf2", "rps19", "rpl22"};
        for (String gene : irGenes) {
            int count = geneCounts.get(gene) != null ? geneCounts.get(gene) : 0;
            String status = count == 2 ? "CORRECT" : "WRONG";
            System.out.printf("%-12s: %d (%s)%n", gene, count, status);
        }
        
        // Summary statistics
        int singleCopy = 0, doubleCopy = 0, other = 0;
        // Every value lands in exactly one of the three tallies, so singleCopy + doubleCopy +
        // other always equals geneCounts.size(), the last figure printed.
        for (int count : geneCounts.values()) {
            if (count == 1) singleCopy++;
            else if (count == 2) doubleCopy++;
            else other++;
        }
        
        System.out.printf("\nFinal statistics:%n");
        System.out.printf("Single-copy genes (1): %d%n", singleCopy);
        System.out.printf("Double-copy genes (2): %d%n", doubleCopy);
        System.out.printf("Multi-copy genes (>2): %d%n", other);
        System.out.printf("Total unique genes: %d%n", geneCounts.size());
    }
}
