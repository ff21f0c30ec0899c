/*
 * Stores the text of every Hsp_ child element in one map keyed by element name. Each getter looks
 * up one fixed name.
 */
package brasalor.bioIO.BlastXml;

import java.util.HashMap;

/**
 * One high-scoring pair. Values are the texts of the Hsp_* elements; an absent number (frames and
 * gaps are not always written) reads as "0", an absent sequence as "".
 */
public class Hsp {

    /**
     * Filled by BlastXmlReaderBigFile; a repeated element keeps its last text.
     */
    final HashMap<String, String> fields = new HashMap<>();

    private String num(String element) {
        // Values stay as unparsed text. The "0" default lets callers such as
        // BlastXmlToBlastFoolTable parse absent counts with Integer.parseInt.
        return fields.getOrDefault(element, "0");
    }

    private String text(String element) {
        return fields.getOrDefault(element, "");
    }

    public String getHspBitScore() {
        return num("Hsp_bit-score");
    }

    public String getHspScore() {
        return num("Hsp_score");
    }

    public String getHspEvalue() {
        return num("Hsp_evalue");
    }

    public String getHspQueryFrom() {
        return num("Hsp_query-from");
    }

    public String getHspQueryTo() {
        return num("Hsp_query-to");
    }

    public String getHspHitFrom() {
        return num("Hsp_hit-from");
    }

    public String getHspHitTo() {
        return num("Hsp_hit-to");
    }

    public String getHspQueryFrame() {
        return num("Hsp_query-frame");
    }

    public String getHspHitFrame() {
        return num("Hsp_hit-frame");
    }

    public String getHspIdentity() {
        return num("Hsp_identity");
    }

    public String getHspPositive() {
        return num("Hsp_positive");
    }

    public String getHspGaps() {
        return num("Hsp_gaps");
    }

    public String getHspAlignLen() {
        return num("Hsp_align-len");
    }

    /**
     * Gives the aligned query text from Hsp_qseq. The table converter counts its '-' runs as gap
     * openings.
     */
    public String getHspQqueyseq() {
        return text("Hsp_qseq");
    }

    public String getHspHitseq() {
        return text("Hsp_hseq");
    }

    public String getHspMidLine() {
        return text("Hsp_midline");
    }
}
