package org.qualetec.libprimer3;

import java.util.ArrayList;
import java.util.List;

/**
 * Interval array with 2 values per element.
 *
 * This class is used to represent intervals with two integer values per entry,
 * such as position and length pairs.
 *
 * Maximum capacity is 200 entries.
 */
public class IntervalArrayT2 {

    /** Maximum number of intervals supported (200). */
    public static final int MAX_INTERVALS = 200;

    /**
     * Fixed storage of MAX_INTERVALS rows, of which only the first count rows are live. Rows past
     * count keep whatever was last written there, because clear and remove never zero them.
     */
    private int[][] pairs;
    private int count;

    /**
     * Constructs an empty IntervalArrayT2.
     */
    public IntervalArrayT2() {
        this.pairs = new int[MAX_INTERVALS][2];
        this.count = 0;
    }

    /**
     * Copy constructor.
     *
     * @param other the IntervalArrayT2 to copy
     * @throws IllegalArgumentException if other is null
     */
    public IntervalArrayT2(IntervalArrayT2 other) {
        if (other == null) {
            throw new IllegalArgumentException("Cannot copy from null IntervalArrayT2");
        }

        // The copy gets its own full-size storage, so later changes to either object do not affect
        // the other. Only the live rows are copied.
        this.pairs = new int[MAX_INTERVALS][2];
        this.count = other.count;

        for (int i = 0; i < count; i++) {
            this.pairs[i][0] = other.pairs[i][0];
            this.pairs[i][1] = other.pairs[i][1];
        }
    }

    // Array operations

    /**
     * Adds an interval to the end of the array.
     *
     * @param start the start value
     * @param length the length value
     * @return true if added successfully, false if array is full
     */
    public boolean add(int start, int length) {
        // When the array is full, the interval is not stored and false is returned, so callers
        // must check the result.
        if (count >= MAX_INTERVALS) {
            return false;
        }
        pairs[count][0] = start;
        pairs[count][1] = length;
        count++;
        return true;
    }

    /**
     * Gets the interval at the specified index.
     *
     * @param index the array index (0-based)
     * @return array with [start, length], or null if index is invalid
     */
    public int[] get(int index) {
        if (index < 0 || index >= count) {
            return null;
        }
        // Returns a fresh array, so writing into it does not change the stored interval.
        return new int[] { pairs[index][0], pairs[index][1] };
    }

    /**
     * Sets the interval at the specified index.
     * If index >= count, the array will skip entries (set count = index + 1).
     *
     * @param index the array index
     * @param start the start value
     * @param length the length value
     * @return true if successful, false if index is invalid
     */
    public boolean set(int index, int start, int length) {
        if (index < 0 || index >= MAX_INTERVALS) {
            return false;
        }
        // Setting an index past count extends count, and the skipped rows become live with
        // whatever values they last held (zero in a new array). For example, set(3, ...) on an
        // empty array makes count 4, with rows 0 to 2 unchanged.
        if (index >= count) {
            count = index + 1;
        }
        pairs[index][0] = start;
        pairs[index][1] = length;
        return true;
    }

    /**
     * Removes the interval at the specified index.
     *
     * @param index the array index
     * @return true if removed successfully, false if index is invalid
     */
    public boolean remove(int index) {
        if (index < 0 || index >= count) {
            return false;
        }
        // Shift elements left
        for (int i = index; i < count - 1; i++) {
            pairs[i][0] = pairs[i + 1][0];
            pairs[i][1] = pairs[i + 1][1];
        }
        count--;
        return true;
    }

    /**
     * Clears all intervals from the array.
     */
    public void clear() {
        // Only count is reset. Old values stay in storage and can reappear through a later set
        // past count.
        count = 0;
    }

    // Query operations

    /**
     * Gets the number of intervals in the array.
     *
     * @return the number of intervals
     */
    public int getCount() {
        return count;
    }

    /**
     * Checks if the array is empty.
     *
     * @return true if empty, false otherwise
     */
    public boolean isEmpty() {
        return count == 0;
    }

    /**
     * Checks if the array is full.
     *
     * @return true if full, false otherwise
     */
    public boolean isFull() {
        return count >= MAX_INTERVALS;
    }

    // Interval access

    /**
     * Gets the start value of the interval at the specified index.
     *
     * @param index the index
     * @return the start value, or -1 if index is invalid
     */
    public int getStart(int index) {
        // The -1 returned for a bad index cannot be told apart from a stored start of -1.
        if (index < 0 || index >= count) {
            return -1;
        }
        return pairs[index][0];
    }

    /**
     * Gets the length value of the interval at the specified index.
     *
     * @param index the index
     * @return the length value, or -1 if index is invalid
     */
    public int getLength(int index) {
        if (index < 0 || index >= count) {
            return -1;
        }
        return pairs[index][1];
    }

    /**
     * Gets the end value of the interval at the specified index
     * (start + length).
     *
     * @param index the index
     * @return the end value, or -1 if index is invalid
     */
    public int getEnd(int index) {
        if (index < 0 || index >= count) {
            return -1;
        }
        return pairs[index][0] + pairs[index][1];
    }

    /**
     * Checks if a position is contained within any interval.
     *
     * @param pos the position to check
     * @return true if the position is within any interval, false otherwise
     */
    public boolean contains(int pos) {
        // Intervals are half-open. Start 10 with length 5 contains 10 to 14 but not 15, and a zero
        // or negative length contains nothing.
        for (int i = 0; i < count; i++) {
            int start = pairs[i][0];
            int end = start + pairs[i][1];
            if (pos >= start && pos < end) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if any interval overlaps with the given range.
     *
     * @param start the start of the range
     * @param length the length of the range
     * @return true if any interval overlaps, false otherwise
     */
    public boolean overlaps(int start, int length) {
        int end = start + length;
        for (int i = 0; i < count; i++) {
            int iStart = pairs[i][0];
            int iEnd = iStart + pairs[i][1];
            // Intervals overlap if: start < iEnd && end > iStart
            if (start < iEnd && end > iStart) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets all intervals as a list of [start, length] pairs.
     *
     * @return list of all intervals
     */
    public List<int[]> getIntervals() {
        List<int[]> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(new int[] { pairs[i][0], pairs[i][1] });
        }
        return result;
    }

    @Override
    public String toString() {
        if (count == 0) {
            return "IntervalArrayT2[empty]";
        }

        StringBuilder sb = new StringBuilder("IntervalArrayT2[");
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(pairs[i][0]).append(":").append(pairs[i][1]);
        }
        sb.append("]");

        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        IntervalArrayT2 other = (IntervalArrayT2) obj;
        // Only live rows are compared, so stale rows past count affect neither equals nor
        // hashCode.
        if (count != other.count) {
            return false;
        }

        for (int i = 0; i < count; i++) {
            if (pairs[i][0] != other.pairs[i][0] ||
                pairs[i][1] != other.pairs[i][1]) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = count;
        for (int i = 0; i < count; i++) {
            result = 31 * result + pairs[i][0];
            result = 31 * result + pairs[i][1];
        }
        return result;
    }
}
