package org.zenriria.blat.core;

/**
 * One dimensional bit array with bulk operations.
 * 
 * Uses a long[] backing array for efficient bulk operations.
 */
public class Bits {
    /**
     * Bit i lives in word i >> 6 at position i & 63. setAll and not keep the bits past bitCount in
     * the last word clear, and countSet leaves them out of its total.
     */
    private final long[] words;
    private final int bitCount;

    private static final int BITS_PER_WORD = 64;
    private static final int LOG_BITS_PER_WORD = 6;

    // Pre-computed bit count for each byte value
    private static final int[] BITS_IN_BYTE = new int[256];
    static {
        for (int i = 0; i < 256; i++) {
            int count = 0;
            int v = i;
            while (v != 0) {
                count += v & 1;
                v >>= 1;
            }
            BITS_IN_BYTE[i] = count;
        }
    }

    /**
     * Create a bit array of the given size.
     */
    public Bits(int bitCount) {
        this.bitCount = bitCount;
        // Rounds up to whole words: 100 bits need (100 + 63) >> 6 = 2 words. A bitCount of zero
        // gives an empty array.
        int wordCount = (bitCount + BITS_PER_WORD - 1) >> LOG_BITS_PER_WORD;
        this.words = new long[wordCount];
    }

    public int getBitCount() {
        return bitCount;
    }

    /**
     * Set a bit.
     */
    public void setBit(int index) {
        // Index 70 maps to word 1, bit 6. Only indices past the last word or below zero raise
        // ArrayIndexOutOfBoundsException.
        int wordIndex = index >> LOG_BITS_PER_WORD;
        int bitIndex = index & (BITS_PER_WORD - 1);
        words[wordIndex] |= (1L << bitIndex);
    }

    /**
     * Clear a bit.
     */
    public void clearBit(int index) {
        int wordIndex = index >> LOG_BITS_PER_WORD;
        int bitIndex = index & (BITS_PER_WORD - 1);
        words[wordIndex] &= ~(1L << bitIndex);
    }

    /**
     * Check if a bit is set.
     */
    public boolean readBit(int index) {
        int wordIndex = index >> LOG_BITS_PER_WORD;
        int bitIndex = index & (BITS_PER_WORD - 1);
        return (words[wordIndex] & (1L << bitIndex)) != 0;
    }

    /**
     * Count bits in a range (bit-at-a-time).
     */
    public int countRange(int start, int count) {
        if (count <= 0) return 0;
        int end = start + count;
        int total = 0;
        for (int i = start; i < end; i++) {
            if (readBit(i)) total++;
        }
        return total;
    }

    /**
     * Count bits in a range (word-at-a-time, efficient for large ranges).
     * Uses Long.bitCount for population count.
     */
    public int countRangeFast(int start, int count) {
        if (count <= 0) return 0;
        int end = start + count;
        int startWord = start >> LOG_BITS_PER_WORD;
        int endWord = (end - 1) >> LOG_BITS_PER_WORD;
        int startBit = start & (BITS_PER_WORD - 1);
        int endBit = (end - 1) & (BITS_PER_WORD - 1);

        // A range inside one word has a count of at most 64, so the shift stays in 0..63. Start 3
        // with count 5 gives mask 0xF8, which is bits 3 to 7.
        if (startWord == endWord) {
            // All bits in the same word
            long mask = (-1L >>> (BITS_PER_WORD - count)) << startBit;
            return Long.bitCount(words[startWord] & mask);
        }

        int total = 0;
        // First partial word
        if (startBit != 0) {
            long mask = ~((1L << startBit) - 1);
            total += Long.bitCount(words[startWord] & mask);
            startWord++;
        }
        // Full words in the middle
        for (int w = startWord; w < endWord; w++) {
            total += Long.bitCount(words[w]);
        }
        // Last partial word
        long mask = -1L >>> (BITS_PER_WORD - 1 - endBit);
        total += Long.bitCount(words[endWord] & mask);
        return total;
    }

