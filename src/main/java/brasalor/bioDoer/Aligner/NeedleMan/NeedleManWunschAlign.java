/*
 * Computes one global alignment of two sequences with affine gap costs and free end gaps, then
 * renders it as EMBOSS-style text. The setters normalise the ids and sequences held on the
 * instance. align fills three score and three traceback matrices, picks the best end on the last
 * row or column, walks the traceback to the start, and passes the aligned strings to format.
 */
package brasalor.bioDoer.Aligner.NeedleMan;

import java.io.IOException;

/**
 * Needleman-Wunsch global alignment of x against y with affine gaps (open 10, extend 0.5, as
 * EMBOSS needle), end gaps free, matches +5 and mismatches -4 (DNA, the only type). One instance
 * can be reused: set the ids and sequences again before each align.
 */
public class NeedleManWunschAlign {

    public enum SeqType {
        DNA
    }

    public enum ALNFORMAT {
        EMBOSS
    }

    private static final double GAP_OPEN = 10;
    private static final double GAP_EXTEND = 0.5;
    /**
     * Score of unreachable states; it is far enough below any real score that best never picks one
     * of them over a reachable state.
     */
    private static final double NEG = -1e18;

    private String xId = "x", yId = "y", xSeq = "", ySeq = "";

    /**
     * The sequence type is accepted but not stored; scoring is the same for every call.
     */
    public NeedleManWunschAlign(SeqType seqType) {
    }

    public void setxId(String xId) {
        this.xId = xId;
    }

    public void setyId(String yId) {
        this.yId = yId;
    }

    public void setxSeq(String xSeq) {
        // Whitespace is removed and letters are uppercased, since score compares characters
        // exactly and would count a against A as a mismatch.
        this.xSeq = xSeq.replaceAll("\\s+", "").toUpperCase();
    }

    public void setySeq(String ySeq) {
        this.ySeq = ySeq.replaceAll("\\s+", "").toUpperCase();
    }

    /** The alignment text is always written in EMBOSS format, the only one. */
    public void setOutFormat(ALNFORMAT outFormat) {
    }

    private static double score(char a, char b) {
        return a == b ? 5 : -4;
    }

    /**
     * Three-state (Gotoh) dynamic programming: M ends in a pair, X in x against a gap, Y in y
     * against a gap. Leading and trailing gaps are free.
     */
    public NeedleManResult align() throws IOException {
        int n = xSeq.length(), m = ySeq.length();
        double[][][] d = new double[3][n + 1][m + 1];
        byte[][][] tb = new byte[3][n + 1][m + 1];
        for (int i = 0; i <= n; i++) {
            for (int j = 0; j <= m; j++) {
                d[0][i][j] = d[1][i][j] = d[2][i][j] = NEG;
            }
        }
        // Only the match state may start at the origin. The X column and the Y row start at 0, so
        // leading gaps cost nothing, and their traceback points back to the same state.
        d[0][0][0] = 0;
        for (int i = 1; i <= n; i++) {
            d[1][i][0] = 0;
            tb[1][i][0] = 1;
        }
        for (int j = 1; j <= m; j++) {
            d[2][0][j] = 0;
            tb[2][0][j] = 2;
        }
        for (int i = 1; i <= n; i++) {
            for (int j = 1; j <= m; j++) {
                // For x = A and y = A: at (0,0) only M is 0, so M at (1,1) is 0 + 5 = 5.
                byte b = best(d, i - 1, j - 1, 0, 0, 0);
                d[0][i][j] = d[b][i - 1][j - 1] + score(xSeq.charAt(i - 1), ySeq.charAt(j - 1));
                tb[0][i][j] = b;
                // A gap state is entered from a match or from the other gap state at GAP_OPEN and
                // extended at GAP_EXTEND, so an interior run of three gaps costs 10 + 0.5 + 0.5 =
                // 11.
                b = best(d, i - 1, j, GAP_OPEN, GAP_EXTEND, GAP_OPEN);
                d[1][i][j] = d[b][i - 1][j] - (b == 1 ? GAP_EXTEND : GAP_OPEN);
                tb[1][i][j] = b;
                b = best(d, i, j - 1, GAP_OPEN, GAP_OPEN, GAP_EXTEND);
                d[2][i][j] = d[b][i][j - 1] - (b == 2 ? GAP_EXTEND : GAP_OPEN);
                tb[2][i][j] = b;
            }
        }
        // The alignment may end anywhere on the last row or column; the rest is a free end gap.
        int bi = n, bj = m;
        byte bs = best(d, n, m, 0, 0, 0);
        double bestScore = n == 0 || m == 0 ? 0 : d[bs][n][m];
        for (int j = 1; j <= m && n > 0; j++) {
            byte s = best(d, n, j, 0, 0, 0);
            if (d[s][n][j] > bestScore) {
                bestScore = d[s][n][j];
                bi = n;
                bj = j;
                bs = s;
            }
        }
        for (int i = 1; i <= n && m > 0; i++) {
            byte s = best(d, i, m, 0, 0, 0);
            if (d[s][i][m] > bestScore) {
                bestScore = d[s][i][m];
                bi = i;
                bj = m;
                bs = s;
            }
        }
        StringBuilder xa = new StringBuilder(), ya = new StringBuilder();
        // Residues past the chosen end are paired with gaps first. The end lies on the last row or
        // column, so at most one of these two loops runs.
        for (int j = m; j > bj; j--) {
            xa.append('-');
            ya.append(ySeq.charAt(j - 1));
        }
        for (int i = n; i > bi; i--) {
            xa.append(xSeq.charAt(i - 1));
            ya.append('-');
        }
        int i = bi, j = bj, s = bs;
        // Once one sequence is used up, the remaining residues of the other must form a leading
        // gap, so the state is forced to Y or X.
        while (i > 0 || j > 0) {
            if (i == 0) {
                s = 2;
            } else if (j == 0) {
                s = 1;
            }
            // The previous state is read before i and j move; the strings are built backwards and
            // reversed afterwards.
            byte prev = tb[s][i][j];
            if (s == 0) {
                xa.append(xSeq.charAt(--i));
                ya.append(ySeq.charAt(--j));
            } else if (s == 1) {
                xa.append(xSeq.charAt(--i));
                ya.append('-');
            } else {
                xa.append('-');
                ya.append(ySeq.charAt(--j));
            }
            s = prev;
        }
        NeedleManResult r = new NeedleManResult();
        r.xAlnStr = xa.reverse().toString();
        r.yAlnStr = ya.reverse().toString();
        r.alignmentScore = bestScore;
        r.alnText = format(r);
        return r;
    }

