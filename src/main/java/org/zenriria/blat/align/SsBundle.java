/*
 * Holds one query sequence paired with a genomic sequence, plus a singly linked list of SsFfItem
 * entries, each wrapping a chain of FfAli blocks linked through getRight. Bundles themselves chain
 * through next. addFfAli stamps a target offset onto every block of a chain and pushes it on the
 * front of the list, while appendFfItems adds a prepared list at the tail. When a translated-frame
 * map is set, pseudo amino-acid positions convert to genomic nucleotide positions through three
 * parallel arrays.
 */
package org.zenriria.blat.align;

import org.zenriria.blat.core.DnaSeq;

public class SsBundle {
    private SsBundle next;
    private DnaSeq qSeq;
    private DnaSeq genoSeq;
    private SsFfItem ffList;
    private int targetOffset;
    private boolean isProt;
    private boolean avoidFuzzyFindKludge;
    private int[] translatedFrameBases;
    private int[] translatedFrameLens;
    private int[] translatedFrameOffsets;

    public SsBundle() {
    }

    public SsBundle(DnaSeq qSeq, DnaSeq genoSeq) {
        this.qSeq = qSeq;
        this.genoSeq = genoSeq;
    }

    public SsBundle(DnaSeq qSeq, DnaSeq genoSeq, int targetOffset) {
        this.qSeq = qSeq;
        this.genoSeq = genoSeq;
        this.targetOffset = targetOffset;
    }

    public SsBundle getNext() { return next; }

    public void setNext(SsBundle next) { this.next = next; }

    public DnaSeq getQSeq() { return qSeq; }

    public void setQSeq(DnaSeq qSeq) { this.qSeq = qSeq; }

    public DnaSeq getGenoSeq() { return genoSeq; }

    public void setGenoSeq(DnaSeq genoSeq) { this.genoSeq = genoSeq; }

    public SsFfItem getFfList() { return ffList; }

    public void setFfList(SsFfItem ffList) { this.ffList = ffList; }

    public int getTargetOffset() { return targetOffset; }

    public void setTargetOffset(int targetOffset) { this.targetOffset = targetOffset; }

    public boolean isProt() { return isProt; }

    public void setProt(boolean isProt) { this.isProt = isProt; }

    public boolean isAvoidFuzzyFindKludge() { return avoidFuzzyFindKludge; }

    public void setAvoidFuzzyFindKludge(boolean avoidFuzzyFindKludge) {
        this.avoidFuzzyFindKludge = avoidFuzzyFindKludge;
    }

    public boolean hasTranslatedFrameMap() {
        return translatedFrameBases != null
                && translatedFrameLens != null
                && translatedFrameOffsets != null;
    }

    /**
     * The three arrays are read in parallel by index, so lens and frameOffsets must be at least as
     * long as bases; passing any null leaves hasTranslatedFrameMap false and mapping falls back to
     * identity.
     */
    public void setTranslatedFrameMap(int[] bases, int[] lens, int[] frameOffsets) {
        this.translatedFrameBases = bases;
        this.translatedFrameLens = lens;
        this.translatedFrameOffsets = frameOffsets;
    }

    public int mapPseudoAaToGenomicNt(int pseudoAa) {
        return mapPseudoAaToGenomicNt(pseudoAa, false);
    }

    /**
     * Scans frames in array order and returns the first hit, at three nucleotides per pseudo
     * residue: base 100, len 50, offset 2000 maps 110 to 2030. With isEnd the exclusive end 150
     * maps to 2150, and because each frame is tested in turn, an end that equals the next frame's
     * base resolves to the earlier frame. Anything outside every frame throws.
     */
    public int mapPseudoAaToGenomicNt(int pseudoAa, boolean isEnd) {
        if (!hasTranslatedFrameMap()) {
            return pseudoAa;
        }
        for (int i = 0; i < translatedFrameBases.length; i++) {
            int base = translatedFrameBases[i];
            int len = translatedFrameLens[i];
            if (pseudoAa >= base && pseudoAa < base + len) {
                return translatedFrameOffsets[i] + (pseudoAa - base) * 3;
            }
            if (isEnd && len > 0 && pseudoAa == base + len) {
                return translatedFrameOffsets[i] + len * 3;
            }
        }
        throw new IllegalArgumentException(
                "Pseudo AA index out of translated-frame map: " + pseudoAa);
    }

    /**
     * Prepends, so the list runs newest first; the chain's blocks are modified in place before
     * wrapping.
     */
    public void addFfAli(FfAli ff, int ffTargetOffset) {
        applyTargetOffset(ff, ffTargetOffset);
        SsFfItem item = new SsFfItem(ff);
        item.setTargetOffset(ffTargetOffset);
        item.setNext(ffList);
        ffList = item;
    }

    private void applyTargetOffset(FfAli ff, int ffTargetOffset) {
        for (FfAli block = ff; block != null; block = block.getRight()) {
            block.setTargetOffset(ffTargetOffset);
        }
    }

    public int countFfItems() {
        int count = 0;
        for (SsFfItem item = ffList; item != null; item = item.getNext()) {
            count++;
        }
        return count;
    }

    public void appendFfItems(SsFfItem items) {
        if (items == null) return;
        if (ffList == null) {
            ffList = items;
            return;
        }
        SsFfItem tail = ffList;
        while (tail.getNext() != null) {
            tail = tail.getNext();
        }
        tail.setNext(items);
    }
}
