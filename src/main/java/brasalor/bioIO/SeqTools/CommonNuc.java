package brasalor.bioIO.SeqTools;

import brasalor.bioIO.FastX.Fasta;

/**
 * Small helpers for nucleotide and protein sequences.
 */
public class CommonNuc {

    /** Wraps a sequence to 60 characters per line, with no trailing line break. */
    public static String format(String seq) {
        return new Fasta("", seq).getFormatSeq(60);
    }
}
