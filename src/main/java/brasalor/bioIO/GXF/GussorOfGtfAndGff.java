/*
 * Decides the format from the header and at most 1000 data lines that have nine or more columns. A
 * "##gff-version 3" line met before any decision gives GFF3; otherwise the first examined line
 * whose column 9 looks like a GTF pair gives GTF, or one containing '=' gives GFF3; no decision,
 * or reaching "##FASTA", gives UNKNOWN.
 */
package brasalor.bioIO.GXF;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Tells GFF3 from GTF by the attribute column of the first data lines.
 */
public class GussorOfGtfAndGff {

    public enum FileType {
        GFF3, GTF, UNKNOWN
    }

    /**
     * Matches a first key free of spaces, '=' and ';', then whitespace and an optionally quoted
     * value without '=', so gene_id "g1"; matches while ID=g1 does not.
     */
    private static final Pattern GTF_ATTR = Pattern.compile("^\\s*[^\\s=;]+\\s+\"?[^\"=;]*\"?\\s*(;|$)");

    public static FileType predictFileType(File gxf) throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader(gxf))) {
            String line;
            int checked = 0;
            // checked counts only lines with a ninth column that were examined, not comments or
            // short lines.
            while ((line = br.readLine()) != null && checked < 1000) {
                if (line.startsWith("##gff-version 3")) {
                    return FileType.GFF3;
                }
                if (line.startsWith("##FASTA")) {
                    break;
                }
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] cols = line.split("\t");
                if (cols.length < 9) {
                    continue;
                }
                checked++;
                if (GTF_ATTR.matcher(cols[8]).find()) {
                    return FileType.GTF;
                }
                if (cols[8].contains("=")) {
                    return FileType.GFF3;
                }
            }
        }
        return FileType.UNKNOWN;
    }
}
