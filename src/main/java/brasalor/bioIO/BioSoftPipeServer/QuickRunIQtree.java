/*
 * Assembles one IQ-TREE command line from the settings and runs it through ExternalProgram.run,
 * which echoes output to stderr and throws IOException on a non-zero exit. The binary is iqtree2
 * when isCommandReturnZero accepts "iqtree2 --version", otherwise iqtree.
 */
package brasalor.bioIO.BioSoftPipeServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sybeLia.EnvirmentVarTest;

/**
 * Builds a maximum-likelihood tree with IQ-TREE (command "iqtree2", else "iqtree"); the tree is
 * written to &lt;outPrefix&gt;.treefile.
 */
public class QuickRunIQtree {

    private File inFile;
    private File outPrefix;
    private boolean ultraFastBS = true;
    private int bootStrapNum = 1000;
    private boolean redo = true;
    private boolean freeRate = false;
    private String model = "Auto";
    private boolean ascertainmentBias = false;
    private int numberOfThread = 0;

    public void setInFile(File inFile) {
        this.inFile = inFile;
    }

    public void setOutPrefix(File outPrefix) {
        this.outPrefix = outPrefix;
    }

    public void setUltraFastBS(boolean ultraFastBS) {
        this.ultraFastBS = ultraFastBS;
    }

    public void setBootStrapNum(int bootStrapNum) {
        this.bootStrapNum = bootStrapNum;
    }

    public void setRedo(boolean redo) {
        this.redo = redo;
    }

    public void setFreeRate(boolean freeRate) {
        this.freeRate = freeRate;
    }

    /** A model name, or "Auto" for ModelFinder. */
    public void setModel(String model) {
        this.model = model;
    }

    public void setAscertainmentBias(boolean ascertainmentBias) {
        this.ascertainmentBias = ascertainmentBias;
    }

    /** 0 lets IQ-TREE choose (AUTO). */
    public void setNumberOfThread(int numberOfThread) {
        this.numberOfThread = numberOfThread;
    }

    public void build() throws IOException, InterruptedException {
        boolean auto = model == null || model.trim().isEmpty() || model.equalsIgnoreCase("Auto");
        // Example: "Auto" with freeRate gives -m MFP plus -mrate E,I,G,I+G,R,I+R, while "GTR+G"
        // with freeRate gives GTR+G+R. ascertainmentBias adds +ASC to either, e.g. MFP+ASC, and a
        // null or blank model counts as Auto.
        String m = auto ? "MFP" : model.trim() + (freeRate ? "+R" : "");
        // Bootstrap uses -bb with bootStrapNum when ultraFastBS is set (default 1000 ultrafast
        // replicates), else -b. A thread count of 0 becomes -nt AUTO.
        List<String> cmd = new ArrayList<>(List.of(EnvirmentVarTest.isCommandReturnZero("iqtree2 --version") ? "iqtree2" : "iqtree",
                "-s", inFile.getAbsolutePath(), "-pre", outPrefix.getAbsolutePath(),
                "-m", m + (ascertainmentBias ? "+ASC" : ""),
                ultraFastBS ? "-bb" : "-b", Integer.toString(bootStrapNum),
                "-nt", numberOfThread == 0 ? "AUTO" : Integer.toString(numberOfThread)));
        if (auto && freeRate) {
            cmd.addAll(List.of("-mrate", "E,I,G,I+G,R,I+R"));
        }
        // -redo is added by default, since redo starts true.
        if (redo) {
            cmd.add("-redo");
        }
        ExternalProgram.run(cmd.toArray(new String[0]));
    }
}
