package gartafen.core;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.CloseableIterator;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * BAM file processor with resource management
 */
public class BamProcessor {
    /**
     * Lifecycle: the constructor checks the file exists, initialize opens the reader, then queries
     * run, then close. Query methods throw IllegalStateException before initialize.
     */
    private final File bamFile;
    private SamReader reader;
    private SAMFileHeader header;

    public BamProcessor(String bamFilePath) {
        this.bamFile = new File(bamFilePath);
        if (!bamFile.exists()) {
            throw new IllegalArgumentException("BAM file does not exist: " + bamFilePath);
        }
    }

    /**
     * Initialize the BAM reader and header
     */
    public void initialize() throws IOException {
        // Open BAM file with lenient validation
        reader = SamReaderFactory.makeDefault()
                .validationStringency(ValidationStringency.LENIENT)
                .open(bamFile);

        // The header is read once here. getHeader, getSequences and queryChromosome rely on it and
        // have nothing to return before initialize.
        header = reader.getFileHeader();
        
        // Check if BAM file is indexed and sorted
        if (!reader.hasIndex()) {
            // These are warnings only, and processing continues. Sort order is checked only when
            // there is no index.
            System.out.println("Warning: BAM file is not indexed. Processing will be slower and chromosome-specific queries will not be available.");
            
            // Check if file is sorted when no index is available
            if (header.getSortOrder() != SAMFileHeader.SortOrder.coordinate) {
                System.out.println("Warning: BAM file is not coordinate-sorted. This may cause issues with coverage calculation.");
            }
        }
    }
    
    /**
     * Check BAM file status using a separate, temporary reader
     * @return BamFileStatus with detailed information
     */
    public BamFileStatus checkBamFileStatus() throws IOException {
        // Open BAM file to check header info
        try (SamReader checkReader = SamReaderFactory.makeDefault()
                .validationStringency(ValidationStringency.LENIENT)
                .open(bamFile)) {
            
            // Uses its own reader, closed by try-with-resources. It therefore works before
            // initialize and leaves the main reader untouched.
            SAMFileHeader checkHeader = checkReader.getFileHeader();
            
            boolean isIndexed = checkReader.hasIndex();
            boolean isSorted = checkHeader.getSortOrder() == SAMFileHeader.SortOrder.coordinate;
            
            return new BamFileStatus(isIndexed, isSorted);
        }
    }
    
    /**
     * BAM file status information
     */
    public static class BamFileStatus {
        private final boolean indexed;
        private final boolean sorted;
        
        public BamFileStatus(boolean indexed, boolean sorted) {
            this.indexed = indexed;
            this.sorted = sorted;
        }
        
        public boolean isIndexed() { return indexed; }
        public boolean isSorted() { return sorted; }
        
        public boolean hasWarnings() {
            return !indexed || !sorted;
        }
        
        public String getWarningMessage() {
            // Returns null when there is nothing to report. The text ends in a yes/no question
            // meant for a confirmation prompt.
            if (!hasWarnings()) return null;
            
            StringBuilder msg = new StringBuilder();
            msg.append("BAM file has the following issues:\n\n");
            
            if (!indexed) {
                msg.append("* File is not indexed - processing will be very slow\n");
            }
            if (!sorted) {
                msg.append("* File is not coordinate-sorted - may cause processing failures or inaccurate results\n");
            }
            
            msg.append("\nProcessing large BAM files may take a very long time (hours).\n");
            msg.append("It is recommended to sort and index the BAM file first.\n\n");
            msg.append("Do you want to continue processing?");
            
            return msg.toString();
        }
    }

    /**
     * Get the SAM file header
     */
    public SAMFileHeader getHeader() {
        return header;
    }

    /**
     * Get all sequence records (chromosomes) from the BAM header
     */
    public List<SAMSequenceRecord> getSequences() {
        return header.getSequenceDictionary().getSequences();
    }

    /**
     * Get an iterator for all reads overlapping a specific genomic region
     * @param chromosome chromosome name
     * @param start start position (1-based)
     * @param end end position (1-based)
     * @return iterator over matching SAM records
     */
    public CloseableIterator<SAMRecord> queryRegion(String chromosome, int start, int end) {
        if (reader == null) {
            throw new IllegalStateException("BamProcessor not initialized. Call initialize() first.");
        }
        
        // Start and end are 1-based and inclusive. With contained=false the index returns every
        // overlapping read. Without an index, each call scans the whole file from the start.
        if (reader.hasIndex()) {
            // Use indexed query for better performance
            return reader.query(chromosome, start, end, false);
        } else {
            // Fallback to iteration and filtering
            return new FilteringIterator(reader.iterator(), chromosome, start, end);
        }
    }

