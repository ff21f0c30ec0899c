package brasalor.bioDoer.Aligner.NeedleMan;

/**
 * One global alignment: both aligned strings with '-' for gaps, the score, and the alignment
 * written in the format chosen on the aligner.
 */
public class NeedleManResult {

    public String xAlnStr;
    public String yAlnStr;
    /** Score with EMBOSS-style gap costs; end gaps cost nothing. */
    public double alignmentScore;
    public String alnText;

    @Override
    public String toString() {
        return alnText;
    }
}
