/*
 * Wraps one FfAli chain as a node in a singly linked list, with the target offset it was added
 * under and a score.
 */
package org.zenriria.blat.align;

public class SsFfItem {
    /**
     * Initial score, left in place until setScore is called, so it marks an item not yet scored.
     */
    public static final int SCORE_UNSET = Integer.MIN_VALUE;
    private SsFfItem next;
    private FfAli ff;
    private int targetOffset;
    private int score = SCORE_UNSET;

    public SsFfItem() {
    }

    public SsFfItem(FfAli ff) {
        this.ff = ff;
    }

    public SsFfItem getNext() { return next; }

    public void setNext(SsFfItem next) { this.next = next; }

    public FfAli getFf() { return ff; }

    public void setFf(FfAli ff) { this.ff = ff; }

    public int getTargetOffset() { return targetOffset; }

    public void setTargetOffset(int targetOffset) { this.targetOffset = targetOffset; }

    public int getScore() { return score; }

    public void setScore(int score) { this.score = score; }
}
