/*
 * Holds one control/treatment pair and derives the name used for its result files; two pairs are
 * equal only when both sides match.
 */
package org.obnelix.gui.models;

import java.util.Objects;

/**
 * One comparison: treatment against control, named as the result files are.
 */
public class ComparisonPair {
    private final String control;
    private final String treatment;

    public ComparisonPair(String control, String treatment) {
        this.control = control;
        this.treatment = treatment;
    }

    public String getControl() {
        return control;
    }

    public String getTreatment() {
        return treatment;
    }

    /** DiffAnalysis writes treatment_vs_control_results.*.xls for the comp.info line "control treatment". */
    public String getComparisonName() {
        // For control WT and treatment KO this gives KO_vs_WT.
        return treatment + "_vs_" + control;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ComparisonPair)) return false;
        ComparisonPair other = (ComparisonPair) o;
        // Order matters: (A, B) and (B, A) are different comparisons, and hashCode follows the
        // same rule.
        return Objects.equals(control, other.control) && Objects.equals(treatment, other.treatment);
    }

    @Override
    public int hashCode() {
        return Objects.hash(control, treatment);
    }

    @Override
    public String toString() {
        return getComparisonName();
    }
}
