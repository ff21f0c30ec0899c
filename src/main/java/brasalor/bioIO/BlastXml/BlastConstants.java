package brasalor.bioIO.BlastXml;

/**
 * Constants of BLAST results.
 */
public class BlastConstants {

    /** The search program, as named in BlastOutput_program. */
    public enum BlastType {
        BlastN, BlastP, BlastX, tBlastN, tBlastX;

        /** The type of a program name such as "blastn" or "tblastx"; null when unknown. */
        public static BlastType of(String program) {
            for (BlastType t : values()) {
                if (t.name().equalsIgnoreCase(program.trim())) {
                    return t;
                }
            }
            return null;
        }
    }
}
