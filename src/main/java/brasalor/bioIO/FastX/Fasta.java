package brasalor.bioIO.FastX;

/**
 * One FASTA record: the header line without '>' and the raw sequence.
 */
public class Fasta {

    private static final String FROM = "ACGTUMRWSYKVHDBNacgtumrwsykvhdbn";
    private static final String TO = "TGCAAKYWSRMBDHVNtgcaakywsrmbdhvn";

    private String id = "";
    private String seq = "";

    public Fasta() {
    }

    public Fasta(String id, String seq) {
        this.id = id;
        this.seq = seq;
    }

    public String getId() {
        return id;
    }

    /** The first whitespace-separated word of the header. */
    public String getFormatId() {
        return id.trim().split("\\s+")[0];
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getReverse() {
        return new StringBuilder(seq).reverse().toString();
    }

    /** Base-wise complement (IUPAC codes included); other characters stay as they are. */
    public String getComplement() {
        char[] c = seq.toCharArray();
        for (int i = 0; i < c.length; i++) {
            int k = FROM.indexOf(c[i]);
            if (k >= 0) {
                c[i] = TO.charAt(k);
            }
        }
        return new String(c);
    }

    public String getRevAndComp() {
        return new Fasta(id, getReverse()).getComplement();
    }

    /** The sequence without whitespace, wrapped to the given line width (0 or less: one line). */
    public String getFormatSeq(int basesPerLine) {
        String s = seq.replaceAll("\\s+", "");
        if (basesPerLine <= 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length() + s.length() / basesPerLine + 1);
        for (int i = 0; i < s.length(); i += basesPerLine) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(s, i, Math.min(s.length(), i + basesPerLine));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return ">" + id + "\n" + seq;
    }
}
