/*
 * Checks one gene count matrix CSV at a fixed path against expected chloroplast copy numbers. It
 * maps each header name to its column index and reads only the first data row. It then prints
 * per-gene OK or ERROR verdicts for three lists: genes expected once, inverted repeat genes
 * expected twice, and genes expected more than once. It ends by printing how many genes share each
 * count value.
 */
package com.melvafen.extract;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Validation of final gene matrix results.
 * Checks correctness of single-copy genes, IR region genes, and multi-copy genes.
 */
public class ResultsValidation {
    
    public static void main(String[] args) throws IOException {
        System.out.println("=== Final Results Validation ===");
        
        // Read the final matrix
        String matrixFile = "final_results/all_genes_matrix_1756866564545.csv";
        // The path is relative, so it is resolved against the working directory the program is
        // started from.
        try (BufferedReader reader = new BufferedReader(new FileReader(matrixFile))) {
            
            // Read header
            String headerLine = reader.readLine();
            String[] headers = headerLine.split(",");
            
            // Create index map
            Map<String, Integer> geneIndex = new HashMap<>();
            for (int i = 0; i < headers.length; i++) {
                // If a header name appears twice, put keeps the later column index.
                geneIndex.put(headers[i], i);
            }
            
            System.out.println("Key gene validation for first species (Clematis alpina subsp. sibirica):");
            
            // Read first data row
            String dataLine = reader.readLine();
            // Only this first data row is examined. Column 0 is taken as the species name.
            String[] values = dataLine.split(",");
            
            String species = values[0];
            System.out.println("Species: " + species);
            System.out.println();
            
            // Check single-copy genes (should be 1)
            String[] singleCopyGenes = {"accD", "atpA", "atpB", "atpE", "atpF", "atpH", "atpI", "rbcL", "matK", "psbA"};
            System.out.println("Single-copy genes (should be 1):");
            for (String gene : singleCopyGenes) {
                Integer idx = geneIndex.get(gene);
                // Genes missing from the header, or whose column lies past the end of this row,
                // are skipped without any output rather than flagged.
                if (idx != null && idx < values.length) {
                    String count = values[idx];
                    // The match is exact on the string, so a cell such as " 1" or "01" is reported
                    // as ERROR.
                    String status = "1".equals(count) ? "OK" : "ERROR";
                    System.out.printf("  %-12s: %s %s%n", gene, count, status);
                }
            }
            System.out.println();
            
            // Check IR genes (should be 2)
            String[] irGenes = {"rrn16", "rrn23", "rrn4.5", "rrn5", "trnA-UGC", "trnI-GAU", "trnV-GAC", 
                               "rps19", "rpl22", "rpl23", "rps8", "rps7", "rps3", "rpl14"};
            System.out.println("IR region genes (should be 2):");
            for (String gene : irGenes) {
                Integer idx = geneIndex.get(gene);
                if (idx != null && idx < values.length) {
                    String count = values[idx];
                    String status = "2".equals(count) ? "OK" : "ERROR";
                    System.out.printf("  %-12s: %s %s%n", gene, count, status);
                }
            }
            System.out.println();
            
            // Check multi-copy genes (should be >1)
            String[] multiCopyGenes = {"rps12", "ndhB", "rpl2", "ycf2"};
            System.out.println("Multi-copy genes (should be >1):");
            for (String gene : multiCopyGenes) {
                Integer idx = geneIndex.get(gene);
                if (idx != null && idx < values.length) {
                    String count = values[idx];
                    // A non-numeric cell throws NumberFormatException. The IOException handler
                    // does not catch it, so it ends main.
                    int countInt = Integer.parseInt(count);
                    String status = countInt > 1 ? "OK" : "ERROR";
                    System.out.printf("  %-12s: %s %s%n", gene, count, status);
                }
            }
            System.out.println();
            
            // Summary statistics
            Map<String, Integer> countMap = new HashMap<>();
            // Counting starts at column 1 to skip the species name and is keyed by the raw cell
            // text. For example, "sp,1,2,1" gives {"1"=2, "2"=1}, printed in HashMap order.
            for (int i = 1; i < values.length; i++) { // Skip species name
                String count = values[i];
                countMap.merge(count, 1, Integer::sum);
            }
            
            System.out.println("Gene count distribution:");
            for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
                System.out.printf("  %s copies: %d genes%n", entry.getKey(), entry.getValue());
            }
        } catch (IOException e) {
            // Read errors, including a missing file, are reported and main returns normally rather
            // than exiting with a failure status.
            System.err.println("Error reading CSV file: " + e.getMessage());
        }
    }
}
