package gartafen.core;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.util.CloseableIterator;

import java.util.Arrays;

/**
 * Coverage calculator with windowing and normalization
 */
public class CoverageCalculator {
    
    public enum NormalizationMethod {
        RAW_COUNT,    // No normalization
        RPKM,         // Reads Per Kilobase per Million mapped reads
        CPM           // Counts Per Million mapped reads
    }
    
    /**
     * Keeps the given array itself, not a copy, so changes made through getValues are visible to
     * every holder. Index i is window i, starting at base i*windowSize+1.
     */
    public static class CoverageData {
        private final String chromosome;
        private final double[] values;
        private final int windowSize;
        
        public CoverageData(String chromosome, double[] values, int windowSize) {
            this.chromosome = chromosome;
            this.values = values;
            this.windowSize = windowSize;
        }
        
        public String getChromosome() { return chromosome; }
        public double[] getValues() { return values; }
        public int getWindowSize() { return windowSize; }
        public int getLength() { return values.length; }
        
        public double getValueAt(int position) {
            // position is a window index. Out-of-range indexes return 0.0 instead of throwing.
            if (position < 0 || position >= values.length) return 0.0;
            return values[position];
        }
        
        public double getMaxValue() {
            return values.length == 0 ? 0.0 : 
                   Arrays.stream(values).max().orElse(0.0);
        }
        
        public double getMeanValue() {
            return values.length == 0 ? 0.0 : 
                   Arrays.stream(values).average().orElse(0.0);
        }
    }
    
    private final NormalizationMethod normMethod;
    private final int windowSize;
    private final long totalMappedReads;
    
    /**
     * totalMappedReads divides the CPM and RPKM factor. With 0 the factor is infinite, so zero
     * windows become NaN and all others Infinity.
     */
    public CoverageCalculator(NormalizationMethod normMethod, int windowSize, long totalMappedReads) {
        this.normMethod = normMethod;
        this.windowSize = windowSize;
        this.totalMappedReads = totalMappedReads;
    }
    
    public CoverageCalculator(NormalizationMethod normMethod, int windowSize) {
        this(normMethod, windowSize, 1);
    }
    
    /**
     * Calculate coverage data for a chromosome from SAM records
     * @param reads iterator over SAM records for this chromosome
     * @param chromosome chromosome name
     * @param chromosomeLength length of the chromosome
     * @return CoverageData object
     */
    public CoverageData calculateCoverage(CloseableIterator<SAMRecord> reads, String chromosome, int chromosomeLength) {
        // Per-base read counts
        int[] coverage = new int[chromosomeLength];
        
        // The per-base array holds one int per base, so a 250,000,000 bp sequence needs about 1 GB
        // before windowing.
        int processedReads = 0;
        
        try {
            while (reads.hasNext()) {
                SAMRecord record = reads.next();
                
                // Skip reads that should not contribute to coverage
                if (!isValidForCoverage(record)) continue;
                
                addReadCoverage(record, coverage, chromosomeLength);
                processedReads++;
            }
        } finally {
            // Ensure iterator is closed
            try {
                // Closing in finally frees the shared reader even if a read throws, so the next
                // chromosome can be queried.
                reads.close();
            } catch (Exception e) {
                // Log warning but continue processing
                System.err.println("Warning: Error closing iterator: " + e.getMessage());
            }
        }
        
        // Apply windowing to reduce resolution
        double[] windowedCoverage = applyWindowing(coverage, windowSize);
        
        // Apply normalization
        double[] normalizedCoverage = applyNormalization(windowedCoverage, chromosome, processedReads);
        
        return new CoverageData(chromosome, normalizedCoverage, windowSize);
    }
    
    /**
     * Validation check for coverage calculation
     */
    private boolean isValidForCoverage(SAMRecord record) {
        // Stricter than the read count used for CPM and RPKM, which also includes duplicates,
        // secondary alignments and reads with mapping quality below 10.
        return !record.getReadUnmappedFlag() &&
               !record.isSecondaryOrSupplementary() &&
               record.getMappingQuality() >= 10 && // Skip very low quality reads
               !record.getDuplicateReadFlag(); // Skip duplicates to avoid overcounting
    }
    
