package brasalor.GUIexcutors.HTSDataGUI;

import static brasalor.GUIexcutors.PanelTestSupport.clickAndWaitForMessage;
import static brasalor.GUIexcutors.PanelTestSupport.create;
import static brasalor.GUIexcutors.PanelTestSupport.field;
import static brasalor.GUIexcutors.PanelTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import brasalor.bioDoer.GenomeAnnotation.BAMMergeByRegionCoverageTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BAMStateAssessorGUIPanelTest {

    @TempDir
    Path dir;

    private static void setPath(Object panel, String name, Path value) throws Exception {
        JTextField f = field(field(panel, name), "textField");
        onEdt(() -> {
            f.setText(value.toString());
            return null;
        });
    }

    /**
     * 20 reads of 50 bp at 1001 cover 50 of chr1's 20000 bases (0.25%) 20 deep, mean depth 0.05;
     * gene g1 (1001-1050) is covered fully and 20 deep, g2 not at all.
     */
    @Test
    void reportsCoverageDepthAndExpressedGenes() throws Exception {
        Path bams = Files.createDirectory(dir.resolve("bams"));
        BAMMergeByRegionCoverageTest.writeBam(bams.resolve("s1.bam").toFile(), 20, 1001);
        Files.writeString(dir.resolve("genes.gff3"), "##gff-version 3\nchr1\tsrc\tgene\t1001\t1050\t.\t+\t.\tID=g1\n"
                + "chr1\tsrc\tgene\t5001\t6000\t.\t+\t.\tID=g2\n");
        BAMStateAssessorGUIPanel p = create(BAMStateAssessorGUIPanel::new);
        setPath(p, "gffFileInputPanel", dir.resolve("genes.gff3"));
        setPath(p, "bamFolderInputPanel", bams);
        setPath(p, "outputFilePanel", dir.resolve("state.txt"));

        assertEquals("BAM State Assessor finished.", clickAndWaitForMessage((JButton) field(p, "startButton"), 30000));
        String bam = bams.resolve("s1.bam").toFile().getAbsolutePath();
        assertEquals(List.of("The coverage(ratio) of " + bam + " is 0.25%", "The depth of " + bam + "' is 0.05",
                bam + "'s total gene number are 2,expressed gene number are 1"), Files.readAllLines(dir.resolve("state.txt")));
    }
}
