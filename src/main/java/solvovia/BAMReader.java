package solvovia;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads a BAM file with htsjdk: its header, the first records, and the records overlapping a
 * region when the file has an index (.bai next to it).
 */
public class BAMReader implements AutoCloseable {
    private static final Logger logger = Logger.getLogger(BAMReader.class.getName());

    private final String filePath;
    private final SamReader reader;

    public BAMReader(String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.isFile()) {
            throw new IOException("BAM file not found: " + filePath);
        }
        this.filePath = filePath;
        this.reader = SamReaderFactory.makeDefault()
                .validationStringency(ValidationStringency.LENIENT)
                .open(file);
    }

    public SAMFileHeader getHeader() {
        return reader.getFileHeader();
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isIndexed() {
        return reader.hasIndex();
    }

    /**
     * The first records of the file, at most max. One iteration at a time: workers started from
     * the window may call this while another call runs.
     */
    public synchronized List<BAMRecord> readRecords(int max) {
        try (SAMRecordIterator it = reader.iterator()) {
            return collect(it, max);
        }
    }

    /**
     * Records overlapping chr:start-end (1-based, inclusive), at most max.
     *
     * @throws IllegalArgumentException when the file has no index
     */
    public synchronized List<BAMRecord> queryRegion(String chr, int start, int end, int max) {
        if (!isIndexed()) {
            throw new IllegalArgumentException("BAM file is not indexed: " + filePath);
        }
        try (SAMRecordIterator it = reader.queryOverlapping(chr, start, end)) {
            return collect(it, max);
        }
    }

    private static List<BAMRecord> collect(SAMRecordIterator it, int max) {
        List<BAMRecord> records = new ArrayList<>();
        while (it.hasNext() && records.size() < max) {
            SAMRecord rec = it.next();
            records.add(new BAMRecord(rec));
        }
        return records;
    }

    @Override
    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not close " + filePath, e);
        }
    }
}
