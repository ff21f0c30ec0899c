/*
 * Opens three GFF3 panels through the application menu by class name and runs each on a small file
 * written to a temporary directory. Each whole output file is compared with an expected text. The
 * run helper is the path all three share: it sets the input and output path panels, clicks Start,
 * waits up to 60 s for the button to be enabled again, expects the wait to return an empty list,
 * then reads the output.
 */
package brasalor.GUIexcutors.Gff3GUI;

import static brasalor.GUIexcutors.PanelTestSupport.clickAndWaitUntilEnabled;
import static brasalor.GUIexcutors.PanelTestSupport.field;
import static brasalor.GUIexcutors.PanelTestSupport.openFromMenu;
import static brasalor.GUIexcutors.PanelTestSupport.setPath;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The GXF ID appender, recall and quick diagnosis panels, opened from the menu, on small GFF3 files. */
class Gff3PanelsTest {

    @TempDir
    Path dir;

    /** Writes the GFF3 lines as input, runs the panel and returns its output. */
    String run(Object panel, String gff3) throws Exception {
        Path in = Files.writeString(dir.resolve("in.gff3"), gff3);
        setPath(panel, "inPanel", in);
        setPath(panel, "outPanel", dir.resolve("out"));
        assertEquals(List.of(), clickAndWaitUntilEnabled(field(panel, "startButton"), 60000));
        return Files.readString(dir.resolve("out"));
    }

    @Test
    void idAppenderPrefixesSequenceIdsAndFeatureIds() throws Exception {
        GXFIDAppenderGUIPanel panel = openFromMenu(GXFIDAppenderGUIPanel.class.getName());
        // Sp_ is prepended to the sequence column and to every ID and Parent value: c1 becomes
        // Sp_c1, g1 becomes Sp_g1, and Parent=g1 becomes Parent=Sp_g1.
        panel.prefixField.setText("Sp_");
        assertEquals("Sp_c1\ts\tgene\t1\t90\t.\t+\t.\tID=Sp_g1\nSp_c1\ts\tmRNA\t1\t90\t.\t+\t.\tID=Sp_t1;Parent=Sp_g1\n",
            run(panel, "c1\ts\tgene\t1\t90\t.\t+\t.\tID=g1\nc1\ts\tmRNA\t1\t90\t.\t+\t.\tID=t1;Parent=g1\n"));
    }

    @Test
    void recallAddsTheMissingMRNABetweenGeneAndCds() throws Exception {
        Object panel = openFromMenu(GXFRecallGUIPanel.class.getName());
        // The inserted mRNA copies the gene's span 10-500 and minus strand and takes TBtools as
        // source and g2.mRNA as ID. Both CDS lines are reparented to it, with their phases kept.
        assertEquals("c2\ts\tgene\t10\t500\t.\t-\t.\tID=g2\nc2\tTBtools\tmRNA\t10\t500\t.\t-\t.\tID=g2.mRNA;Parent=g2\n"
            + "c2\ts\tCDS\t10\t200\t.\t-\t0\tParent=g2.mRNA\nc2\ts\tCDS\t300\t500\t.\t-\t1\tParent=g2.mRNA\n",
            run(panel, "c2\ts\tgene\t10\t500\t.\t-\t.\tID=g2\nc2\ts\tCDS\t10\t200\t.\t-\t0\tParent=g2\n"
                + "c2\ts\tCDS\t300\t500\t.\t-\t1\tParent=g2\n"));
    }

    @Test
    void quickDiagnosisListsTheShortCdsAndTheLong5UtrTranscripts() throws Exception {
        GsaQuickDiagnosisGUIPanel panel = openFromMenu(GsaQuickDiagnosisGUIPanel.class.getName());
        panel.utrBox.setSelected(true);
        // With utrBox ticked, t1 is flagged for its 60 bp CDS (1-60) and t2 for its 200 bp 5' UTR
        // (101-300), and the header counts both.
        assertEquals("#Found totally 2 transcripts with potential annotation issues.\nt1\tCDS;\nt2\t5'UTR;\n",
            run(panel, "c1\ts\tmRNA\t1\t60\t.\t+\t.\tID=t1\nc1\ts\tCDS\t1\t60\t.\t+\t0\tParent=t1\n"
                + "c1\ts\tmRNA\t101\t600\t.\t+\t.\tID=t2\nc1\ts\tfive_prime_UTR\t101\t300\t.\t+\t.\tParent=t2\n"
                + "c1\ts\tCDS\t301\t600\t.\t+\t0\tParent=t2\n"));
    }
}
