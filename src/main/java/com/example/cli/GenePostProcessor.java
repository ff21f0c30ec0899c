/*
 * Reads a tab-separated quality distribution table, turns each data row into a GenePairStat, and
 * hands the list to a GeneQualityScorer to get per-gene results. The expected flow is
 * processQualityDistributionFile first, then writeGeneQualityResults and printResultsSummary, both
 * applied to the returned list. All of these share the single scorer built in the constructor.
 * Malformed numbers fall back to defaults instead of failing the row. Rows too short to parse are
 * dropped.
 */
package com.example.cli;

import com.example.cli.model.GenePairStat;
import com.example.cli.model.GeneQualityResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Gene postprocessor that parses quality distribution files and calculates gene quality scores
 * using GeneQualityScorer.
 */
public class GenePostProcessor {
    
    /**
     * Single scorer reused by every call to processQualityDistributionFile; getScorer returns this
     * same instance, so any setup a caller does on it affects later processing.
     */
    private GeneQualityScorer scorer;
    
    public GenePostProcessor() {
        this.scorer = new GeneQualityScorer();
    }
    
    /**
     * Main method to process a quality distribution file and generate gene quality rankings
     */
    public List<GeneQualityResult> processQualityDistributionFile(String inputFilePath) throws IOException {
        // Parse the existing quality distribution file
        List<GenePairStat> genePairStats = parseQualityDistributionFile(inputFilePath);
        
        // Calculate gene quality scores
        return scorer.calculateGeneQualityScores(genePairStats);
    }
    
