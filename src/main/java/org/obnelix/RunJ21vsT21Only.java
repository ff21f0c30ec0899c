/*
 * Runs one fixed comparison on a demo count table. It reads the comma-separated matrix into gene
 * names, sample names and an integer count array, then picks two sets of three sample columns by
 * position. Both sets are handed to DESeqAnalysis.runComparison with a fixed label and output
 * path.
 */
package org.obnelix;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RunJ21vsT21Only {
    public static void main(String[] args) throws Exception {
        Map<String, Object> data = readCountMatrix("demodata/gene_count_matrix.csv");
        List<String> allGeneNames = (List<String>) data.get("geneNames");
        List<String> allSampleNames = (List<String>) data.get("sampleNames");
        int[][] allCounts = (int[][]) data.get("countMatrix");

        // Zero-based positions among the count columns (header field index minus one), so the
        // matrix needs at least 12 samples.
        int[] j21Indices = {3, 4, 5};
        int[] t21Indices = {9, 10, 11};

        DESeqAnalysis.runComparison(allGeneNames, allCounts, allSampleNames, t21Indices, j21Indices, "J21_vs_T21", "demodata/Java_J21_vs_T21");
    }

    /**
     * Splits only on commas and needs integer text, so a decimal value throws
     * NumberFormatException. Lines with fewer than two fields are skipped, and each row is sized
     * by its own field count. Results are returned in a map under three keys that main casts back.
     */
    private static Map<String, Object> readCountMatrix(String filename) throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
            String headerLine = br.readLine();
            String[] sampleNames = headerLine.split(",");
            List<String> sampleList = new ArrayList<>();
            for (int i = 1; i < sampleNames.length; i++) {
                sampleList.add(sampleNames[i].trim());
            }

            List<String> geneList = new ArrayList<>();
            List<int[]> countsList = new ArrayList<>();

            String line;
            while ((line = br.readLine()) != null) {
                String[] parts = line.split(",");
                if (parts.length < 2) {
                    continue;
                }
                geneList.add(parts[0].trim());
                int[] counts = new int[parts.length - 1];
                for (int i = 1; i < parts.length; i++) {
                    counts[i - 1] = Integer.parseInt(parts[i].trim());
                }
                countsList.add(counts);
            }

            int[][] countsMatrix = new int[countsList.size()][];
            for (int i = 0; i < countsList.size(); i++) {
                countsMatrix[i] = countsList.get(i);
            }

            Map<String, Object> result = new HashMap<>();
            result.put("geneNames", geneList);
            result.put("sampleNames", sampleList);
            result.put("countMatrix", countsMatrix);
            return result;
        }
    }
}
