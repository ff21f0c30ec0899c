/*
 * Mutable holder of the settings that the GUI copies from its controls and the service reads for
 * each record. Fields default to false and 0, and nothing here enforces the exclusive pairs or
 * checks the width.
 */
package brasalor.GUIexcutors.FastaExtractor;

/**
 * Options for FastaSeqManipulator.
 */
public class FastaSeqManipulatorOptions {

    private boolean reverse;
    private boolean complement;
    private boolean rna;
    /**
     * If both upper and lower case are set, the service applies lower first and then upper, so
     * upper wins; the GUI keeps them exclusive.
     */
    private boolean upperCase;
    private boolean lowerCase;
    private int basesPerLine; // 0 = sequence in one line
    /**
     * If both onlyIds and onlySeqs were true, the service would write neither header nor sequence;
     * the GUI prevents this.
     */
    private boolean onlyIds;
    private boolean onlySeqs;

    public boolean isReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public boolean isComplement() {
        return complement;
    }

    public void setComplement(boolean complement) {
        this.complement = complement;
    }

    public boolean isRna() {
        return rna;
    }

    public void setRna(boolean rna) {
        this.rna = rna;
    }

    public boolean isUpperCase() {
        return upperCase;
    }

    public void setUpperCase(boolean upperCase) {
        this.upperCase = upperCase;
    }

    public boolean isLowerCase() {
        return lowerCase;
    }

    public void setLowerCase(boolean lowerCase) {
        this.lowerCase = lowerCase;
    }

    public int getBasesPerLine() {
        return basesPerLine;
    }

    /**
     * @param basesPerLine 0 = sequence in one line, otherwise formatted per
     * line
     */
    public void setBasesPerLine(int basesPerLine) {
        this.basesPerLine = basesPerLine;
    }

    public boolean isOnlyIds() {
        return onlyIds;
    }

    public void setOnlyIds(boolean onlyIds) {
        this.onlyIds = onlyIds;
    }

    public boolean isOnlySeqs() {
        return onlySeqs;
    }

    public void setOnlySeqs(boolean onlySeqs) {
        this.onlySeqs = onlySeqs;
    }
}
