package brasalor.bioIO.BioSoftPipeServer;

import java.io.File;
import java.io.IOException;

/**
 * Aligns a FASTA file with MUSCLE 5 (command "muscle5": -align, or -super5 for large inputs).
 */
public class QuickRunMUSCLEv5 {

    public enum ALIGNMETHOD {
        ALIGN, SUPER5
    }

    private ALIGNMETHOD alignMethod = ALIGNMETHOD.ALIGN;

    public void setAlignMethod(ALIGNMETHOD alignMethod) {
        this.alignMethod = alignMethod;
    }

    public void runMUSCLE(File inFasta, File outAln) throws IOException, InterruptedException {
        ExternalProgram.run("muscle5", alignMethod == ALIGNMETHOD.SUPER5 ? "-super5" : "-align",
                inFasta.getAbsolutePath(), "-output", outAln.getAbsolutePath());
    }
}
