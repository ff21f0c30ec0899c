package brasalor.bioIO.GeneOntology.EnrichMent;

import java.util.LinkedHashSet;

/**
 * One [Term] stanza of a GO OBO file. GO IDs are kept as numbers (GO:0008150 is 8150).
 */
public class GOoboTerm {

    int id;
    String name = "";
    String nameSpace = "";
    /** is_a and part_of parents. */
    final LinkedHashSet<Integer> parents = new LinkedHashSet<>();
    final LinkedHashSet<Integer> altIds = new LinkedHashSet<>();
    final LinkedHashSet<String> subsets = new LinkedHashSet<>();

    public String getName() {
        return name;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    /** "GO:" and the number padded to seven digits. */
    public static String fullId(int goId) {
        return String.format("GO:%07d", goId);
    }
}
