/*
 * Builds a maximum-likelihood tree from a protein FASTA in three external steps: MUSCLE alignment,
 * trimAl trimming in automated1 mode, then an IQ-TREE search. Each step reads the file the
 * previous one wrote, named by appending .aln, .trimAl.fa and .IQtree to the prefix path. Settings
 * sit in fields filled by setters and are read only when process runs. outFilePrefix must be set
 * before process is called.
 */
package brasalor.bioIO.BioSoftPipeServer;

import brasalor.bioIO.FastX.FastaIndex.QuickStatFasta;

import java.io.File;
import java.io.IOException;

import sybeLia.ArgsParser;
import sybeLia.CurrTime;
import sybeLia.DevTools;
import sybeLia.EnvirmentVarTest;

public class OneStepMLTree {

    public File getInPepFile() {
        return inPepFile;
    }

    public void setInPepFile(File inPepFile) {
        this.inPepFile = inPepFile;
    }

    public boolean isClean() {
        return clean;
    }

    public void setClean(boolean clean) {
        this.clean = clean;
    }

    public int getBbTime() {
        return bbTime;
    }

    public void setBbTime(int bbTime) {
        this.bbTime = bbTime;
    }

    public int getThreads() {
        return threads;
    }

    public void setThreads(int threads) {
        this.threads = threads;
    }

    public boolean isUltraFastBS() {
        return ultraFastBS;
    }

    public void setUltraFastBS(boolean ultraFastBS) {
        this.ultraFastBS = ultraFastBS;
    }

    public boolean isFreeRate() {
        return freeRate;
    }

