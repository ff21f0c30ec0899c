/*
 * Walks a BLAST XML file with BlastXmlReaderBigFile and writes one row per HSP. Percent identity,
 * mismatches and gap openings are derived from the HSP counts and aligned sequences. Query and
 * subject names are cut to the first word of their descriptions where those are present.
 */
package brasalor.bioIO.BlastXml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts a BLAST XML result to a tabular (outfmt 6 like) table with a header, one row per HSP,
 * plus the subject description.
 */
public class BlastXmlToBlastFoolTable {

    private static final Pattern GAP_RUN = Pattern.compile("-+");

    public static void xml2ShowerTable(File inXml, File outTable) throws Exception {
        BlastXmlReaderBigFile reader = new BlastXmlReaderBigFile(inXml);
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(outTable))) {
            bw.write("qseqid\tsseqid\tpident\tlength\tmismatch\tgapopen\tqstart\tqend\tsstart\tsend\tevalue\tbitscore\tsubject_def\n");
            while (reader.hasNext()) {
                Iteration it = reader.getNext();
                // The query is the first word of Iteration_query-def, or Iteration_query-ID when
                // the definition is empty.
                String query = it.getQueryDef().isEmpty() ? it.getQueryId() : it.getQueryDef().split("\\s+")[0];
                for (Hit hit : it.getHitArr()) {
                    // Local databases without parsed IDs name the subject only in Hit_def.
                    boolean idInDef = hit.getHitId().startsWith("gnl|BL_ORD_ID|") || hit.getHitId().startsWith("Subject_");
                    String subject = idInDef && !hit.getHitDef().isEmpty() ? hit.getHitDef().split("\\s+")[0] : hit.getHitId();
                    for (Hsp hsp : hit.getHitHspArr()) {
                        // Absent numbers read as "0" in Hsp, so a missing Hsp_gaps parses as zero.
                        // A non-integer text throws NumberFormatException.
                        int len = Integer.parseInt(hsp.getHspAlignLen());
                        int ident = Integer.parseInt(hsp.getHspIdentity());
                        int gaps = Integer.parseInt(hsp.getHspGaps());
                        BlastTableRecord r = new BlastTableRecord();
                        r.setQseqid(query);
                        r.setSseqid(subject);
                        // Identity 95 over length 100 gives 95.00. A zero length gives 0 instead
                        // of dividing by zero.
                        r.setPident(String.format("%.2f", len == 0 ? 0 : 100.0 * ident / len));
                        r.setLength(hsp.getHspAlignLen());
                        // Length 100 with 90 identities and 4 gap columns gives 6 mismatches.
                        r.setMismatch(Integer.toString(len - ident - gaps));
                        // Each run of '-' in the query or subject alignment counts as one opening,
                        // so AC--GT-A counts 2.
                        r.setGapopen(Integer.toString(countGapOpens(hsp.getHspQqueyseq()) + countGapOpens(hsp.getHspHitseq())));
                        r.setQstart(hsp.getHspQueryFrom());
                        r.setQend(hsp.getHspQueryTo());
                        r.setSstart(hsp.getHspHitFrom());
                        r.setSend(hsp.getHspHitTo());
                        r.setEvalue(hsp.getHspEvalue());
                        r.setBitscore(hsp.getHspBitScore());
                        bw.write(r + "\t" + hit.getHitDef() + "\n");
                    }
                }
            }
        } finally {
            // The reader is created before the writer, so this closes it even when the output file
            // cannot be opened.
            reader.close();
        }
    }

    private static int countGapOpens(String alignedSeq) {
        int n = 0;
        Matcher m = GAP_RUN.matcher(alignedSeq);
        while (m.find()) {
            n++;
        }
        return n;
    }
}
