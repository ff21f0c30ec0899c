/*
 * Wraps an htsjdk SAMFileHeader and reads each value from it on request: format version, sort
 * order as text, total reference length, the sequence dictionary as name and length pairs or names
 * alone, and @PG and @RG records as one formatted line each.
 */
package solvovia;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMProgramRecord;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMSequenceRecord;
import java.util.ArrayList;
import java.util.List;

/**
 * The header of a BAM file: format version, sort order, sequence dictionary, @PG and @RG lines.
 */
public class BAMHeader {
    private final SAMFileHeader header;

    public BAMHeader(SAMFileHeader header) {
        this.header = header;
    }

    public String getVersion() {
        return header.getVersion();
    }

    public String getSortOrder() {
        // String.valueOf turns a missing sort order into the text null instead of throwing.
        return String.valueOf(header.getSortOrder());
    }

    public long getTotalGenomeSize() {
        // Sum of the lengths of all sequences in the dictionary.
        return header.getSequenceDictionary().getReferenceLength();
    }

    public List<ChromosomeInfo> getChromosomes() {
        List<ChromosomeInfo> list = new ArrayList<>();
        // Each call builds a new list in dictionary order, so changing it leaves the header
        // untouched.
        for (SAMSequenceRecord seq : header.getSequenceDictionary().getSequences()) {
            list.add(new ChromosomeInfo(seq.getSequenceName(), seq.getSequenceLength()));
        }
        return list;
    }

    public List<String> getChromosomeNames() {
        List<String> names = new ArrayList<>();
        for (SAMSequenceRecord seq : header.getSequenceDictionary().getSequences()) {
            names.add(seq.getSequenceName());
        }
        return names;
    }

    /** One line per @PG record. */
    public List<String> getProgramInfo() {
        List<String> lines = new ArrayList<>();
        for (SAMProgramRecord pg : header.getProgramRecords()) {
            // Absent fields appear as null through string concatenation, e.g. ID: pg1, Name: null,
            // Version: null, Command: null.
            lines.add("ID: " + pg.getId() + ", Name: " + pg.getProgramName() + ", Version: " + pg.getProgramVersion()
                    + ", Command: " + pg.getCommandLine());
        }
        return lines;
    }

    /** One line per @RG record. */
    public List<String> getReadGroupInfo() {
        List<String> lines = new ArrayList<>();
        for (SAMReadGroupRecord rg : header.getReadGroups()) {
            // Lines follow the header's read-group order, with absent fields printed as null.
            lines.add("ID: " + rg.getId() + ", Sample: " + rg.getSample() + ", Library: " + rg.getLibrary()
                    + ", Platform: " + rg.getPlatform());
        }
        return lines;
    }

    /** A sequence of the dictionary. */
    public static class ChromosomeInfo {
        private final String name;
        private final int length;

        public ChromosomeInfo(String name, int length) {
            this.name = name;
            this.length = length;
        }

        public String getName() {
            return name;
        }

        public int getLength() {
            return length;
        }
    }
}
