package org.fennoria.pku.cpc2.core;

import java.util.HashMap;
import java.util.Map;

import brasalor.bioIO.ORF.Translater;

/**
 * Translation of an ORF and the isoelectric point of its peptide.
 */
public class ProteinAnalysis {

    // Bjellqvist pK values: side chains, the free termini and terminal residues that shift them.
    private static final Map<Character, Double> POSITIVE_PK = Map.of('K', 10.0, 'R', 12.0, 'H', 5.98);
    private static final Map<Character, Double> NEGATIVE_PK = Map.of('D', 4.05, 'E', 4.45, 'C', 9.0, 'Y', 10.0);
    private static final double N_TERM_PK = 7.5;
    private static final double C_TERM_PK = 3.55;
    private static final Map<Character, Double> N_TERM_RESIDUE_PK =
        Map.of('A', 7.59, 'M', 7.0, 'S', 6.93, 'P', 8.36, 'T', 6.82, 'V', 7.44, 'E', 7.7);
    private static final Map<Character, Double> C_TERM_RESIDUE_PK = Map.of('D', 4.55, 'E', 4.75);

    private final String sequence;

    /**
     * @param proteinSeq peptide; X, B, Z, J, U and stop signs (*) are ignored
     */
    public ProteinAnalysis(String proteinSeq) {
        this.sequence = proteinSeq.toUpperCase().replaceAll("[XBZJU*]", "");
    }

    /**
     * Translates codon by codon with the standard code: stops become '*', codons with a base
     * other than A, C, G, T become 'X', and a trailing partial codon is dropped.
     */
    public static String translate(String dnaOrf) {
        return new Translater().translate(dnaOrf);
    }

    /**
     * The pH at which the net charge is zero, found by bisection to 1e-4 between pH 4.05 and 12
     * (the ends are returned for peptides charged beyond them).
     */
    public double calculateIsoelectricPoint() {
        Map<Character, Integer> counts = new HashMap<>();
        for (char c : sequence.toCharArray()) {
            counts.merge(c, 1, Integer::sum);
        }
        double nTermPk = N_TERM_PK;
        double cTermPk = C_TERM_PK;
        if (!sequence.isEmpty()) {
            nTermPk = N_TERM_RESIDUE_PK.getOrDefault(sequence.charAt(0), N_TERM_PK);
            cTermPk = C_TERM_RESIDUE_PK.getOrDefault(sequence.charAt(sequence.length() - 1), C_TERM_PK);
        }
        double low = 4.05;
        double high = 12.0;
        while (high - low > 1e-4) {
            double pH = (low + high) / 2.0;
            if (netCharge(pH, counts, nTermPk, cTermPk) > 0) {
                low = pH;
            } else {
                high = pH;
            }
        }
        return (low + high) / 2.0;
    }

    private static double netCharge(double pH, Map<Character, Integer> counts, double nTermPk, double cTermPk) {
        double positive = 1.0 / (1.0 + Math.pow(10, pH - nTermPk));
        for (Map.Entry<Character, Double> e : POSITIVE_PK.entrySet()) {
            positive += counts.getOrDefault(e.getKey(), 0) / (1.0 + Math.pow(10, pH - e.getValue()));
        }
        double negative = 1.0 / (1.0 + Math.pow(10, cTermPk - pH));
        for (Map.Entry<Character, Double> e : NEGATIVE_PK.entrySet()) {
            negative += counts.getOrDefault(e.getKey(), 0) / (1.0 + Math.pow(10, e.getValue() - pH));
        }
        return positive - negative;
    }
}
