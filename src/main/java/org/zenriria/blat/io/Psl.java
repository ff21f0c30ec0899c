/*
 * Holds one PSL alignment as mutable fields: base counts, insert counts, strand, query and target
 * coordinates, separately stored original coordinates, and parallel block arrays. Records can be
 * chained through next into a singly linked list, which countInList walks. score, calcMilliBad,
 * calculateIdentity and isProtein derive values from counts and coordinates already set, so those
 * fields must be filled before the calls. Block arrays exist only after the full constructor or
 * allocateBlocks; with the no-argument constructor they stay null until then.
 */
package org.zenriria.blat.io;

/**
 * PSL alignment record.
 * Represents a single alignment in PSL format.
 */
public class Psl {

    /**
     * Link to the following record in a list; null ends the list.
     */
    private Psl next;

    // Match statistics
    private int match;
    private int misMatch;
    private int repMatch;
    private int nCount;

    // Insert counts
    private int qNumInsert;
    private int qBaseInsert;
    private int tNumInsert;
    private int tBaseInsert;

    // Strand
    private String strand;

    // Query coordinates
    private String qName;
    private int qSize;
    private int qStart;
    private int qEnd;
    // Original query coordinates
    private int qStartOriginal;
    private int qEndOriginal;

    // Target coordinates
    private String tName;
    private int tSize;
    private int tStart;
    private int tEnd;

    // Original target coordinates
    private int tStartOriginal;
    private int tEndOriginal;

    // Block info
    private int blockCount;
    /**
     * Parallel arrays indexed by block: entry i gives the length of block i and where that block
     * starts in the query and in the target.
     */
    private int[] blockSizes;
    private int[] qStarts;
    private int[] tStarts;

    // Optional query sequence data
    private String[] qSequence;

    // Optional target sequence data
    private String[] tSequence;

    /**
     * Names and block arrays stay null here, and the strand defaults to "+".
     */
    public Psl() {
        this.strand = "+";
    }

    /**
     * Allocates zeroed block arrays of blockCount entries; a negative count throws
     * NegativeArraySizeException. Counts such as match start at 0.
     */
    public Psl(String qName, int qSize, int qStart, int qEnd,
               String tName, int tSize, int tStart, int tEnd,
               String strand, int blockCount) {
        this.qName = qName;
        this.qSize = qSize;
        this.qStart = qStart;
        this.qEnd = qEnd;
        this.tName = tName;
        this.tSize = tSize;
        this.tStart = tStart;
        this.tEnd = tEnd;
        this.strand = strand;
        this.blockCount = blockCount;
        this.blockSizes = new int[blockCount];
        this.qStarts = new int[blockCount];
        this.tStarts = new int[blockCount];
    }

    /**
     * Calculate alignment score based on matches and mismatches.
     * Score = matches - mismatches - qInserts - tInserts
     *
     * @return calculated score
     */
    public int score() {
        return match - misMatch - qNumInsert - tNumInsert;
    }

    /**
     * Returns badness in parts per thousand over all aligned bases. It adds mismatches, gap opens
     * and a log term for the size difference between the query and target spans; for mRNA only
     * query inserts count. Example, not mRNA: spans 100 and 104, match 90, misMatch 5, repMatch 0
     * and one insert on each side. insertFactor is 2 and round(3 ln 5) is 5, so 1000 * 12 / 95
     * gives 126.
     */
    public int calcMilliBad(boolean isMrna) {
        int qAliSize = qEnd - qStart;
        int tAliSize = tEnd - tStart;
        int aliSize = Math.min(qAliSize, tAliSize);
        // An empty or inverted span on either side returns 0 before any division.
        if (aliSize <= 0) {
            return 0;
        }

        int sizeDif = qAliSize - tAliSize;
        if (sizeDif < 0) {
            sizeDif = -sizeDif;
        }

        int insertFactor = qNumInsert;
        if (!isMrna) {
            insertFactor += tNumInsert;
        }

        int total = match + repMatch + misMatch;
        if (total == 0) {
            return 0;
        }

        return 1000 * (misMatch + insertFactor + (int) Math.round(3.0 * Math.log(1 + sizeDif))) / total;
    }

    /**
     * Returns identity in parts per thousand, rounded to nearest by adding half the denominator,
     * and each gap open costs two matched bases. Example, not cDNA: match 90, repMatch 0, misMatch
     * 5 and one insert on each side give a numerator of 86, so (86000 + 47) / 95 gives 905. Many
     * gaps can make the numerator negative.
     */
    public int calculateIdentity(boolean isCdna) {
        int gaps = qNumInsert;
        if (!isCdna) {
            gaps += tNumInsert;
        }
        int numerator = match + repMatch - (2 * gaps);
        int denominator = match + repMatch + misMatch;
        if (denominator == 0) {
            return 0;
        }
        return (numerator * 1000 + (denominator / 2)) / denominator;
    }

    /**
     * Check if this alignment looks like a protein query:
     * the query span is about three times the summed block sizes.
     */
    public boolean isProtein() {
        // Block sizes summing to 100 with a query span of 300 pass, since 300 lies within 297 to
        // 303, but a span of 100 fails. With no blocks the result is false.
        if (blockCount > 0) {
            int sumBlockSizes = 0;
            for (int i = 0; i < blockCount; i++) {
                sumBlockSizes += blockSizes[i];
            }
            int qSpan = qEnd - qStart;
            return ((sumBlockSizes * 3 <= qSpan + 3) && (sumBlockSizes * 3 >= qSpan - 3));
        }
        return false;
    }

    // Getters

