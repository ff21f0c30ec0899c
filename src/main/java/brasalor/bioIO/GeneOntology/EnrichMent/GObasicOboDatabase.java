/*
 * Loads a GO OBO file into a map from numeric GO ID to term. setDatabaseFile must be called before
 * makeDB, which reads [Term] stanzas line by line, fills one GOoboTerm per stanza and then adds
 * each alt_id as an extra key for the same term object. getDbHash returns the live map, so a later
 * makeDB call clears and refills what earlier callers hold.
 */
package brasalor.bioIO.GeneOntology.EnrichMent;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * The terms of a go-basic.obo file by GO number; alternative IDs map to their term as well.
 */
public class GObasicOboDatabase {

    private String databaseFile;
    private final HashMap<Integer, GOoboTerm> dbHash = new HashMap<>();

    public void setDatabaseFile(String oboPath) {
        this.databaseFile = oboPath;
    }

    /** GO:0003747 or 3747 as a number; -1 when the text is no GO ID. */
    static int parseGoId(String text) {
        String s = text.trim();
        if (s.startsWith("GO:")) {
            s = s.substring(3);
        }
        // The 1 to 9 digit limit keeps Integer.parseInt from overflowing. For example "GO:0003747"
        // becomes "0003747" and then 3747, while "GO:abc" gives -1.
        return s.matches("\\d{1,9}") ? Integer.parseInt(s) : -1;
    }

    public GObasicOboDatabase makeDB() throws IOException {
        dbHash.clear();
        try (BufferedReader br = new BufferedReader(new FileReader(databaseFile))) {
            GOoboTerm term = null;
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("[")) {
                    // Any other bracket header, such as [Typedef], sets term to null, so its lines
                    // are skipped until the next [Term].
                    term = line.trim().equals("[Term]") ? new GOoboTerm() : null;
                    continue;
                }
                int colon = line.indexOf(": ");
                if (term == null || colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon);
                // Strips a trailing " ! comment", so "GO:0008150 ! biological_process" becomes
                // "GO:0008150".
                String value = line.substring(colon + 2).replaceAll("\\s+!.*$", "").trim();
                switch (key) {
                    // The term enters the map as soon as its id line is read, and later lines
                    // still update the same object. A repeated id replaces the earlier term.
                    case "id": term.id = parseGoId(value); dbHash.put(term.id, term); break;
                    case "name": term.name = value; break;
                    case "namespace": term.nameSpace = value; break;
                    case "is_a": term.parents.add(parseGoId(value)); break;
                    case "relationship":
                        if (value.startsWith("part_of ")) {
                            // substring(8) drops the 8 characters of "part_of ". Other
                            // relationship types add no parent.
                            term.parents.add(parseGoId(value.substring(8)));
                        }
                        break;
                    case "alt_id": term.altIds.add(parseGoId(value)); break;
                    case "subset": term.subsets.add(value); break;
                    default:
                }
            }
        }
        // Loops over a copy because keys are added inside the loop. putIfAbsent keeps a primary id
        // from being taken over by another term's alt_id.
        for (GOoboTerm t : new HashMap<>(dbHash).values()) {
            for (int alt : t.altIds) {
                dbHash.putIfAbsent(alt, t);
            }
        }
        return this;
    }

    public HashMap<Integer, GOoboTerm> getDbHash() {
        return dbHash;
    }
}
