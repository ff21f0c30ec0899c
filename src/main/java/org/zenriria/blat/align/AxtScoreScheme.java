package org.zenriria.blat.align;

/**
 * Scoring scheme for DNA alignment.
 *
 * The score matrix is indexed by byte values (0-255) so that both
 * uppercase and lowercase ACGT map to the same score.
 */
public final class AxtScoreScheme {

    /** Score matrix indexed by byte values of sequence characters. */
    private final int[][] matrix = new int[256][256];

    /** Gap opening penalty (positive value, subtracted from score). */
    private int gapOpen;

    /** Gap extension penalty. */
    private int gapExtend;

    /**
     * Only simpleDna builds instances, so every scheme gets its matrix and gap penalties there.
     */
    private AxtScoreScheme() {
        // Populated by simpleDna()
    }

    /**
     * Get the score matrix for use in DP alignment.
     *
     * @return 256x256 score matrix indexed by byte values
     */
    public int[][] getMatrix() {
        // Returns the live array, not a copy. Writing into it changes scoring for every holder of
        // this scheme, including the shared instance from rnaDefault.
        return matrix;
    }

    /**
     * Get gap opening penalty.
     *
     * @return gap open penalty (positive)
     */
    public int getGapOpen() {
        return gapOpen;
    }

    /**
     * Get gap extension penalty.
     *
     * @return gap extend penalty (positive)
     */
    public int getGapExtend() {
        return gapExtend;
    }

    /**
     * Set gap opening penalty.
     *
     * @param gapOpen gap open penalty
     */
    private void setGapOpen(int gapOpen) {
        this.gapOpen = gapOpen;
    }

    /**
     * Set gap extension penalty.
     *
     * @param gapExtend gap extend penalty
     */
    private void setGapExtend(int gapExtend) {
        this.gapExtend = gapExtend;
    }

    /**
     * Build a simple DNA score scheme with uniform match/mismatch.
     *
     * @param match match score (positive)
     * @param misMatch mismatch penalty (positive, will be negated)
     * @param gapOpen gap open penalty (positive)
     * @param gapExtend gap extend penalty (positive)
     * @return configured score scheme
     */
    private static AxtScoreScheme simpleDna(int match, int misMatch, int gapOpen, int gapExtend) {
        AxtScoreScheme ss = new AxtScoreScheme();

        // Build lowercase acgt matrix
        // Char codes: a=0x61, c=0x63, g=0x67, t=0x74
        int mm = -misMatch;
        ss.matrix[0x61][0x61] = match;  // a-a
        ss.matrix[0x61][0x63] = mm;     // a-c
        ss.matrix[0x61][0x67] = mm;     // a-g
        ss.matrix[0x61][0x74] = mm;     // a-t

        ss.matrix[0x63][0x61] = mm;     // c-a
        ss.matrix[0x63][0x63] = match;  // c-c
        ss.matrix[0x63][0x67] = mm;     // c-g
        ss.matrix[0x63][0x74] = mm;     // c-t

        ss.matrix[0x67][0x61] = mm;     // g-a
        ss.matrix[0x67][0x63] = mm;     // g-c
        ss.matrix[0x67][0x67] = match;  // g-g
        ss.matrix[0x67][0x74] = mm;     // g-t

        ss.matrix[0x74][0x61] = mm;     // t-a
        ss.matrix[0x74][0x63] = mm;     // t-c
        ss.matrix[0x74][0x67] = mm;     // t-g
        ss.matrix[0x74][0x74] = match;  // t-t

        // Propagate to uppercase
        propagateCase(ss);

        ss.setGapOpen(gapOpen);
        ss.setGapExtend(gapExtend);
        return ss;
    }

    /**
     * Copy score matrix entries to all case pairs.
     *
     * @param ss the score scheme to propagate case in
     */
    private static void propagateCase(AxtScoreScheme ss) {
        // Only nonzero cells are copied; a zero cell needs no copy because every unset cell is
        // already 0. Cells written during the scan hold the same value when revisited, so scan
        // order does not matter.
        for (int i = 0; i < 256; i++) {
            for (int j = 0; j < 256; j++) {
                int v = ss.matrix[i][j];
                if (v != 0) {
                    char ci = (char) i;
                    char cj = (char) j;
                    char ui = Character.toUpperCase(ci);
                    char li = Character.toLowerCase(ci);
                    char uj = Character.toUpperCase(cj);
                    char lj = Character.toLowerCase(cj);

                    // Set all 4 case combinations to same score
                    ss.matrix[ui][uj] = v;
                    ss.matrix[ui][lj] = v;
                    ss.matrix[li][uj] = v;
                    ss.matrix[li][lj] = v;
                }
            }
        }
    }

    /** Cached RNA default score scheme (lazy initialized). */
    private static AxtScoreScheme RNA_DEFAULT = null;

    /**
     * Get default scheme for DNA/RNA alignment.
     * +100 match, -200 mismatch, 300 gapOpen, 300 gapExtend
     *
     * @return default DNA score scheme
     */
    public static AxtScoreScheme rnaDefault() {
        // Built on the first call and then shared, so all callers get the same instance and the
        // same matrix array.
        if (RNA_DEFAULT == null) {
            RNA_DEFAULT = simpleDna(100, 200, 300, 300);
        }
        return RNA_DEFAULT;
    }

    /**
     * Score an aligned symbol sequence.
     *
     * A column with a gap in either query or target is scored as a gap;
     * consecutive gap columns pay the extension penalty only.
     *
     * @param symCount number of alignment columns
     * @param qSym query symbol stream (may contain '-')
     * @param tSym target symbol stream (may contain '-')
     * @return alignment score
     */
    public int scoreSym(int symCount, byte[] qSym, byte[] tSym) {
        // With rnaDefault, query "AC-G" against target "ACTG" scores 100 + 100 - (300 + 300) + 100
        // = -300. A second consecutive gap column would subtract another 300 only.
        int score = 0;
        boolean lastGap = false;

        for (int i = 0; i < symCount; i++) {
            byte q = qSym[i];
            byte t = tSym[i];

            if (q == '-' || t == '-') {
                // Gap - either in query or target
                if (lastGap) {
                    score -= gapExtend;
                } else {
                    score -= (gapOpen + gapExtend);
                    lastGap = true;
                }
            } else {
                // Normal match/mismatch
                // Use byte & 0xff to convert to unsigned index
                score += matrix[q & 0xff][t & 0xff];
                lastGap = false;
            }
        }

        return score;
    }
}
