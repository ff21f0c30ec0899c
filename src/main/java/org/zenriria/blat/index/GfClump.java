/*
 * Holds one query range paired with a target range on a GfSeqSource, plus a hit count, a GfHit
 * list head and a query coverage value, and chains such records through next into a singly linked
 * list. countInList and reverse walk that chain, and the target-relative getters turn tStart and
 * tEnd into offsets from the target source's start.
 */
package org.zenriria.blat.index;

/**
 * A cluster (clump) of nearby hits on a target sequence.
 */
public class GfClump {
    private GfClump next;
    private int qStart, qEnd;
    private GfSeqSource target;
    private int tStart, tEnd;
    /**
     * Stored apart from hitList, and nothing in this class keeps the two in step.
     */
    private int hitCount;
    private GfHit hitList;
    private int queryCoverage;

    public GfClump() {}

    public GfClump getNext() { return next; }
    public int getQStart() { return qStart; }
    public int getQEnd() { return qEnd; }
    public GfSeqSource getTarget() { return target; }
    public int getTStart() { return tStart; }
    public int getTEnd() { return tEnd; }
    public int getHitCount() { return hitCount; }
    public GfHit getHitList() { return hitList; }
    public int getQueryCoverage() { return queryCoverage; }

    public void setNext(GfClump next) { this.next = next; }
    public void setQStart(int qStart) { this.qStart = qStart; }
    public void setQEnd(int qEnd) { this.qEnd = qEnd; }
    public void setTarget(GfSeqSource target) { this.target = target; }
    public void setTStart(int tStart) { this.tStart = tStart; }
    public void setTEnd(int tEnd) { this.tEnd = tEnd; }
    public void setHitCount(int hitCount) { this.hitCount = hitCount; }
    public void setHitList(GfHit hitList) { this.hitList = hitList; }
    public void setQueryCoverage(int queryCoverage) { this.queryCoverage = queryCoverage; }

    /**
     * Count clumps in linked list.
     */
    public int countInList() {
        // Counts from this node onward, so the result is at least 1 and covers only the tail when
        // called on a node in the middle.
        int count = 0;
        GfClump c = this;
        while (c != null) {
            count++;
            c = c.next;
        }
        return count;
    }

    /**
     * Reverse linked list of clumps.
     */
    public static GfClump reverse(GfClump head) {
        // Relinks the nodes in place, so the caller must keep the returned node as the new head;
        // A->B->C becomes C->B->A, and a null head gives null.
        GfClump prev = null;
        GfClump current = head;
        while (current != null) {
            GfClump next = current.next;
            current.next = prev;
            prev = current;
            current = next;
        }
        return prev;
    }

    /**
     * Get target-relative start.
     */
    public int getTargetRelativeStart() {
        // With a target start of 1000 and a tStart of 1250 this returns 250; without a target,
        // tStart is returned as is.
        if (target != null) {
            return tStart - target.getStart();
        }
        return tStart;
    }

    /**
     * Get target-relative end.
     */
    public int getTargetRelativeEnd() {
        if (target != null) {
            return tEnd - target.getStart();
        }
        return tEnd;
    }

    @Override
    public String toString() {
        String targetName = target != null ? target.getName() : "?";
        return String.format("GfClump[q=%d-%d, t=%s:%d-%d, hits=%d, cov=%d]",
                qStart, qEnd, targetName, tStart, tEnd, hitCount, queryCoverage);
    }
}
