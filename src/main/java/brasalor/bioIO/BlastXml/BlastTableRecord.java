/*
 * Holds the twelve outfmt 6 columns as strings exactly as set, with no parsing or checks, and
 * joins them in column order.
 */
package brasalor.bioIO.BlastXml;

/**
 * One row of a BLAST tabular (outfmt 6) table.
 */
public class BlastTableRecord {

    /**
     * Every field starts as an empty string, so an unset column becomes an empty cell and the row
     * keeps its twelve fields.
     */
    private String qseqid = "", sseqid = "", pident = "", length = "", mismatch = "", gapopen = "";
    private String qstart = "", qend = "", sstart = "", send = "", evalue = "", bitscore = "";

    public void setQseqid(String qseqid) {
        this.qseqid = qseqid;
    }

    public void setSseqid(String sseqid) {
        this.sseqid = sseqid;
    }

    public void setPident(String pident) {
        this.pident = pident;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public void setMismatch(String mismatch) {
        this.mismatch = mismatch;
    }

    public void setGapopen(String gapopen) {
        this.gapopen = gapopen;
    }

    public void setQstart(String qstart) {
        this.qstart = qstart;
    }

    public void setQend(String qend) {
        this.qend = qend;
    }

    public void setSstart(String sstart) {
        this.sstart = sstart;
    }

    public void setSend(String send) {
        this.send = send;
    }

    public void setEvalue(String evalue) {
        this.evalue = evalue;
    }

    public void setBitscore(String bitscore) {
        this.bitscore = bitscore;
    }

    /** The 12 fields tab-joined in outfmt 6 order. */
    @Override
    public String toString() {
        // Callers may append more columns after this text, as the XML converter does when it adds
        // the subject description as a thirteenth.
        return String.join("\t", qseqid, sseqid, pident, length, mismatch, gapopen, qstart, qend, sstart, send, evalue,
                bitscore);
    }
}
