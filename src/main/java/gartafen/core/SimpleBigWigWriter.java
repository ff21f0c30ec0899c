package gartafen.core;

import htsjdk.samtools.SAMSequenceRecord;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/**
 * Simple BigWig file writer that produces compressed WIG files
 * Note: This creates a .wig.gz file rather than a binary BigWig file.
 */
public class SimpleBigWigWriter {
    private final String outputPath;
    private final String sampleName;
    
    public SimpleBigWigWriter(String outputPath) {
        this.outputPath = outputPath;
        // Strips one trailing extension, case-sensitively, e.g. sample.wig.gz becomes sample,
        // while sample.BW stays unchanged.
        this.sampleName = new File(outputPath).getName().replaceAll("\\.(wig|bw|bigwig|wig\\.gz)$", "");
    }
    
    /**
     * Write coverage data as a compressed WIG file
     * @param allCoverageData list of coverage data for all chromosomes
     * @param sequences list of SAM sequence records
     * @throws IOException if file writing fails
     */
    public void writeBigWig(List<CoverageCalculator.CoverageData> allCoverageData, List<SAMSequenceRecord> sequences) throws IOException {
        // For example, out.bw becomes out.wig.gz. Any other name is kept as given but is still
        // gzip-compressed.
        String outputFile = outputPath.toLowerCase().endsWith(".wig.gz") ? 
                           outputPath : outputPath.replaceAll("\\.(bw|bigwig)$", ".wig.gz");
        
        // The gzip trailer is written only on close, so the try-with-resources block is needed for
        // a readable file.
        try (FileOutputStream fos = new FileOutputStream(outputFile);
             GZIPOutputStream gzos = new GZIPOutputStream(fos);
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(gzos))) {
            
            // Write WIG header - variableStep format
            writer.write(String.format("track type=wiggle_0 name=\"%s\" description=\"Coverage from %s\"\n", 
                sampleName, sampleName + ".bam"));
            
            for (CoverageCalculator.CoverageData data : allCoverageData) {
                writeVariableStep(writer, data.getChromosome(), data.getValues(), data.getWindowSize());
            }
        }
    }
    
    /**
     * Write data in variableStep format, skipping zero values
     */
    private void writeVariableStep(BufferedWriter writer, String chromosome, double[] values, int windowSize) throws IOException {
        boolean headerWritten = false;
        
        for (int i = 0; i < values.length; i++) {
            // Only write non-zero values for variableStep (sparse format)
            if (values[i] > 0.0) {
                if (!headerWritten) {
                    writer.write(String.format("variableStep chrom=%s span=%d\n", chromosome, windowSize));
                    headerWritten = true;
                }
                // Positions are 1-based window starts, e.g. window 3 of size 50 is written at 151.
                writer.write(String.format(Locale.ROOT, "%d\t%.3f\n", i * windowSize + 1, values[i]));
            }
        }
    }
}
