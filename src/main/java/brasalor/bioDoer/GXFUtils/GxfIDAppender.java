/*
 * Copies a GFF3 or GTF file line by line. On each feature line it prefixes the sequence ID in
 * column 1 and the identifier values in column 9. Comment lines, and lines with fewer than nine
 * tab fields, pass through unchanged.
 */
package brasalor.bioDoer.GXFUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Puts a prefix before the sequence ID of every feature and before its ID and Parent values
 * (GFF3) or gene_id and transcript_id values (GTF), as the FASTA files get the same prefix.
 */
public class GxfIDAppender {

    private static final Pattern GFF3_IDS = Pattern.compile("(^|;)(\\s*)(ID|Parent)=([^;]*)");
    private static final Pattern GTF_IDS = Pattern.compile("(gene_id|transcript_id) \"([^\"]*)\"");

    public static void process(File in, File out, String prefix) throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader(in));
                BufferedWriter bw = new BufferedWriter(new FileWriter(out))) {
            String line;
            while ((line = br.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so joining the columns again gives
                // back the same number of tabs.
                String[] cols = line.split("\t", -1);
                if (!line.startsWith("#") && cols.length >= 9) {
                    cols[0] = prefix + cols[0];
                    StringBuffer sb = new StringBuffer();
                    Matcher m = GFF3_IDS.matcher(cols[8]);
                    while (m.find()) {
                        // Each comma-separated value gets the prefix: with prefix "A_",
                        // "Parent=t1,t2" becomes "Parent=A_t1,A_t2".
                        String values = prefix + m.group(4).replace(",", "," + prefix);
                        // Quoting stops a dollar sign or backslash in the prefix or the values
                        // from being read as a group reference.
                        m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + m.group(2) + m.group(3) + "=" + values));
                    }
                    m.appendTail(sb);
                    // The GTF pattern runs on every feature line after the GFF3 pass, so gene_id
                    // "g1" becomes gene_id "A_g1" whichever format the file has.
                    cols[8] = GTF_IDS.matcher(sb.toString()).replaceAll("$1 \"" + Matcher.quoteReplacement(prefix) + "$2\"");
                    line = String.join("\t", cols);
                }
                bw.write(line);
                bw.newLine();
            }
        }
    }
}
