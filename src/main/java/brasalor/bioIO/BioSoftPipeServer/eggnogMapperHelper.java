/*
 * Reads an eggNOG-mapper annotation table once and writes a description table plus one
 * query-to-value table per annotation column. Output writers are opened only when the '#query'
 * header line is met. Each data row is then resolved against that header by column name, so column
 * order in the input does not matter. The finally block closes the writers that were opened.
 */
package brasalor.bioIO.BioSoftPipeServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Splits an eggNOG-mapper annotation table (&lt;prefix&gt;.emapper.annotations) into helper tables in
 * the output directory: &lt;prefix&gt;.emapper.description.xls (query, preferred name, description,
 * COG category) and one two-column table per annotation (&lt;prefix&gt;.emapper.GO.txt, usable as
 * query2GO for GO enrichment, and KEGG_ko, KEGG_Pathway, EC, PFAMs).
 */
public class eggnogMapperHelper {

    /**
     * TABLES and FILES pair by index, so input column GOs goes to file suffix GO and PFAMs goes to
     * Pfam.
     */
    private static final List<String> TABLES = Arrays.asList("GOs", "KEGG_ko", "KEGG_Pathway", "EC", "PFAMs");
    private static final List<String> FILES = Arrays.asList("GO", "KEGG_ko", "KEGG_Pathway", "EC", "Pfam");

    private File inEggNOGMapperAnno;
    private File outDir;

    public void setInEggNOGMapperAnno(File inEggNOGMapperAnno) {
        this.inEggNOGMapperAnno = inEggNOGMapperAnno;
    }

    public void setOutDir(File outDir) {
        this.outDir = outDir;
    }

    public void process() throws IOException {
        // For sample.emapper.annotations the prefix is sample; a name without that ending is used
        // whole.
        String prefix = inEggNOGMapperAnno.getName().replaceAll("\\.emapper\\.annotations$", "");
        BufferedWriter[] out = new BufferedWriter[TABLES.size() + 1];
        try (BufferedReader br = new BufferedReader(new FileReader(inEggNOGMapperAnno))) {
            List<String> header = null;
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("#query")) {
                    // Dropping the leading '#' makes the first header name query, which lines up
                    // with cols[0].
                    header = Arrays.asList(line.substring(1).split("\t"));
                    out[0] = new BufferedWriter(new FileWriter(new File(outDir, prefix + ".emapper.description.xls")));
                    out[0].write("Query\tPreferred_name\tDescription\tCOG_category\n");
                    for (int i = 0; i < TABLES.size(); i++) {
                        out[i + 1] = new BufferedWriter(new FileWriter(new File(outDir, prefix + ".emapper." + FILES.get(i) + ".txt")));
                    }
                    continue;
                }
                // Comment lines, blank lines and any data lines before the header are skipped.
                if (line.startsWith("#") || line.trim().isEmpty() || header == null) {
                    continue;
                }
                // The -1 limit keeps trailing empty columns, so a row ending in empty fields still
                // lines up with the header.
                String[] cols = line.split("\t", -1);
                out[0].write(cols[0] + "\t" + col(cols, header, "Preferred_name") + "\t" + col(cols, header, "Description")
                        + "\t" + col(cols, header, "COG_category") + "\n");
                for (int i = 0; i < TABLES.size(); i++) {
                    String v = col(cols, header, TABLES.get(i));
                    // A '-' value, whether it is in the input or supplied by col, is left out of
                    // the per-annotation tables. Multi-valued cells are written as they are.
                    if (!v.equals("-")) {
                        out[i + 1].write(cols[0] + "\t" + v + "\n");
                    }
                }
            }
            // Without a header no output file has been created, because writers open only at the
            // header line.
            if (header == null) {
                throw new IOException("No '#query' header line in " + inEggNOGMapperAnno.getName());
            }
        } finally {
            for (BufferedWriter bw : out) {
                if (bw != null) {
                    bw.close();
                }
            }
        }
    }

    /**
     * Gives '-' when the header lacks the name, the row is too short, or the cell is empty.
     */
    private static String col(String[] cols, List<String> header, String name) {
        int i = header.indexOf(name);
        return i >= 0 && i < cols.length && !cols[i].isEmpty() ? cols[i] : "-";
    }
}
