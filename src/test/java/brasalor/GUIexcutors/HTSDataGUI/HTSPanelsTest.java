package brasalor.GUIexcutors.HTSDataGUI;

import static brasalor.GUIexcutors.PanelTestSupport.clickAndWaitForMessage;
import static brasalor.GUIexcutors.PanelTestSupport.clickAndWaitUntilEnabled;
import static brasalor.GUIexcutors.PanelTestSupport.create;
import static brasalor.GUIexcutors.PanelTestSupport.field;
import static brasalor.GUIexcutors.PanelTestSupport.onEdt;
import static brasalor.GUIexcutors.PanelTestSupport.setPath;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HTSPanelsTest {

    @TempDir
    Path dir;

    /**
     * A coordinate-sorted, indexed BAM of 50 bp reads on chr1 (20 kb), n reads starting at each
     * position.
     */
    private static void writeBam(File bam, int n, int... starts) {
        SAMFileHeader h = new SAMFileHeader();
        h.addSequence(new SAMSequenceRecord("chr1", 20000));
        h.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        try (SAMFileWriter w = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(h, true, bam)) {
            for (int s : starts) {
                for (int i = 0; i < n; i++) {
                    SAMRecord r = new SAMRecord(h);
                    r.setReadName(bam.getName() + "_" + s + "_" + i);
                    r.setReferenceName("chr1");
                    r.setAlignmentStart(s);
                    r.setCigarString("50M");
                    r.setReadString("A".repeat(50));
                    r.setBaseQualityString("I".repeat(50));
                    r.setMappingQuality(60);
                    w.addAlignment(r);
                }
            }
        }
    }

    private static List<String> readNames(File bam) throws Exception {
        List<String> names = new ArrayList<>();
        try (SamReader r = SamReaderFactory.makeDefault().open(bam)) {
            r.forEach(rec -> names.add(rec.getReadName().replaceAll("_\\d+$", "")));
        }
        return names;
    }

    /**
     * 20 reads of 50 bp at 1001 cover 50 of chr1's 20000 bases (0.25%) 20 deep, mean depth 0.05;
     * gene g1 (1001-1050) is covered fully and 20 deep, g2 not at all.
     */
    @Test
    void reportsCoverageDepthAndExpressedGenes() throws Exception {
        Path bams = Files.createDirectory(dir.resolve("bams"));
        writeBam(bams.resolve("s1.bam").toFile(), 20, 1001);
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
     * The merge panel on bams/a.bam (3 reads at 1500) and bams/b.bam (one read at 1500 and one at
     * 2000), with gene g1 (1001-3000), writing into out.
     */
    private BAMMergeByRegionCoverageGUIPanel mergePanel(Path out) throws Exception {
        Path bams = Files.createDirectory(dir.resolve("bams"));
        writeBam(bams.resolve("a.bam").toFile(), 3, 1500);
        writeBam(bams.resolve("b.bam").toFile(), 1, 1500, 2000);
        Files.writeString(dir.resolve("genes.gtf"), "chr1\tsrc\tgene\t1001\t3000\t.\t+\t.\tgene_id \"g1\";\n");
        BAMMergeByRegionCoverageGUIPanel p = create(BAMMergeByRegionCoverageGUIPanel::new);
        setPath(p, "gffFilePanel", dir.resolve("genes.gtf"));
        setPath(p, "bamFolderPanel", bams);
        setPath(p, "outputDirPanel", out);
        return p;
    }

    /**
     * The panel's default mode takes, per region, the BAM with the most reads and the one with the
     * most covered bases: in the gene a.bam has more reads (3 against 2) but b.bam covers more
     * bases (two read positions), so both are merged there; empty regions go to a.bam alone.
     */
    @Test
    void mergesEachRegionFromItsBestBamsByReadsAndCoverage() throws Exception {
        Path out = Files.createDirectory(dir.resolve("out"));
        BAMMergeByRegionCoverageGUIPanel p = mergePanel(out);

        assertEquals(List.of(), clickAndWaitUntilEnabled((JButton) field(p, "startButton"), 60000));
        Path bams = dir.resolve("bams");
        String a = bams.resolve("a.bam").toFile().getAbsolutePath(), b = bams.resolve("b.bam").toFile().getAbsolutePath();
        assertEquals(List.of("chr1\t1\t1000\t" + a, "chr1\t1001\t3000\t" + a + "\t" + b, "chr1\t3001\t20000\t" + a),
                Files.readAllLines(out.resolve("merged_region.txt")));
        assertEquals(List.of("a.bam_1500", "a.bam_1500", "a.bam_1500", "b.bam_1500", "b.bam_2000"),
                readNames(out.resolve("merged_sorted.bam").toFile()).stream().sorted().toList());
    }

    /** Without a GFF file the merge fails: the error is shown and Start is enabled again. */
    @Test
    void mergeWithoutGffShowsTheErrorAndEnablesStart() throws Exception {
        Path bams = Files.createDirectory(dir.resolve("bams"));
        writeBam(bams.resolve("a.bam").toFile(), 1, 1500);
        writeBam(bams.resolve("b.bam").toFile(), 1, 2000);
        BAMMergeByRegionCoverageGUIPanel p = create(BAMMergeByRegionCoverageGUIPanel::new);
        setPath(p, "bamFolderPanel", bams);
        setPath(p, "outputDirPanel", Files.createDirectory(dir.resolve("out")));
        JButton start = field(p, "startButton");

        assertTrue(clickAndWaitForMessage(start, 30000).startsWith("Error: "));
        assertTrue(onEdt(start::isEnabled));
    }

    /** With sorting on, a second run into the same folder merges the inputs again, not the first run's outputs. */
    @Test
    void sortedRerunIntoTheSameFolderGivesTheSameMerge() throws Exception {
        Path out = Files.createDirectory(dir.resolve("out"));
        BAMMergeByRegionCoverageGUIPanel p = mergePanel(out);
        onEdt(() -> {
            ((JCheckBox) field(p, "sortAndIndexCheckBox")).setSelected(true);
            return null;
        });

        clickAndWaitUntilEnabled((JButton) field(p, "startButton"), 60000);
        List<String> regions = Files.readAllLines(out.resolve("merged_region.txt"));
        clickAndWaitUntilEnabled((JButton) field(p, "startButton"), 60000);

        assertEquals(regions, Files.readAllLines(out.resolve("merged_region.txt")));
        assertEquals(List.of("a.bam_1500", "a.bam_1500", "a.bam_1500", "b.bam_1500", "b.bam_2000"),
                readNames(out.resolve("merged_sorted.bam").toFile()).stream().sorted().toList());
    }
}
