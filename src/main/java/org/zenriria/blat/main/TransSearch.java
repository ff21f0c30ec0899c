/*
 * Finds protein-level alignments between a query and a set of targets, each used as it is or
 * translated in all six reading frames. The constructor turns each target into peptides, records
 * which sequence, strand and frame each came from, and indexes the peptides. Search treats the
 * query the same way, groups index clumps by target peptide and extends each tile hit without
 * gaps. It then stitches the blocks into alignments and writes each one as PSL twice, once in
 * peptide units and once in source coordinates, keeping those that pass the Blat filters.
 */
package org.zenriria.blat.main;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zenriria.blat.align.FfAli;
import org.zenriria.blat.align.SsBundle;
import org.zenriria.blat.align.SsFfItem;
import org.zenriria.blat.align.SupStitch;
import org.zenriria.blat.core.DnaSeq;
import org.zenriria.blat.index.GenoFind;
import org.zenriria.blat.index.GfClump;
import org.zenriria.blat.index.GfHit;
import org.zenriria.blat.io.Psl;

/**
 * The protein searches of {@link Blat}: protein against protein (-prot), protein against a
 * genome translated in six frames (-t=dnax -q=prot) and translated against translated
 * (-t=dnax -q=dnax). Tile hits are extended without gaps and stitched; the PSL records carry
 * nucleotide coordinates on the translated sides.
 */
final class TransSearch {

    /** Standard genetic code, codons ordered t, c, a, g. */
    private static final String CODONS = "FFLLSSSSYY**CC*WLLLLPPPPHHQQRRRRIIIMTTTTNNKKSSRRVVVVAAAADDEEGGGG";
    private static final int MAX_PER_BUNDLE = 16;

    /** A peptide searched or indexed: the sequence it comes from, its strand and frame. */
    private static final class Frame {
        final DnaSeq pep;
        /**
         * The untranslated sequence, left unchanged even for minus frames because those are
         * translated from a clone; its name and size feed the PSL.
         */
        final DnaSeq source;
        final boolean minus;
        /**
         * Reading-frame offset 0 to 2 into the strand that was translated; 0 for a sequence used
         * as it is.
         */
        final int frame;

        Frame(DnaSeq pep, DnaSeq source, boolean minus, int frame) {
            this.pep = pep;
            this.source = source;
            this.minus = minus;
            this.frame = frame;
        }
    }

    private final Blat blat;
    private final int tileSize;
    private final GenoFind index;
    /**
     * Keyed by object identity, so search finds a Frame only when a clump target is the very
     * peptide instance stored here.
     */
    private final Map<DnaSeq, Frame> targetFrames = new IdentityHashMap<>();

    TransSearch(Blat blat, int tileSize, int stepSize, int minMatch, int maxGap, int repMatch, boolean oneOff) {
        this.blat = blat;
        this.tileSize = tileSize;
        List<DnaSeq> peps = new ArrayList<>();
        for (DnaSeq t : blat.targets) {
            // Six peptides per target when targets are translated, otherwise the target itself.
            for (Frame f : frames(t, blat.tType == Blat.SeqType.DNAX)) {
                targetFrames.put(f.pep, f);
                peps.add(f.pep);
            }
        }
        index = GenoFind.indexSeq(peps, minMatch, maxGap, tileSize, repMatch, blat.opts.get("ooc"), true, oneOff,
                false, stepSize);
    }

    private static List<Frame> frames(DnaSeq seq, boolean translate) {
        List<Frame> frames = new ArrayList<>();
        if (!translate) {
            frames.add(new Frame(seq, seq, false, 0));
            return frames;
        }
        for (boolean minus : new boolean[] {false, true}) {
            DnaSeq strand = seq;
            if (minus) {
                // The sequence is cloned before reverse-complementing so the sequence passed in
                // stays on the plus strand.
                strand = seq.clone();
                strand.reverseComplement();
            }
            for (int frame = 0; frame < 3; frame++) {
                // Peptide names carry strand and frame, e.g. chr1-2 for the third frame of the
                // reverse complement.
                frames.add(new Frame(translate(strand, frame, seq.getName() + (minus ? "-" : "+") + frame), seq, minus, frame));
            }
        }
        return frames;
    }

