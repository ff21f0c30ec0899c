/*
 * Reads the whole GFF3 file into memory and makes two passes over it. The first pass maps every ID
 * to its feature type. The second finds CDS, exon or UTR lines whose Parent either has no line or
 * is a gene-like feature, points them at a transcript ID, and widens that transcript's span. The
 * output writes each created mRNA line just before the first child that named it, and writes every
 * input line with its edited Parent value.
 */
package brasalor.bioDoer.GXFUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Recreates missing transcript lines in a GFF3 file. Every Parent named by a CDS, exon or UTR
 * feature that has no line of its own gets an mRNA line spanning its children. When the Parent
 * is a gene, the children get a new mRNA "<gene>.mRNA" between them and the gene.
 */
public class RecallmRNAFeature {

    public static void recall(File in, File out) throws IOException {
        List<String[]> lines = new ArrayList<>();
        HashMap<String, String> id2Feature = new HashMap<>();
        try (BufferedReader br = new BufferedReader(new FileReader(in))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] cols = line.split("\t", -1);
                lines.add(cols);
                if (!line.startsWith("#") && cols.length >= 9) {
                    // The values come from GXFToRepresentativeGXF.attributes as key-to-list
                    // entries; when an ID is on several lines, the last line's type wins.
                    for (String id : GXFToRepresentativeGXF.attributes(cols[8]).getOrDefault("ID", new ArrayList<>())) {
                        id2Feature.put(id, cols[2]);
                    }
                }
            }
        }
        // parent -> {chr, strand, min, max, gene}; also the index of its first child line
        LinkedHashMap<String, String[]> missing = new LinkedHashMap<>();
        // Keyed by the index of the child line that first created a transcript, so the new mRNA
        // line comes before all of its children.
        HashMap<Integer, List<String>> insertBefore = new HashMap<>();
        for (int i = 0; i < lines.size(); i++) {
            String[] cols = lines.get(i);
            // The type test is case-insensitive and matches substrings, so a type such as
            // "three_prime_UTR" also counts as a child.
            if (cols.length < 9 || cols[0].startsWith("#") || !cols[2].matches("(?i).*(CDS|exon|UTR).*")) {
                continue;
            }
            Map<String, List<String>> attr = GXFToRepresentativeGXF.attributes(cols[8]);
            List<String> parents = attr.get("Parent");
            if (parents == null) {
                continue;
            }
            List<String> newParents = new ArrayList<>();
            for (String p : parents) {
                String feature = id2Feature.get(p);
                // Any type containing "gene" counts, for example "pseudogene". A parent with any
                // other existing type, such as an mRNA, is kept as it is.
                boolean underGene = feature != null && feature.matches("(?i).*gene.*");
                if (feature != null && !underGene) {
                    newParents.add(p);
                    continue;
                }
                // Under gene "g1" the transcript is "g1.mRNA", shared by all of g1's children; a
                // parent with no line keeps its own ID.
                String mrna = underGene ? p + ".mRNA" : p;
                newParents.add(mrna);
                String[] span = missing.get(mrna);
                if (span == null) {
                    // The new line's Parent is the gene itself; otherwise it is the geneID or
                    // gene_id value of the first child seen; otherwise the line gets none.
                    String gene = underGene ? p : attr.containsKey("geneID") ? attr.get("geneID").get(0)
                            : attr.containsKey("gene_id") ? attr.get("gene_id").get(0) : null;
                    // Sequence ID and strand come from the first child only; later children change
                    // just the start and end.
                    span = new String[]{cols[0], cols[6], cols[3], cols[4], gene};
                    missing.put(mrna, span);
                    insertBefore.computeIfAbsent(i, k -> new ArrayList<>()).add(mrna);
                }
                // Children at 100-200 and 300-450 give a span of 100-450. Lines are written only
                // after this loop, so the final span is used. Coordinates that are not whole
                // numbers throw NumberFormatException.
                span[2] = String.valueOf(Math.min(Long.parseLong(span[2].trim()), Long.parseLong(cols[3].trim())));
                span[3] = String.valueOf(Math.max(Long.parseLong(span[3].trim()), Long.parseLong(cols[4].trim())));
            }
            if (!newParents.equals(parents)) {
                // Only the first "Parent=" text is replaced, by the new list in the original
                // order.
                cols[8] = cols[8].replaceFirst("Parent=[^;]*", "Parent=" + String.join(",", newParents));
            }
        }
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(out))) {
            for (int i = 0; i < lines.size(); i++) {
                for (String mrna : insertBefore.getOrDefault(i, new ArrayList<>())) {
                    String[] s = missing.get(mrna);
                    bw.write(s[0] + "\tTBtools\tmRNA\t" + s[2] + "\t" + s[3] + "\t.\t" + s[1] + "\t.\tID=" + mrna
                            + (s[4] == null ? "" : ";Parent=" + s[4]));
                    bw.newLine();
                }
                bw.write(String.join("\t", lines.get(i)));
                bw.newLine();
            }
        }
    }
}
