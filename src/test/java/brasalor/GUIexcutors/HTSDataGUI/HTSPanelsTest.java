package brasalor.GUIexcutors.HTSDataGUI;

import static brasalor.GUIexcutors.PanelTestSupport.clickAndWaitForMessage;
import static brasalor.GUIexcutors.PanelTestSupport.clickAndWaitUntilEnabled;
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

class HTSPanelsTest {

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

    /**
     * The panel's default mode takes, per region, the BAM with the most reads and the one with the
     * most covered bases: in the gene a.bam has more reads (3 against 2) but b.bam covers more
     * bases (two read positions), so both are merged there; empty regions go to a.bam alone.
     */
    @Test
    void mergesEachRegionFromItsBestBamsByReadsAndCoverage() throws Exception {
        Path bams = Files.createDirectory(dir.resolve("bams"));
        BAMMergeByRegionCoverageTest.writeBam(bams.resolve("a.bam").toFile(), 3, 1500);
        BAMMergeByRegionCoverageTest.writeBam(bams.resolve("b.bam").toFile(), 1, 1500, 2000);
        Files.writeString(dir.resolve("genes.gtf"), "chr1\tsrc\tgene\t1001\t3000\t.\t+\t.\tgene_id \"g1\";\n");
        Path out = Files.createDirectory(dir.resolve("out"));
        BAMMergeByRegionCoverageGUIPanel p = create(BAMMergeByRegionCoverageGUIPanel::new);
        setPath(p, "gffFilePanel", dir.resolve("genes.gtf"));
        setPath(p, "bamFolderPanel", bams);
        setPath(p, "outputDirPanel", out);

        assertEquals(List.of(), clickAndWaitUntilEnabled((JButton) field(p, "startButton"), 60000));
        String a = bams.resolve("a.bam").toFile().getAbsolutePath(), b = bams.resolve("b.bam").toFile().getAbsolutePath();
        assertEquals(List.of("chr1\t1\t1000\t" + a, "chr1\t1001\t3000\t" + a + "\t" + b, "chr1\t3001\t20000\t" + a),
                Files.readAllLines(out.resolve("merged_region.txt")));
        assertEquals(List.of("a.bam_1500", "a.bam_1500", "a.bam_1500", "b.bam_1500", "b.bam_2000"),
                BAMMergeByRegionCoverageTest.readNames(out.resolve("merged_sorted.bam").toFile()).stream().sorted().toList());
    }
}
