package org.obnelix.gui.api;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.obnelix.DiffAnalysis;
import org.obnelix.gui.models.AnalysisResult;
import org.obnelix.gui.models.ComparisonPair;
import org.obnelix.gui.models.CountMatrixData;
import org.obnelix.gui.models.SampleGroup;

/**
 * API wrapper for DiffAnalysis. Bridges GUI data structures to the existing
 * DiffAnalysis.runAnalysis(String, String, String, String, boolean, String) method.
 */
public class DiffAnalysisAPI {

    /**
     * Progress callback interface for reporting analysis progress.
     */
    public interface ProgressCallback {
        void onProgress(int percentage, String message);
        void onLog(String message);
        void onComplete(List<AnalysisResult> results);
        void onError(Exception e);
    }

    private ProgressCallback progressCallback;
    /**
     * Volatile so that a cancel() call from another thread is seen by the loop that collects
     * results.
     */
    private volatile boolean cancelled = false;
    private int minRowSum = 10;
    private double padjCutoff = 0.01;
    private double log2FCCutoff = 1.0;

    public DiffAnalysisAPI(ProgressCallback callback) {
        this.progressCallback = callback;
    }

    /**
     * Run differential expression analysis through GUI data structures.
     *
     * @param countMatrix GUI count matrix data
     * @param groups List of sample groups with assigned samples
     * @param comparisons List of comparison pairs (control vs treatment)
     * @param outputDir Directory where result files will be written
     * @param refAtFirst Reference-first flag passed through to DiffAnalysis
     * @throws Exception If analysis fails
     */
    public void runAnalysis(
        CountMatrixData countMatrix,
        List<SampleGroup> groups,
        List<ComparisonPair> comparisons,
        File outputDir,
        boolean refAtFirst
    ) throws Exception {

        // Reset at the start so a cancel from an earlier run on the same instance does not stop
        // this one.
        cancelled = false;
        List<AnalysisResult> results = new ArrayList<>();
        File tempDir = null;

        // Any failure, including a validation failure, goes to onError first and is then rethrown
        // to the caller.
        try {
            // Step 1: Validate inputs
            reportProgress(5, "Validating inputs...");
            validateInputs(countMatrix, groups, comparisons);

            // Step 2: Create temporary files from GUI model
            reportProgress(10, "Creating temporary files...");
            // Each run gets its own directory, so the fixed input file names below cannot clash
            // between runs.
            tempDir = createTempDirectory();
            File countMatrixFile = new File(tempDir, "counts.csv");
            File sampleInfoFile = new File(tempDir, "sample.info");
            File compInfoFile = new File(tempDir, "comp.info");

            reportProgress(20, "Writing count matrix...");
            writeCountMatrix(countMatrix, countMatrixFile);

            reportProgress(30, "Writing sample metadata...");
            writeSampleInfo(groups, sampleInfoFile);

            reportProgress(35, "Writing comparison configuration...");
            writeCompInfo(comparisons, compInfoFile);

            // Step 3: Call existing DiffAnalysis logic
            reportProgress(40, "Starting ObneLix analysis...");

            DiffAnalysis analysis = new DiffAnalysis();
            analysis.setThresholds(minRowSum, padjCutoff, log2FCCutoff);

            // Create a custom PrintStream that captures output
            ByteArrayOutputStream logStream = new ByteArrayOutputStream();
            PrintStream originalOut = System.out;
            // The tee sends each byte to the console as before and also copies it into logStream.
            PrintStream logPrintStream = new PrintStream(new TeeOutputStream(originalOut, logStream));

            // Temporarily replace System.out to capture log messages
            System.setOut(logPrintStream);

            // System.out is global to the JVM, so output from other threads during the run also
            // passes through the tee. The finally block restores the original stream even when the
            // analysis throws.
            try {
                analysis.runAnalysis(
                    countMatrixFile.getAbsolutePath(),
                    sampleInfoFile.getAbsolutePath(),
                    compInfoFile.getAbsolutePath(),
                    ",",  // sep - always CSV for GUI
                    refAtFirst,
                    outputDir.getAbsolutePath()
                );
            } finally {
                // Restore original System.out
                System.setOut(originalOut);
                logPrintStream.flush();
                if (progressCallback != null && logStream.size() > 0) {
                    progressCallback.onLog(logStream.toString());
                }
            }

            reportProgress(90, "Collecting results...");

            // Step 4: Collect result files and metadata
            for (ComparisonPair comp : comparisons) {
                // Cancellation is checked only between comparisons here. A cancelled run still
                // reports 95 and 100 percent, but it skips onComplete.
                if (cancelled) break;

                // These names must match what DiffAnalysis writes. A comparison named N is read
                // from N_results.all.xls and N_results.padj01.logFC2.xls in outputDir.
                String compName = comp.getComparisonName();

                // Find result files
                File allResultsFile = new File(outputDir, compName + "_results.all.xls");
                File filteredResultsFile = new File(outputDir, compName + "_results.padj01.logFC2.xls");

                // If either file is missing for any comparison, the whole run fails and none of
                // the results collected so far are delivered.
                if (!allResultsFile.exists()) {
                    throw new IOException("Result file not found: " + allResultsFile.getAbsolutePath());
                }
                if (!filteredResultsFile.exists()) {
                    throw new IOException("Filtered result file not found: " + filteredResultsFile.getAbsolutePath());
                }

                AnalysisResult result = new AnalysisResult(compName);
                result.setAllResultsFile(allResultsFile);
                result.setFilteredResultsFile(filteredResultsFile);

                // Parse statistics from filtered results
                parseResultStats(filteredResultsFile, result);
                // The total is every gene tested, i.e. the data lines of the full table.
                try (java.util.stream.Stream<String> lines = java.nio.file.Files.lines(allResultsFile.toPath())) {
                    result.setTotalGenes((int) lines.count() - 1);
                }

                results.add(result);
            }

            reportProgress(95, "Cleaning up...");
            // Step 5: Clean up temporary files
            deleteTempDirectory(tempDir);

            reportProgress(100, "Analysis complete!");

            if (progressCallback != null && !cancelled) {
                progressCallback.onComplete(results);
            }

        } catch (Exception e) {
            if (tempDir != null) {
                deleteTempDirectory(tempDir);
            }
            if (progressCallback != null) {
                progressCallback.onError(e);
            }
            // Rethrown after onError so a caller without a callback still sees the failure.
            throw e;
        }
    }

