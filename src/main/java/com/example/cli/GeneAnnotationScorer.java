/*
 * Scores gene annotations in two stages. Both input paths are checked first. A
 * GeneAnnotationUtility analysis then writes a pair table into a new temporary folder, and
 * GenePostProcessor reads that table back as per-gene results. The two setters take effect only if
 * called before scoreGeneAnnotations, because the flags are read while the builder is set up. The
 * three-argument form also writes the ranking and records its path, so that the summary can report
 * it.
 */
package com.example.cli;

import com.example.cli.model.GeneQualityResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Complete scoring workflow from a GFF3 file and DIAMOND self-hits: the pair-level quality
 * distribution (GeneAnnotationUtility), then one ranked quality score per query gene
 * (GenePostProcessor).
 */
public class GeneAnnotationScorer {
    /**
     * Both flags are false until their setters are called.
     */
    private boolean verboseLogging;
    private boolean treatCDSAsExon;

    public GeneAnnotationScorer() {
    }

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }

    public void setTreatCDSAsExon(boolean treatCDSAsExon) {
        this.treatCDSAsExon = treatCDSAsExon;
    }

    /**
     * Throws IllegalArgumentException when either file is not given or cannot be read.
     */
    public void validateInputFiles(String gffFile, String diamondFile) {
        // The GFF3 file is checked first, so when both paths are bad the exception names only the
        // GFF3 file.
        checkFile(gffFile, "GFF3");
        checkFile(diamondFile, "Diamond");
    }

    private static void checkFile(String path, String what) {
        // A blank path such as "  " is rejected here, before the file system is asked.
        if (path == null || path.trim().isEmpty()) {
            throw new IllegalArgumentException(what + " file path is required");
        }
        File file = new File(path);
        // isFile makes a directory fail this check even though it exists and can be read.
        if (!file.isFile() || !file.canRead()) {
            throw new IllegalArgumentException(what + " file not found or not readable: " + path);
        }
    }

    /**
     * Scores the genes and writes the ranking (QueryGene, QualityScore, PairCount, Rank).
     */
    public ScoringResults scoreGeneAnnotations(String gffFile, String diamondFile, String outputFile) throws IOException {
        // The ranking is written after the temporary folder is gone; this works because the gene
        // results are already in memory.
        ScoringResults results = scoreGeneAnnotations(gffFile, diamondFile);
        results.postProcessor.writeGeneQualityResults(results.geneResults, outputFile);
        // This is the only place outputFile is set, so printComprehensiveSummary prints the path
        // line only after this form has run.
        results.outputFile = outputFile;
        return results;
    }

    /**
     * Scores the genes without writing a ranking table; the pair-level files go to a temporary
     * folder that is removed afterwards.
     */
    public ScoringResults scoreGeneAnnotations(String gffFile, String diamondFile) throws IOException {
        validateInputFiles(gffFile, diamondFile);
        // A fresh uniquely named folder is made for each call, so separate runs do not share a
        // pair table.
        Path workDir = Files.createTempDirectory("gene_annotation_scoring");
        try {
            // The same path goes to the builder and to processQualityDistributionFile, so execute
            // must finish writing the table before it is read.
            String pairTable = workDir.resolve("gene_pairs.tab").toString();
            GeneAnnotationUtility.AnalysisBuilder builder = GeneAnnotationUtility.builder()
                .gffFile(gffFile)
                .diamondFile(diamondFile)
                .outputFile(pairTable);
            if (treatCDSAsExon) {
                builder.enableCDSAsExonMode();
            }
            if (verboseLogging) {
                builder.enableVerboseLogging();
            }
            GeneAnnotationUtility.AnalysisResult pairResult = builder.execute();
            GenePostProcessor postProcessor = new GenePostProcessor();
            List<GeneQualityResult> geneResults = postProcessor.processQualityDistributionFile(pairTable);
            return new ScoringResults(pairResult, geneResults, postProcessor);
        } finally {
            // Files.walk lists the folder before its contents, and reverse order puts longer child
            // paths such as ".../gene_pairs.tab" before the folder itself, so the files are
            // deleted before their folder.
            try (Stream<Path> files = Files.walk(workDir)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /**
     * The pair-level analysis and the ranked genes of one run.
     */
    public static class ScoringResults {
        private final GeneAnnotationUtility.AnalysisResult pairResult;
        private final List<GeneQualityResult> geneResults;
        private final GenePostProcessor postProcessor;
        private String outputFile;

        ScoringResults(GeneAnnotationUtility.AnalysisResult pairResult, List<GeneQualityResult> geneResults,
                       GenePostProcessor postProcessor) {
            this.pairResult = pairResult;
            this.geneResults = geneResults;
            this.postProcessor = postProcessor;
        }

        public void printComprehensiveSummary() {
            // In the format string "%%" prints a literal percent sign, so an average of 87.5 shows
            // as "87.50%".
            System.out.println("Gene pairs analysed: " + pairResult.getTotalPairs() + String.format(
                " (HIGH %d, MEDIUM %d, LOW %d; average similarity %.2f%%)", pairResult.getHighQualityPairs(),
                pairResult.getMediumQualityPairs(), pairResult.getLowQualityPairs(), pairResult.getAverageSimilarity()));
            postProcessor.printResultsSummary(geneResults);
            if (outputFile != null) {
                System.out.println("Gene quality rankings written to: " + outputFile);
            }
        }
    }
}
