/*
 * Holds one feature line of a GFF3 or GTF file and turns it back into text. The package-private
 * constructor, used by GXFReader, splits the line into columns and parses column 9 with GTF rules
 * (key "value") or GFF3 rules (key=v1,v2); columns1To8 and gff3Attributes supply the text that
 * GXFWriter and toString print. Fields default to "." so a record built in code still prints as a
 * full line, and getAttributes returns the live map, so GXFconverter's in-place changes appear in
 * later output.
 */
package brasalor.bioIO.GXF;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * One feature line of a GFF3 or GTF file. Coordinates, score and phase are kept as text; the
 * attributes map each key to its values in file order.
 */
public class GXF {

    private String chrId = ".";
    private String source = ".";
    private String feature = ".";
    private String start = ".";
    private String end = ".";
    private String score = ".";
    private String strand = ".";
    private String phase = ".";
    /**
     * Values of a key form a set, so a key repeated across pairs merges into one entry and a
     * repeated value is kept once.
     */
    private LinkedHashMap<String, LinkedHashSet<String>> attributes = new LinkedHashMap<>();
    private String originalRegord;

    public GXF() {
    }

    /** Parses one tab-separated line; gtf tells how column 9 is written. */
    GXF(String line, boolean gtf) {
        // The limit of 9 keeps any tab inside the attribute column in cols[8] instead of splitting
        // it further.
        String[] cols = line.split("\t", 9);
        // Eight columns are accepted and leave the attribute map empty.
        if (cols.length < 8) {
            throw new IllegalArgumentException("Not a GFF3/GTF record (fewer than 8 columns): " + line);
        }
        originalRegord = line;
        chrId = cols[0];
        source = cols[1];
        feature = cols[2];
        start = cols[3];
        end = cols[4];
        score = cols[5];
        strand = cols[6];
        phase = cols[7];
        if (cols.length == 9) {
            // Empty pieces, such as the one after a trailing ';', are skipped.
            for (String pair : cols[8].split(";")) {
                pair = pair.trim();
                if (pair.isEmpty()) {
                    continue;
                }
                String key, value;
                if (gtf) {
                    // GTF rule: the key runs to the first space and the rest, trimmed, loses one
                    // leading and one trailing quote, e.g. gene_id "g1" gives gene_id -> g1; a
                    // bare key gets the value "".
                    int sp = pair.indexOf(' ');
                    key = sp < 0 ? pair : pair.substring(0, sp);
                    value = sp < 0 ? "" : pair.substring(sp + 1).trim().replaceAll("^\"|\"$", "");
                    attributes.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value);
                } else {
                    // GFF3 rule: text before the first '=' is the key and the rest is split on
                    // commas, e.g. Parent=t1,t2 gives {t1, t2}; an entry without '=' becomes a key
                    // with the single value "".
                    int eq = pair.indexOf('=');
                    key = eq < 0 ? pair : pair.substring(0, eq).trim();
                    value = eq < 0 ? "" : pair.substring(eq + 1).trim();
                    LinkedHashSet<String> values = attributes.computeIfAbsent(key, k -> new LinkedHashSet<>());
                    for (String v : value.split(",")) {
                        values.add(v);
                    }
                }
            }
        }
    }

    /** Columns 1-8 joined by tabs, with "." for unset values. */
    String columns1To8() {
        // dot replaces null or empty fields with ".", so every printed line has eight filled
        // columns.
        return String.join("\t", dot(chrId), dot(source), dot(feature), dot(start), dot(end), dot(score), dot(strand),
                dot(phase));
    }

    /** Attributes written as GFF3: k=v1,v2;k2=v3 */
    String gff3Attributes() {
        // Example: {ID=[g1], Note=[a, b]} prints as ID=g1;Note=a,b; a record without attributes
        // prints ".".
        StringBuilder sb = new StringBuilder();
        for (String key : attributes.keySet()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(key).append('=').append(String.join(",", attributes.get(key)));
        }
        return sb.length() == 0 ? "." : sb.toString();
    }

    private static String dot(String s) {
        return s == null || s.isEmpty() ? "." : s;
    }

    public String getChrId() {
        return chrId;
    }

    public void setChrId(String chrId) {
        this.chrId = chrId;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getStrand() {
        return strand;
    }

    public void setStrand(String strand) {
        this.strand = strand;
    }

    public String getPhase() {
        return phase;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }

    public LinkedHashMap<String, LinkedHashSet<String>> getAttributes() {
        return attributes;
    }

    public void setAttributes(LinkedHashMap<String, LinkedHashSet<String>> attributes) {
        this.attributes = attributes;
    }

    /** The input line this record was read from (null for records built in code). */
    public String getOriginalRegord() {
        return originalRegord;
    }

    @Override
    public String toString() {
        // Always prints attributes in GFF3 form, including for records read from GTF.
        return columns1To8() + "\t" + gff3Attributes();
    }
}
