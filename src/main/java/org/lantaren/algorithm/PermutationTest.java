/*
 * Scores a chained segment with an E-value and accepts it when the value is below the threshold in
 * the parameters. The value is 2 times the ordered ways to pick m of the N matches inside the
 * segment's rectangle, times the product of distances between consecutive pairs in both genomes,
 * divided by the rectangle's sides raised to m - 1. The whole product is computed in log space.
 * Pair lookups use a static cache that findChains clears before each run.
 */
package org.lantaren.algorithm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lantaren.core.Gene;
import org.lantaren.core.ScoreNode;
import org.lantaren.core.Segment;
import org.lantaren.core.SyntenyParameters;

public class PermutationTest {
    private static final double LN_2 = Math.log(2.0);

    public static boolean isSignificant(Segment segment, List<ScoreNode> allScores,
            Map<String, Gene> geneMap, SyntenyParameters params) {
        // A segment with no pairs, a missing end gene or a zero-length side is rejected without an
        // E-value being set.
        if (segment.getPairIds().isEmpty()) {
            return false;
        }

        Gene start1 = segment.getStart1();
        Gene end1 = segment.getEnd1();
        Gene start2 = segment.getStart2();
        Gene end2 = segment.getEnd2();

        if (start1 == null || end1 == null || start2 == null || end2 == null) {
            return false;
        }

        int s1a = start1.getMid();
        int s1b = end1.getMid();
        int s2a = start2.getMid();
        int s2b = end2.getMid();

        int m = segment.getPairIds().size();

        // Number of matches inside the segment's rectangle
        int N = 0;
        // Bounds are inclusive and use gene mids, which works because createSegment always puts
        // the lower second-genome mid in start2.
        for (ScoreNode score : allScores) {
            if (score.getXMid() >= s1a && score.getXMid() <= s1b &&
                    score.getYMid() >= s2a && score.getYMid() <= s2b) {
                N++;
            }
        }

        double summation = 0.0;
        if (m > 1) {
            int[] pos1 = new int[m];
            int[] pos2 = new int[m];

            for (int i = 0; i < m; i++) {
                int pairId = segment.getPairIds().get(i);
                ScoreNode scoreNode = findScoreNodeByPairId(allScores, pairId);
                if (scoreNode != null) {
                    Gene gene1 = geneMap.get(scoreNode.getGene1());
                    Gene gene2 = geneMap.get(scoreNode.getGene2());
                    pos1[i] = gene1.getMid();
                    pos2[i] = gene2.getMid();
                }
            }

            // Adds log distances between consecutive pairs in chain order; a zero distance makes
            // the sum negative infinity and the E-value 0.
            for (int i = 1; i < m; i++) {
                double l1 = Math.abs(pos1[i] - pos1[i - 1]);
                double l2 = Math.abs(pos2[i] - pos2[i - 1]);
                summation += Math.log(l1) + Math.log(l2);
            }
        }

        int L1 = Math.abs(s1b - s1a);
        int L2 = Math.abs(s2b - s2a);

        if (L1 <= 0 || L2 <= 0) {
            return false;
        }

        // For a two-pair segment the distances equal the sides, so the value reduces to 2 * N * (N
        // - 1); with N = 3 that is 12.
        double eValue = Math.exp(LN_2 + lnPermutation(N, m) + summation - (m - 1) * (Math.log(L1) + Math.log(L2)));
        segment.setEValue(eValue);
        return eValue < params.getEValue();
    }

    /**
     * Filled from the list given at the first lookup and reused until clearCache, so nodes in
     * lists passed later are not read.
     */
    private static Map<Integer, ScoreNode> scoreNodeCache = new HashMap<>();

    private static ScoreNode findScoreNodeByPairId(List<ScoreNode> scores, int pairId) {
        if (scoreNodeCache.isEmpty()) {
            for (ScoreNode score : scores) {
                scoreNodeCache.put(score.getPairId(), score);
            }
        }
        return scoreNodeCache.get(pairId);
    }

    public static void clearCache() {
        scoreNodeCache.clear();
    }

    // ln(n! / (n - m)!)
    private static double lnPermutation(int n, int m) {
        // Out-of-range counts give 0, a factor of 1; N = 5 and m = 3 give ln(120 / 2) = ln 60.
        if (m > n || m <= 0 || n < 0) {
            return 0.0;
        }
        if (m == 0) {
            return 0.0;
        }

        return lnFactorial(n) - lnFactorial(n - m);
    }

    // Exact for small x, Stirling series otherwise
    private static double lnFactorial(int x) {
        // Below 12 the exact product is used, since 11! still fits exactly in a double.
        if (x < 12) {
            return Math.log(factorial(x));
        }

        double dx = x;
        double invx = 1.0 / dx;
        double invx2 = invx * invx;
        double invx3 = invx2 * invx;
        double invx5 = invx3 * invx2;
        double invx7 = invx5 * invx2;

        double sum = (dx + 0.5) * Math.log(dx) - dx;
        sum += Math.log(2 * Math.PI) / 2.0;
        sum += invx / 12.0 - invx3 / 360.0;
        sum += invx5 / 1260.0 - invx7 / 1680.0;

        return sum;
    }

    /**
     * Returns 1 for 0, 1 and any negative x.
     */
    private static double factorial(int x) {
        double result = 1.0;
        while (x > 1) {
            result *= x--;
        }
        return result;
    }
}
