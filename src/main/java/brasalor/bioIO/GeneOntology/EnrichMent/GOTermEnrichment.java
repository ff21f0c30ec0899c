/*
 * Call order: prepareForEnrichMent, or readGene2GoFile and parseAllGO with a level getter given to
 * the constructor, then AutoEnrichMent per selection file. readGene2GoFile fills gene2Go with raw
 * GO numbers; parseAllGO expands each gene's set over the ontology's parent links into
 * parsedGene2Go and its inverse parsedGo2Genes, and AutoEnrichMent counts hits from those maps.
 * Subclasses narrow the tested terms by overriding isTested.
 */
package brasalor.bioIO.GeneOntology.EnrichMent;

import org.apache.commons.math3.distribution.HypergeometricDistribution;
import org.obnelix.analysis.WaldTest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;

/**
 * GO enrichment of a selection of genes against the background of all genes in a gene-to-GO
 * (query2GO) file. Annotations are propagated to every ancestor term; each term hit by the
 * selection gets the hypergeometric upper-tail P-value and a Benjamini-Hochberg corrected value.
 */
public class GOTermEnrichment {

    private GOLevelGetter levelGetter;
    private boolean cleanMode = true;
    /**
     * Raw annotations as read; never cleared, so repeated readGene2GoFile calls add up.
     */
    private final HashMap<String, LinkedHashSet<Integer>> gene2Go = new HashMap<>();
    /**
     * Null until parseAllGO runs; AutoEnrichMent, getParsedLevelAt and the getters depend on it.
     */
    private HashMap<String, HashSet<Integer>> parsedGene2Go;
    private HashMap<Integer, HashSet<String>> parsedGo2Genes;

    public GOTermEnrichment() {
    }

    public GOTermEnrichment(GOLevelGetter levelGetter) {
        this.levelGetter = levelGetter;
    }

    /** In clean mode (the default) only the final table is written; otherwise also the propagated background annotation. */
    public void setCleanMode(boolean cleanMode) {
        this.cleanMode = cleanMode;
    }

    public void prepareForEnrichMent(String oboPath, String query2GoPath) throws IOException {
        GObasicOboDatabase db = new GObasicOboDatabase();
        db.setDatabaseFile(oboPath);
        // The level getter also holds the ontology map that parseAllGO and AutoEnrichMent look
        // terms up in.
        levelGetter = new GOLevelGetter(db.makeDB().getDbHash());
        readGene2GoFile(query2GoPath);
        parseAllGO();
    }

