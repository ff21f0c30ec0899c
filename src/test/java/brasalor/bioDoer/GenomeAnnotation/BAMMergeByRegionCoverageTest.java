package brasalor.bioDoer.GenomeAnnotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class BAMMergeByRegionCoverageTest {

    @TempDir
    Path dir;

    /**
     * A coordinate-sorted, indexed BAM of 50 bp reads on chr1 (20 kb), n reads starting at each
     * position.
     */
    public static void writeBam(File bam, int n, int... starts) {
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

    public static List<String> readNames(File bam) throws Exception {
        List<String> names = new ArrayList<>();
        try (SamReader r = SamReaderFactory.makeDefault().open(bam)) {
            r.forEach(rec -> names.add(rec.getReadName().replaceAll("_\\d+$", "")));
        }
        return names;
    }

    /**
     * Regions: 1-1000, the gene 1001-3000, then 5 kb windows after it. a.bam has the most reads in
     * the gene, b.bam in 8001-13000; empty regions go to the first BAM, and runs of regions with
     * the same BAM are joined. The merged BAM takes each region's reads from its BAM only.
     */
    @Test
    void commandLineTakesEachRegionFromItsBestBam() throws Exception {
        Path bams = Files.createDirectory(dir.resolve("bams"));
        writeBam(bams.resolve("a.bam").toFile(), 3, 1500);
        writeBam(bams.resolve("b.bam").toFile(), 2, 1500, 10000);
        Files.writeString(dir.resolve("genes.gtf"), "chr1\tsrc\tgene\t1001\t3000\t.\t+\t.\tgene_id \"g1\";\n");

        BAMMergeByRegionCoverage.main(new String[]{dir.resolve("genes.gtf").toString(), bams.toString(), dir.resolve("out").toString()});

        String a = bams.resolve("a.bam").toFile().getAbsolutePath(), b = bams.resolve("b.bam").toFile().getAbsolutePath();
        assertEquals(List.of("chr1\t1\t8000\t" + a, "chr1\t8001\t13000\t" + b, "chr1\t13001\t20000\t" + a),
                Files.readAllLines(dir.resolve("out/merged_region.txt")));
        assertEquals(List.of("a.bam_1500", "a.bam_1500", "a.bam_1500", "b.bam_10000", "b.bam_10000"),
                readNames(dir.resolve("out/merged_sorted.bam").toFile()));
        assertTrue(Files.exists(dir.resolve("out/merged_sorted.bam.bai")));
    }
}
