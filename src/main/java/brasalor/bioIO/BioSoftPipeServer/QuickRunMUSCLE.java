/*
 * Runs muscle on the input FASTA and writes the alignment to outAln, with maxIteration (default
 * 16) as -maxiters; ExternalProgram.run throws IOException when muscle exits non-zero.
 */
package brasalor.bioIO.BioSoftPipeServer;

import java.io.File;
import java.io.IOException;

/**
 * Aligns a FASTA file with MUSCLE 3 (command "muscle": -in, -out, -maxiters).
 */
public class QuickRunMUSCLE {

    private int maxIteration = 16;

    public void setMaxIteration(int maxIteration) {
        this.maxIteration = maxIteration;
    }

    public void runMUSCLE(File inFasta, File outAln) throws IOException, InterruptedException {
        ExternalProgram.run("muscle", "-in", inFasta.getAbsolutePath(), "-out", outAln.getAbsolutePath(),
                "-maxiters", Integer.toString(maxIteration));
    }
}
