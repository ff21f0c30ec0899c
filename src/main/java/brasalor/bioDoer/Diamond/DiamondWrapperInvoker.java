/*
 * Manual test entry point that runs one DIAMOND comparison with fixed Windows paths. It points the
 * wrapper at a binary directory and uses the same FASTA file as both query and subject, so every
 * sequence is searched against its own set. It keeps 25 hits per query in BlastTab format and
 * calls compare only after all of that is set.
 */
package brasalor.bioDoer.Diamond;

import brasalor.bioDoer.BLAST.ReciprocalBlast.DiamondWrapper;

import java.io.File;
import java.io.IOException;

public class DiamondWrapperInvoker {

    public static void main(String[] args) throws IOException, InterruptedException {

        File inQueryFile = new File("I:\\claude_dev.v0.0.2a.branch\\claude_dev\\test_data\\demo_AcoPep.fa");
        File referenceFile = new File("I:\\claude_dev.v0.0.2a.branch\\claude_dev\\test_data\\demo_AcoPep.fa");
        File outFile = new File("I:\\claude_dev.v0.0.2a\\demo_AcoPep.fa.diamond.aln.11" +
                ".txt");
        DiamondWrapper dwi = new DiamondWrapper();
        dwi.setBin("I:\\claude_dev.v0.0.2a.branch\\claude_dev\\test_data");

        dwi.setQuerySeq(inQueryFile);
        dwi.setSubjectSeq(referenceFile);
        dwi.setOutFile(outFile);
        dwi.setNumberOfHits(25);
        dwi.setOutFormat(DiamondWrapper.OUTFORMAT.BlastTab);


        dwi.compare();
    }


}
