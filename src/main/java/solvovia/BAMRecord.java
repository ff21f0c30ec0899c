/*
 * Wraps an htsjdk SAMRecord and exposes its fields as values ready to display. Plain getters pass
 * straight through to the record, while strand, pair role and position are turned into short text.
 * toString joins those texts into one summary line.
 */
package solvovia;

import htsjdk.samtools.SAMRecord;

/**
 * One alignment record of a BAM file, in the form the viewer shows it.
 */
public class BAMRecord {
    private final SAMRecord record;

    public BAMRecord(SAMRecord record) {
        this.record = record;
    }

    public String getReadName() {
        return record.getReadName();
    }

    public String getChromosome() {
        return record.getReferenceName();
    }

    public boolean isUnmapped() {
        return record.getReadUnmappedFlag();
    }

    public int getAlignmentStart() {
        return record.getAlignmentStart();
    }

    public int getAlignmentEnd() {
        return record.getAlignmentEnd();
    }

    public int getMappingQuality() {
        return record.getMappingQuality();
    }

    public String getCigarString() {
        return record.getCigarString();
    }

    /** "+" or "-" for the read strand. */
    public String getStrandInfo() {
        return record.getReadNegativeStrandFlag() ? "-" : "+";
    }

    /** "Single", or the mate role and whether the pair is properly aligned. */
    public String getPairInfo() {
        if (!record.getReadPairedFlag()) {
            return "Single";
        }
        // A paired read with both the first-of-pair and second-of-pair flags clear is labelled
        // "Paired"; for example, the second mate of a proper pair gives "Second (proper)".
        String role = record.getFirstOfPairFlag() ? "First" : record.getSecondOfPairFlag() ? "Second" : "Paired";
        return role + (record.getProperPairFlag() ? " (proper)" : "");
    }

    public int getFlags() {
        return record.getFlags();
    }

    public int getInsertSize() {
        return record.getInferredInsertSize();
    }

    /** chr:start-end, or "unmapped". */
    public String getFormattedPosition() {
        // The unmapped check comes first, so an unmapped read never shows a chromosome and
        // coordinates; a mapped read gives, for example, chr1:100-250.
        return isUnmapped() ? "unmapped" : getChromosome() + ":" + getAlignmentStart() + "-" + getAlignmentEnd();
    }

    public int getReadLength() {
        return record.getReadLength();
    }

    @Override
    public String toString() {
        // Gives one line such as "r1 chr1:100-250 + MAPQ=60 CIGAR=151M".
        return getReadName() + " " + getFormattedPosition() + " " + getStrandInfo() + " MAPQ=" + getMappingQuality()
                + " CIGAR=" + getCigarString();
    }
}