    /**
     * Apply windowing to reduce resolution by averaging each window
     */
    private double[] applyWindowing(int[] coverage, int windowSize) {
        // A window of 1 or less keeps per-base values. This branch also avoids dividing by a zero
        // or negative window.
        if (windowSize <= 1) {
            // Convert int array to double array
            double[] result = new double[coverage.length];
            for (int i = 0; i < coverage.length; i++) {
                result[i] = coverage[i];
            }
            return result;
        }
        
        // Ceiling division. For a length of 1050 and a window of 100 there are 11 windows, and the
        // last one averages over 50 bases, not 100.
        int numWindows = (coverage.length + windowSize - 1) / windowSize;
        double[] windowedCoverage = new double[numWindows];
        
        for (int i = 0; i < numWindows; i++) {
            int start = i * windowSize;
            int end = Math.min(start + windowSize, coverage.length);
            
            double sum = 0.0;
            for (int j = start; j < end; j++) {
                sum += coverage[j];
            }
            windowedCoverage[i] = sum / (end - start);
        }
        
        return windowedCoverage;
    }
    
    /**
     * Add coverage from a single read
     * @param record SAM record
     * @param coverage coverage array to update
     * @param chromosomeLength length of chromosome for bounds checking
     */
    private void addReadCoverage(SAMRecord record, int[] coverage, int chromosomeLength) {
        Cigar cigar = record.getCigar();
        // Without a CIGAR, the alignment start and end are clamped to the chromosome and every
        // base between them counts.
        if (cigar == null) {
            // Simple case: no CIGAR string
            int start = Math.max(0, record.getAlignmentStart() - 1);
            int end = Math.min(chromosomeLength - 1, record.getAlignmentEnd() - 1);
            for (int i = start; i <= end; i++) {
                coverage[i]++;
            }
            return;
        }
        
        // Bases outside 0 to chromosomeLength-1 are skipped rather than throwing.
        int position = record.getAlignmentStart() - 1; // Convert to 0-based
        
        for (CigarElement cigarElement : cigar.getCigarElements()) {
            CigarOperator operator = cigarElement.getOperator();
            int length = cigarElement.getLength();
            
            switch (operator) {
                case M:  // Match or mismatch
                case EQ: // Sequence match
                case X:  // Sequence mismatch
                    for (int i = 0; i < length; i++) {
                        int pos = position + i;
                        if (pos >= 0 && pos < chromosomeLength) {
                            coverage[pos]++;
                        }
                    }
                    position += length;
                    break;
                // These advance along the reference without adding depth, so spliced gaps and
                // deletions show no coverage.
                case N:  // Skipped region from the reference
                case D:  // Deletion from the reference
                    position += length;
                    break;
                // These consume no reference bases, so the position stays where it is.
                case I:  // Insertion to the reference
                case S:  // Soft clipping
                case H:  // Hard clipping
                case P:  // Padding
                    // Do not advance position
                    break;
                default:
                    // For other operators, consume reference bases if they do
                    if (operator.consumesReferenceBases()) {
                        position += length;
                    }
                    break;
            }
        }
    }
    
    /**
     * Apply normalization to coverage values
     * @param coverage raw coverage values
     * @param chromosome chromosome name
     * @param readCount number of reads counted for this chromosome
     * @return normalized coverage values
     */
    private double[] applyNormalization(double[] coverage, String chromosome, int readCount) {
        double[] normalized = new double[coverage.length];
        
        switch (normMethod) {
            // Returns the input array itself, and the array allocated above is discarded.
            case RAW_COUNT:
                // No normalization - return the array unchanged
                return coverage;
                
            // For example, 20,000,000 mapped reads gives a factor of 0.05, so a mean depth of 40
            // becomes 2.0.
            case CPM: {
                // Counts per Million mapped reads
                double cpmFactor = 1_000_000.0 / totalMappedReads;
                for (int i = 0; i < coverage.length; i++) {
                    normalized[i] = coverage[i] * cpmFactor;
                }
                break;
            }
                
            // For example, 20,000,000 reads and a window of 50 give 0.05 * 20 = 1.0. With a window
            // of 1000 the result equals CPM.
            case RPKM: {
                // Reads Per Kilobase per Million mapped reads, scaled by window size
                double rpkmFactor = (1_000_000.0 / totalMappedReads) * (1000.0 / windowSize);
                for (int i = 0; i < coverage.length; i++) {
                    normalized[i] = coverage[i] * rpkmFactor;
                }
                break;
            }
                
            default:
                return coverage;
        }
        
        return normalized;
    }
}
