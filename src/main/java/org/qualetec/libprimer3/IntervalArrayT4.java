package org.qualetec.libprimer3;

import java.util.ArrayList;
import java.util.List;

/**
 * Interval array with 4 values per element.
 *
 * This class is used to represent interval pairs with two integer values per entry,
 * such as left and right position/length pairs for primer pairs.
 *
 * Features:
 * - Stores left and right interval pairs (2 values each)
 * - Optional anyLeft and anyRight flags for "any position" matching
 * - Maximum capacity is 200 entries
 */
public class IntervalArrayT4 {

    /** Maximum number of intervals supported (200). */
    public static final int MAX_INTERVALS = 200;

    /**
     * Left and right rows with the same index form one pair. Both arrays share count and are
     * always added, shifted and copied together, so indices stay aligned.
     */
    private int[][] leftPairs;
    private int[][] rightPairs;
    /**
     * These flags are set directly by callers and are independent of count. They mark a side, or
     * the whole pair, as matching any position.
     */
    public boolean anyLeft;
    public boolean anyRight;
    public boolean anyPair;

    private int count;

    /**
     * Constructs an empty IntervalArrayT4.
     */
    public IntervalArrayT4() {
        this.leftPairs = new int[MAX_INTERVALS][2];
        this.rightPairs = new int[MAX_INTERVALS][2];
        this.anyLeft = false;
        this.anyRight = false;
        this.anyPair = false;
        this.count = 0;
    }

    /**
     * Copy constructor.
     *
     * @param other the IntervalArrayT4 to copy
     * @throws IllegalArgumentException if other is null
     */
    public IntervalArrayT4(IntervalArrayT4 other) {
        if (other == null) {
            throw new IllegalArgumentException("Cannot copy from null IntervalArrayT4");
        }

        // The copy gets its own storage and takes the flags too. Only the live rows are copied.
        this.leftPairs = new int[MAX_INTERVALS][2];
        this.rightPairs = new int[MAX_INTERVALS][2];
        this.count = other.count;
        this.anyLeft = other.anyLeft;
        this.anyRight = other.anyRight;
        this.anyPair = other.anyPair;

        for (int i = 0; i < count; i++) {
            this.leftPairs[i][0] = other.leftPairs[i][0];
            this.leftPairs[i][1] = other.leftPairs[i][1];
            this.rightPairs[i][0] = other.rightPairs[i][0];
            this.rightPairs[i][1] = other.rightPairs[i][1];
        }
    }

    // Array operations

    /**
     * Adds an interval pair to the end of the array.
     *
     * @param leftStart the left interval start value
     * @param leftLength the left interval length value
     * @param rightStart the right interval start value
     * @param rightLength the right interval length value
     * @return true if added successfully, false if array is full
     */
    public boolean add(int leftStart, int leftLength, int rightStart, int rightLength) {
        // When the array is full, the pair is not stored and false is returned. The left and right
        // sides are either both stored or both left out.
        if (count >= MAX_INTERVALS) {
            return false;
        }
        leftPairs[count][0] = leftStart;
        leftPairs[count][1] = leftLength;
        rightPairs[count][0] = rightStart;
        rightPairs[count][1] = rightLength;
        count++;
        return true;
    }

    /**
     * Gets the left interval at the specified index.
     *
     * @param index the array index (0-based)
     * @return array with [start, length], or null if index is invalid
     */
    public int[] getLeft(int index) {
        if (index < 0 || index >= count) {
            return null;
        }
        // Returns a fresh array, so changing it does not alter the stored interval.
        return new int[] { leftPairs[index][0], leftPairs[index][1] };
    }

    /**
     * Gets the right interval at the specified index.
     *
     * @param index the array index (0-based)
     * @return array with [start, length], or null if index is invalid
     */
    public int[] getRight(int index) {
        if (index < 0 || index >= count) {
            return null;
        }
        return new int[] { rightPairs[index][0], rightPairs[index][1] };
    }

    /**
     * Removes the interval pair at the specified index.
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
            leftPairs[i][0] = leftPairs[i + 1][0];
            leftPairs[i][1] = leftPairs[i + 1][1];
            rightPairs[i][0] = rightPairs[i + 1][0];
            rightPairs[i][1] = rightPairs[i + 1][1];
        }
        count--;
        return true;
    }

    /**
     * Clears all interval pairs from the array.
     * Also resets the anyLeft, anyRight, and anyPair flags.
     */
    public void clear() {
        // Unlike IntervalArrayT2, clearing also resets the flags. Stored row values are left in
        // place.
        count = 0;
        anyLeft = false;
        anyRight = false;
        anyPair = false;
    }

    // Query operations

    /**
     * Gets the number of interval pairs in the array.
     *
     * @return the number of interval pairs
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
     * Gets the left start value at the specified index.
     *
     * @param index the index
     * @return the left start value, or -1 if index is invalid
     */
    public int getLeftStart(int index) {
        // The -1 returned for a bad index cannot be told apart from a stored value of -1. The same
        // applies to every getter below.
        if (index < 0 || index >= count) {
            return -1;
        }
        return leftPairs[index][0];
    }

