/*
 * Sorts alignments by passing every record of inFile to an htsjdk writer whose header declares the
 * wanted sort order, so the writer does the sorting. inFile and outFile must be set before
 * process. so defaults to coordinate, and tmpDir only matters when it is set.
 */
package brasalor.bioIO.HTSData.SAMBAM.Utils;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import java.io.File;
import java.io.IOException;

/**
 * Sorts a SAM/BAM file (output format from the out file's extension) in the given sort order,
 * spilling to the temporary directory when needed.
 */
public class SAMBAMSorter {

    private File inFile;
    private File outFile;
    private SAMFileHeader.SortOrder so = SAMFileHeader.SortOrder.coordinate;
    private File tmpDir;

    public void setInFile(File inFile) {
        this.inFile = inFile;
    }

    public void setOutFile(File outFile) {
        this.outFile = outFile;
    }

    public void setSo(SAMFileHeader.SortOrder so) {
        this.so = so;
    }

    public void setTmpDir(File tmpDir) {
        this.tmpDir = tmpDir;
    }

    public void process() throws IOException {
        try (SamReader reader = SamReaderFactory.makeDefault().open(inFile)) {
            // The header is cloned so that setting the sort order does not change the reader's own
            // header.
            SAMFileHeader header = reader.getFileHeader().clone();
            header.setSortOrder(so);
            SAMFileWriterFactory factory = new SAMFileWriterFactory();
            if (tmpDir != null) {
                factory.setTempDirectory(tmpDir);
            }
            // presorted is false, so the writer sorts the records itself and spills to the
            // temporary directory when needed. No reference file is given. The output format comes
            // from outFile's extension, and the sorted output is complete only once the writer is
            // closed.
            try (SAMFileWriter writer = factory.makeWriter(header, false, outFile, null)) {
                for (SAMRecord rec : reader) {
                    writer.addAlignment(rec);
                }
            }
        }
    }
}
