/*
 * Reads gene positions into a per-chromosome order, keeps BLAST hits between nearby genes on one
 * chromosome as symmetric links, and groups linked genes into arrays by a depth-limited
 * breadth-first walk. The position maps byChr, chrOf and rank are built first, and both later
 * stages read them. The link map is complete before grouping starts. Seeds are tried in
 * chromosome-name order and then position order, and the shared done set keeps a gene from joining
 * a second array.
 */
package brasalor.bioIO.BioSoftPipeServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Finds tandem duplicate arrays: two genes on one chromosome form a tandem pair when the BLAST
 * table (outfmt 6) has a hit between them and at most maxGaps genes lie between them (gene order
 * from the simplified gene position file: chr, gene, start, end). Pairs join into arrays through
 * at most maxIndirectTime intermediate genes. Output: one line per array.
 */
public class TandemDupFinder {

    private File inBlast;
    private File inGffFile;
    private File outFile;
    private int maxGaps = 3;
    private int maxIndirectTime = 1;

    public void setInBlast(File inBlast) {
        this.inBlast = inBlast;
    }

    public void setInGffFile(File inGffFile) {
        this.inGffFile = inGffFile;
    }

    public void setOutFile(File outFile) {
        this.outFile = outFile;
    }

    public void setMaxGaps(int maxGaps) {
        this.maxGaps = maxGaps;
    }

    public void setMaxIndirectTime(int maxIndirectTime) {
        this.maxIndirectTime = maxIndirectTime;
    }

    public void process() throws IOException {
        Map<String, TreeMap<Long, String>> byChr = new TreeMap<>();
        try (BufferedReader br = new BufferedReader(new FileReader(inGffFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] c = line.trim().split("\\s+");
                if (c.length >= 4) {
                    // Genes are ordered by the start coordinate in the third column. Lines with
                    // fewer than four columns are skipped, and a non-numeric start throws
                    // NumberFormatException. A second gene with the same start on the same
                    // chromosome replaces the first.
                    byChr.computeIfAbsent(c[0], k -> new TreeMap<>()).put(Long.parseLong(c[2]), c[1]);
                }
            }
        }
        Map<String, String> chrOf = new HashMap<>();
        Map<String, Integer> rank = new HashMap<>();
        byChr.forEach((chr, genes) -> {
            int r = 0;
            for (String g : genes.values()) {
                chrOf.put(g, chr);
                // Rank is the 0-based position of the gene on its chromosome, so the rank
                // difference minus one counts the genes lying between two genes.
                rank.put(g, r++);
            }
        });
        Map<String, LinkedHashSet<String>> links = new HashMap<>();
        try (BufferedReader br = new BufferedReader(new FileReader(inBlast))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] c = line.split("\t");
                // Self hits and hits naming a gene absent from the position file are dropped.
                // Repeated hits between one pair collapse in the LinkedHashSet.
                if (c.length < 2 || c[0].equals(c[1]) || !chrOf.containsKey(c[0]) || !chrOf.containsKey(c[1])) {
                    continue;
                }
                // With maxGaps 3, ranks 2 and 6 differ by 4 and are linked, with three genes
                // between them. Ranks 2 and 7 are not linked.
                if (chrOf.get(c[0]).equals(chrOf.get(c[1])) && Math.abs(rank.get(c[0]) - rank.get(c[1])) <= maxGaps + 1) {
                    links.computeIfAbsent(c[0], k -> new LinkedHashSet<>()).add(c[1]);
                    links.computeIfAbsent(c[1], k -> new LinkedHashSet<>()).add(c[0]);
                }
            }
        }
        LinkedHashSet<String> done = new LinkedHashSet<>();
        int arrayNum = 0;
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(outFile))) {
            bw.write("ArrayID\tChr\tGeneCount\tGenes\n");
            for (TreeMap<Long, String> genes : byChr.values()) {
                for (String seed : genes.values()) {
                    if (done.contains(seed) || !links.containsKey(seed)) {
                        continue;
                    }
                    // Breadth-first from the first gene of the array; a gene reached through more
                    // than maxIndirectTime intermediate genes starts its own array.
                    List<String> array = new ArrayList<>();
                    Map<String, Integer> depth = new HashMap<>(Map.of(seed, 0));
                    ArrayDeque<String> queue = new ArrayDeque<>(List.of(seed));
                    while (!queue.isEmpty()) {
                        String g = queue.poll();
                        array.add(g);
                        for (String n : links.get(g)) {
                            // A gene expands only while its depth is at most maxIndirectTime. With
                            // the default 1, the seed at depth 0 reaches direct partners at depth
                            // 1, and these reach depth-2 genes, which are not expanded further.
                            if (!depth.containsKey(n) && !done.contains(n) && depth.get(g) <= maxIndirectTime) {
                                depth.put(n, depth.get(g) + 1);
                                queue.add(n);
                            }
                        }
                    }
                    // Genes left out for being too deep stay open and can seed a later array. A
                    // seed whose linked genes all sit in earlier arrays is written as an array of
                    // one.
                    done.addAll(array);
                    array.sort((a, b) -> rank.get(a) - rank.get(b));
                    bw.write("TD" + (++arrayNum) + "\t" + chrOf.get(seed) + "\t" + array.size() + "\t" + String.join(",", array) + "\n");
                }
            }
        }
    }
}
