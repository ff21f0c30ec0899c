/*
 * Holds one coding segment of a transcript as fixed coordinates, strand and identifiers plus a
 * phase that can be changed later, where -1 marks a missing phase. Its length is derived from the
 * inclusive coordinates, and equality and hashing cover all seven fields, phase included.
 */
package brasalor.bioDoer.GXFUtils.GffCdsPhase;

/**
 * Represents a CDS feature within a transcript
 */
public class CdsFeature {
    private final String transcriptId;
    private final String chrId;
    private final long start;
    private final long end;
    private final char strand;
    /**
     * Only setPhase enforces the range -1 to 2; the constructor stores whatever value it is given.
     */
    private int phase; // Can be 0, 1, 2, or -1 for missing
    private final String cdsId;

    public CdsFeature(String transcriptId, String chrId, long start, long end,
                      char strand, int phase, String cdsId) {
        this.transcriptId = transcriptId;
        this.chrId = chrId;
        this.start = start;
        this.end = end;
        this.strand = strand;
        this.phase = phase;
        this.cdsId = cdsId;
    }

    public String getTranscriptId() {
        return transcriptId;
    }

    public String getChrId() {
        return chrId;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public char getStrand() {
        return strand;
    }

    public int getPhase() {
        return phase;
    }

    public void setPhase(int phase) {
        // Rejects anything outside -1..2, so a value such as 3 throws instead of being stored.
        if (phase < -1 || phase > 2) {
            throw new IllegalArgumentException("Phase must be -1 (missing), 0, 1, or 2. Got: " + phase);
        }
        this.phase = phase;
    }

    public String getCdsId() {
        return cdsId;
    }

    /**
     * Get the length of this CDS segment
     */
    public long getLength() {
        // GFF3 coordinates are 1-based inclusive, so length = end - start + 1
        return end - start + 1;
    }

    /**
     * Check if this CDS is on the positive strand
     */
    public boolean isPositiveStrand() {
        // Any strand character other than '+', including '-' or '.', counts as not positive.
        return strand == '+';
    }

    /**
     * Check if phase is missing (represented as -1)
     */
    public boolean hasMissingPhase() {
        return phase == -1;
    }

    @Override
    public String toString() {
        return String.format("CdsFeature{transcriptId='%s', chrId='%s', start=%d, end=%d, " +
                        "strand=%c, phase=%d, length=%d}",
                transcriptId, chrId, start, end, strand, phase, getLength());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        CdsFeature that = (CdsFeature) obj;
        // Phase is compared too, so two features covering the same span stop being equal once one
        // has its phase set to another value.
        return start == that.start && end == that.end &&
                strand == that.strand && phase == that.phase &&
                transcriptId.equals(that.transcriptId) &&
                chrId.equals(that.chrId) && cdsId.equals(that.cdsId);
    }

    @Override
    public int hashCode() {
        int result = transcriptId.hashCode();
        result = 31 * result + chrId.hashCode();
        // Folds the high 32 bits of the long into the low ones, the same mixing Long.hashCode
        // uses, before multiplying by 31.
        result = 31 * result + (int) (start ^ (start >>> 32));
        result = 31 * result + (int) (end ^ (end >>> 32));
        result = 31 * result + strand;
        // Because phase is hashed, a feature's hash changes after setPhase, so it should not be
        // re-phased while held as a map key or set element.
        result = 31 * result + phase;
        result = 31 * result + cdsId.hashCode();
        return result;
    }
}