    private static DnaSeq translate(DnaSeq s, int frame, String name) {
        byte[] dna = s.getDna();
        // Only whole codons are translated: a 10-base strand read from frame 2 gives (10 - 2) / 3
        // = 2 residues and leaves one base unused.
        byte[] aa = new byte[Math.max(0, (s.getSize() - frame) / 3)];
        for (int i = 0; i < aa.length; i++) {
            int idx = 0;
            for (int k = 0; k < 3 && idx >= 0; k++) {
                // Bases map to 0 to 3 in the order t, c, a, g and the codon is read as a base-4
                // number, so atg gives 2*16 + 0*4 + 3 = 35, the M in CODONS; any other byte, such
                // as n, sets the index to -1 and the residue to X.
                int b = "tcag".indexOf(Character.toLowerCase(dna[frame + 3 * i + k]));
                idx = b < 0 ? -1 : idx * 4 + b;
            }
            aa[i] = (byte) (idx < 0 ? 'X' : CODONS.charAt(idx));
        }
        return new DnaSeq(name, aa, aa.length);
    }

    List<Blat.Hit> search(DnaSeq query) {
        boolean qDnax = blat.qType == Blat.SeqType.DNAX;
        boolean tDnax = blat.tType == Blat.SeqType.DNAX;
        // Only a protein query against translated targets gets a factor of 3, which is passed to
        // passes and to each Hit.
        int sizeMul = !qDnax && tDnax ? 3 : 1;
        List<Blat.Hit> hits = new ArrayList<>();
        for (Frame qf : frames(query, qDnax)) {
            // Blocks are grouped per target peptide in first-seen order, so all clumps that hit
            // one frame are stitched together.
            Map<DnaSeq, List<FfAli>> blocks = new LinkedHashMap<>();
            for (GfClump c : index.findClumps(qf.pep)) {
                DnaSeq tPep = c.getTarget().getSeq();
                // The clump's target start is subtracted so that block coordinates are positions
                // within the target peptide.
                blocks.computeIfAbsent(tPep, k -> new ArrayList<>())
                        .addAll(extendHits(c, qf.pep.getDna(), tPep.getDna(), c.getTarget().getStart()));
            }
            for (Map.Entry<DnaSeq, List<FfAli>> e : blocks.entrySet()) {
                Frame tf = targetFrames.get(e.getKey());
                SsBundle bun = new SsBundle(qf.pep, tf.pep);
                bun.setProt(true);
                for (FfAli b : e.getValue()) {
                    bun.addFfAli(b, 0);
                }
                SupStitch.ssStitch(bun, tDnax ? SupStitch.FF_CDNA : SupStitch.FF_TIGHT, blat.minScore, MAX_PER_BUNDLE);
                for (SsFfItem ffi = bun.getFfList(); ffi != null; ffi = ffi.getNext()) {
                    // This first PSL is in peptide units on both sides; a null result is skipped,
                    // and this view is kept in the hit beside the nucleotide PSL.
                    Psl view = Blat.toPsl(ffi.getFf(), qf.pep, tf.pep, "+", true);
                    if (view == null) {
                        continue;
                    }
                    Psl psl = toNucleotides(view, qf, tf, qDnax, tDnax);
                    if (blat.passes(psl, sizeMul)) {
                        hits.add(new Blat.Hit(psl, view, qf.pep.getDna(), tf.pep.getDna(), sizeMul));
                    }
                }
            }
        }
        return hits;
    }

