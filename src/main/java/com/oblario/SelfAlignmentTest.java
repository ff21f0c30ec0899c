/*
 * Runs a BLASTP self-search in which one FASTA file serves as both reference and query. It first
 * confirms that the file exists and that Diamond answers a version probe, and returns early if
 * either check fails. It prints how many result lines were written, shows the first fifteen, and
 * reports the size of a ".dmnd" file next to the input if one is present. The results file is left
 * in the working directory for inspection.
 */
package com.oblario;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Self-alignment test - use file as both reference database and query
 * This test compares the sequences within the file against themselves
 */
public class SelfAlignmentTest {
    
    /**
     * Takes no arguments. The early returns for a missing file or an unavailable Diamond skip the
     * closing banner, while caught exceptions still reach it.
     */
    public static void main(String[] args) {
        System.out.println("=== Self-Alignment Test ===");
        
        String diamondPath = "I:\\claude_dev.v0.0.2a.branch\\claude_dev\\test_data\\diamond.exe";
        String testFile = "C:\\Users\\sample_user\\test\\demo_AcoPep.fa";
        
        System.out.println("Using Diamond at: " + diamondPath);
        System.out.println("Test file: " + testFile);
        
        try {
            // Check if file exists
            if (!Files.exists(Paths.get(testFile))) {
                System.err.println("ERROR: Test file not found: " + testFile);
                System.err.println("Please ensure the file exists at the specified path.");
                return;
            }
            
            // Create pipeline for self-alignment
            DiamondPipeline pipeline = new DiamondPipeline(diamondPath)
                    .setThreads(4)
                    .setVerbose(true)
                    .setAlignmentParams(1e-5, 50, SequenceAligner.Sensitivity.DEFAULT);
            
            System.out.println("Testing Diamond availability...");
            boolean available = pipeline.isDiamondAvailable();
            System.out.println("Diamond available: " + available);
            
            if (!available) {
                System.err.println("Diamond is not available. Test aborted.");
                return;
            }
            
            String outputPath = "self_alignment_results.txt";
            
            System.out.println("Running self-alignment...");
            System.out.println("Reference database: " + testFile);
            System.out.println("Query file: " + testFile + " (same file)");
            System.out.println("Output file: " + outputPath);
            
            long startTime = System.currentTimeMillis();
            // Passing the same path twice means the database is built from, and searched with, the
            // same sequences.
            boolean success = pipeline.runPipeline(
                testFile,    // reference database
                testFile,    // query file (same as reference)
                outputPath,  // output file
                SequenceAligner.AlignmentMode.BLASTP
            );
            long endTime = System.currentTimeMillis();
            
            System.out.println("Execution time: " + (endTime - startTime) + " ms");
            System.out.println("Self-alignment result: " + (success ? "SUCCESS" : "FAILED"));
            
            // Check and display results
            if (success && Files.exists(Paths.get(outputPath))) {
                long lines;
                // Counted lines are reported as alignments, which equals the number of hits only
                // if the output format writes one line per hit.
                try (Stream<String> countStream = Files.lines(Paths.get(outputPath))) {
                    lines = countStream.count();
                }
                System.out.println("Output file created with " + lines + " alignment results");
                
                if (lines > 0) {
                    System.out.println("\nSelf-alignment results found!");
                    System.out.println("First 15 alignment results:");
                    try (Stream<String> lineStream = Files.lines(Paths.get(outputPath))) {
                        lineStream
                            .limit(15)
                            .forEach(line -> System.out.println("  " + line));
                    }
                    
                    // Analyze the results
                    System.out.println("\nAnalysis summary:");
                    System.out.println("- Total alignments: " + lines);
                    System.out.println("- Self-alignment typically produces perfect matches (100% identity)");
                    System.out.println("- Each sequence should align perfectly to itself");
                    
                } else {
                    System.out.println("No alignment results found (empty output file)");
                    System.out.println("This is unexpected for self-alignment and may indicate:");
                    System.out.println("- E-value threshold too stringent");
                    System.out.println("- File format issues");
                    System.out.println("- Diamond execution problems");
                }
            } else {
                System.err.println("Output file was not created or pipeline failed");
            }
            
            // Check database creation
            String expectedDbPath = testFile.substring(0, testFile.lastIndexOf('.')) + ".dmnd";
            if (Files.exists(Paths.get(expectedDbPath))) {
                long dbSize = Files.size(Paths.get(expectedDbPath));
                System.out.println("\nDatabase information:");
                System.out.println("Database file: " + expectedDbPath);
                System.out.println("Database size: " + dbSize + " bytes");
            }
            
            // Keep output file for manual inspection
            System.out.println("\nResults file kept for inspection: " + outputPath);
            
        } catch (Exception e) {
            System.err.println("Self-alignment test failed: " + e.getMessage());
            e.printStackTrace();
        }
        
        System.out.println("=== Self-Alignment Test Complete ===");
    }
}
