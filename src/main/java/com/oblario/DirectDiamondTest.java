/*
 * Exercises the pipeline by hand against a local Diamond executable. It writes a one-sequence
 * protein FASTA to a temp file, checks that Diamond answers, and runs a BLASTP search against a
 * reference FASTA under the project resources. It prints the number of result lines and the first
 * ten, then repeats the run with a shorter query and prints up to five lines. On the normal path
 * the temp inputs and result files are deleted afterward, and any exception is caught and printed
 * so the closing banner still appears.
 */
package com.oblario;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Direct test of Diamond library without JUnit
 * Run this main method directly to test Diamond integration
 */
public class DirectDiamondTest {
    
    /**
     * Takes no arguments; the executable and reference paths are fixed strings in the code.
     */
    public static void main(String[] args) {
        System.out.println("=== Direct Diamond Test ===");
        
        // Use Diamond path from test_data
        String diamondPath = "I:\\claude_dev.v0.0.2a.branch\\claude_dev\\test_data\\diamond.exe";
        
        System.out.println("Using Diamond at: " + diamondPath);
        
        try {
            // Create a test query file
            Path testQuery = Files.createTempFile("test_query", ".fa");
            String querySequence = ">test_query_seq\n" +
                "MGDREPTRVAMPLWRAFAGPEAWLPPLGSRVYYFPPGHAEQCPSAPDFSASEASCTWSEFRCRVV" +
                "DLVLLAHPETDEVFAKITLNPSQFQMNLPLADPEATDGEEVEWFSRMLLENDLAHAVYLPAASARR" +
                "VFPELKHNADSPRAPQEFITVHDVHGNVSQFLYTVRQVDRGESHRLSRWGPFKKSKKLVAGDSLVF" +
                "AKDRGGKISVGVRRTSRRFDSSDITYVAPKEVVEAVERAERGEPFEVRYFLGAGTPHFVVAEEVVE" +
                "MARHVEWPVGTRVRMPLDAKDCFARGTVSAVRFKLEFRWPMSLWRMLQFMLVDLHLNF\n";
            
            // getBytes uses the platform default charset, which makes no difference here because
            // the content is plain ASCII.
            Files.write(testQuery, querySequence.getBytes());
            System.out.println("Created test query: " + testQuery);
            // The length is taken as everything after the first newline, so the header line is not
            // counted.
            System.out.println("Query sequence length: " + (querySequence.length() - querySequence.indexOf('\n') - 1));
            
            // Create pipeline with test settings
            DiamondPipeline pipeline = new DiamondPipeline(diamondPath)
                    .setThreads(4)
                    .setVerbose(true)
                    .setAlignmentParams(1e-5, 25, SequenceAligner.Sensitivity.DEFAULT);
            
            System.out.println("Testing Diamond availability...");
            boolean available = pipeline.isDiamondAvailable();
            System.out.println("Diamond available: " + available);
            
            // When Diamond is missing, both search runs are skipped and only the temp query is
            // deleted.
            if (available) {
                // Use reference file from resources
                String resourcePath = "src/main/resources/demo_AcoPep.fa";
                String outputPath = "direct_test_output.txt";
                
                System.out.println("Running BLASTP alignment test...");
                System.out.println("Reference database: " + resourcePath);
                System.out.println("Query file: " + testQuery);
                System.out.println("Output file: " + outputPath);
                
                long startTime = System.currentTimeMillis();
                // The database path is derived from this reference path, and the database is built
                // when the builder finds it outdated.
                boolean success = pipeline.runPipeline(
                    resourcePath,
                    testQuery.toString(), 
                    outputPath,
                    SequenceAligner.AlignmentMode.BLASTP
                );
                long endTime = System.currentTimeMillis();
                
                System.out.println("Execution time: " + (endTime - startTime) + " ms");
                System.out.println("Pipeline result: " + (success ? "SUCCESS" : "FAILED"));
                
                // Check output
                if (success && Files.exists(Paths.get(outputPath))) {
                    long lines;
                    // Files.lines keeps the file open until the stream closes, so each pass uses
                    // try-with-resources; the file is read twice, once to count and once to print.
                    try (Stream<String> lineStream = Files.lines(Paths.get(outputPath))) {
                        lines = lineStream.count();
                    }
                    System.out.println("Output file created with " + lines + " lines");
                    
                    // The output can be empty even when the run succeeds, since the search may
                    // finish with no hits above the threshold.
                    if (lines > 0) {
                        System.out.println("BLASTP alignment results found!");
                        System.out.println("First few lines of output:");
                        try (Stream<String> lineStream = Files.lines(Paths.get(outputPath))) {
                            lineStream
                                .limit(10)
                                .forEach(line -> System.out.println("  " + line));
                        }
                    } else {
                        System.out.println("No alignment results found (empty output file)");
                        System.out.println("This might be due to:");
                        System.out.println("- E-value threshold too stringent");
                        System.out.println("- No significant matches found");
                        System.out.println("- Query sequence too short or dissimilar");
                    }
                } else {
                    System.out.println("Output file was not created or pipeline failed");
                }
                
                // Clean up output
                Files.deleteIfExists(Paths.get(outputPath));
                
                // Test with shorter query sequence
                System.out.println("\n=== Testing with shorter query ===");
                // The second run reuses the same pipeline and reference, so whether the database
                // is rebuilt again depends only on the builder's outdated check.
                Path shortQuery = Files.createTempFile("short_query", ".fa");
                String shortSequence = ">short_test\n" +
                    "MGDREPTRVAMPLWRAFAGPEAWLPPLGSRVYYFPPGHAEQCPSAPDFSASEASCTWSEFRCRVVDLVLLAH\n";
                Files.write(shortQuery, shortSequence.getBytes());
                
                boolean shortSuccess = pipeline.runPipeline(
                    resourcePath,
                    shortQuery.toString(), 
                    "short_test_output.txt",
                    SequenceAligner.AlignmentMode.BLASTP
                );
                
                System.out.println("Short query test result: " + (shortSuccess ? "SUCCESS" : "FAILED"));
                
                if (shortSuccess && Files.exists(Paths.get("short_test_output.txt"))) {
                    long shortLines;
                    try (Stream<String> lineStream = Files.lines(Paths.get("short_test_output.txt"))) {
                        shortLines = lineStream.count();
                    }
                    System.out.println("Short query output lines: " + shortLines);
                    
                    if (shortLines > 0) {
                        System.out.println("Short query results:");
                        try (Stream<String> lineStream = Files.lines(Paths.get("short_test_output.txt"))) {
                            lineStream
                                .limit(5)
                                .forEach(line -> System.out.println("  " + line));
                        }
                    }
                }
                
                // The short query and its result are removed inside the available branch; the
                // first query's temp file is deleted after the branch either way.
                Files.deleteIfExists(shortQuery);
                Files.deleteIfExists(Paths.get("short_test_output.txt"));
            }
            
            // Clean up
            Files.deleteIfExists(testQuery);
            
        } catch (Exception e) {
            System.err.println("Test failed: " + e.getMessage());
            e.printStackTrace();
        }
        
        System.out.println("=== Test Complete ===");
    }
}