    /**
     * Get all reads for a specific chromosome
     * @param chromosome chromosome name
     * @return iterator over matching SAM records
     */
    public CloseableIterator<SAMRecord> queryChromosome(String chromosome) {
        if (reader == null) {
            throw new IllegalStateException("BamProcessor not initialized. Call initialize() first.");
        }
        
        SAMSequenceRecord seqRecord = header.getSequence(chromosome);
        if (seqRecord == null) {
            throw new IllegalArgumentException("Chromosome not found in BAM header: " + chromosome);
        }
        
        int chromLength = seqRecord.getSequenceLength();
        
        // htsjdk allows one open iterator per reader, so the caller must close this one before the
        // next query. Without an index, a loop over all chromosomes reads the whole file once per
        // chromosome.
        if (reader.hasIndex()) {
            // Use indexed query for better performance
            return reader.query(chromosome, 1, chromLength, false);
        } else {
            // Fallback to iteration and filtering
            return new FilteringIterator(reader.iterator(), chromosome);
        }
    }

    /**
     * Get an iterator for all reads in the BAM file
     * Note: This can be slow for large files - prefer chromosome-specific queries when possible
     * @return iterator over all SAM records
     */
    public Iterator<SAMRecord> getAllReads() {
        if (reader == null) {
            throw new IllegalStateException("BamProcessor not initialized. Call initialize() first.");
        }
        // The returned iterator must be closed before another query on this reader, although its
        // declared type does not show close.
        return reader.iterator();
    }

    /**
     * Get the total number of aligned reads in the BAM file by scanning all records
     * @return number of mapped reads
     */
    public long getAlignedReadCount() {
        if (reader == null) {
            throw new IllegalStateException("BamProcessor not initialized. Call initialize() first.");
        }
        
        long count = 0;
        
        // try-with-resources closes the scan so that later queries can open their own iterator.
        try (CloseableIterator<SAMRecord> iterator = reader.iterator()) {
            while (iterator.hasNext()) {
                SAMRecord record = iterator.next();
                if (!record.getReadUnmappedFlag()) {
                    count++;
                }
            }
        }
        
        return count;
    }

    /**
     * Close the BAM reader and release resources
     */
    public void close() throws IOException {
        if (reader != null) {
            reader.close();
        }
    }

    /**
     * Filter SAM records for valid alignments used in coverage calculation
     * @param record the SAM record to evaluate
     * @return true if the record should be included in coverage calculation
     */
    public boolean isValidAlignment(SAMRecord record) {
        // Accepts mapping quality 1 to 9, which the coverage calculator's own filter rejects.
        return !record.getReadUnmappedFlag() &&     // Must be mapped
               !record.isSecondaryOrSupplementary() && // Exclude secondary/supplementary alignments
               record.getMappingQuality() > 0;       // Must have positive mapping quality
    }

    /**
     * Simple iterator that filters records by chromosome and position
     */
    private static class FilteringIterator implements CloseableIterator<SAMRecord> {
        /**
         * Looks one record ahead: nextRecord holds the next match, or null at the end. The
         * constructor already reads from the base iterator to fill it.
         */
        private final Iterator<SAMRecord> baseIterator;
        private final String targetChromosome;
        private final int startPos;
        private final int endPos;
        private SAMRecord nextRecord = null;

        public FilteringIterator(Iterator<SAMRecord> baseIterator, String chromosome) {
            // Passing -1 for both bounds turns off the position test, leaving only the mapped-flag
            // and chromosome tests.
            this(baseIterator, chromosome, -1, -1);
        }

        public FilteringIterator(Iterator<SAMRecord> baseIterator, String chromosome, 
                               int start, int end) {
            this.baseIterator = baseIterator;
            this.targetChromosome = chromosome;
            this.startPos = start;
            this.endPos = end;
            advance();
        }

        private void advance() {
            nextRecord = null;
            while (baseIterator.hasNext()) {
                SAMRecord record = baseIterator.next();
                // Sort order is not assumed, so records after the target chromosome are still read
                // to the end of the file.
                if (!record.getReadUnmappedFlag() && 
                    targetChromosome.equals(record.getReferenceName())) {
                    
                    // The range applies only when both bounds are non-negative.
                    if (startPos >= 0 && endPos >= 0) {
                        // Check if record overlaps the specified region
                        int readStart = record.getAlignmentStart();
                        int readEnd = record.getAlignmentEnd();
                        // The overlap test is inclusive. For region 1000-2000, a read at 990-1000
                        // is kept and a read at 2001-2100 is dropped.
                        if (readEnd < startPos || readStart > endPos) {
                            continue;
                        }
                    }
                    
                    nextRecord = record;
                    break;
                }
            }
        }

        @Override
        public boolean hasNext() {
            return nextRecord != null;
        }

        @Override
        public SAMRecord next() {
            if (nextRecord == null) {
                throw new NoSuchElementException();
            }
            SAMRecord result = nextRecord;
            advance();
            return result;
        }

        @Override
        public void close() {
            // Errors are printed, not thrown, so a close inside a finally block cannot hide an
            // earlier exception.
            if (baseIterator instanceof CloseableIterator) {
                try {
                    ((CloseableIterator<SAMRecord>) baseIterator).close();
                } catch (Exception e) {
                    // Log warning but don't throw
                    System.err.println("Warning: Error closing iterator: " + e.getMessage());
                }
            }
        }
    }
}
