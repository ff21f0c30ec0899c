package com.example.cli;

import com.example.cli.model.CDS;
import com.example.cli.model.Gene;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Collections;
import java.util.List;

/**
 * Compares the CDS structure of two homologous genes: CDS count, total coding length, the phase
 * of each CDS, the series of CDS lengths (by dynamic time warping) and the edit distance between
 * the length series. CDS are taken in transcript order (by coordinate, reversed on the minus
 * strand).
 */
public class HomologousGeneComparator {
    // Weights of the overall score; structure is the mean of the count and total-length scores.
    private static final double CODON_PHASE_WEIGHT = 0.30;
    private static final double LENGTH_PATTERN_WEIGHT = 0.25;
    private static final double EDIT_DISTANCE_WEIGHT = 0.20;
    private static final double STRUCTURE_WEIGHT = 0.25;

    /** When set, whole CDS spans are compared as exons; otherwise their phase-trimmed coding lengths. */
    private boolean treatCDSAsExon;

    public HomologousGeneComparator() {
    }

    public void setTreatCDSAsExon(boolean treatCDSAsExon) {
        this.treatCDSAsExon = treatCDSAsExon;
    }

    public SimilarityScore compareHomologs(Gene reference, Gene query) {
        List<CDS> ref = transcriptOrder(reference);
        List<CDS> qry = transcriptOrder(query);
        int[] refLen = lengths(ref);
        int[] qryLen = lengths(qry);
        long refTotal = sum(refLen);
        long qryTotal = sum(qryLen);

        SimilarityScore s = new SimilarityScore();
        s.structureCountSimilarity = ratio(ref.size(), qry.size());
        s.totalLengthSimilarity = ratio(refTotal, qryTotal);
        s.codonPhaseSimilarity = phaseSimilarity(ref, qry);
        s.lengthPatternSimilarity = dtwSimilarity(refLen, qryLen);
        s.editDistanceScore = editSimilarity(refLen, qryLen);
        double structure = (s.structureCountSimilarity + s.totalLengthSimilarity) / 2.0;
        s.overallSimilarity = 100.0 * (CODON_PHASE_WEIGHT * s.codonPhaseSimilarity
            + LENGTH_PATTERN_WEIGHT * s.lengthPatternSimilarity
            + EDIT_DISTANCE_WEIGHT * s.editDistanceScore
            + STRUCTURE_WEIGHT * structure);

        List<String> issues = new ArrayList<>();
        if (ref.size() != qry.size()) {
            issues.add("CDS count differs (" + ref.size() + " vs " + qry.size() + ")");
        }
        if (s.totalLengthSimilarity < 0.9) {
            issues.add("total CDS length differs (" + refTotal + " vs " + qryTotal + " bp)");
        }
        if (s.codonPhaseSimilarity < 1.0) {
            issues.add("CDS phases differ");
        }
        if (reference.getTotalCDSLength() % 3 != 0) {
            issues.add(reference.getGeneId() + " CDS length is not a multiple of 3");
        }
        if (query.getTotalCDSLength() % 3 != 0) {
            issues.add(query.getGeneId() + " CDS length is not a multiple of 3");
        }
        s.comparisonDetails = String.join("; ", issues);
        return s;
    }

    private static List<CDS> transcriptOrder(Gene gene) {
        List<CDS> list = new ArrayList<>(gene.getCdsList());
        list.sort(Comparator.comparingLong(CDS::getStartPosition));
        if ("-".equals(gene.getStrand())) {
            Collections.reverse(list);
        }
        return list;
    }

    private int[] lengths(List<CDS> cds) {
        int[] len = new int[cds.size()];
        for (int i = 0; i < len.length; i++) {
            len[i] = treatCDSAsExon ? cds.get(i).getLength() : cds.get(i).getEffectiveCodingLength();
        }
        return len;
    }

    private static long sum(int[] values) {
        long total = 0;
        for (int v : values) total += v;
        return total;
    }

    /** min/max of two sizes; two zeros are equal. */
    private static double ratio(long a, long b) {
        if (a == 0 && b == 0) return 1.0;
        return (double) Math.min(a, b) / Math.max(a, b);
    }

    /** Share of CDS positions (in transcript order) whose phases agree. */
    private static double phaseSimilarity(List<CDS> ref, List<CDS> qry) {
        int n = Math.max(ref.size(), qry.size());
        if (n == 0) return 1.0;
        int same = 0;
        for (int i = 0; i < Math.min(ref.size(), qry.size()); i++) {
            if (ref.get(i).getPhase() == qry.get(i).getPhase()) same++;
        }
        return (double) same / n;
    }

    /**
     * 1 - DTW cost / longer series length, the cost of a step being the relative difference of
     * the two lengths (0 for equal, near 1 for very different).
     */
    private static double dtwSimilarity(int[] a, int[] b) {
        if (a.length == 0 || b.length == 0) return a.length == b.length ? 1.0 : 0.0;
        double[][] d = new double[a.length + 1][b.length + 1];
        for (double[] row : d) java.util.Arrays.fill(row, Double.POSITIVE_INFINITY);
        d[0][0] = 0;
        for (int i = 1; i <= a.length; i++) {
            for (int j = 1; j <= b.length; j++) {
                double cost = (double) Math.abs(a[i - 1] - b[j - 1]) / Math.max(1, Math.max(a[i - 1], b[j - 1]));
                d[i][j] = cost + Math.min(d[i - 1][j - 1], Math.min(d[i - 1][j], d[i][j - 1]));
            }
        }
        return Math.max(0.0, 1.0 - d[a.length][b.length] / Math.max(a.length, b.length));
    }

    /** 1 - Levenshtein distance / longer length, CDS counting as equal when their lengths are equal. */
    private static double editSimilarity(int[] a, int[] b) {
        int n = Math.max(a.length, b.length);
        if (n == 0) return 1.0;
        int[][] d = new int[a.length + 1][b.length + 1];
        for (int i = 0; i <= a.length; i++) d[i][0] = i;
        for (int j = 0; j <= b.length; j++) d[0][j] = j;
        for (int i = 1; i <= a.length; i++) {
            for (int j = 1; j <= b.length; j++) {
                int sub = a[i - 1] == b[j - 1] ? 0 : 1;
                d[i][j] = Math.min(d[i - 1][j - 1] + sub, Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1));
            }
        }
        return 1.0 - (double) d[a.length][b.length] / n;
    }

    /**
     * Overall similarity is a percentage (0-100); the other scores are 0-1.
     */
    public static class SimilarityScore {
        private double overallSimilarity;
        private double codonPhaseSimilarity;
        private double lengthPatternSimilarity;
        private double structureCountSimilarity;
        private double totalLengthSimilarity;
        private double editDistanceScore;
        private String comparisonDetails = "";

        public double getOverallSimilarity() { return overallSimilarity; }
        public double getCodonPhaseSimilarity() { return codonPhaseSimilarity; }
        public double getLengthPatternSimilarity() { return lengthPatternSimilarity; }
        public double getStructureCountSimilarity() { return structureCountSimilarity; }
        public double getTotalLengthSimilarity() { return totalLengthSimilarity; }
        public double getEditDistanceScore() { return editDistanceScore; }
        /** The issues found, joined by "; "; empty when there are none. */
        public String getComparisonDetails() { return comparisonDetails; }
    }
}