    /**
     * Parse the existing tab-delimited quality distribution file into GenePairStat objects
     */
    private List<GenePairStat> parseQualityDistributionFile(String filePath) throws IOException {
        List<GenePairStat> stats = new ArrayList<>();
        
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(filePath))) {
            String headerLine = reader.readLine();
            if (headerLine == null) {
                throw new IOException("Empty file: " + filePath);
            }
            
            // Verify header format
            String[] headers = headerLine.split("\\t");
            // Only the column count of the header is checked, not the column names, so any first
            // line with 15 or more tab-separated fields is accepted.
            if (headers.length < 15) {
                throw new IOException("Invalid header format. Expected at least 15 columns, found: " + headers.length);
            }
            
            String line;
            int lineNumber = 1;
            
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                
                if (line.trim().isEmpty()) {
                    continue; // Skip empty lines
                }
                
                // Rows with fewer than 15 fields come back as null and are dropped without a
                // warning; only exceptions from parseDataLine produce the warning, and the row is
                // still skipped.
                try {
                    GenePairStat stat = parseDataLine(line);
                    if (stat != null) {
                        stats.add(stat);
                    }
                } catch (Exception e) {
                    System.err.println("Warning: Skipping invalid line " + lineNumber + ": " + e.getMessage());
                }
            }
        }
        
        return stats;
    }
    
    /**
     * Parse a single data line from the quality distribution file
     */
    private GenePairStat parseDataLine(String line) {
        // split drops trailing empty strings, so a row whose last optional columns are blank
        // yields fewer parts. For example, 20 fields with an empty last one gives 19 parts, and
        // that field keeps the GenePairStat default.
        String[] parts = line.split("\\t");
        
        if (parts.length < 15) {
            return null; // Not enough fields
        }
        
        GenePairStat stat = new GenePairStat();
        
        try {
            // Parse basic fields
            stat.setPairId(parts[0]);
            stat.setQueryGene(parts[1]);
            stat.setSubjectGene(parts[2]);
            
            // Parse numeric fields with error handling
            stat.setSequenceIdentity(parseDouble(parts[3], 0.0));
            // Bad numeric text becomes 0 rather than rejecting the row; for example, "12.5" in an
            // integer column yields 0 because Integer.parseInt rejects decimals.
            stat.setAlignmentLength(parseInt(parts[4], 0));
            stat.setMismatches(parseInt(parts[5], 0));
            stat.setGapOpens(parseInt(parts[6], 0));
            stat.setQueryStart(parseInt(parts[7], 0));
            stat.setQueryEnd(parseInt(parts[8], 0));
            stat.setSubjectStart(parseInt(parts[9], 0));
            stat.setSubjectEnd(parseInt(parts[10], 0));
            stat.setEValue(parseEValue(parts[11]));
            stat.setBitScore(parseDouble(parts[12], 0.0));
            stat.setOverallSimilarity(parseDouble(parts[13], 0.0));
            // The category text is stored exactly as read, with no trimming or case change.
            stat.setQualityCategory(parts[14]);
            
            // Parse additional fields if available
            if (parts.length > 15) {
                // Columns 15 to 19 are optional and each is set only when present. For example, a
                // 17-part row sets the codon phase and DTW scores and leaves the rest at their
                // defaults.
                stat.setCodonPhaseScore(parseDouble(parts[15], 0.0));
            }
            if (parts.length > 16) {
                stat.setDtwScore(parseDouble(parts[16], 0.0));
            }
            if (parts.length > 17) {
                stat.setCdsCountSimilarity(parseDouble(parts[17], 0.0));
            }
            if (parts.length > 18) {
                stat.setTotalLengthSimilarity(parseDouble(parts[18], 0.0));
            }
            if (parts.length > 19) {
                stat.setEditDistanceSimilarity(parseDouble(parts[19], 0.0));
            }
            
        } catch (Exception e) {
            // Wraps any failure with the full line text so the caller's warning shows which row
            // could not be read.
            throw new RuntimeException("Error parsing line: " + line, e);
        }
        
        return stat;
    }
    
    /**
     * Safely parse a double value with default fallback
     */
    private double parseDouble(String value, double defaultValue) {
        try {
            // Double.parseDouble tolerates surrounding whitespace and accepts "NaN" and
            // "Infinity". Only NumberFormatException is mapped to the default.
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    
    /**
     * Safely parse an integer value with default fallback
     */
    private int parseInt(String value, int defaultValue) {
        try {
            // Unlike parseDouble, Integer.parseInt does not trim, so " 42" falls back to the
            // default.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    
    /**
     * Parse e-value field - handles "N/A" and scientific notation
     */
    private double parseEValue(String eValueStr) {
        // "N/A", blank and unparsable values all map to 1.0. An exact 0.0 is replaced by 1e-300 so
        // the stored e-value is always positive.
        if ("N/A".equals(eValueStr) || eValueStr.trim().isEmpty()) {
            return 1.0; // Default for N/A
        }
        
        try {
            double eValue = Double.parseDouble(eValueStr);
            
            // Handle special case of 0.0 (perfect match)
            if (eValue == 0.0) {
                return 1e-300; // Very small value instead of 0
            }
            
            return eValue;
        } catch (NumberFormatException e) {
            return 1.0; // Default for unparseable values
        }
    }
    
    /**
     * Write gene quality scoring results to output file
     */
    public void writeGeneQualityResults(List<GeneQualityResult> results, String outputFilePath) throws IOException {
        // Opens the file with default options, so an existing output file is replaced.
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(Paths.get(outputFilePath)))) {
            
            // Header
            writer.println("QueryGene\tQualityScore\tPairCount\tRank");
            
            // Write results
            for (int i = 0; i < results.size(); i++) {
                GeneQualityResult result = results.get(i);
                // Rank is list position plus one. This method does not sort, so ranks follow
                // whatever order the list already has.
                writer.printf("%s\t%.6f\t%d\t%d\n",
                    result.getQueryGene(),
                    result.getQualityScore(),
                    result.getPairCount(),
                    i + 1
                );
            }
        }
    }
    
    /**
     * Print summary statistics of the gene quality scoring results
     */
    public void printResultsSummary(List<GeneQualityResult> results) {
        // Returning early also avoids get(0) and the divisions by results.size() on an empty list.
        if (results.isEmpty()) {
            System.out.println("No results to display.");
            return;
        }
        
        System.out.println("\n=== Gene Quality Scoring Results ===");
        System.out.printf("Total Query Genes: %d\n", results.size());
        
        double avgScore = results.stream()
            .mapToDouble(GeneQualityResult::getQualityScore)
            .average()
            .orElse(0.0);
        System.out.printf("Average Quality Score: %.4f\n", avgScore);
        
        // Best and worst are simply the first and last entries, so they are correct only if the
        // list is in descending score order.
        GeneQualityResult best = results.get(0); // Results are expected in descending score order
        GeneQualityResult worst = results.get(results.size() - 1);
        
        System.out.printf("Highest Quality Gene: %s (Score: %.4f, Pairs: %d)\n",
            best.getQueryGene(), best.getQualityScore(), best.getPairCount());
        System.out.printf("Lowest Quality Gene: %s (Score: %.4f, Pairs: %d)\n",
            worst.getQueryGene(), worst.getQualityScore(), worst.getPairCount());
        
        // Score distribution
        long highScores = results.stream().filter(r -> r.getQualityScore() >= 0.7).count();
        // Band edges: exactly 0.7 counts as high and exactly 0.4 as medium. A NaN score fails
        // every comparison, so it falls into none of the three counts.
        long mediumScores = results.stream().filter(r -> r.getQualityScore() >= 0.4 && r.getQualityScore() < 0.7).count();
        long lowScores = results.stream().filter(r -> r.getQualityScore() < 0.4).count();
        
        System.out.println("\nScore Distribution:");
        System.out.printf("  High (≥0.7): %d genes (%.1f%%)\n", highScores, 100.0 * highScores / results.size());
        System.out.printf("  Medium (0.4-0.7): %d genes (%.1f%%)\n", mediumScores, 100.0 * mediumScores / results.size());
        System.out.printf("  Low (<0.4): %d genes (%.1f%%)\n", lowScores, 100.0 * lowScores / results.size());
        
        // Show top 10 genes
        System.out.println("\nTop 10 Quality Genes:");
        System.out.println("Rank\tGene ID\t\tQuality Score\tPair Count");
        System.out.println("-".repeat(55));
        // Math.min stops the loop early when there are fewer than ten results.
        for (int i = 0; i < Math.min(10, results.size()); i++) {
            GeneQualityResult result = results.get(i);
            System.out.printf("%d\t%s\t%.4f\t\t%d\n",
                i + 1,
                result.getQueryGene(),
                result.getQualityScore(),
                result.getPairCount()
            );
        }
    }
    
    /**
     * Get the underlying GeneQualityScorer instance for advanced usage
     */
    public GeneQualityScorer getScorer() {
        return scorer;
    }
}
