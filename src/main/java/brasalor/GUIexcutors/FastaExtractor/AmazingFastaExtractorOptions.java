package brasalor.GUIexcutors.FastaExtractor;

/**
 * Options for AmazingFastaExtractor.
 */
public class AmazingFastaExtractorOptions {

    /** Each list entry is a regular expression searched in the header key. */
    private boolean usePattern;
    private boolean caseInsensitive;
    /**
     * When false, a header's key and a list line are both cut at the first white space; when
     * true the whole header and line are used.
     */
    private boolean dontTreatSpaceAsColSep;
    /** The entry must stand as a whole word within the key rather than equal it. */
    private boolean wholeWordMatch;

    public boolean isUsePattern() {
        return usePattern;
    }

    public void setUsePattern(boolean usePattern) {
        this.usePattern = usePattern;
    }

    public boolean isCaseInsensitive() {
        return caseInsensitive;
    }

    public void setCaseInsensitive(boolean caseInsensitive) {
        this.caseInsensitive = caseInsensitive;
    }

    public boolean isDontTreatSpaceAsColSep() {
        return dontTreatSpaceAsColSep;
    }

    public void setDontTreatSpaceAsColSep(boolean dontTreatSpaceAsColSep) {
        this.dontTreatSpaceAsColSep = dontTreatSpaceAsColSep;
    }

    public boolean isWholeWordMatch() {
        return wholeWordMatch;
    }

    public void setWholeWordMatch(boolean wholeWordMatch) {
        this.wholeWordMatch = wholeWordMatch;
    }
}
