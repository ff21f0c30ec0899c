package brasalor.bioIO.ORF;

/**
 * Translates a coding sequence with the standard genetic code. Stop codons give '*', codons with
 * other letters than A/C/G/T(U) give 'X', and a trailing partial codon is ignored.
 */
public class Translater {

    private static final String BASES = "TCAG";
    private static final String AA = "FFLLSSSSYY**CC*WLLLLPPPPHHQQRRRRIIIMTTTTNNKKSSRRVVVVAAAADDEEGGGG";

    public Translater() {
    }

    public String translate(String cds) {
        String s = cds.toUpperCase().replace('U', 'T');
        StringBuilder pep = new StringBuilder(s.length() / 3);
        for (int i = 0; i + 3 <= s.length(); i += 3) {
            int a = BASES.indexOf(s.charAt(i));
            int b = BASES.indexOf(s.charAt(i + 1));
            int c = BASES.indexOf(s.charAt(i + 2));
            pep.append(a < 0 || b < 0 || c < 0 ? 'X' : AA.charAt(a * 16 + b * 4 + c));
        }
        return pep.toString();
    }
}
