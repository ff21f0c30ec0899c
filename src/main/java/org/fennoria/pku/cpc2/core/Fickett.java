/*
 * Scores a nucleotide sequence from how often each of A, C, G and T occurs and how unevenly each
 * base is spread over the three codon positions. calculateFickettScore counts the bases at each
 * position and derives a content value and a position value for each base. Each value goes through
 * the matching lookup method, which returns a table probability times a per-base weight, and the
 * eight products are summed. The tables are filled once in the constructor and only read
 * afterwards.
 */
package org.fennoria.pku.cpc2.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Computes the Fickett score of a nucleotide sequence
 * from base content and base position statistics.
 */
public class Fickett {

    /**
     * Thresholds in descending order. A lookup takes the first index whose threshold the value
     * reaches, and the same index selects from each base's probability array, so the arrays must
     * stay the same length; the final 0.0 catches every non-negative value.
     */
    private final double[] positionParameters;
    private final Map<Character, double[]> positionProbability;
    private final Map<Character, Double> positionWeight;

    /**
     * Same scheme as the position tables, applied to a base's share of the sequence length.
     */
    private final double[] contentParameters;
    private final Map<Character, double[]> contentProbability;
    private final Map<Character, Double> contentWeight;

    public Fickett() {
        // Position parameters
        this.positionParameters = new double[]{1.9, 1.8, 1.7, 1.6, 1.5, 1.4, 1.3, 1.2, 1.1, 0.0};

        this.positionProbability = new HashMap<>();
        this.positionProbability.put('A', new double[]{0.51, 0.55, 0.57, 0.52, 0.48, 0.58, 0.57, 0.54, 0.50, 0.36});
        this.positionProbability.put('C', new double[]{0.29, 0.44, 0.55, 0.49, 0.52, 0.60, 0.60, 0.56, 0.51, 0.38});
        this.positionProbability.put('G', new double[]{0.62, 0.67, 0.74, 0.65, 0.61, 0.62, 0.52, 0.41, 0.31, 0.17});
        this.positionProbability.put('T', new double[]{0.51, 0.60, 0.69, 0.64, 0.62, 0.67, 0.58, 0.48, 0.39, 0.24});

        this.positionWeight = new HashMap<>();
        this.positionWeight.put('A', 0.062);
        this.positionWeight.put('C', 0.093);
        this.positionWeight.put('G', 0.205);
        this.positionWeight.put('T', 0.154);

        // Content parameters
        this.contentParameters = new double[]{0.33, 0.31, 0.29, 0.27, 0.25, 0.23, 0.21, 0.19, 0.17, 0.0};

        this.contentProbability = new HashMap<>();
        this.contentProbability.put('A', new double[]{0.40, 0.55, 0.58, 0.58, 0.52, 0.48, 0.45, 0.45, 0.38, 0.19});
        this.contentProbability.put('C', new double[]{0.50, 0.63, 0.59, 0.50, 0.46, 0.45, 0.47, 0.56, 0.59, 0.33});
        this.contentProbability.put('G', new double[]{0.21, 0.40, 0.47, 0.50, 0.52, 0.56, 0.57, 0.52, 0.44, 0.23});
        this.contentProbability.put('T', new double[]{0.30, 0.49, 0.56, 0.53, 0.48, 0.48, 0.52, 0.57, 0.60, 0.51});

        this.contentWeight = new HashMap<>();
        this.contentWeight.put('A', 0.084);
        this.contentWeight.put('C', 0.076);
        this.contentWeight.put('G', 0.081);
        this.contentWeight.put('T', 0.055);
    }

    /**
     * Example: a position value of 2.0 for A meets 1.9 at index 0, giving 0.51 * 0.062 = 0.03162.
     * A negative value returns null, and the caller then adds nothing for it.
     */
    private Double lookupPositionProbability(double value, char base) {
        if (value < 0) return null;

        double[] probs = positionProbability.get(base);
        double weight = positionWeight.get(base);

        for (int i = 0; i < positionParameters.length; i++) {
            if (value >= positionParameters[i]) {
                return probs[i] * weight;
            }
        }
        return probs[probs.length - 1] * weight;
    }

    /**
     * Example: a content value of 0.30 for A fails 0.33 and 0.31 and meets 0.29 at index 2, giving
     * 0.58 * 0.084 = 0.04872.
     */
    private Double lookupContentProbability(double value, char base) {
        if (value < 0) return null;

        double[] probs = contentProbability.get(base);
        double weight = contentWeight.get(base);

        for (int i = 0; i < contentParameters.length; i++) {
            if (value >= contentParameters[i]) {
                return probs[i] * weight;
            }
        }
        return probs[probs.length - 1] * weight;
    }

    public double calculateFickettScore(String sequence) {
        // Sequences shorter than two characters score 0.0 without any counting.
        if (sequence.length() < 2) {
            return 0.0;
        }

        // Ensure uppercase
        String seq = sequence.toUpperCase().replace('U', 'T');
        int seqLen = seq.length();

        // Count nucleotides at each position (0, 1, 2)
        int[] a = new int[4]; // A, C, G, T counts for position 0
        int[] b = new int[4]; // position 1
        int[] c = new int[4]; // position 2

        // The codon position comes from the index in the whole sequence, so frames start at the
        // first character. Characters other than A, C, G and T are skipped here but still count in
        // seqLen, which lowers every content value.
        for (int i = 0; i < seq.length(); i++) {
            char base = seq.charAt(i);
            int index = getBaseIndex(base);
            if (index == -1) continue; // Ignore invalid nucleotides

            switch (i % 3) {
                case 0: a[index]++; break;
                case 1: b[index]++; break;
                case 2: c[index]++; break;
            }
        }

        // Calculate Fickett score
        double score = 0.0;
        char[] bases = {'A', 'C', 'G', 'T'};

        for (int i = 0; i < 4; i++) {
            char base = bases[i];

            // Content: total count / sequence length
            double content = (double) (a[i] + b[i] + c[i]) / seqLen;

            // Position: max(positions) / (min(positions) + 1)
            int maxPos = Math.max(Math.max(a[i], b[i]), c[i]);
            int minPos = Math.min(Math.min(a[i], b[i]), c[i]);
            double position = maxPos / (minPos + 1.0);

            Double cProb = lookupContentProbability(content, base);
            Double pProb = lookupPositionProbability(position, base);

            if (cProb != null) score += cProb;
            if (pProb != null) score += pProb;
        }

        return score;
    }

    private int getBaseIndex(char base) {
        // U shares the T index, although the caller has already replaced U with T.
        switch (base) {
            case 'A': return 0;
            case 'C': return 1;
            case 'G': return 2;
            case 'T':
            case 'U': return 3;
            default: return -1;
        }
    }
}
