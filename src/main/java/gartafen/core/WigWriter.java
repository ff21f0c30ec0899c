/*
 * Writes per-chromosome coverage arrays as a wiggle text file, either plain or gzip-compressed.
 * writeWig picks the output stream from the compress flag or a ".gz" suffix on the path. Both
 * stream setups hand the same BufferedWriter to writeWigContent, which writes one track line and
 * then one variableStep block per CoverageData entry, in list order. Positions and spans are taken
 * from each entry's own window size.
 */
package gartafen.core;

import gartafen.core.CoverageCalculator.CoverageData;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

public class WigWriter {
    private final String outputPath;
    private final List<SAMSequenceRecord> chromosomes;
    private final int windowSize;
    private final String sampleName;
    private final boolean compress;
    
    public WigWriter(String outputPath, List<SAMSequenceRecord> chromosomes, int windowSize) {
        this(outputPath, chromosomes, windowSize, false);
    }
    
    public WigWriter(String outputPath, List<SAMSequenceRecord> chromosomes, int windowSize, boolean compress) {
        this.outputPath = outputPath;
        this.chromosomes = chromosomes;
        this.windowSize = windowSize;
        this.compress = compress;
        // The track name is the file name with one trailing extension removed, because the regex
        // is anchored at the end and the result is not scanned again: "sample.wig.gz" becomes
        // "sample.wig", and "sample.bw" becomes "sample". The match is case-sensitive, so
        // "sample.WIG" keeps its suffix.
        this.sampleName = new File(outputPath).getName().replaceAll("\\.(wig|bw|bigwig|gz)$", "");
    }
    
    /**
     * Writes coverage data to WIG file
     */
    public void writeWig(List<CoverageData> coverageData) throws IOException {
        // A path ending in ".gz" in any letter case is compressed even when the flag is false, so
        // a path can turn compression on but never off.
        if (compress || outputPath.toLowerCase().endsWith(".gz")) {
            writeCompressedWig(coverageData);
        } else {
            writeUncompressedWig(coverageData);
        }
    }
    
    private void writeUncompressedWig(List<CoverageData> coverageData) throws IOException {
        // FileWriter and the OutputStreamWriter below both encode with the platform default
        // charset.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputPath))) {
            writeWigContent(writer, coverageData);
        }
    }
    
    private void writeCompressedWig(List<CoverageData> coverageData) throws IOException {
        // Try-with-resources closes in reverse order: the writer flushes into the gzip stream,
        // which then writes its trailer before the file is closed.
        try (FileOutputStream fileOut = new FileOutputStream(outputPath);
             GZIPOutputStream gzipOut = new GZIPOutputStream(fileOut);
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(gzipOut))) {
            writeWigContent(writer, coverageData);
        }
    }
    
    private void writeWigContent(BufferedWriter writer, List<CoverageData> coverageData) throws IOException {
        // Write header - IGV compatible format
        String inputFileName = sampleName + ".bam";  // Add .bam extension for display
        writer.write(String.format("track type=wiggle_0 name=\"%s\" description=\"Coverage from %s\"\n",
            sampleName, inputFileName));
        
        // Write coverage data
        for (CoverageData data : coverageData) {
            String chromName = data.getChromosome();
            int winSize = data.getWindowSize();
            // The window size comes from each entry, so chromosomes can be binned differently
            // within one file.
            writeVariableStepData(writer, chromName, data.getValues(), winSize);
        }
    }
    
    
    /**
     * A chromosome whose values are all zero, negative or NaN gets no lines at all, not even its
     * declaration, because the header is written lazily at the first positive value.
     */
    private void writeVariableStepData(BufferedWriter writer, String chromName, double[] values, int winSize) throws IOException {
        // WIG format: Use variableStep with span parameter
        boolean headerWritten = false;
        
        for (int i = 0; i < values.length; i++) {
            if (values[i] > 0) {  // Only write non-zero values
                if (!headerWritten) {
                    // Write variableStep declaration with span
                    // The span parameter tells IGV how many bases this value represents
                    writer.write(String.format("variableStep chrom=%s span=%d\n", chromName, winSize));
                    headerWritten = true;
                }
                
                // Each line contains: position value
                // Position is 1-based
                writer.write(String.format(Locale.ROOT, "%d\t%.3f\n", (i * winSize + 1), values[i]));
            }
        }
    }
}