    /**
     * Reads lines "geneId1,geneId2 \t GO:0000001,GO:0000002"; further columns and bare numbers
     * (3747 for GO:0003747) are accepted, lines without GO IDs are skipped.
     */
    public void readGene2GoFile(String gene2GoPath) throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader(gene2GoPath))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] cols = line.split("\t", 2);
                // Comment lines and lines without a tab are skipped.
                if (line.startsWith("#") || cols.length < 2) {
                    continue;
                }
                // GO IDs may be separated by whitespace, commas or semicolons; tokens parseGoId
                // rejects are dropped.
                for (String token : cols[1].split("[\\s,;]+")) {
                    int go = GObasicOboDatabase.parseGoId(token);
                    if (go < 0) {
                        continue;
                    }
                    for (String gene : cols[0].split(",")) {
                        if (!gene.trim().isEmpty()) {
                            gene2Go.computeIfAbsent(gene.trim(), k -> new LinkedHashSet<>()).add(go);
                        }
                    }
                }
            }
        }
    }

    /** Maps every annotation to its term (alternative IDs resolved) and all its ancestors. */
    public void parseAllGO() {
        HashMap<Integer, GOoboTerm> db = levelGetter.getDb();
        parsedGene2Go = new HashMap<>();
        parsedGo2Genes = new HashMap<>();
        for (String gene : gene2Go.keySet()) {
            HashSet<Integer> all = new HashSet<>();
            // Depth-first walk with an explicit stack; all.add returns false for a term already
            // seen, so shared ancestors are expanded once and a cycle cannot loop. Numbers absent
            // from the ontology are dropped, and t.id rather than the popped number is stored.
            List<Integer> todo = new ArrayList<>(gene2Go.get(gene));
            while (!todo.isEmpty()) {
                GOoboTerm t = db.get(todo.remove(todo.size() - 1));
                if (t != null && all.add(t.id)) {
                    todo.addAll(t.parents);
                }
            }
            // Genes none of whose IDs are in the ontology enter neither map, so they do not count
            // in the background size.
            if (!all.isEmpty()) {
                parsedGene2Go.put(gene, all);
                for (int go : all) {
                    parsedGo2Genes.computeIfAbsent(go, k -> new HashSet<>()).add(gene);
                }
            }
        }
    }

    public HashMap<String, HashSet<Integer>> getParsedGene2Go() {
        return parsedGene2Go;
    }

    public HashMap<Integer, HashSet<String>> getParsedGo2Genes() {
        return parsedGo2Genes;
    }

    /** The terms of one level with their genes. */
    public HashMap<Integer, HashSet<String>> getParsedLevelAt(int level) {
        HashMap<Integer, HashSet<String>> atLevel = new HashMap<>();
        parsedGo2Genes.forEach((go, genes) -> {
            // getLevel caches levels, so scanning all terms recomputes none.
            if (levelGetter.getLevel(go) == level) {
                atLevel.put(go, genes);
            }
        });
        return atLevel;
    }

    /** Whether a term is tested; all terms here, the subset's terms for GO slim. */
    protected boolean isTested(GOoboTerm term) {
        // Default: every term hit by the selection is tested.
        return true;
    }

    /**
     * Tests the genes listed in selectionIds (one per line) and writes
     * {@code <outDir>/<selection file name>.GO.Enrichment.final.xls}.
     */
    public void AutoEnrichMent(File selectionIds, String outDir) throws IOException {
        HashSet<String> selection = new HashSet<>();
        for (String line : Files.readAllLines(selectionIds.toPath())) {
            // Only genes with propagated annotations are kept, duplicates merge, and unannotated
            // names are dropped silently, so selSize counts annotated selected genes.
            if (parsedGene2Go.containsKey(line.trim())) {
                selection.add(line.trim());
            }
        }
        int bgSize = parsedGene2Go.size(), selSize = selection.size();
        List<Object[]> rows = new ArrayList<>();
        // Ascending GO order here plus the stable list sort means terms with equal P-values stay
        // in GO-number order.
        for (int go : new TreeSet<>(parsedGo2Genes.keySet())) {
            GOoboTerm term = levelGetter.getDb().get(go);
            TreeSet<String> hits = new TreeSet<>(parsedGo2Genes.get(go));
            hits.retainAll(selection);
            // Terms with no selected gene are not tested and do not enter the multiple-testing
            // correction.
            if (hits.isEmpty() || !isTested(term)) {
                continue;
            }
            int bgHits = parsedGo2Genes.get(go).size();
            // Population bgSize genes, bgHits of them annotated to the term, sample of selSize;
            // upperCumulativeProbability(k) is P(X >= k). Example: 1000 genes, 50 on the term, 20
            // selected with 5 hits gives P(X >= 5).
            double p = new HypergeometricDistribution(null, bgSize, bgHits, selSize).upperCumulativeProbability(hits.size());
            rows.add(new Object[]{term, hits, bgHits, p});
        }
        // Rows are listed in ascending P order and fdr[i] is written on row i.
        rows.sort((a, b) -> Double.compare((double) a[3], (double) b[3]));
        double[] fdr = WaldTest.adjustPValuesBH(rows.stream().mapToDouble(r -> (double) r[3]).toArray());
        String base = outDir + File.separator + selectionIds.getName() + ".GO.Enrichment";
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(base + ".final.xls"))) {
            bw.write("GO_ID\tTerm\tClass\tLevel\tHitsInSelection\tSelectionSize\tHitsInBackground\tBackgroundSize\tP-value\tFDR(BH)\tGenes\n");
            for (int i = 0; i < rows.size(); i++) {
                Object[] r = rows.get(i);
                GOoboTerm t = (GOoboTerm) r[0];
                // Level comes from the level getter and Genes lists the selected hits in sorted
                // order.
                bw.write(GOoboTerm.fullId(t.id) + "\t" + t.name + "\t" + t.nameSpace + "\t" + levelGetter.getLevel(t.id)
                        + "\t" + ((TreeSet<?>) r[1]).size() + "\t" + selSize + "\t" + r[2] + "\t" + bgSize + "\t" + r[3]
                        + "\t" + fdr[i] + "\t" + String.join(",", (TreeSet<String>) r[1]) + "\n");
            }
        }
        // The background file lists each annotated gene with every propagated term, both sorted.
        if (!cleanMode) {
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(base + ".background.xls"))) {
                for (String gene : new TreeSet<>(parsedGene2Go.keySet())) {
                    for (int go : new TreeSet<>(parsedGene2Go.get(gene))) {
                        bw.write(gene + "\t" + GOoboTerm.fullId(go) + "\n");
                    }
                }
            }
        }
    }
}
