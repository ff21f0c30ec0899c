package com.example.cli;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Convenient utility class for gene annotation quality analysis.
 * Provides simplified interface for common use cases like
 * quality distribution .tab file generation from DIAMOND alignment results.
 */
public class GeneAnnotationUtility {

    /**
     * Generate gene quality distribution .tab file from DIAMOND alignment results.
     * 
     * @param gffFilePath GFF3 annotation file path
     * @param diamondFilePath DIAMOND alignment file path  
     * @param outputFilePath Output .tab file path
     * @throws IOException if file operations fail
     */
    public static String generateQualityDistribution(String gffFilePath, String diamondFilePath, String outputFilePath) throws IOException {
        // Uses the builder defaults: minimum identity 25.0, high threshold 80.0, medium threshold
        // 50.0, and no pair limit (-1).
        return builder()
            .gffFile(gffFilePath)
            .diamondFile(diamondFilePath)
            .outputFile(outputFilePath)
            .execute()
            .getQualityDistributionFile();
    }

    /**
     * Generate gene quality distribution with custom parameters.
     * 
     * @param gffFilePath GFF3 annotation file path
     * @param diamondFilePath DIAMOND alignment file path
     * @param outputFilePath Output .tab file path  
     * @param minSequenceIdentity Minimum sequence identity threshold (0-100)
     * @param maxPairs Maximum gene pairs to analyze (-1 for all)
     * @throws IOException if file operations fail
     */
    public static String generateQualityDistribution(String gffFilePath, String diamondFilePath, String outputFilePath, 
                                                   double minSequenceIdentity, int maxPairs) throws IOException {
        return builder()
            .gffFile(gffFilePath)
            .diamondFile(diamondFilePath)
            .outputFile(outputFilePath)
            .minSequenceIdentity(minSequenceIdentity)
            .maxPairs(maxPairs)
            .execute()
            .getQualityDistributionFile();
    }

    /**
     * Create a builder for advanced configuration.
     * 
     * @return AnalysisBuilder instance
     */
    public static AnalysisBuilder builder() {
        return new AnalysisBuilder();
    }

    /**
     * Builder class for configuring gene analysis parameters.
     */
    public static class AnalysisBuilder {
        /**
         * Fields left unset stay null. execute() rejects a null or blank gffFilePath,
         * diamondFilePath or outputFilePath before any file is touched.
         */
        private String gffFilePath;
        private String diamondFilePath;
        private String outputFilePath;
        private double minSequenceIdentity = 25.0;
        private double highQualityThreshold = 80.0;
        private double mediumQualityThreshold = 50.0;
        private int maxPairs = -1;
        private boolean treatCDSAsExon = false;
        private boolean verboseLogging = false;
        private boolean generateSummaryReport = false;
        private boolean generateDetailedReport = false;

        private AnalysisBuilder() {}

        /**
         * Set GFF3 file path containing gene annotations.
         */
        public AnalysisBuilder gffFile(String filePath) {
            this.gffFilePath = filePath;
            return this;
        }

        /**
         * Set DIAMOND alignment results file path.
         */
        public AnalysisBuilder diamondFile(String filePath) {
            this.diamondFilePath = filePath;
            return this;
        }

        /**
         * Set output .tab file path for quality distribution.
         */
        public AnalysisBuilder outputFile(String filePath) {
            this.outputFilePath = filePath;
            return this;
        }

        /**
         * Set minimum sequence identity threshold for filtering alignments.
         * Default: 25.0%
         */
        public AnalysisBuilder minSequenceIdentity(double threshold) {
            this.minSequenceIdentity = threshold;
            return this;
        }

        /**
         * Set high quality threshold.
         * Default: 80.0%
         */
        public AnalysisBuilder highQualityThreshold(double threshold) {
            this.highQualityThreshold = threshold;
            return this;
        }

        /**
         * Set medium quality threshold.
         * Default: 50.0%
         */
        public AnalysisBuilder mediumQualityThreshold(double threshold) {
            this.mediumQualityThreshold = threshold;
            return this;
        }

