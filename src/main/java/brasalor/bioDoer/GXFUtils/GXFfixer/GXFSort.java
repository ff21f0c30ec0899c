/*
 * Reads an annotation into a header and tab-split feature rows, stopping at ##FASTA. The header
 * holds only the first gff-version line; other comments and rows under five columns are dropped.
 * sortByPos orders the rows by position. sortByPretty sorts the same way, builds the ID/Parent
 * tree and writes it depth-first, so each feature follows its parent and siblings stay in position
 * order. Both methods share read and write, and sortByPretty adds "##gff-version 3" when the input
 * has no such line.
 */
package brasalor.bioDoer.GXFUtils.GXFfixer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Orders the lines of a GFF3/GTF annotation.
 */
public class GXFSort {

    /**
     * Each pattern takes the key at the start or after a ";" and the value up to the next ";". GTF
     * lines have neither key, so in sortByPretty they are all top level.
     */
    private static final Pattern ID = Pattern.compile("(?:^|;)\\s*ID=([^;]*)");
    private static final Pattern PARENT = Pattern.compile("(?:^|;)\\s*Parent=([^;]*)");
    /**
     * Sequence IDs compare as strings, so "chr10" sorts before "chr2"; start and end compare as
     * numbers. A non-numeric coordinate throws NumberFormatException during the sort.
     */
    private static final Comparator<String[]> BY_POS = Comparator.<String[], String>comparing(c -> c[0])
            .thenComparingLong(c -> Long.parseLong(c[3].trim()))
            .thenComparingLong(c -> Long.parseLong(c[4].trim()));

    /** Header lines first, then features by sequence ID, start and end (stable). */
    public void sortByPos(File in, File out) throws IOException {
        List<String> header = new ArrayList<>();
        List<String[]> features = new ArrayList<>();
        read(in, header, features);
        // List.sort is stable, so rows with equal positions keep their file order.
        features.sort(BY_POS);
        write(out, header, features);
    }

    /**
     * Each top-level feature (usually a gene) by position, followed by its children and theirs
     * (mRNA, then its exon/CDS/UTR lines by position). Features are placed under their first
     * Parent; those whose Parent is absent count as top level.
     */
    public void sortByPretty(File in, File out) throws IOException {
        List<String> header = new ArrayList<>();
        List<String[]> features = new ArrayList<>();
        read(in, header, features);
        // Sorting before grouping places each child list and the root list in position order.
        features.sort(BY_POS);
        HashSet<String> ids = new HashSet<>();
        for (String[] f : features) {
            String id = attr(ID, f);
            if (id != null) {
                ids.add(id);
            }
        }
        LinkedHashMap<String, List<String[]>> children = new LinkedHashMap<>();
        List<String[]> roots = new ArrayList<>();
        for (String[] f : features) {
            String parent = attr(PARENT, f);
            if (parent != null) {
                // Only the first of several comma-separated Parents is used, so a multi-parent
                // feature is written once.
                parent = parent.split(",")[0];
            }
            // A Parent that names no existing ID, or the feature itself, leaves the feature at top
            // level, so it is still written.
            if (parent != null && ids.contains(parent) && !parent.equals(attr(ID, f))) {
                children.computeIfAbsent(parent, k -> new ArrayList<>()).add(f);
            } else {
                roots.add(f);
            }
        }
        List<String[]> ordered = new ArrayList<>();
        HashSet<String> written = new HashSet<>();
        for (String[] r : roots) {
            addTree(r, children, ordered, written);
        }
        if (header.isEmpty()) {
            header.add("##gff-version 3");
        }
        write(out, header, ordered);
    }

    private static void addTree(String[] f, LinkedHashMap<String, List<String[]>> children, List<String[]> ordered, HashSet<String> written) {
        ordered.add(f);
        String id = attr(ID, f);
        // "written" stops a circular Parent chain from looping.
        if (id != null && written.add(id)) {
            // Only the first feature with a given ID expands its children. A later feature sharing
            // that ID is written alone, so its children are not repeated.
            for (String[] c : children.getOrDefault(id, new ArrayList<>())) {
                addTree(c, children, ordered, written);
            }
        }
    }

    private static String attr(Pattern p, String[] cols) {
        if (cols.length < 9) {
            return null;
        }
        Matcher m = p.matcher(cols[8]);
        // Only the first match in the column is used, trimmed.
        return m.find() ? m.group(1).trim() : null;
    }

    private static void read(File in, List<String> header, List<String[]> features) throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader(in))) {
            String line;
            while ((line = br.readLine()) != null) {
                // The FASTA section and everything after it are not read.
                if (line.startsWith("##FASTA")) {
                    break;
                }
                if (line.startsWith("#")) {
                    // Only the first gff-version directive is kept; every other "#" line is
                    // dropped.
                    if (line.startsWith("##gff-version") && header.isEmpty()) {
                        header.add(line);
                    }
                    continue;
                }
                // The -1 limit keeps trailing empty columns, so each row is written back with its
                // original column count.
                String[] cols = line.split("\t", -1);
                // At least five columns are needed because the comparator reads columns 3 and 4.
                if (cols.length >= 5) {
                    features.add(cols);
                }
            }
        }
    }

    private static void write(File out, List<String> header, List<String[]> features) throws IOException {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(out))) {
            for (String h : header) {
                bw.write(h);
                bw.newLine();
            }
            for (String[] f : features) {
                bw.write(String.join("\t", f));
                bw.newLine();
            }
        }
    }
}
