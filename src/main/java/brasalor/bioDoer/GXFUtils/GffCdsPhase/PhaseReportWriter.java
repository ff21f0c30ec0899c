/*
 * Writes a plain-text report from phase-validation results. writeReport overwrites the target
 * file, then writes a header, status counts with percentages, and detail blocks for problematic
 * and then corrected transcripts. All of these go through one BufferedWriter that is passed down
 * to the private helpers. The static writeSummaryReport writes a separate tab-separated list of
 * problematic transcript IDs and needs no instance.
 */
package brasalor.bioDoer.GXFUtils.GffCdsPhase;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Utility class for writing phase correction reports
 * Generates detailed reports with statistics and problem descriptions
 */
public class PhaseReportWriter {
    
    private final File reportFile;
    
    /**
     * Constructor for PhaseReportWriter
     * 
     * @param reportFile File to write the detailed report
     */
    public PhaseReportWriter(File reportFile) {
        this.reportFile = reportFile;
    }
    
    /**
     * Write detailed phase correction report
     * 
     * @param validationResults Results from phase validation and correction
     * @throws IOException if file operations fail
     */
    public void writeReport(Map<String, ValidationResult> validationResults) throws IOException {
        // FileWriter truncates any existing file, and try-with-resources flushes and closes the
        // writer even if a helper throws partway through.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(reportFile))) {
            
            // Write header
            writeHeader(writer);
            
            // Write summary statistics
            writeSummaryStatistics(writer, validationResults);
            
            // Write detailed results
            writeDetailedResults(writer, validationResults);
        }
    }
    
    /**
     * Write report header
     */
    private void writeHeader(BufferedWriter writer) throws IOException {
        // A new formatter is built per call, and the timestamp uses the default time zone of the
        // running JVM.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        writer.write("# GFF3/GTF CDS Phase Correction Report\n");
        writer.write("# Generated on: " + dateFormat.format(new Date()) + "\n");
        writer.write("# Report File: " + reportFile.getAbsolutePath() + "\n");
        writer.write("\n");
    }
    
    /**
     * Write summary statistics
     */
    private void writeSummaryStatistics(BufferedWriter writer, Map<String, ValidationResult> results) throws IOException {
        writer.write("## Summary Statistics\n");
        writer.write("======================\n\n");
        
        int totalTranscripts = results.size();
        // Each count is a separate full pass over the results, turning each match into 1 and
        // summing.
        long validCount = results.values().stream().mapToLong(r -> r.isValid() ? 1 : 0).sum();
        long problematicCount = results.values().stream().mapToLong(r -> r.isProblematic() ? 1 : 0).sum();
        long correctedCount = results.values().stream().mapToLong(r -> r.getStatus() == ValidationResult.Status.CORRECTED ? 1 : 0).sum();
        long invalidLengthCount = results.values().stream().mapToLong(r -> r.getStatus() == ValidationResult.Status.INVALID_LENGTH ? 1 : 0).sum();
        long uncorrectableCount = results.values().stream().mapToLong(r -> r.getStatus() == ValidationResult.Status.UNCORRECTABLE ? 1 : 0).sum();
        
        writer.write(String.format("Total Transcripts Processed: %d\n", totalTranscripts));
        // E.g. 3 valid of 8 total prints "3 (37.50%)"; the zero check prints 0.00 for an empty map
        // instead of dividing by zero, and %% writes a literal percent sign.
        writer.write(String.format("Valid Transcripts: %d (%.2f%%)\n", validCount, 
                                  totalTranscripts == 0 ? 0.0 : 100.0 * validCount / totalTranscripts));
        writer.write(String.format("Problematic Transcripts: %d (%.2f%%)\n", problematicCount, 
                                  totalTranscripts == 0 ? 0.0 : 100.0 * problematicCount / totalTranscripts));
        writer.write("\n");
        writer.write("Breakdown by Status:\n");
        // This line is derived rather than counted: the isValid count minus the CORRECTED count.
        writer.write(String.format("- Valid (no changes needed): %d\n", validCount - correctedCount));
        writer.write(String.format("- Corrected (phase errors fixed): %d\n", correctedCount));
        writer.write(String.format("- Invalid Length (CDS length not divisible by 3): %d\n", invalidLengthCount));
        writer.write(String.format("- Uncorrectable (phase errors could not be fixed): %d\n", uncorrectableCount));
        writer.write("\n");
    }
    
    /**
     * Write detailed results for each transcript
     */
    private void writeDetailedResults(BufferedWriter writer, Map<String, ValidationResult> results) throws IOException {
        // The two sections filter the same map independently, so a result that passes both filters
        // is printed in both.
        writer.write("## Detailed Results\n");
        writer.write("===================\n\n");
        
        // Write problematic transcripts first
        writeProblematicTranscripts(writer, results);
        
        // Write corrected transcripts
        writeCorrectedTranscripts(writer, results);
    }
    
    /**
     * Write problematic transcripts section
     */
    private void writeProblematicTranscripts(BufferedWriter writer, Map<String, ValidationResult> results) throws IOException {
        writer.write("### Problematic Transcripts\n");
        writer.write("----------------------------\n\n");
        
        boolean foundProblematic = false;
        
        // Transcripts appear in the iteration order of the given map, which for a HashMap is not
        // file order.
        for (Map.Entry<String, ValidationResult> entry : results.entrySet()) {
            ValidationResult result = entry.getValue();
            
            if (result.isProblematic()) {
                foundProblematic = true;
                writeTranscriptDetails(writer, result);
                writer.write("\n");
            }
        }
        
        // The placeholder line keeps the section present even when it is empty.
        if (!foundProblematic) {
            writer.write("No problematic transcripts found.\n\n");
        }
    }
    
    /**
     * Write corrected transcripts section
     */
    private void writeCorrectedTranscripts(BufferedWriter writer, Map<String, ValidationResult> results) throws IOException {
        writer.write("### Corrected Transcripts\n");
        writer.write("-------------------------\n\n");
        
        boolean foundCorrected = false;
        
        // Selects by CORRECTED status alone, whatever isProblematic returns.
        for (Map.Entry<String, ValidationResult> entry : results.entrySet()) {
            ValidationResult result = entry.getValue();
            
            if (result.getStatus() == ValidationResult.Status.CORRECTED) {
                foundCorrected = true;
                writeTranscriptDetails(writer, result);
                writer.write("\n");
            }
        }
        
        if (!foundCorrected) {
            writer.write("No transcripts required phase corrections.\n\n");
        }
    }
    
    /**
     * Write valid transcripts section (summary only)
     */
    private void writeValidTranscripts(BufferedWriter writer, Map<String, ValidationResult> results) throws IOException {
        // Lists only status VALID, so CORRECTED transcripts are left out of this section, each
        // shown as one line with its total CDS length.
        writer.write("### Valid Transcripts (No Changes Needed)\n");
        writer.write("------------------------------------------\n\n");
        
        int validCount = 0;
        
        for (Map.Entry<String, ValidationResult> entry : results.entrySet()) {
            ValidationResult result = entry.getValue();
            
            if (result.getStatus() == ValidationResult.Status.VALID) {
                validCount++;
                writer.write(String.format("- %s (Total CDS Length: %d)\n", 
                                          result.getTranscriptId(), result.getTotalCdsLength()));
            }
        }
        
        // The zero case prints a message instead of a total line.
        if (validCount == 0) {
            writer.write("No transcripts were already valid without corrections.\n");
        } else {
            writer.write(String.format("\nTotal: %d valid transcripts\n", validCount));
        }
        
        writer.write("\n");
    }
    
    /**
     * Write detailed information for a single transcript
     */
    private void writeTranscriptDetails(BufferedWriter writer, ValidationResult result) throws IOException {
        // The status is printed as the result's description text, not as the enum name.
        writer.write(String.format("Transcript ID: %s\n", result.getTranscriptId()));
        writer.write(String.format("Status: %s\n", result.getStatusDescription()));
        writer.write(String.format("Total CDS Length: %d bp\n", result.getTotalCdsLength()));
        
        // Write problems if any
        if (!result.getProblems().isEmpty()) {
            // Problems and corrections are each printed only when their list is non-empty, one
            // entry per line with a two-space indent.
            writer.write("Problems Found:\n");
            for (String problem : result.getProblems()) {
                writer.write(String.format("  - %s\n", problem));
            }
        }
        
        // Write corrections if any
        if (!result.getCorrections().isEmpty()) {
            writer.write("Corrections Applied:\n");
            for (String correction : result.getCorrections()) {
                writer.write(String.format("  - %s\n", correction));
            }
        }
    }
    
    /**
     * Generate a simple summary file listing only problematic transcript IDs
     * 
     * @param validationResults Results from phase validation and correction
     * @param summaryFile File to write the summary
     * @throws IOException if file operations fail
     */
    public static void writeSummaryReport(Map<String, ValidationResult> validationResults, File summaryFile) throws IOException {
        // Independent of any instance; overwrites summaryFile and selects results with
        // isProblematic.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(summaryFile))) {
            writer.write("# Problematic Transcript IDs\n");
            writer.write("# One transcript ID per line\n");
            // The escaped backslash puts the two characters \t into this header text, while each
            // data row below uses a real tab between ID and description.
            writer.write("# Format: TranscriptID\\tProblemDescription\n\n");
            
            for (Map.Entry<String, ValidationResult> entry : validationResults.entrySet()) {
                ValidationResult result = entry.getValue();
                
                if (result.isProblematic()) {
                    // Each row holds the ID stored in the result itself, not the map key.
                    writer.write(String.format("%s\t%s\n", 
                                              result.getTranscriptId(), 
                                              result.getStatusDescription()));
                }
            }
        }
    }
}