    /**
     * Gets the left length value at the specified index.
     *
     * @param index the index
     * @return the left length value, or -1 if index is invalid
     */
    public int getLeftLength(int index) {
        if (index < 0 || index >= count) {
            return -1;
        }
        return leftPairs[index][1];
    }

    /**
     * Gets the left end value at the specified index (start + length).
     *
     * @param index the index
     * @return the left end value, or -1 if index is invalid
     */
    public int getLeftEnd(int index) {
        if (index < 0 || index >= count) {
            return -1;
        }
        return leftPairs[index][0] + leftPairs[index][1];
    }

    /**
     * Gets the right start value at the specified index.
     *
     * @param index the index
     * @return the right start value, or -1 if index is invalid
     */
    public int getRightStart(int index) {
        if (index < 0 || index >= count) {
            return -1;
        }
        return rightPairs[index][0];
    }

    /**
     * Gets the right length value at the specified index.
     *
     * @param index the index
     * @return the right length value, or -1 if index is invalid
     */
    public int getRightLength(int index) {
        if (index < 0 || index >= count) {
            return -1;
        }
        return rightPairs[index][1];
    }

    /**
     * Gets the right end value at the specified index (start + length).
     *
     * @param index the index
     * @return the right end value, or -1 if index is invalid
     */
    public int getRightEnd(int index) {
        if (index < 0 || index >= count) {
            return -1;
        }
        return rightPairs[index][0] + rightPairs[index][1];
    }

    /**
     * Checks if a position is contained within any left interval.
     * Returns true if anyLeft or anyPair flag is set.
     *
     * @param pos the position to check
     * @return true if the position is within any left interval or anyLeft/anyPair is set
     */
    public boolean leftContains(int pos) {
        // anyLeft or anyPair makes every position match, even when count is 0. anyRight has no
        // effect here. Otherwise the check is half-open: start 10 with length 5 covers 10 to 14.
        if (anyLeft || anyPair) {
            return true;
        }
        for (int i = 0; i < count; i++) {
            int start = leftPairs[i][0];
            int end = start + leftPairs[i][1];
            if (pos >= start && pos < end) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if a position is contained within any right interval.
     * Returns true if anyRight or anyPair flag is set.
     *
     * @param pos the position to check
     * @return true if the position is within any right interval or anyRight/anyPair is set
     */
    public boolean rightContains(int pos) {
        // Mirror of leftContains. anyRight or anyPair matches every position, and anyLeft is
        // ignored.
        if (anyRight || anyPair) {
            return true;
        }
        for (int i = 0; i < count; i++) {
            int start = rightPairs[i][0];
            int end = start + rightPairs[i][1];
            if (pos >= start && pos < end) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets all left intervals as a list of [start, length] pairs.
     *
     * @return list of all left intervals
     */
    public List<int[]> getLeftIntervals() {
        // The left and right lists are built separately but share indices, so element i of each
        // list belongs to pair i.
        List<int[]> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(new int[] { leftPairs[i][0], leftPairs[i][1] });
        }
        return result;
    }

    /**
     * Gets all right intervals as a list of [start, length] pairs.
     *
     * @return list of all right intervals
     */
    public List<int[]> getRightIntervals() {
        List<int[]> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(new int[] { rightPairs[i][0], rightPairs[i][1] });
        }
        return result;
    }

    @Override
    public String toString() {
        // anyPair is shown in place of the other flags. Row contents are never printed, only the
        // count.
        StringBuilder sb = new StringBuilder("IntervalArrayT4[");
        if (anyPair) {
            sb.append("any-pair");
        } else if (anyLeft && anyRight) {
            sb.append("any-left, any-right");
        } else if (anyLeft) {
            sb.append("any-left");
        } else if (anyRight) {
            sb.append("any-right");
        }
        if (count > 0) {
            if (anyPair || anyLeft || anyRight) {
                sb.append(", ");
            }
            sb.append("count=").append(count);
        }
        // "empty" appears only when there are no rows and no flag is set.
        if (count == 0 && !anyPair && !anyLeft && !anyRight) {
            sb.append("empty");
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

        IntervalArrayT4 other = (IntervalArrayT4) obj;
        // The flags are part of equality, so the same rows with different flags are unequal. Stale
        // rows past count are ignored.
        if (count != other.count ||
            anyLeft != other.anyLeft ||
            anyRight != other.anyRight ||
            anyPair != other.anyPair) {
            return false;
        }

        for (int i = 0; i < count; i++) {
            if (leftPairs[i][0] != other.leftPairs[i][0] ||
                leftPairs[i][1] != other.leftPairs[i][1] ||
                rightPairs[i][0] != other.rightPairs[i][0] ||
                rightPairs[i][1] != other.rightPairs[i][1]) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes exactly the fields that equals compares, which keeps hashCode consistent with
        // equals.
        int result = count;
        result = 31 * result + (anyLeft ? 1 : 0);
        result = 31 * result + (anyRight ? 1 : 0);
        result = 31 * result + (anyPair ? 1 : 0);
        for (int i = 0; i < count; i++) {
            result = 31 * result + leftPairs[i][0];
            result = 31 * result + leftPairs[i][1];
            result = 31 * result + rightPairs[i][0];
            result = 31 * result + rightPairs[i][1];
        }
        return result;
    }
}