    /** State with the highest score at (i, j) after subtracting the given cost per state. */
    private static byte best(double[][][] d, int i, int j, double c0, double c1, double c2) {
        double v0 = d[0][i][j] - c0, v1 = d[1][i][j] - c1, v2 = d[2][i][j] - c2;
        // Ties go to M, then X, then Y, which fixes which of several equal-scoring alignments is
        // returned.
        if (v0 >= v1 && v0 >= v2) {
            return 0;
        }
        return v1 >= v2 ? (byte) 1 : (byte) 2;
    }

    private String format(NeedleManResult r) {
        int len = r.xAlnStr.length(), ident = 0, gaps = 0;
        StringBuilder mid = new StringBuilder();
        for (int k = 0; k < len; k++) {
            char a = r.xAlnStr.charAt(k), b = r.yAlnStr.charAt(k);
            if (a == '-' || b == '-') {
                gaps++;
                mid.append(' ');
            } else if (a == b) {
                ident++;
                mid.append('|');
            } else {
                mid.append(score(a, b) > 0 ? ':' : '.');
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("# 1: ").append(xId).append("\n# 2: ").append(yId).append("\n");
        sb.append("# Gap_penalty: ").append(GAP_OPEN).append("\n# Extend_penalty: ").append(GAP_EXTEND).append("\n#\n");
        sb.append("# Length: ").append(len).append("\n");
        // Identity and gaps are percentages of the alignment columns: 45 identical columns out of
        // 50 print as 45/50 (90.0%).
        sb.append(String.format("# Identity: %d/%d (%.1f%%)%n", ident, len, len == 0 ? 0 : 100.0 * ident / len));
        sb.append(String.format("# Gaps: %d/%d (%.1f%%)%n", gaps, len, len == 0 ? 0 : 100.0 * gaps / len));
        sb.append("# Score: ").append(r.alignmentScore).append("\n\n");
        int xPos = 0, yPos = 0;
        // Output comes in blocks of 50 columns. The numbers around each row are 1-based residue
        // positions that skip '-', so each block starts at the previous block's end plus one.
        for (int k = 0; k < len; k += 50) {
            int e = Math.min(len, k + 50);
            String xs = r.xAlnStr.substring(k, e), ys = r.yAlnStr.substring(k, e);
            int xEnd = xPos + xs.replace("-", "").length(), yEnd = yPos + ys.replace("-", "").length();
            sb.append(String.format("%-13s %6d %s %6d%n", cut(xId), xPos + 1, xs, xEnd));
            sb.append(String.format("%-13s %6s %s%n", "", "", mid.substring(k, e)));
            sb.append(String.format("%-13s %6d %s %6d%n%n", cut(yId), yPos + 1, ys, yEnd));
            xPos = xEnd;
            yPos = yEnd;
        }
        return sb.toString();
    }

    private static String cut(String id) {
        // Ids longer than 13 characters are cut to fit the 13-wide name column.
        return id.length() > 13 ? id.substring(0, 13) : id;
    }
}
