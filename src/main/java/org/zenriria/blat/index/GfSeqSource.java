package org.zenriria.blat.index;

import org.zenriria.blat.core.Bits;
import org.zenriria.blat.core.DnaSeq;

/**
 * A target sequence source - represents where hits come from.
 */
public class GfSeqSource {
    /**
     * Either seq or fileName identifies the source. start and end form a half-open range on it.
     */
    private GfSeqSource next;
    private String fileName;   // Source filename
    private DnaSeq seq;        // Target sequence
    private int start;         // Start position in target
    private int end;           // End position (non-inclusive)
    private Bits maskedBits;   // Which bases are masked

    public GfSeqSource() {}

    /**
     * maskedBits stays null until setMaskedBits is called.
     */
    public GfSeqSource(DnaSeq seq, int start, int end) {
        this.seq = seq;
        this.start = start;
        this.end = end;
    }

    public GfSeqSource(String fileName, int start, int end) {
        this.fileName = fileName;
        this.start = start;
        this.end = end;
    }

    public GfSeqSource getNext() { return next; }
    public String getFileName() { return fileName; }
    public DnaSeq getSeq() { return seq; }
    public int getStart() { return start; }
    public int getEnd() { return end; }
    public Bits getMaskedBits() { return maskedBits; }

    public void setNext(GfSeqSource next) { this.next = next; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public void setSeq(DnaSeq seq) { this.seq = seq; }
    public void setStart(int start) { this.start = start; }
    public void setEnd(int end) { this.end = end; }
    public void setMaskedBits(Bits maskedBits) { this.maskedBits = maskedBits; }

    /**
     * Get the name of this source (from seq or filename).
     */
    public String getName() {
        // The name from seq takes precedence over fileName. Returns null when neither is set.
        if (seq != null) return seq.getName();
        return fileName;
    }

    /**
     * Get size of this source region.
     */
    public int getSize() {
        // Length of the half-open range: start 1000 and end 2500 give 1500 bases.
        return end - start;
    }

    @Override
    public String toString() {
        String name = seq != null ? seq.getName() : fileName;
        return String.format("GfSeqSource[%s, %d-%d]", name, start, end);
    }
}
