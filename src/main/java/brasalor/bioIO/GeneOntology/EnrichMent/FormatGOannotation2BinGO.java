/*
 * process reads the whole table into an ordered set of gene/GO pairs, then writes one header line
 * and one pair per line. Every gene name in column 1 is paired with every GO ID found in the rest
 * of the line, so "g1,g2<tab>GO:0000001<tab>GO:0000002" yields four pairs; the set drops pairs
 * repeated across rows and keeps first-seen order.
 */
package brasalor.bioIO.GeneOntology.EnrichMent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashSet;

/**
 * Turns a gene-to-GO table into a BiNGO custom annotation file ("gene = GOnumber" lines). Column 1
 * holds gene IDs (comma-joined allowed); GO IDs may stand in any later column, tab- or
 * comma-separated, as GO:0003747 or 3747.
 */
public class FormatGOannotation2BinGO {

    private String inGOannotationFile;
    private String outBinGOannotationFile;

    public void setInGOannotationFile(String inGOannotationFile) {
        this.inGOannotationFile = inGOannotationFile;
    }

    public void setOutBinGOannotationFile(String outBinGOannotationFile) {
        this.outBinGOannotationFile = outBinGOannotationFile;
    }

    public void process() throws IOException {
        LinkedHashSet<String> pairs = new LinkedHashSet<>();
        try (BufferedReader br = new BufferedReader(new FileReader(inGOannotationFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                // The limit of 2 keeps all later columns in cols[1], where they are split on both
                // tabs and commas; lines without a tab are skipped.
                String[] cols = line.split("\t", 2);
                if (cols.length < 2) {
                    continue;
                }
                for (String token : cols[1].split("[\\t,]")) {
                    int go = GObasicOboDatabase.parseGoId(token);
                    for (String gene : cols[0].split(",")) {
                        // Tokens that parseGoId rejects (negative result) and blank gene names add
                        // nothing; the GO number is written as the integer parseGoId returns.
                        if (go >= 0 && !gene.trim().isEmpty()) {
                            pairs.add(gene.trim() + " = " + go);
                        }
                    }
                }
            }
        }
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(outBinGOannotationFile))) {
            // BiNGO header line, written even when no pairs were found.
            bw.write("(species=Custom)(type=Full)(curator=GO)\n");
            for (String pair : pairs) {
                bw.write(pair + "\n");
            }
        }
    }
}