    /** Gap-free extension of each tile hit of a clump while the running score stays near its best. */
    private List<FfAli> extendHits(GfClump clump, byte[] q, byte[] t, int tOffset) {
        List<FfAli> blocks = new ArrayList<>();
        for (GfHit hit = clump.getHitList(); hit != null; hit = hit.getNext()) {
            int qs = hit.getQStart();
            int ts = hit.getTStart() - tOffset;
            boolean covered = false;
            for (FfAli b : blocks) {
                // A hit is skipped when it lies on an earlier block's diagonal (the same target
                // minus query offset) and starts inside that block, so overlapping tiles of one
                // run yield one block.
                covered |= b.getHStart() - b.getNStart() == ts - qs && qs >= b.getNStart() && qs < b.getNEnd();
            }
            if (covered) {
                continue;
            }
            // Right extension starts just past the tile and left extension just before it; the
            // tile itself is not rescored.
            int right = extend(q, qs + tileSize, t, ts + tileSize, 1);
            int left = extend(q, qs - 1, t, ts - 1, -1);
            blocks.add(new FfAli(qs - left, qs + tileSize + right, ts - left, ts + tileSize + right));
        }
        return blocks;
    }

    private static int extend(byte[] q, int qi, byte[] t, int ti, int dir) {
        int score = 0;
        int best = 0;
        int bestLen = 0;
        // Matches add 2 and mismatches subtract 1, and the walk stops at either sequence end or
        // once the score is 10 below the best. The returned length ends at the best score, so
        // match, match, mismatch gives scores 2, 4, 3 and length 2.
        for (int k = 0; qi + dir * k >= 0 && ti + dir * k >= 0 && qi + dir * k < q.length && ti + dir * k < t.length
                && score > best - 10; k++) {
            score += q[qi + dir * k] == t[ti + dir * k] ? 2 : -1;
            if (score > best) {
                best = score;
                bestLen = k + 1;
            }
        }
        return bestLen;
    }

    /** PSL in the coordinates of the source sequences: nucleotides on a translated side. */
    private static Psl toNucleotides(Psl v, Frame qf, Frame tf, boolean qDnax, boolean tDnax) {
        // Only a translated side is scaled by three; for -prot both factors are 1 and the frames
        // are 0 and plus, so coordinates pass through unchanged.
        int qMul = qDnax ? 3 : 1;
        int tMul = tDnax ? 3 : 1;
        int n = v.getBlockCount();
        Psl p = new Psl();
        p.allocateBlocks(n);
        for (int i = 0; i < n; i++) {
            // Starts get their frame offset added: with a translated target, target residue 10 in
            // frame 1 begins at base 1 + 10*3 = 31.
            p.setBlock(i, v.getBlockSizes()[i] * qMul, qf.frame + v.getQStarts()[i] * qMul,
                    tf.frame + v.getTStarts()[i] * tMul);
        }
        p.setMatch(v.getMatch());
        p.setMisMatch(v.getMisMatch());
        p.setNCount(v.getNCount());
        p.setQNumInsert(v.getQNumInsert());
        // Match and mismatch counts stay in residues; only inserted base totals are scaled.
        p.setQBaseInsert(v.getQBaseInsert() * qMul);
        p.setTNumInsert(v.getTNumInsert());
        p.setTBaseInsert(v.getTBaseInsert() * tMul);
        // With a translated target the strand has two characters, query strand then target strand.
        p.setStrand(tDnax ? (qf.minus ? "-" : "+") + (tf.minus ? "-" : "+") : "+");
        p.setQName(qf.source.getName());
        p.setTName(tf.source.getName());
        p.setQSequence(v.getQSequence());
        p.setTSequence(v.getTSequence());
        int qSize = qf.source.getSize();
        int tSize = tf.source.getSize();
        int qs = p.getQStarts()[0];
        int qe = p.getQStarts()[n - 1] + p.getBlockSizes()[n - 1];
        int ts = p.getTStarts()[0];
        // Stored block sizes carry only the query factor, so the target end rescales the peptide
        // block size by the target factor.
        int te = p.getTStarts()[n - 1] + v.getBlockSizes()[n - 1] * tMul;
        p.setQSize(qSize);
        // Block starts stay on the translated strand, but start and end for a minus frame are
        // mirrored onto the plus strand: size 100 with blocks spanning 10 to 40 gives start 60 and
        // end 90.
        p.setQStart(qf.minus ? qSize - qe : qs);
        p.setQEnd(qf.minus ? qSize - qs : qe);
        p.setTSize(tSize);
        p.setTStart(tf.minus ? tSize - te : ts);
        p.setTEnd(tf.minus ? tSize - ts : te);
        return p;
    }
}