        /**
         * Set maximum number of gene pairs to analyze (-1 for no limit).
         * Default: -1 (analyze all)
         */
        public AnalysisBuilder maxPairs(int maxPairs) {
            this.maxPairs = maxPairs;
            return this;
        }

        /**
         * Enable treating CDS features as exons.
         * Default: false
         */
        public AnalysisBuilder enableCDSAsExonMode() {
            this.treatCDSAsExon = true;
            return this;
        }

        /**
         * Enable verbose logging for detailed progress information.
         * Default: false
         */
        public AnalysisBuilder enableVerboseLogging() {
            this.verboseLogging = true;
            return this;
        }

        /**
         * Generate analysis summary report.
         * Default: false
         */
        public AnalysisBuilder generateSummaryReport() {
            this.generateSummaryReport = true;
            return this;
        }

        /**
         * Generate detailed analysis report.
         * Default: false
         */
        public AnalysisBuilder generateDetailedReport() {
            this.generateDetailedReport = true;
            return this;
        }

        /**
         * Execute the analysis and return results.
         * 
         * @return AnalysisResult containing all output files and statistics
         * @throws IOException if analysis fails
         */
        public AnalysisResult execute() throws IOException {
            // Validation runs first, so a missing input fails with IllegalArgumentException before
            // the analyzer is built or any output is written.
            validateConfiguration();
            
            // Build configuration
            GeneAnnotationAnalyzer.AnalysisConfig config = new GeneAnnotationAnalyzer.AnalysisConfig();
            config.gffFilePath = this.gffFilePath;
            config.diamondFilePath = this.diamondFilePath;
            config.minSequenceIdentity = this.minSequenceIdentity;
            config.highQualityThreshold = this.highQualityThreshold;
            config.mediumQualityThreshold = this.mediumQualityThreshold;
            config.maxGenePairs = this.maxPairs;
            config.treatCDSAsExon = this.treatCDSAsExon;
            config.verboseLogging = this.verboseLogging;
            config.generateSummaryReport = this.generateSummaryReport;
            config.generateDetailedReport = this.generateDetailedReport;
            // The utility always asks for the tab file and always turns off the high-quality
            // analysis, whatever the builder was given.
            config.generateTabFile = true;
            config.generateHighQualityAnalysis = false;
            
            // Extract output directory and prefix from output file path  
            Path outputPath = Paths.get(outputFilePath);
            String fileName = outputPath.getFileName().toString();
            int dotIndex = fileName.lastIndexOf('.');
            String baseName = dotIndex >= 0 ? fileName.substring(0, dotIndex) : fileName;
            
            // A bare file name such as "result.tab" has no parent, so the current directory "./"
            // is used.
            config.outputDirectory = outputPath.getParent() != null ? 
                outputPath.getParent().toString() : "./";
            config.outputPrefix = baseName;
            
            // Run analysis
            GeneAnnotationAnalyzer analyzer = new GeneAnnotationAnalyzer(config);
            GeneAnnotationAnalyzer.AnalysisResults results = analyzer.runCompleteAnalysis();
            
            // Overwrite the output file with the custom TAB format
            generateCustomTabFile(analyzer.getAnalysisResults(), outputFilePath);
            
            // The returned result keeps outputFilePath exactly as given, not a path built from the
            // directory and prefix above.
            return new AnalysisResult(outputFilePath, results, analyzer);
        }

        /**
         * Blank or null checks come before the existence checks, so Paths.get never receives null
         * here. Only the two input files must exist; the output path is not checked.
         */
        private void validateConfiguration() {
            if (gffFilePath == null || gffFilePath.trim().isEmpty()) {
                throw new IllegalArgumentException("GFF file path is required");
            }
            if (diamondFilePath == null || diamondFilePath.trim().isEmpty()) {
                throw new IllegalArgumentException("Diamond file path is required");
            }
            if (outputFilePath == null || outputFilePath.trim().isEmpty()) {
                throw new IllegalArgumentException("Output file path is required");
            }
            
            // Check if input files exist
            if (!Files.exists(Paths.get(gffFilePath))) {
                throw new IllegalArgumentException("GFF file does not exist: " + gffFilePath);
            }
            if (!Files.exists(Paths.get(diamondFilePath))) {
                throw new IllegalArgumentException("Diamond file does not exist: " + diamondFilePath);
            }
        }