    /**
     * Set a range of bits.
     */
    public void setRange(int start, int count) {
        for (int i = start; i < start + count; i++) {
            setBit(i);
        }
    }

    /**
     * Clear a range of bits.
     */
    public void clearRange(int start, int count) {
        for (int i = start; i < start + count; i++) {
            clearBit(i);
        }
    }

    /**
     * Clear all bits.
     */
    public void clearAll() {
        for (int i = 0; i < words.length; i++) {
            words[i] = 0L;
        }
    }

    /**
     * Set all bits.
     */
    public void setAll() {
        for (int i = 0; i < words.length; i++) {
            words[i] = -1L;
        }
        // Clear bits beyond bitCount in the last word
        int extraBits = bitCount & (BITS_PER_WORD - 1);
        if (extraBits != 0) {
            words[words.length - 1] &= (1L << extraBits) - 1;
        }
    }

    /**
     * Find first set bit at or after the given index.
     * Returns -1 if none found.
     */
    public int findSet(int startIndex) {
        // Scans one bit at a time. Also returns -1 when startIndex is at or past bitCount.
        for (int i = startIndex; i < bitCount; i++) {
            if (readBit(i)) return i;
        }
        return -1;
    }

    /**
     * Find first clear bit at or after the given index.
     * Returns -1 if none found.
     */
    public int findClear(int startIndex) {
        for (int i = startIndex; i < bitCount; i++) {
            if (!readBit(i)) return i;
        }
        return -1;
    }

    /**
     * Count total set bits in the entire array.
     * Uses Long.bitCount for efficient population count.
     */
    public int countSet() {
        int total = 0;
        for (long word : words) {
            total += Long.bitCount(word);
        }
        // Subtract bits beyond bitCount that shouldn't be counted
        int extraBits = bitCount & (BITS_PER_WORD - 1);
        if (extraBits != 0 && words.length > 0) {
            long lastWord = words[words.length - 1];
            // The extra bits are in the last word
            long extraMask = ~((1L << extraBits) - 1);
            total -= Long.bitCount(lastWord & extraMask);
        }
        return total;
    }

    /**
     * Bitwise AND with another Bits.
     */
    public void and(Bits other) {
        // Arrays of different lengths are paired word by word from index zero.
        int minWords = Math.min(words.length, other.words.length);
        for (int i = 0; i < minWords; i++) {
            words[i] &= other.words[i];
        }
        // Clear any extra words in this that don't exist in other
        for (int i = minWords; i < words.length; i++) {
            words[i] = 0;
        }
    }

    /**
     * Bitwise OR with another Bits.
     */
    public void or(Bits other) {
        // Words of this past the length of other are left unchanged, as an OR with zero would
        // leave them.
        int minWords = Math.min(words.length, other.words.length);
        for (int i = 0; i < minWords; i++) {
            words[i] |= other.words[i];
        }
    }

    /**
     * Bitwise NOT.
     */
    public void not() {
        for (int i = 0; i < words.length; i++) {
            words[i] = ~words[i];
        }
        // Clear bits beyond bitCount in the last word
        int extraBits = bitCount & (BITS_PER_WORD - 1);
        // Flipping turned the unused tail bits on, and clearing them keeps countSet exact.
        if (extraBits != 0) {
            words[words.length - 1] &= (1L << extraBits) - 1;
        }
    }

    /**
     * Clone this bit array.
     */
    @Override
    public Bits clone() {
        Bits copy = new Bits(bitCount);
        // The copy has the same bitCount, so it has the same word count and the whole array fits.
        System.arraycopy(words, 0, copy.words, 0, words.length);
        return copy;
    }

    /**
     * Check if any bit in the range is set.
     */
    public boolean anySetInRange(int start, int count) {
        return countRange(start, count) > 0;
    }

    /**
     * Check if all bits in the range are set.
     */
    public boolean allSetInRange(int start, int count) {
        // An empty range (count 0) counts as all set. A negative count never does.
        return countRange(start, count) == count;
    }
}
