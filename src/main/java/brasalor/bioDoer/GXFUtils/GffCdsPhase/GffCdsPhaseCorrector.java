/*
 * Command-line entry point that checks four file arguments, runs GffCdsPhaseProcessor over the
 * input, prints counts and a status breakdown from its result, and writes a summary of transcript
 * results next to the report file. Argument errors end the run with exit code 1 before any
 * processing starts. Errors during processing are reported with a stack trace and also exit with
 * 1.
 */
package brasalor.bioDoer.GXFUtils.GffCdsPhase;

import java.io.File;
import java.io.IOException;

/**
 * Main application for GFF3/GTF CDS phase correction
 */
public class GffCdsPhaseCorrector {

    private static final String USAGE =
            "Usage: java -jar GffCdsPhaseCorrect.jar <input_file> <correct_output> <problematic_output> <report_file>\n\n" +
                    "Arguments:\n" +
                    "  input_file         : Input GFF3 or GTF file to process\n" +
                    "  correct_output     : Output file for records with correct/corrected CDS phases\n" +
                    "  problematic_output : Output file for records with problematic CDS phases\n" +
                    "  report_file        : Text report file with detailed analysis results\n\n" +
                    "Example:\n" +
                    "  java -jar GffCdsPhaseCorrect.jar input.gff3 corrected.gff3 problems.gff3 report.txt\n";