        /**
         * Generate custom TAB file format with Codon Phase and DTW Score columns.
         */
        private void generateCustomTabFile(java.util.List<GeneAnnotationAnalyzer.SimilarityResult> results, String outputPath) throws IOException {
            // The header's column order is a contract. getStatisticsFromTabFile and
            // GenePostProcessor read OverallSimilarity at index 13 and QualityCategory at index
            // 14, and the optional scores at indexes 15 to 19.
            try (java.io.PrintWriter writer = new java.io.PrintWriter(Files.newBufferedWriter(Paths.get(outputPath)))) {
                // Write header
                writer.println("PairID\tQueryGene\tSubjectGene\tSequenceIdentity\tAlignmentLength\tMismatches\tGapOpens\tQueryStart\tQueryEnd\tSubjectStart\tSubjectEnd\tEValue\tBitScore\tOverallSimilarity\tQualityCategory\tCodonPhaseScore\tDTWScore\tCDSCountSimilarity\tTotalLengthSimilarity\tEditDistanceSimilarity");
                
                // Write data rows
                for (GeneAnnotationAnalyzer.SimilarityResult result : results) {
                    // There are 20 specifiers for 20 header columns, so adding a column means
                    // changing both in the same order. EValue goes out through %s as the value's
                    // string form. "\n" is used instead of %n, so rows end with LF on every
                    // platform.
                    writer.printf("%s\t%s\t%s\t%.2f\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%s\t%.1f\t%.2f\t%s\t%.3f\t%.3f\t%.3f\t%.3f\t%.3f\n",
                        result.pairId,
                        result.queryGene,
                        result.subjectGene,
                        result.sequenceIdentity,
                        result.alignmentLength,
                        result.mismatches,
                        result.gapOpens,
                        result.queryStart,
                        result.queryEnd,
                        result.subjectStart,
                        result.subjectEnd,
                        result.eValue,
                        result.bitScore,
                        result.overallSimilarity,
                        result.qualityCategory,
                        result.codonPhaseSimilarity, // CodonPhaseScore
                        result.lengthPatternSimilarity,
                        result.cdsCountSimilarity,
                        result.totalLengthSimilarity,
                        result.editDistanceSimilarity
                    );
                }
            }
        }
    }

    /**
     * Result container for gene analysis operations.
     */
    public static class AnalysisResult {
        private final String qualityDistributionFile;
        private final int totalPairs;
        private final int highQualityPairs;
        private final int mediumQualityPairs;
        private final int lowQualityPairs;
        private final double averageSimilarity;
        private final List<GeneAnnotationAnalyzer.SimilarityResult> detailedResults;
        private final Map<String, String> additionalFiles;

        /**
         * Counts and average are copied from the analyzer's summary. The per-pair list is taken
         * from the analyzer itself.
         */
        public AnalysisResult(String qualityDistributionFile, 
                            GeneAnnotationAnalyzer.AnalysisResults results,
                            GeneAnnotationAnalyzer analyzer) {
            this.qualityDistributionFile = qualityDistributionFile;
            this.totalPairs = results.totalPairs;
            this.highQualityPairs = results.highQualityPairs;
            this.mediumQualityPairs = results.mediumQualityPairs;
            this.lowQualityPairs = results.lowQualityPairs;
            this.averageSimilarity = results.averageSimilarity;
            this.detailedResults = analyzer.getAnalysisResults();
            this.additionalFiles = new HashMap<>();
            
            // Only reports whose path is non-null are listed. The possible keys are "summary",
            // "detailed" and "high_quality".
            if (results.summaryReportPath != null) {
                additionalFiles.put("summary", results.summaryReportPath);
            }
            if (results.detailedReportPath != null) {
                additionalFiles.put("detailed", results.detailedReportPath);
            }
            if (results.highQualityAnalysisPath != null) {
                additionalFiles.put("high_quality", results.highQualityAnalysisPath);
            }
        }

