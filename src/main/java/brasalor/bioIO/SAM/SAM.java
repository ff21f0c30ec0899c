/*
 * Splits one SAM text line on tabs and keeps the columns as strings. The getters read fixed
 * columns, and toString joins them back with tabs.
 */
package brasalor.bioIO.SAM;

/**
 * One alignment line of a plain-text SAM file (fields as text).
 */
public class SAM {

    private final String[] cols;

    public SAM(String line) {
        cols = line.split("\t");
        // Eleven is the count of mandatory SAM fields, so every getter index (up to 9) is in
        // range.
        if (cols.length < 11) {
            throw new IllegalArgumentException("Not a SAM record (fewer than 11 columns): " + line);
        }
    }

    public String getRname() {
        return cols[2];
    }

    public String getPos() {
        return cols[3];
    }

    public String getSeq() {
        return cols[9];
    }

    @Override
    public String toString() {
        return String.join("\t", cols);
    }
}
