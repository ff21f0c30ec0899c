package brasalor.bioDoer.ComparativeGenomics.LantaRen;

import java.util.ArrayList;

/**
 * One "## Alignment" block of an MCScanX-style .collinearity file.
 */
public class CollinearityBlock {

    int id;
    double score;
    double evalue;
    int size;
    String chrPair;
    String orientation;
    /** Each pair is {geneA, geneB}. */
    final ArrayList<String[]> genePairs = new ArrayList<>();
}