        /** Get path to main quality distribution .tab file */
        public String getQualityDistributionFile() { return qualityDistributionFile; }

        /** Get total number of gene pairs analyzed */
        public int getTotalPairs() { return totalPairs; }

        /** Get number of high quality gene pairs */
        public int getHighQualityPairs() { return highQualityPairs; }

        /** Get number of medium quality gene pairs */
        public int getMediumQualityPairs() { return mediumQualityPairs; }

        /** Get number of low quality gene pairs */
        public int getLowQualityPairs() { return lowQualityPairs; }

        /** Get average similarity score across all pairs */
        public double getAverageSimilarity() { return averageSimilarity; }

        /** Get detailed similarity results for all gene pairs */
        public List<GeneAnnotationAnalyzer.SimilarityResult> getDetailedResults() { 
            return detailedResults; 
        }

        /** Get additional generated files (summary, detailed report, etc.) */
        public Map<String, String> getAdditionalFiles() { return additionalFiles; }

        /** Get high quality gene pairs only */
        public List<GeneAnnotationAnalyzer.SimilarityResult> getHighQualityPairsList() {
            // Matching is exact and case-sensitive on "HIGH". The result is ordered from highest
            // to lowest overallSimilarity.
            return detailedResults.stream()
                .filter(r -> r.qualityCategory.equals("HIGH"))
                .sorted((a, b) -> Double.compare(b.overallSimilarity, a.overallSimilarity))
                .collect(Collectors.toList());
        }

        /** Get pairs by quality category */
        public List<GeneAnnotationAnalyzer.SimilarityResult> getPairsByQuality(String qualityCategory) {
            // Only the argument is upper-cased, so "medium" matches a stored "MEDIUM", but a
            // stored lower-case category never matches. The argument must not be null. Input order
            // is kept.
            return detailedResults.stream()
                .filter(r -> r.qualityCategory.equals(qualityCategory.toUpperCase()))
                .collect(Collectors.toList());
        }

        /** Get pairs above specified similarity threshold */
        public List<GeneAnnotationAnalyzer.SimilarityResult> getPairsAboveThreshold(double threshold) {
            // The threshold is inclusive: a pair at exactly the threshold is returned. The result
            // is ordered from highest to lowest overallSimilarity.
            return detailedResults.stream()
                .filter(r -> r.overallSimilarity >= threshold)
                .sorted((a, b) -> Double.compare(b.overallSimilarity, a.overallSimilarity))
                .collect(Collectors.toList());
        }

        /** Get quality distribution percentages */
        public Map<String, Double> getQualityDistributionPercentages() {
            // Percentages are of totalPairs; for example, 12 high of 40 pairs gives 30.0. The
            // division is in double, so a totalPairs of 0 yields NaN rather than an exception.
            Map<String, Double> distribution = new HashMap<>();
            distribution.put("HIGH", 100.0 * highQualityPairs / totalPairs);
            distribution.put("MEDIUM", 100.0 * mediumQualityPairs / totalPairs);
            distribution.put("LOW", 100.0 * lowQualityPairs / totalPairs);
            return distribution;
        }

        /** Print a formatted summary of results */
        public void printSummary() {
            System.out.println("Gene Annotation Quality Analysis Results");
            System.out.println("======================================");
            System.out.printf("Total Gene Pairs: %d\n", totalPairs);
            System.out.printf("Average Similarity: %.2f%%\n", averageSimilarity);
            System.out.println();
            System.out.println("Quality Distribution:");
            System.out.printf("  HIGH Quality (≥80%%): %d pairs (%.1f%%)\n", 
                highQualityPairs, 100.0 * highQualityPairs / totalPairs);
            System.out.printf("  MEDIUM Quality (50-80%%): %d pairs (%.1f%%)\n", 
                mediumQualityPairs, 100.0 * mediumQualityPairs / totalPairs);
            System.out.printf("  LOW Quality (<50%%): %d pairs (%.1f%%)\n", 
                lowQualityPairs, 100.0 * lowQualityPairs / totalPairs);
            System.out.println();
            System.out.printf("Output File: %s\n", qualityDistributionFile);
            if (!additionalFiles.isEmpty()) {
                System.out.println("Additional Files:");
                additionalFiles.forEach((key, path) -> 
                    System.out.printf("  %s: %s\n", key, path));
            }
        }
    }

