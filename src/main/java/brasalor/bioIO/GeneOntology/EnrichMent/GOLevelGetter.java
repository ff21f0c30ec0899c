package brasalor.bioIO.GeneOntology.EnrichMent;

import java.util.HashMap;

/**
 * The level of a GO term: 1 for a namespace root (biological_process, molecular_function,
 * cellular_component), otherwise one more than its nearest parent over is_a and part_of.
 */
public class GOLevelGetter {

    private final HashMap<Integer, GOoboTerm> db;
    private final HashMap<Integer, Integer> levels = new HashMap<>();

    public GOLevelGetter(HashMap<Integer, GOoboTerm> db) {
        this.db = db;
    }

    HashMap<Integer, GOoboTerm> getDb() {
        return db;
    }

    /** The level of a term; 0 for an ID not in the ontology. */
    public int getLevel(int goId) {
        GOoboTerm t = db.get(goId);
        if (t == null) {
            return 0;
        }
        Integer known = levels.get(t.id);
        if (known != null) {
            return known;
        }
        int level = Integer.MAX_VALUE;
        for (int p : t.parents) {
            int pl = getLevel(p);
            if (pl > 0) {
                level = Math.min(level, pl + 1);
            }
        }
        level = level == Integer.MAX_VALUE ? 1 : level;
        levels.put(t.id, level);
        return level;
    }
}
