/*
 * Checks the first stage of the pipeline, size factors and normalized counts, on the small test
 * files, and writes the results to CSV for outside comparison. main builds a DESeqDataSet from
 * readCountData and readColData, estimates size factors and prints them. It then saves the size
 * factors and every gene's normalized counts to CSV. readCountData is package-private and shared
 * by the dispersion tests, which read its result through the map keys.
 */
package org.obnelix;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.obnelix.analysis.SizeFactorEstimator;
import org.obnelix.data.ColData;
import org.obnelix.data.CountMatrix;
import org.obnelix.data.DESeqDataSet;

/**
 * Test program for ObneLix-JAVA
 */
public class TestObneLix {

    public static void main(String[] args) throws IOException {
        System.out.println("========== ObneLix Java Implementation Test ==========\n");

        // Test 1: Load count data
        System.out.println("Reading count data from test_data/counts.csv...");
        Map<String, Object> countData = readCountData("test_data/counts.csv");
        int[][] counts = (int[][]) countData.get("counts");
        List<String> geneNames = (List<String>) countData.get("geneNames");
        List<String> sampleNames = (List<String>) countData.get("sampleNames");

        System.out.println("Count matrix: " + geneNames.size() + " genes x " + sampleNames.size() + " samples");

        // Test 2: Read column data
        System.out.println("\nReading column data from test_data/coldata.csv...");
        ColData colData = readColData("test_data/coldata.csv", sampleNames);

        // Test 3: Create DESeqDataSet
        System.out.println("\nCreating DESeqDataSet...");
        CountMatrix countMatrix = new CountMatrix(counts, geneNames, sampleNames);
        // "~condition" must match the factor name that readColData registers.
        DESeqDataSet dds = new DESeqDataSet(countMatrix, colData, "~condition");

        System.out.println("DESeqDataSet created: " + dds);

        // Test 4: Estimate size factors (Step 1)
        System.out.println("\n========== STEP 1: Size Factor Estimation ==========");
        SizeFactorEstimator.estimateSizeFactors(dds);

        double[] sizeFactors = dds.getSizeFactors();

        System.out.println("\nSize factors:");
        for (int i = 0; i < sampleNames.size(); i++) {
            System.out.printf("  %s: %.10f\n", sampleNames.get(i), sizeFactors[i]);
        }

        // Save size factors
        saveSizeFactors(sizeFactors, sampleNames, "test_data/java_size_factors.csv");

        // Test 5: Get normalized counts
        System.out.println("\nNormalized counts (first 3 genes, first 3 samples):");
        for (int i = 0; i < Math.min(3, geneNames.size()); i++) {
            double[] normalized = dds.getNormalizedCounts(i);
            // This print reads indices 0 to 2, so fewer than three samples throws
            // ArrayIndexOutOfBoundsException.
            System.out.printf("  %s: %.2f, %.2f, %.2f\n",
                geneNames.get(i),
                normalized[0], normalized[1], normalized[2]);
        }

        // Save normalized counts
        saveNormalizedCounts(dds, geneNames, sampleNames, "test_data/java_normalized_counts.csv");

        System.out.println("\n========== Analysis Complete ==========");
        System.out.println("Results saved to test_data/ directory");
    }

    /**
     * Parses a gene-by-sample CSV whose first column holds gene names and whose other columns hold
     * integer counts; the reader is closed by try-with-resources even when parsing throws.
     */
    static Map<String, Object> readCountData(String filename) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {

            // Read header
            String header = reader.readLine();
            String[] headerParts = header.split(",");
            List<String> sampleNames = new ArrayList<>();
            // The loop starts at 1 to skip the header cell above the gene column, so a header
            // "gene,s1,s2" yields the sample names s1 and s2.
            for (int i = 1; i < headerParts.length; i++) {
                sampleNames.add(headerParts[i].trim());
            }

            // Read data
            List<String> geneNames = new ArrayList<>();
            List<int[]> countRows = new ArrayList<>();

            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(",");
                geneNames.add(parts[0].trim());

                // Row width comes from each line, not from the header, so a line with a missing or
                // extra field silently yields a row whose length differs from sampleNames.
                int[] row = new int[parts.length - 1];
                for (int i = 1; i < parts.length; i++) {
                    // parseInt accepts only whole numbers, so a count written as 5.0 throws
                    // NumberFormatException.
                    row[i - 1] = Integer.parseInt(parts[i].trim());
                }
                countRows.add(row);
            }

            // Convert to array
            int[][] counts = countRows.toArray(new int[0][]);

            // These keys are the contract with callers, which cast counts to int[][] and both name
            // lists to List<String>.
            Map<String, Object> result = new HashMap<>();
            result.put("counts", counts);
            result.put("geneNames", geneNames);
            result.put("sampleNames", sampleNames);

            return result;
        }
    }

    /**
     * Read column data from CSV file
     */
    private static ColData readColData(String filename, List<String> sampleNames) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(filename));

        // Skip header
        reader.readLine();

        // Read data
        List<String> conditions = new ArrayList<>();
        String line;

        while ((line = reader.readLine()) != null) {
            String[] parts = line.split(",");
            conditions.add(parts[1].trim());
        }

        reader.close();

        // Create ColData
        ColData colData = new ColData(sampleNames);
        // The conditions are attached by position, so the i-th coldata row describes the i-th
        // count column.
        colData.addFactor("condition", conditions);

        return colData;
    }

    /**
     * Save size factors to CSV
     */
    private static void saveSizeFactors(double[] sizeFactors, List<String> sampleNames, String filename)
            throws IOException {
        PrintWriter writer = new PrintWriter(new FileWriter(filename));

        writer.println("sample,sizeFactor");
        for (int i = 0; i < sampleNames.size(); i++) {
            // Locale.ROOT keeps a dot decimal separator so the comma stays the only field
            // delimiter; ten decimals leave room for a close comparison.
            writer.printf(Locale.ROOT, "%s,%.10f\n", sampleNames.get(i), sizeFactors[i]);
        }

        writer.close();
        System.out.println("Size factors saved to " + filename);
    }

    /**
     * Save normalized counts to CSV
     */
    private static void saveNormalizedCounts(DESeqDataSet dds, List<String> geneNames,
                                             List<String> sampleNames, String filename)
            throws IOException {
        PrintWriter writer = new PrintWriter(new FileWriter(filename));

        // Header
        writer.print("gene");
        // The header is a "gene" cell followed by one column per sample, which matches each data
        // row's gene name followed by its values.
        for (String sample : sampleNames) {
            writer.print("," + sample);
        }
        writer.println();

        // Data
        for (int i = 0; i < geneNames.size(); i++) {
            writer.print(geneNames.get(i));
            // Values are written in the order the dataset returns them, so they line up with the
            // header only if that order is sample order.
            double[] normalized = dds.getNormalizedCounts(i);
            for (double value : normalized) {
                // Six decimals under Locale.ROOT, so a value such as 12.5 is written as 12.500000
                // in every locale.
                writer.printf(Locale.ROOT, ",%.6f", value);
            }
            writer.println();
        }

        writer.close();
        System.out.println("Normalized counts saved to " + filename);
    }
}
