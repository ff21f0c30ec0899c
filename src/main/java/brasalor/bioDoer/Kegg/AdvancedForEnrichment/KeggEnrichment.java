/*
 * Builds a gene background from a KO annotation and a BRITE hierarchy, then tests a gene selection
 * against each pathway. initializedBackground must run first: it fills pathwayInfo, pathway2Genes
 * and background, and conductEnrichment only reads them. The backend pass maps each KO to its
 * pathways. The annotation pass turns each gene's KOs into pathway memberships. conductEnrichment
 * then scores every pathway that holds a selected gene, sorts the pathways by P-value and writes
 * the table.
 */
package brasalor.bioDoer.Kegg.AdvancedForEnrichment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.math3.distribution.HypergeometricDistribution;
import org.obnelix.analysis.WaldTest;

/**
 * KEGG pathway enrichment. The background is every annotated gene (query2Knum lines "gene\tK00001,
 * K00002") whose KOs appear in the backend, a KEGG BRITE .keg file (A/B/C/D lines, C lines are
 * pathways, D lines KOs). Each pathway hit by the selection gets the hypergeometric upper-tail
 * P-value and a Benjamini-Hochberg corrected value.
 */
public class KeggEnrichment {

    /**
     * Only the first KO on a D line counts; on annotation lines every match counts.
     */
    private static final Pattern KO = Pattern.compile("K\\d{5}");
    /**
     * For "C    00010 Glycolysis [PATH:ko00010]", group 1 is 00010 and group 2 is Glycolysis,
     * without the bracketed tag.
     */
    private static final Pattern C_LINE = Pattern.compile("^C\\s+(\\d+)\\s+(.*?)(?:\\s*\\[(?:PATH|BR):[^\\]]*\\])?\\s*$");

    private String annotation;
    private String inRefenceKeg;
    private String selectIdsFile;
    private String outFile = "TBtools.KEGG.enrichment.result.xls";

    /** pathway id -> {A, B, name} */
    private final LinkedHashMap<String, String[]> pathwayInfo = new LinkedHashMap<>();
    private final HashMap<String, LinkedHashSet<String>> pathway2Genes = new HashMap<>();
    /**
     * Genes that reach at least one pathway; its size is the population of the test.
     */
    private final HashSet<String> background = new HashSet<>();

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public void setInRefenceKeg(String inRefenceKeg) {
        this.inRefenceKeg = inRefenceKeg;
    }

    public void setSelectIdsFile(String selectIdsFile) {
        this.selectIdsFile = selectIdsFile;
    }

    public void setOutFile(String outFile) {
        this.outFile = outFile;
    }

    /** Reads the annotation and the backend and builds pathway -> background genes. */
    public void initializedBackground() throws IOException {
        HashMap<String, LinkedHashSet<String>> ko2Pathways = new HashMap<>();
        try (BufferedReader br = new BufferedReader(new FileReader(inRefenceKeg))) {
            // c stays null until a C line parses, so D lines before it, or under a C line that
            // fails to parse, are dropped.
            String a = "", b = "", c = null, line;
            while ((line = br.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                char level = line.charAt(0);
                String text = line.substring(1).trim();
                if (level == 'A') {
                    // Tags are stripped, e.g. "<b>Metabolism</b>" becomes Metabolism.
                    a = text.replaceAll("<[^>]*>", "");
                } else if (level == 'B') {
                    b = text;
                } else if (level == 'C') {
                    Matcher m = C_LINE.matcher(line);
                    c = m.find() ? m.group(1) : null;
                    if (c != null) {
                        // A pathway listed under several B headings keeps its first A, B and name,
                        // while KOs from every occurrence join the same id.
                        pathwayInfo.putIfAbsent(c, new String[]{a, b, m.group(2)});
                    }
                } else if (level == 'D' && c != null) {
                    Matcher m = KO.matcher(text);
                    if (m.find()) {
                        ko2Pathways.computeIfAbsent(m.group(), k -> new LinkedHashSet<>()).add(c);
                    }
                }
            }
        }
        try (BufferedReader br = new BufferedReader(new FileReader(annotation))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] cols = line.split("\t", 2);
                if (cols.length < 2 || line.startsWith("#")) {
                    continue;
                }
                Matcher m = KO.matcher(cols[1]);
                while (m.find()) {
                    // KOs missing from the backend reach no pathway, so a gene that has only such
                    // KOs stays out of the background.
                    for (String p : ko2Pathways.getOrDefault(m.group(), new LinkedHashSet<>())) {
                        pathway2Genes.computeIfAbsent(p, k -> new LinkedHashSet<>()).add(cols[0].trim());
                        background.add(cols[0].trim());
                    }
                }
            }
        }
    }

    /** Tests the selection (first column of each line of the selection file) and writes the table. */
    public void conductEnrichment() throws IOException {
        HashSet<String> selected = new HashSet<>();
        try (BufferedReader br = new BufferedReader(new FileReader(selectIdsFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Only the first token counts. IDs outside the background are dropped and
                // duplicates collapse, so n counts distinct background genes.
                String id = line.trim().split("\\s+")[0];
                if (background.contains(id)) {
                    selected.add(id);
                }
            }
        }
        int bigN = background.size(), n = selected.size();
        List<Object[]> rows = new ArrayList<>();
        for (String p : pathwayInfo.keySet()) {
            LinkedHashSet<String> genes = pathway2Genes.get(p);
            if (genes == null) {
                continue;
            }
            TreeSet<String> hits = new TreeSet<>(genes);
            hits.retainAll(selected);
            if (hits.isEmpty()) {
                continue;
            }
            // The population is bigN, the successes are the pathway size and the draws are n;
            // upperCumulativeProbability(k) is P(X >= k). Example: 1000 background genes, 20 in
            // the pathway, 50 selected and 3 hits give P(X >= 3).
            double pv = new HypergeometricDistribution(null, bigN, genes.size(), n).upperCumulativeProbability(hits.size());
            rows.add(new Object[]{p, hits.size(), genes.size(), pv, String.join(",", hits)});
        }
        // List.sort is stable, so equal P-values keep backend order, and q[i] matches row i.
        rows.sort((x, y) -> Double.compare((Double) x[3], (Double) y[3]));
        // Benjamini-Hochberg, in the order of the sorted rows.
        double[] q = WaldTest.adjustPValuesBH(rows.stream().mapToDouble(r -> (Double) r[3]).toArray());
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(outFile))) {
            bw.write("Level1\tLevel2\tPathway\tPathwayId\tHitsInSelection\tSelectionSize\tHitsInBackground"
                    + "\tBackgroundSize\tP-value\tCorrected P-value\tGenes\n");
            for (int i = 0; i < rows.size(); i++) {
                Object[] r = rows.get(i);
                String[] info = pathwayInfo.get((String) r[0]);
                // The id gets a "ko" prefix, e.g. 00010 becomes ko00010; hit genes come out
                // sorted, from the TreeSet.
                bw.write(info[0] + "\t" + info[1] + "\t" + info[2] + "\tko" + r[0] + "\t" + r[1] + "\t" + n + "\t" + r[2]
                        + "\t" + bigN + "\t" + r[3] + "\t" + q[i] + "\t" + r[4] + "\n");
            }
        }
    }
}
