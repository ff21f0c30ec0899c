package brasalor.bioDoer.GeneOntology.Grapher;

import brasalor.bioIO.GeneOntology.EnrichMent.GOLevelGetter;
import brasalor.bioIO.GeneOntology.EnrichMent.GOTermEnrichment;
import brasalor.bioIO.GeneOntology.EnrichMent.GObasicOboDatabase;
import brasalor.bioIO.GeneOntology.EnrichMent.GOoboTerm;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Counts the genes of each GO term at one level of the ontology, annotations propagated to all
 * ancestor terms. Call setGOdb, setGene2GoFile and init before writing.
 */
public class LevelCounter {

    private String oboPath;
    private String gene2GoPath;
    private HashMap<Integer, GOoboTerm> goDb;
    private GOTermEnrichment enrich;

    public LevelCounter setGOdb(String oboPath) {
        this.oboPath = oboPath;
        return this;
    }

    public LevelCounter setGene2GoFile(String gene2GoPath) {
        this.gene2GoPath = gene2GoPath;
        return this;
    }

    public LevelCounter init() throws IOException {
        GObasicOboDatabase db = new GObasicOboDatabase();
        db.setDatabaseFile(oboPath);
        goDb = db.makeDB().getDbHash();
        enrich = new GOTermEnrichment(new GOLevelGetter(goDb));
        enrich.readGene2GoFile(gene2GoPath);
        enrich.parseAllGO();
        return this;
    }

    /**
     * Writes one row per term at the level: namespace, term name, GO id, gene count and the genes,
     * ordered by namespace and then by falling count.
     */
    public void writeGo2GenesFileAtLevel(int level, String outTablePath) throws IOException {
        List<Map.Entry<Integer, HashSet<String>>> rows = new ArrayList<>(enrich.getParsedLevelAt(level).entrySet());
        rows.sort(Comparator.<Map.Entry<Integer, HashSet<String>>, String>comparing(e -> goDb.get(e.getKey()).getNameSpace())
                .thenComparing(e -> -e.getValue().size())
                .thenComparing(Map.Entry::getKey));
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(outTablePath))) {
            bw.write("NameSpace\tGoName\tGoId\tGeneNumber\tGeneIds\n");
            for (Map.Entry<Integer, HashSet<String>> e : rows) {
                GOoboTerm t = goDb.get(e.getKey());
                bw.write(t.getNameSpace() + "\t" + t.getName() + "\t" + GOoboTerm.fullId(e.getKey()) + "\t"
                        + e.getValue().size() + "\t" + String.join(",", new TreeSet<>(e.getValue())) + "\n");
            }
        }
    }
}
