package brasalor.bioDoer.BLAST.ReciprocalBlast;

import com.oblario.DiamondPipeline;
import com.oblario.SequenceAligner;

import java.io.File;
import java.io.IOException;

/**
 * DIAMOND blastp of a protein query set against a protein subject set: the subject database is
 * built beside the subject file, then the hits are written in the chosen format. The work is done
 * by com.oblario.DiamondPipeline.
 */
public class DiamondWrapper {

    public enum OUTFORMAT {
        BlastTab, BlastXML
    }

    private String bin;
    private int numberOfThreads = 2;
    private File querySeq;
    private File subjectSeq;
    private File outFile;
    private int numberOfHits = 25;
    private OUTFORMAT outFormat = OUTFORMAT.BlastTab;

    /** @param dir folder holding the diamond executable; null means diamond on PATH */
    public void setBin(String dir) {
        this.bin = dir;
    }

    public void setNumberOfThreads(int numberOfThreads) {
        this.numberOfThreads = numberOfThreads;
    }

    public void setQuerySeq(File querySeq) {
        this.querySeq = querySeq;
    }

    public void setSubjectSeq(File subjectSeq) {
        this.subjectSeq = subjectSeq;
    }

    public void setOutFile(File outFile) {
        this.outFile = outFile;
    }

    public void setNumberOfHits(int numberOfHits) {
        this.numberOfHits = numberOfHits;
    }

    public void setOutFormat(OUTFORMAT outFormat) {
        this.outFormat = outFormat;
    }

    public void compare() throws IOException {
        String exe = bin == null ? "diamond" : new File(bin, "diamond").getAbsolutePath();
        DiamondPipeline dp = new DiamondPipeline(exe);
        dp.setThreads(numberOfThreads);
        dp.setAlignmentParams(1e-5, numberOfHits, SequenceAligner.Sensitivity.DEFAULT);
        dp.setOutputFormat(outFormat == OUTFORMAT.BlastTab ? "6" : "5");
        if (!dp.runPipeline(subjectSeq.getAbsolutePath(), querySeq.getAbsolutePath(), outFile.getAbsolutePath(),
                SequenceAligner.AlignmentMode.BLASTP)) {
            throw new IOException("DIAMOND run failed for " + querySeq + " against " + subjectSeq);
        }
    }
}
