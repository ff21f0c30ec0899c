/*
 * Both methods parse the ninth column with attributes(), which reads GFF3 and GTF syntax into
 * key-to-values lists. predictIds inspects the first CDS line to find the names filter needs.
 * filter holds the whole file in memory and makes two passes. The first pass sums coding lengths
 * per transcript, links transcripts to genes and picks the longest transcript for each gene. The
 * second pass writes only the gff-version directive and the lines tied to the chosen genes and
 * transcripts, dropping every other line.
 */
package brasalor.bioDoer.GXFUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one transcript per gene in a GFF3 or GTF annotation: the one with the longest coding
 * sequence. Genes without coding features are left out.
 */
public class GXFToRepresentativeGXF {

    /**
     * @return {coding feature name, attribute naming its transcript}: e.g. {"CDS", "Parent"} for
     *         GFF3 or {"CDS", "transcript_id"} for GTF; an entry is null when not found
     */
    public static String[] predictIds(File gxf) throws IOException {
        String[] ids = new String[2];
        try (BufferedReader br = new BufferedReader(new FileReader(gxf))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] cols = line.split("\t");
                // The match ignores case; cols[2] keeps the file's own spelling, such as "cds", so
                // filter can later compare types with equals.
                if (line.startsWith("#") || cols.length < 9 || !cols[2].equalsIgnoreCase("CDS")) {
                    continue;
                }
                ids[0] = cols[2];
                Map<String, List<String>> attr = attributes(cols[8]);
                // Parent is preferred when a line has both Parent and transcript_id.
                ids[1] = attr.containsKey("Parent") ? "Parent" : attr.containsKey("transcript_id") ? "transcript_id" : null;
                // Only the first CDS line is inspected.
                break;
            }
        }
        return ids;
    }

    /**
     * Writes the gene and transcript lines of each gene's representative transcript together with
     * its idKey features (e.g. CDS) and the features whose type matches keepFeatureRegex.
     */
    public static void filter(File inGxf, File outGxf, String idKey, String keepFeatureRegex) throws IOException {
        List<String[]> lines = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(inGxf))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Lines are kept because the output depends on choices that need the whole file.
                lines.add(line.split("\t"));
            }
        }
        // Coding length per transcript, and the gene of each transcript.
        LinkedHashMap<String, Long> codingLength = new LinkedHashMap<>();
        HashMap<String, String> transcript2Gene = new HashMap<>();
        for (String[] cols : lines) {
            if (cols.length < 9 || cols[0].startsWith("#")) {
                continue;
            }
            Map<String, List<String>> attr = attributes(cols[8]);
            // In GFF3, any feature with both ID and Parent links its first ID to its first Parent,
            // so an mRNA ID maps to its gene.
            if (attr.containsKey("ID") && attr.containsKey("Parent")) {
                transcript2Gene.put(attr.get("ID").get(0), attr.get("Parent").get(0));
            }
            if (cols[2].equals(idKey)) {
                for (String t : transcripts(attr)) {
                    // Lengths are inclusive: start 100 and end 250 give 151. Segments are summed
                    // per transcript, and a CDS with several Parents counts toward each of them.
                    codingLength.merge(t, Long.parseLong(cols[4].trim()) - Long.parseLong(cols[3].trim()) + 1, Long::sum);
                    if (attr.containsKey("gene_id")) {
                        // For GTF, where lines carry gene_id, the transcript is linked to that
                        // gene.
                        transcript2Gene.put(t, attr.get("gene_id").get(0));
                    }
                }
            }
        }
        HashMap<String, String> gene2Best = new HashMap<>();
        for (Map.Entry<String, Long> e : codingLength.entrySet()) {
            // A transcript with no known gene stands as its own gene, keyed by its transcript id.
            String gene = transcript2Gene.getOrDefault(e.getKey(), e.getKey());
            String best = gene2Best.get(gene);
            // The strict < keeps the earlier transcript on a tie, in file order of first CDS.
            // Example: t1 and t2 both at 300 keep t1.
            if (best == null || codingLength.get(best) < e.getValue()) {
                gene2Best.put(gene, e.getKey());
            }
        }
        HashSet<String> keptTranscripts = new HashSet<>(gene2Best.values());
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(outGxf))) {
            for (String[] cols : lines) {
                if (cols.length < 9) {
                    // Lines without nine columns are skipped, except a gff-version directive;
                    // without tabs, cols[0] is the whole line.
                    if (cols[0].startsWith("##gff-version")) {
                        bw.write(cols[0]);
                        bw.newLine();
                    }
                    continue;
                }
                if (cols[0].startsWith("#")) {
                    continue;
                }
                Map<String, List<String>> attr = attributes(cols[8]);
                String id = attr.containsKey("ID") ? attr.get("ID").get(0) : null;
                // GFF3 gene lines match by their ID as a key of gene2Best, and transcript lines by
                // being a chosen transcript.
                boolean keep = id != null && (gene2Best.containsKey(id) || keptTranscripts.contains(id));
                if (!keep && id == null && attr.containsKey("gene_id")) {
                    // GTF: gene lines carry only gene_id, transcript lines also transcript_id.
                    keep = cols[2].equals("gene") ? gene2Best.containsKey(attr.get("gene_id").get(0))
                            : cols[2].matches("(?i)mRNA|transcript") && !Collections.disjoint(transcripts(attr), keptTranscripts);
                }
                // CDS lines and features matching keepFeatureRegex are kept when any transcript
                // they belong to was chosen. Other types, such as exon when the regex does not
                // cover it, are dropped.
                if (!keep && (cols[2].equals(idKey) || cols[2].matches(keepFeatureRegex))) {
                    keep = !Collections.disjoint(transcripts(attr), keptTranscripts);
                }
                if (keep) {
                    bw.write(String.join("\t", cols));
                    bw.newLine();
                }
            }
        }
    }

    private static List<String> transcripts(Map<String, List<String>> attr) {
        if (attr.containsKey("Parent")) {
            return attr.get("Parent");
        }
        // An empty list means no transcript, so disjoint checks on it are true and the line is not
        // kept.
        return attr.getOrDefault("transcript_id", Collections.emptyList());
    }

    /**
     * Attributes of a GFF3 (key=v1,v2;...) or GTF (key "v"; ...) ninth column.
     */
    static Map<String, List<String>> attributes(String col9) {
        LinkedHashMap<String, List<String>> attr = new LinkedHashMap<>();
        for (String field : col9.split(";")) {
            field = field.trim();
            if (field.isEmpty()) {
                continue;
            }
            int eq = field.indexOf('=');
            int sp = field.indexOf(' ');
            // The GFF3 form applies when "=" comes before any space: "ID=t1" gives key ID. The GTF
            // form applies otherwise: gene_id "g1" gives key gene_id.
            if (eq > 0 && (sp < 0 || eq < sp)) {
                List<String> values = new ArrayList<>();
                // GFF3 values split on commas, and a repeated GFF3 key replaces the earlier list.
                for (String v : field.substring(eq + 1).split(",")) {
                    values.add(v.trim());
                }
                attr.put(field.substring(0, eq).trim(), values);
            } else if (sp > 0) {
                // Repeated GTF keys add to one list, and a quote at either end is removed, so "g1"
                // becomes g1.
                attr.computeIfAbsent(field.substring(0, sp), k -> new ArrayList<>())
                        .add(field.substring(sp + 1).trim().replaceAll("^\"|\"$", ""));
            }
        }
        return attr;
    }
}