    public static void main(String[] args) {
        // Exactly four paths are required, in the order input, correct output, problematic output,
        // report.
        if (args.length != 4) {
            System.err.println("Error: Incorrect number of arguments.");
            System.err.println(USAGE);
            System.exit(1);
        }

        // Parse arguments
        File inputFile = new File(args[0]);
        File correctOutputFile = new File(args[1]);
        File problematicOutputFile = new File(args[2]);
        File reportFile = new File(args[3]);

        // Validate arguments
        if (!validateArguments(inputFile, correctOutputFile, problematicOutputFile, reportFile)) {
            System.exit(1);
        }

        try {
            // Print startup information
            System.out.println("GFF3/GTF CDS Phase Correction Tool");
            System.out.println("===================================");
            System.out.println("Input file: " + inputFile.getAbsolutePath());
            System.out.println("Correct output: " + correctOutputFile.getAbsolutePath());
            System.out.println("Problematic output: " + problematicOutputFile.getAbsolutePath());
            System.out.println("Report file: " + reportFile.getAbsolutePath());
            System.out.println();

            // Create processor and process file
            GffCdsPhaseProcessor processor = new GffCdsPhaseProcessor(
                    inputFile, correctOutputFile, problematicOutputFile, reportFile);

            System.out.println("Processing file...");
            // Wall-clock timing covers only processFile, not argument checking or the summary
            // write.
            long startTime = System.currentTimeMillis();

            GffCdsPhaseProcessor.ProcessingResult result = processor.processFile();

            long endTime = System.currentTimeMillis();
            // Milliseconds divided by 1000.0 give seconds as a double, for example 2350 ms becomes
            // 2.35.
            double processingTime = (endTime - startTime) / 1000.0;

            // Print results
            printResults(result, processingTime);

            // Generate summary report file
            File summaryFile = new File(reportFile.getParent(), "problematic_transcripts_summary.txt");

            // It receives the same map of per-transcript results that countByStatus reads.
            PhaseReportWriter.writeSummaryReport(result.getValidationResults(), summaryFile);

            System.out.println("Processing completed successfully!");
            System.out.println("Summary of problematic transcripts written to: " + summaryFile.getAbsolutePath());

        } catch (IOException e) {
            System.err.println("Error processing file: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        } catch (Exception e) {
            System.err.println("Unexpected error: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Validate command line arguments
     */
    private static boolean validateArguments(File inputFile, File correctOutputFile,
                                             File problematicOutputFile, File reportFile) {
        // Each check records its failure and carries on, so one run reports every problem at once
        // rather than only the first.
        boolean valid = true;

        // Check input file
        if (!inputFile.exists()) {
            System.err.println("Error: Input file does not exist: " + inputFile.getAbsolutePath());
            valid = false;
        } else if (!inputFile.isFile()) {
            System.err.println("Error: Input path is not a file: " + inputFile.getAbsolutePath());
            valid = false;
        } else if (!inputFile.canRead()) {
            System.err.println("Error: Cannot read input file: " + inputFile.getAbsolutePath());
            valid = false;
        }

        // Check output directories
        File correctParent = correctOutputFile.getParentFile();
        // A null parent means a bare file name in the working directory, which needs no directory
        // creation.
        if (correctParent != null && !correctParent.exists()) {
            if (!correctParent.mkdirs()) {
                System.err.println("Error: Cannot create output directory: " + correctParent.getAbsolutePath());
                valid = false;
            }
        }

        File problematicParent = problematicOutputFile.getParentFile();
        if (problematicParent != null && !problematicParent.exists()) {
            if (!problematicParent.mkdirs()) {
                System.err.println("Error: Cannot create output directory: " + problematicParent.getAbsolutePath());
                valid = false;
            }
        }

        File reportParent = reportFile.getParentFile();
        if (reportParent != null && !reportParent.exists()) {
            if (!reportParent.mkdirs()) {
                System.err.println("Error: Cannot create report directory: " + reportParent.getAbsolutePath());
                valid = false;
            }
        }

        // Check if output files already exist (warn but don't fail)
        if (correctOutputFile.exists()) {
            System.out.println("Warning: Correct output file will be overwritten: " + correctOutputFile.getAbsolutePath());
        }

        if (problematicOutputFile.exists()) {
            System.out.println("Warning: Problematic output file will be overwritten: " + problematicOutputFile.getAbsolutePath());
        }

        if (reportFile.exists()) {
            System.out.println("Warning: Report file will be overwritten: " + reportFile.getAbsolutePath());
        }

        return valid;
    }

    /**
     * Print processing results summary
     */
    private static void printResults(GffCdsPhaseProcessor.ProcessingResult result, double processingTime) {
        System.out.println();
        System.out.println("Processing Results:");
        System.out.println("==================");
        System.out.printf("Processing time: %.2f seconds\n", processingTime);
        System.out.println();

        System.out.printf("Total transcripts processed: %d\n", result.getTotalTranscriptCount());
        // Percentages use floating-point division, so 45 valid out of 60 prints as 75.00%.
        System.out.printf("Valid transcripts: %d (%.2f%%)\n",
                result.getValidTranscriptCount(),
                (result.getValidTranscriptCount() * 100.0) / result.getTotalTranscriptCount());
        System.out.printf("Problematic transcripts: %d (%.2f%%)\n",
                result.getProblematicTranscriptCount(),
                (result.getProblematicTranscriptCount() * 100.0) / result.getTotalTranscriptCount());
        System.out.println();

        // This total is the sum of the two output counts, not a separate count taken from the
        // reader.
        System.out.printf("Total annotation records: %d\n",
                result.getCorrectRecordCount() + result.getProblematicRecordCount());
        System.out.printf("Records in correct output: %d\n", result.getCorrectRecordCount());
        System.out.printf("Records in problematic output: %d\n", result.getProblematicRecordCount());
        System.out.println();

        // Status breakdown
        int[] statusCounts = countByStatus(result);
        System.out.println("Status breakdown:");
        System.out.printf("- Already valid: %d\n", statusCounts[0]);
        System.out.printf("- Phase corrected: %d\n", statusCounts[1]);
        System.out.printf("- Invalid CDS length: %d\n", statusCounts[2]);
        System.out.printf("- Uncorrectable: %d\n", statusCounts[3]);
    }

    /**
     * Count validation results by status
     */
    private static int[] countByStatus(GffCdsPhaseProcessor.ProcessingResult result) {
        // Each result adds one to the slot for its status, so the four slots sum to the number of
        // results that have one of these statuses.
        int[] counts = new int[4]; // [VALID, CORRECTED, INVALID_LENGTH, UNCORRECTABLE]

        for (ValidationResult vr : result.getValidationResults().values()) {
            switch (vr.getStatus()) {
                case VALID:
                    counts[0]++;
                    break;
                case CORRECTED:
                    counts[1]++;
                    break;
                case INVALID_LENGTH:
                    counts[2]++;
                    break;
                case UNCORRECTABLE:
                    counts[3]++;
                    break;
            }
        }

        return counts;
    }
}