    /**
     * Gene filter and significance cut-offs handed to DiffAnalysis (defaults 10, 0.01, 1.0).
     */
    public void setThresholds(int minRowSum, double padjCutoff, double log2FCCutoff) {
        this.minRowSum = minRowSum;
        this.padjCutoff = padjCutoff;
        this.log2FCCutoff = log2FCCutoff;
    }

    /**
     * Cancel the running analysis.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Checks only for null and empty inputs. Sample membership and the group names used in
     * comparisons are not checked here.
     */
    private void validateInputs(
        CountMatrixData countMatrix,
        List<SampleGroup> groups,
        List<ComparisonPair> comparisons
    ) throws Exception {

        if (countMatrix == null) {
            throw new IllegalArgumentException("Count matrix is null");
        }

        if (groups == null || groups.isEmpty()) {
            throw new IllegalArgumentException("No sample groups defined");
        }

        if (comparisons == null || comparisons.isEmpty()) {
            throw new IllegalArgumentException("No comparisons defined");
        }
    }

    /**
     * createTempFile reserves a unique name. Deleting that file and calling mkdirs turns the same
     * name into a directory.
     */
    private File createTempDirectory() throws IOException {
        File tempDir = File.createTempFile("obnelix_gui_", "_tmp");
        tempDir.delete();
        tempDir.mkdirs();
        return tempDir;
    }

