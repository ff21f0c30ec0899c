package org.zenriria.blat.align;

/**
 * Alignment block ("feature") within an alignment chain.
 *
 * Represents a contiguous run of aligned bases (no gaps within this block).
 * The doubly-linked {@code left}/{@code right} pointers chain blocks together
 * to form a complete alignment.
 */
public class FfAli {

    /** Link toward the alignment origin. */
    private FfAli left;
    /** Link away from the origin. */
    private FfAli right;
    /** Start of this block in the query sequence. */
    private int nStart;
    /** End of this block in the query sequence. */
    private int nEnd;
    /** Raw query start, kept apart from later changes to nStart. */
    private int rawNStart;
    /** Raw query end, kept apart from later changes to nEnd. */
    private int rawNEnd;
    /** Start of this block in the target sequence. */
    private int hStart;
    /** End of this block in the target sequence. */
    private int hEnd;
    private int targetOffset;
    private int startGood;
    private int endGood;

    /**
     * All coordinates, including the raw range, start at 0 until a setter changes them.
     */
    public FfAli() {
    }

    /**
     * Create an alignment block with the given coordinate bounds.
     *
     * @param nStart query start
     * @param nEnd query end
     * @param hStart target start
     * @param hEnd target end
     */
    public FfAli(int nStart, int nEnd, int hStart, int hEnd) {
        // The raw range starts equal to the current one. Later setNStart and setNEnd calls leave
        // it unchanged until captureRawFromCurrent or setRawRange.
        this.nStart = nStart;
        this.nEnd = nEnd;
        this.rawNStart = nStart;
        this.rawNEnd = nEnd;
        this.hStart = hStart;
        this.hEnd = hEnd;
    }

    public FfAli getLeft() {
        return left;
    }

    public FfAli getRight() {
        return right;
    }

    public int getNStart() {
        return nStart;
    }

    public int getNEnd() {
        return nEnd;
    }

    public int getHStart() {
        return hStart;
    }

    public int getHEnd() {
        return hEnd;
    }

    public int getTargetOffset() {
        return targetOffset;
    }

    public int getStartGood() {
        return startGood;
    }

    public int getEndGood() {
        return endGood;
    }

    /** Raw query start. */
    public int getRawNStart() {
        return rawNStart;
    }

    /** Raw query end. */
    public int getRawNEnd() {
        return rawNEnd;
    }

    public void setLeft(FfAli left) {
        this.left = left;
    }

    public void setRight(FfAli right) {
        this.right = right;
    }

    public void setNStart(int nStart) {
        this.nStart = nStart;
    }

    public void setNEnd(int nEnd) {
        this.nEnd = nEnd;
    }

    /** Explicitly set the raw query range. */
    public void setRawRange(int start, int end) {
        this.rawNStart = start;
        this.rawNEnd = end;
    }

    /** Capture the current query range as the raw range. */
    public void captureRawFromCurrent() {
        this.rawNStart = nStart;
        this.rawNEnd = nEnd;
    }

    public void setHStart(int hStart) {
        this.hStart = hStart;
    }

    public void setHEnd(int hEnd) {
        this.hEnd = hEnd;
    }

    public void setTargetOffset(int targetOffset) {
        this.targetOffset = targetOffset;
    }

    public void setStartGood(int startGood) {
        this.startGood = startGood;
    }

    public void setEndGood(int endGood) {
        this.endGood = endGood;
    }

    /** Query span of this block. */
    public int nSize() {
        // Ends are exclusive: ffAliFromSym sets nEnd to the position after the last aligned base,
        // so this counts aligned bases.
        return nEnd - nStart;
    }

    /** Target span of this block. */
    public int hSize() {
        return hEnd - hStart;
    }

    /** True when either coordinate range is collapsed. */
    public boolean isEmpty() {
        // A one-base block has start + 1 == end and is not empty.
        return nStart >= nEnd || hStart >= hEnd;
    }

    /**
     * Number of blocks rightward through the {@code right} chain.
     */
    public int countBlocks() {
        // Counts this node and the nodes to its right only. Blocks to its left are not included.
        int count = 0;
        FfAli ff = this;
        while (ff != null) {
            count++;
            ff = ff.right;
        }
        return count;
    }

    /** Return the right-most block reachable from this node. */
    public FfAli rightmost() {
        FfAli ff = this;
        // Walks the right chain, so the links must not form a cycle.
        while (ff.right != null) {
            ff = ff.right;
        }
        return ff;
    }

    /** Return the left-most block reachable from this node. */
    public FfAli leftmost() {
        FfAli ff = this;
        while (ff.left != null) {
            ff = ff.left;
        }
        return ff;
    }

    /**
     * Set up right links by walking left from the given right-most element.
     *
     * @param rightMost the right-most element
     * @return the left-most element, or null for an empty list
     */
    public static FfAli makeRightLinks(FfAli rightMost) {
        // Treats the left links as the order and overwrites every right link along them. The
        // right-most element ends with right set to null.
        FfAli right = null;
        for (FfAli ali = rightMost; ali != null; ali = ali.left) {
            ali.right = right;
            right = ali;
        }
        return right;
    }

    /**
     * Reverse a linked list of FfAli structures (left becomes right).
     *
     * @param head head of the list to reverse
     * @return new head of the reversed list
     */
    public static FfAli reverse(FfAli head) {
        // Walks the right links and rebuilds both directions. The old tail becomes the head with
        // left set to null, and the old head ends last with right set to null.
        FfAli prev = null;
        FfAli current = head;
        while (current != null) {
            FfAli next = current.right;
            current.right = prev;
            if (prev != null) {
                prev.left = current;
            }
            prev = current;
            current = next;
        }
        if (prev != null) {
            prev.left = null;
        }
        return prev;
    }

    /**
     * Concatenate two linked lists: append b to the end of a.
     *
     * @param a head of list A
     * @param b head of list B
     * @return head of combined list
     */
    public static FfAli concatenate(FfAli a, FfAli b) {
        if (a == null) return b;
        if (b == null) return a;
        // Walks to the end of a, so the cost grows with a's length. b keeps its right chain, but
        // its left link and the right link of a's old tail are overwritten.
        FfAli aRight = a.rightmost();
        aRight.right = b;
        b.left = aRight;
        return a;
    }

    @Override
    public String toString() {
        return String.format("FfAli[n=%d-%d, h=%d-%d]", nStart, nEnd, hStart, hEnd);
    }
}