    public Psl getNext() { return next; }
    public int getMatch() { return match; }
    public int getMisMatch() { return misMatch; }
    public int getRepMatch() { return repMatch; }
    public int getNCount() { return nCount; }
    public int getQNumInsert() { return qNumInsert; }
    public int getQBaseInsert() { return qBaseInsert; }
    public int getTNumInsert() { return tNumInsert; }
    public int getTBaseInsert() { return tBaseInsert; }
    public String getStrand() { return strand; }
    public String getQName() { return qName; }
    public int getQSize() { return qSize; }
    public int getQStart() { return qStart; }
    public int getQEnd() { return qEnd; }
    public String getTName() { return tName; }
    public int getTSize() { return tSize; }
    public int getTStart() { return tStart; }
    public int getTEnd() { return tEnd; }
    public int getOriginalQStart() { return qStartOriginal; }
    public int getOriginalQEnd() { return qEndOriginal; }
    public int getOriginalTStart() { return tStartOriginal; }
    public int getOriginalTEnd() { return tEndOriginal; }
    public int getBlockCount() { return blockCount; }
    /**
     * The array getters return the stored arrays themselves, so writes by a caller change this
     * record.
     */
    public int[] getBlockSizes() { return blockSizes; }
    public int[] getQStarts() { return qStarts; }
    public int[] getTStarts() { return tStarts; }

    // Setters

    public void setNext(Psl next) { this.next = next; }
    public void setMatch(int match) { this.match = match; }
    public void setMisMatch(int misMatch) { this.misMatch = misMatch; }
    public void setRepMatch(int repMatch) { this.repMatch = repMatch; }
    public void setNCount(int nCount) { this.nCount = nCount; }
    public void setQNumInsert(int qNumInsert) { this.qNumInsert = qNumInsert; }
    public void setQBaseInsert(int qBaseInsert) { this.qBaseInsert = qBaseInsert; }
    public void setTNumInsert(int tNumInsert) { this.tNumInsert = tNumInsert; }
    public void setTBaseInsert(int tBaseInsert) { this.tBaseInsert = tBaseInsert; }
    public void setStrand(String strand) { this.strand = strand; }
    public void setQName(String qName) { this.qName = qName; }
    public void setQSize(int qSize) { this.qSize = qSize; }
    public void setQStart(int qStart) { this.qStart = qStart; }
    public void setQEnd(int qEnd) { this.qEnd = qEnd; }
    public void setOriginalQStart(int val) { this.qStartOriginal = val; }
    public void setOriginalQEnd(int val) { this.qEndOriginal = val; }
    public void setTName(String tName) { this.tName = tName; }
    public void setTSize(int tSize) { this.tSize = tSize; }
    public void setTStart(int tStart) { this.tStart = tStart; }
    public void setTEnd(int tEnd) { this.tEnd = tEnd; }
    public void setOriginalTStart(int val) { this.tStartOriginal = val; }
    public void setOriginalTEnd(int val) { this.tEndOriginal = val; }
    public void setBlockCount(int blockCount) { this.blockCount = blockCount; }
    public void setBlockSizes(int[] blockSizes) { this.blockSizes = blockSizes; }
    public void setQStarts(int[] qStarts) { this.qStarts = qStarts; }
    public void setTStarts(int[] tStarts) { this.tStarts = tStarts; }
    
    public String[] getQSequence() { return qSequence; }
    public void setQSequence(String[] qSequence) { this.qSequence = qSequence; }
    
    public String[] getTSequence() { return tSequence; }
    public void setTSequence(String[] tSequence) { this.tSequence = tSequence; }

    // Utility methods

    public void allocateBlocks(int count) {
        // Replaces any existing block arrays with new zeroed ones of count entries and sets
        // blockCount to match.
        this.blockCount = count;
        this.blockSizes = new int[count];
        this.qStarts = new int[count];
        this.tStarts = new int[count];
    }

    /**
     * The arrays must already exist and index must be below their length; otherwise
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public void setBlock(int index, int size, int qStart, int tStart) {
        blockSizes[index] = size;
        qStarts[index] = qStart;
        tStarts[index] = tStart;
    }

    /**
     * Returns the exclusive end of block blockIdx as start plus size; start 50 with size 20 gives
     * 70.
     */
    public int qEnd(int blockIdx) {
        return qStarts[blockIdx] + blockSizes[blockIdx];
    }

    public int tEnd(int blockIdx) {
        return tStarts[blockIdx] + blockSizes[blockIdx];
    }

    /**
     * The first strand character is the query strand, and a null or empty strand gives '+'.
     */
    public char qStrand() {
        return strand != null && strand.length() > 0 ? strand.charAt(0) : '+';
    }

    /**
     * The second character is the target strand, and only an explicit '-' there gives '-'. "+-"
     * gives query '+' and target '-', while a one-character strand gives target '+'.
     */
    public char tStrand() {
        if (strand != null && strand.length() > 1 && strand.charAt(1) == '-') {
            return '-';
        }
        return '+';
    }

    /**
     * Count the number of PSLs in the linked list starting at this record.
     *
     * @return count of PSLs in the list
     */
    public int countInList() {
        // This record is counted too, so a record with no next gives 1.
        int count = 0;
        Psl current = this;
        while (current != null) {
            count++;
            current = current.next;
        }
        return count;
    }

    @Override
    public String toString() {
        return String.format("Psl[%s:%d-%d -> %s:%d-%d, match=%d, blocks=%d]",
            qName, qStart, qEnd, tName, tStart, tEnd, match, blockCount);
    }
}
