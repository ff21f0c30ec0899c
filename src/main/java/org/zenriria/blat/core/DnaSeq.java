package org.zenriria.blat.core;

import java.util.BitSet;

import org.zenriria.blat.util.DnaUtil;

/**
 * A DNA sequence record with name, dna bytes, size, and optional mask.
 */
public class DnaSeq {
    /**
     * Records chain through next. size may be smaller than dna.length, and these methods read only
     * the first size bytes.
     */
    private String name;
    private byte[] dna;
    private int size;
    private java.util.BitSet mask;  // 1 bit per base
    private DnaSeq next;

    public DnaSeq(String name, byte[] dna) {
        this.name = name;
        this.dna = dna;
        this.size = dna.length;
    }

    public DnaSeq(String name, String dnaString) {
        this.name = name;
        // getBytes uses the platform default charset, so size is the byte length, not the
        // character count.
        this.dna = dnaString.getBytes();
        this.size = dna.length;
    }

    /**
     * Bytes in dna past size are ignored by every method here.
     */
    public DnaSeq(String name, byte[] dna, int size) {
        this.name = name;
        this.dna = dna;
        this.size = size;
    }

    public String getName() { return name; }
    public byte[] getDna() { return dna; }
    public int getSize() { return size; }
    public java.util.BitSet getMask() { return mask; }
    public DnaSeq getNext() { return next; }

    public void setName(String name) { this.name = name; }
    public void setMask(java.util.BitSet mask) { this.mask = mask; }
    public void setNext(DnaSeq next) { this.next = next; }
    public void setSize(int size) { this.size = size; }

    /**
     * Get DNA byte at position.
     */
    public byte getDnaAt(int pos) {
        return dna[pos];
    }

    /**
     * Set DNA byte at position.
     */
    public void setDnaAt(int pos, byte value) {
        dna[pos] = value;
    }

    /**
     * Clone this DnaSeq (deep copy of dna and mask).
     */
    @Override
    public DnaSeq clone() {
        // Copies only the first size bytes, so the clone's array is exactly size long. next is not
        // copied.
        byte[] newDna = new byte[size];
        System.arraycopy(dna, 0, newDna, 0, size);
        DnaSeq copy = new DnaSeq(name, newDna, size);
        if (mask != null) {
            copy.mask = (java.util.BitSet) mask.clone();
        }
        return copy;
    }

    /**
     * Reverse complement in place.
     */
    public void reverseComplement() {
        DnaUtil.reverseComplement(dna, size);
    }

    /**
     * Convert to lower case in place.
     */
    public void toLower() {
        for (int i = 0; i < size; i++) {
            dna[i] = (byte) Character.toLowerCase(dna[i]);
        }
    }

    /**
     * Convert to upper case in place.
     */
    public void toUpper() {
        for (int i = 0; i < size; i++) {
            dna[i] = (byte) Character.toUpperCase(dna[i]);
        }
    }

    /**
     * Check if sequence is valid DNA.
     */
    public boolean isDna() {
        return DnaUtil.isDna(dna, size);
    }

    /**
     * Count each base type.
     */
    public int[] baseHistogram() {
        // Counts only values 0 to 3. Bases that getNtVal maps to anything else are skipped.
        int[] counts = new int[4];
        for (int i = 0; i < size; i++) {
            int val = DnaUtil.getNtVal(dna[i]);
            if (val >= 0 && val < 4) {
                counts[val]++;
            }
        }
        return counts;
    }

    /**
     * Get subsequence as a new DnaSeq.
     */
    public DnaSeq subsequence(int start, int end) {
        // end is exclusive: subsequence(10, 25) copies 15 bytes into a record named name:10-25.
        // mask and next are not carried over.
        int len = end - start;
        byte[] subDna = new byte[len];
        System.arraycopy(dna, start, subDna, 0, len);
        return new DnaSeq(name + ":" + start + "-" + end, subDna, len);
    }

    /**
     * Count number of sequences in linked list.
     */
    public int countInList() {
        int count = 0;
        DnaSeq current = this;
        while (current != null) {
            count++;
            current = current.next;
        }
        return count;
    }

    /**
     * Total number of bases in linked list.
     */
    public long totalBasesInList() {
        // Uses long because the sum over a list can exceed the int range.
        long total = 0;
        DnaSeq current = this;
        while (current != null) {
            total += current.size;
            current = current.next;
        }
        return total;
    }

    @Override
    public String toString() {
        return "DnaSeq[" + name + ", " + size + " bp]";
    }

    /**
     * Get DNA as a string.
     */
    public String getSequenceString() {
        return new String(dna, 0, size);
    }

    /**
     * Create a mask from uppercase characters (uppercase = unmasked, lowercase = masked).
     */
    public void createMaskFromUpperCase() {
        // Lowercase letters and non-letters leave their bit clear.
        mask = new java.util.BitSet(size);
        for (int i = 0; i < size; i++) {
            if (Character.isUpperCase(dna[i])) {
                mask.set(i);  // 1 = unmasked
            }
        }
    }
}
