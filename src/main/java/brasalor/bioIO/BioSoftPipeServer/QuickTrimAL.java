/*
 * Builds one trimal command line from stored settings and runs it through ExternalProgram. The
 * setters only record values, and trim() reads all four at once. The input and output files must
 * be set before trim() is called, while trimming mode and output format default to -automated1 and
 * -fasta.
 */
package brasalor.bioIO.BioSoftPipeServer;

import java.io.File;
import java.io.IOException;

/**
 * Trims a multiple alignment with trimAl (command "trimal").
 */
public class QuickTrimAL {

    /** Trimming method; ML_AUTOMATED1 is trimAl's -automated1, tuned for ML trees. */
    public enum AUTOMOD {
        ML_AUTOMATED1("-automated1");

        private final String flag;

        AUTOMOD(String flag) {
            this.flag = flag;
        }
    }

    public enum OUTFORMAT {
        FASTA("-fasta");

        private final String flag;

        OUTFORMAT(String flag) {
            this.flag = flag;
        }
    }

    private File inFile;
    private File outFile;
    private AUTOMOD trimMode = AUTOMOD.ML_AUTOMATED1;
    private OUTFORMAT outfmt = OUTFORMAT.FASTA;

    public void setInFile(File inFile) {
        this.inFile = inFile;
    }

    public void setOutFile(File outFile) {
        this.outFile = outFile;
    }

    public void setTrimMode(AUTOMOD trimMode) {
        this.trimMode = trimMode;
    }

    public void setOutfmt(OUTFORMAT outfmt) {
        this.outfmt = outfmt;
    }

    public void trim() throws IOException, InterruptedException {
        // A null inFile or outFile fails here with NullPointerException before the program is
        // started. The two enum flags are appended after the file arguments.
        ExternalProgram.run("trimal", "-in", inFile.getAbsolutePath(), "-out", outFile.getAbsolutePath(),
                trimMode.flag, outfmt.flag);
    }
}