    /**
     * Get basic statistics from an existing quality distribution .tab file.
     * 
     * @param tabFilePath Path to .tab file generated by quality analysis
     * @return Map containing basic statistics
     * @throws IOException if file reading fails
     */
    public static Map<String, Object> getStatisticsFromTabFile(String tabFilePath) throws IOException {
        Map<String, Object> stats = new HashMap<>();
        
        // The whole file is read into memory at once.
        List<String> lines = Files.readAllLines(Paths.get(tabFilePath));
        // In this case the map holds only "totalPairs"; the other keys are absent, not zero.
        if (lines.size() <= 1) { // Only header or empty
            stats.put("totalPairs", 0);
            return stats;
        }
        
        // Every line after the header counts toward the total, including short lines skipped
        // below. The average and the percentages are divided by this count.
        int totalPairs = lines.size() - 1; // Exclude header
        int highCount = 0, mediumCount = 0, lowCount = 0;
        double totalSimilarity = 0.0;
        
        for (int i = 1; i < lines.size(); i++) {
            String[] parts = lines.get(i).split("\t");
            // Rows with fewer than 15 fields add nothing to the sums or the buckets. A non-numeric
            // OverallSimilarity throws NumberFormatException out of this method.
            if (parts.length >= 15) {
                double similarity = Double.parseDouble(parts[13]); // OverallSimilarity
                String quality = parts[14]; // QualityCategory
                
                totalSimilarity += similarity;
                
                // A category other than HIGH, MEDIUM or LOW still counts in totalPairs but falls
                // in no bucket, so the three percentages can sum to less than 100.
                switch (quality) {
                    case "HIGH": highCount++; break;
                    case "MEDIUM": mediumCount++; break;
                    case "LOW": lowCount++; break;
                }
            }
        }
        
        stats.put("totalPairs", totalPairs);
        stats.put("highQualityPairs", highCount);
        stats.put("mediumQualityPairs", mediumCount);
        stats.put("lowQualityPairs", lowCount);
        stats.put("averageSimilarity", totalSimilarity / totalPairs);
        stats.put("highQualityPercentage", 100.0 * highCount / totalPairs);
        stats.put("mediumQualityPercentage", 100.0 * mediumCount / totalPairs);
        stats.put("lowQualityPercentage", 100.0 * lowCount / totalPairs);
        
        return stats;
    }

    /**
     * Example usage and demonstration.
     */
    public static void main(String[] args) {
        try {
            System.out.println("Gene Annotation Utility - Example Usage");
            System.out.println("======================================");
            
            // Example 1: Simple usage
            System.out.println("\n1. Simple Usage:");
            // Paths are relative to the working directory. The file written here is read back in
            // example 3.
            String tabFile = generateQualityDistribution(
                "test_data/demo_AcoARF.gff3",
                "test_data/demo_AcoPep.diamond.aln.out.txt", 
                "example_quality_distribution.tab"
            );
            System.out.println("Generated: " + tabFile);
            
            // Example 2: Advanced usage with builder
            System.out.println("\n2. Advanced Configuration:");
            AnalysisResult result = GeneAnnotationUtility.builder()
                .gffFile("test_data/demo_AcoARF.gff3")
                .diamondFile("test_data/demo_AcoPep.diamond.aln.out.txt")
                .outputFile("advanced_quality_distribution.tab")
                .minSequenceIdentity(30.0)
                .highQualityThreshold(85.0)
                .maxPairs(100)
                .enableVerboseLogging()
                .generateSummaryReport()
                .execute();
            
            result.printSummary();
            
            // Example 3: Get statistics from existing file
            System.out.println("\n3. Statistics from Existing File:");
            Map<String, Object> stats = getStatisticsFromTabFile(tabFile);
            stats.forEach((key, value) -> 
                System.out.printf("%s: %s\n", key, value));
                
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
