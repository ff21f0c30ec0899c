/*
 * Records one seed match as a query offset, a target offset and a diagonal, and links such records
 * through next into a singly linked list that countInList and reverse walk.
 */
package org.zenriria.blat.index;

/**
 * A single hit between query and target (diagonal seed).
 */
public class GfHit {
    private GfHit next;
    private int qStart;    // Start offset in query
    private int tStart;    // Start offset in target
    private int diagonal;  // tStart + qSize - qStart

    public GfHit() {}

    public GfHit(int qStart, int tStart, int querySize) {
        this.qStart = qStart;
        this.tStart = tStart;
        // Adding querySize shifts the offset tStart - qStart; for example qStart 10, tStart 500
        // and querySize 100 give 590, and for the same querySize, hits with equal tStart - qStart
        // share a diagonal.
        this.diagonal = tStart + querySize - qStart;
    }

    public GfHit getNext() { return next; }
    public int getQStart() { return qStart; }
    public int getTStart() { return tStart; }
    public int getDiagonal() { return diagonal; }

    public void setNext(GfHit next) { this.next = next; }
    /**
     * The position setters do not recompute diagonal, so it must be set separately to stay
     * consistent.
     */
    public void setQStart(int qStart) { this.qStart = qStart; }
    public void setTStart(int tStart) { this.tStart = tStart; }
    public void setDiagonal(int diagonal) { this.diagonal = diagonal; }

    /**
     * Count hits in linked list.
     */
    public int countInList() {
        int count = 0;
        GfHit h = this;
        while (h != null) {
            count++;
            h = h.next;
        }
        return count;
    }

    /**
     * Reverse linked list of hits.
     */
    public static GfHit reverse(GfHit head) {
        // Returns the new head, and the old head ends up with next set to null.
        GfHit prev = null;
        GfHit current = head;
        while (current != null) {
            GfHit next = current.next;
            current.next = prev;
            prev = current;
            current = next;
        }
        return prev;
    }

    @Override
    public String toString() {
        return String.format("GfHit[q=%d, t=%d, diag=%d]", qStart, tStart, diagonal);
    }
}