    public void setFreeRate(boolean freeRate) {
        this.freeRate = freeRate;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setRedo(boolean redo) {
        this.redo = redo;
    }

    public boolean isRedo() {
        return redo;
    }

    public File getOutFilePrefix() {
        return outFilePrefix;
    }

    public void setOutFilePrefix(File outFilePrefix) {
        this.outFilePrefix = outFilePrefix;
    }

    public boolean isAscertainmentBias() {
        return AscertainmentBias;
    }

    public void setAscertainmentBias(boolean AscertainmentBias) {
        this.AscertainmentBias = AscertainmentBias;
    }

    private boolean redo = true;
    /**
     * The default 0 passes the threads >= 0 test in process and is sent to IQ-TREE; only a
     * negative value leaves IQ-TREE's own thread setting untouched.
     */
    private int threads;
    private File inPepFile;
    private int bbTime = 1000;
    private boolean ultraFastBS = true;
    private boolean clean = true;
    private boolean freeRate = false;
    private boolean AscertainmentBias = false;
    private String model = "Auto";
    private File outFilePrefix;

    public void process() throws IOException, InterruptedException, Exception {

        // A prefix path that doesn't exist is created as a directory and then gets "TBtools"
        // appended. For example, a new path ending in Okkk gives Okkk\TBtools.aln. An existing
        // plain file is used as the prefix unchanged.
        if (!outFilePrefix.exists()) {
            outFilePrefix.mkdirs();
        }
        if (outFilePrefix.isDirectory()) {
            this.outFilePrefix = new File(outFilePrefix, "TBtools");
        }

        File alnFile = new File(outFilePrefix.getAbsoluteFile().getAbsolutePath() + ".aln");
        // An existing alignment that cannot be written stops the run before any tool starts.
        if (alnFile.exists() && !alnFile.canWrite()) {
            throw new IOException("MUSCLE Output Aln File is in use.\nPlease Check....");
        }
        // muscle5 is used if "muscle5 -h" exits with 0. More than 1000 sequences switch it to
        // super5 mode, while exactly 1000 keeps the default method.
        if (EnvirmentVarTest.isCommandReturnZero("muscle5 -h")) {
            DevTools.recordLog("Found muscle v5, use muscle5 instead of muscle3.");
            QuickRunMUSCLEv5 ms = new QuickRunMUSCLEv5();
            QuickStatFasta qsf = new QuickStatFasta();
            qsf.setInFasta(inPepFile);
            int seqCount = qsf.getSeqCounts();
            if (seqCount > 1000) {
                DevTools.recordLog("NumOfSequnce > 1000. Switch to super5 Mode.");
                ms.setAlignMethod(QuickRunMUSCLEv5.ALIGNMETHOD.SUPER5);
            }
            ms.runMUSCLE(inPepFile, alnFile);
        } else {
            // Without muscle5, the older runner is used with at most 100 iterations.
            QuickRunMUSCLE ms = new QuickRunMUSCLE();
            ms.setMaxIteration(100);
            ms.runMUSCLE(inPepFile, alnFile);
        }

        System.err.println(alnFile.getAbsolutePath());
        System.err.println(CurrTime.fetchPretty() + "...Multiple Alignment Finished...");

        File trimAlFile = new File(outFilePrefix.getAbsolutePath() + ".trimAl.fa");
        QuickTrimAL qta = new QuickTrimAL();
        qta.setInFile(alnFile);
        qta.setOutFile(trimAlFile);
        qta.setTrimMode(QuickTrimAL.AUTOMOD.ML_AUTOMATED1);
        qta.setOutfmt(QuickTrimAL.OUTFORMAT.FASTA);
        qta.trim();
        System.err.println(CurrTime.fetchPretty() + "...MSA Trimmed Finished...");

        // Prints statistics of the trimmed alignment that IQ-TREE will read.
        QuickStatFasta qsf = new QuickStatFasta();
        qsf.setInFasta(trimAlFile);
        System.err.println(qsf.getSummaryInfo());

        File iqtreeTreeFile = new File(outFilePrefix.getAbsolutePath() + ".IQtree");
        QuickRunIQtree qri = new QuickRunIQtree();
        qri.setInFile(trimAlFile);
        qri.setOutPrefix(iqtreeTreeFile);
        qri.setUltraFastBS(ultraFastBS);
        qri.setBootStrapNum(bbTime);
        qri.setRedo(redo);
        qri.setFreeRate(freeRate);
        qri.setModel(model);
        qri.setAscertainmentBias(AscertainmentBias);
        if (threads >= 0) {
            qri.setNumberOfThread(threads);
        }
        qri.build();
        System.err.println(CurrTime.fetchPretty() + "...ML Tree Searching Finished...");

        System.err.println(CurrTime.fetchPretty() + "...All Done...");


    }

    public static void main(String[] args) throws InterruptedException, Exception {

        ArgsParser ap = new ArgsParser();

        ap.addArgs("--inPepFie", "Set input pep file for tree building");
        ap.addArgs("--outFilePrefix", "Set input pep file for tree building");
        ap.addArgs("--clean", "Clean Tmp file", "true");
        ap.addArgs("--bbTime", "Set number of ultra bootstrap number", "1000");

        ap.setValue("--inPepFie", "C:\\Users\\demo\\Documents\\Tencent Files\\000000000\\FileRecv\\LcATG.pep.fa");
        ap.setValue("--outFilePrefix", "I:\\Delete\\Fve\\Okkk");
        ap.setValue("--clean", "false");

        // On a parse failure only the error and help text are printed. On success only the input
        // file, clean, bbTime and prefix come from arguments, and the other settings keep their
        // field defaults.
        if (ap.parseArgs(args)) {
            OneStepMLTree osmt = new OneStepMLTree();

            osmt.setInPepFile(new File(ap.getValue("--inPepFie")));
            osmt.setClean(Boolean.parseBoolean(ap.getValue("--clean")));
            osmt.setBbTime(Integer.parseInt(ap.getValue("--bbTime")));
            osmt.setOutFilePrefix(new File(ap.getValue("--outFilePrefix")));

            osmt.process();

        } else {
            System.err.println(ap.getErrInfo());
            System.err.println(ap.getHelpinfo());
        }

    }
}