    /**
     * Writes a header of gene_id followed by the sample IDs. Values are unquoted, so IDs must not
     * contain a comma. Example: samples S1,S2 and gene G with counts 5 and 0 give the row "G,5,0".
     */
    private void writeCountMatrix(CountMatrixData countMatrix, File file) throws IOException {
        try (PrintWriter writer = new PrintWriter(file)) {
            // Write header
            writer.print("gene_id");
            for (String sampleId : countMatrix.getSampleIds()) {
                writer.print("," + sampleId);
            }
            writer.println();

            // Write data rows
            for (int i = 0; i < countMatrix.getGeneIds().size(); i++) {
                writer.print(countMatrix.getGeneIds().get(i));
                for (int j = 0; j < countMatrix.getSampleIds().size(); j++) {
                    writer.print("," + countMatrix.getCount(i, j));
                }
                writer.println();
            }
        }
    }

    /**
     * Writes one tab-separated line per sample: the sample ID, the literal "flag", then the group
     * name. A sample listed in two groups produces two lines.
     */
    private void writeSampleInfo(List<SampleGroup> groups, File file) throws IOException {
        try (PrintWriter writer = new PrintWriter(file)) {
            // Write sample metadata (sampleId, type, group)
            for (SampleGroup group : groups) {
                for (String sampleId : group.getSamples()) {
                    writer.println(sampleId + "\tflag\t" + group.getName());
                }
            }
        }
    }

    /**
     * Writes one line per comparison, with the control group name, a tab, and the treatment group
     * name.
     */
    private void writeCompInfo(List<ComparisonPair> comparisons, File file) throws IOException {
        try (PrintWriter writer = new PrintWriter(file)) {
            // Write comparison pairs (ctrl_group test_group)
            for (ComparisonPair comp : comparisons) {
                writer.println(comp.getControl() + "\t" + comp.getTreatment());
            }
        }
    }

    /**
     * The first line is skipped as a header. Every later line is counted as significant, even when
     * its fold change cannot be parsed. A fold change of exactly 0 counts as neither up nor down.
     */
    private void parseResultStats(File filteredResultsFile, AnalysisResult result) throws IOException {
        // Parse significant genes count from result file
        if (!filteredResultsFile.exists()) {
            result.setTotalGenes(0);
            result.setSignificantGenes(0);
            return;
        }

        int totalCount = 0;
        int upCount = 0;
        int downCount = 0;

        try (BufferedReader br = new BufferedReader(new FileReader(filteredResultsFile))) {
            String line = br.readLine(); // Skip header

            while ((line = br.readLine()) != null) {
                totalCount++;
                // Parse fold change direction from the third tab-delimited column
                String[] parts = line.split("\t");
                // Column index 2 is read as log2 fold change. Lines with fewer than three columns
                // still count toward the total.
                if (parts.length >= 3) {
                    try {
                        double log2FC = Double.parseDouble(parts[2]);
                        if (log2FC > 0) {
                            upCount++;
                        } else if (log2FC < 0) {
                            downCount++;
                        }
                    } catch (NumberFormatException e) {
                        // Skip lines with invalid numbers
                    }
                }
            }
        }

        result.setTotalGenes(totalCount);
        result.setSignificantGenes(totalCount);
        result.setUpregulatedGenes(upCount);
        result.setDownregulatedGenes(downCount);
    }

    private void copyFile(File source, File dest) throws IOException {
        try (FileInputStream fis = new FileInputStream(source);
             FileOutputStream fos = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
            }
        }
    }

    /**
     * Only the direct children are removed. Return values from delete are ignored, so a file that
     * cannot be removed leaves the directory in place.
     */
    private void deleteTempDirectory(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            dir.delete();
        }
    }

    private void reportProgress(int percentage, String message) {
        if (progressCallback != null) {
            progressCallback.onProgress(percentage, message);
        }
    }

    /**
     * TeeOutputStream splits output to two streams (console and buffer).
     */
    private static class TeeOutputStream extends OutputStream {
        private OutputStream first;
        private OutputStream second;

        public TeeOutputStream(OutputStream first, OutputStream second) {
            this.first = first;
            this.second = second;
        }

        /**
         * Bytes go to the first stream and then the second. Closing the tee closes both, including
         * the wrapped console stream.
         */
        @Override
        public void write(int b) throws IOException {
            first.write(b);
            second.write(b);
        }

        @Override
        public void flush() throws IOException {
            first.flush();
            second.flush();
        }

        @Override
        public void close() throws IOException {
            first.close();
            second.close();
        }
    }
}
