/*
 * Builds tiny coordinate-sorted BAM files with htsjdk and checks the per-window coverage the
 * converter writes, both from the command line and from the Swing window. WIG data lines are
 * 'start TAB value' with three decimals, where the value is the read bases in the window divided
 * by the window size. The locale test writes WIG and compressed output straight from prepared
 * CoverageData to check that decimals keep a point.
 */
package gartafen;

import static brasalor.GUIexcutors.PanelTestSupport.button;
import static brasalor.GUIexcutors.PanelTestSupport.clickAndWaitForMessage;
import static brasalor.GUIexcutors.PanelTestSupport.field;
import static brasalor.GUIexcutors.PanelTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gartafen.core.CoverageCalculator;
import gartafen.core.SimpleBigWigWriter;
import gartafen.core.WigWriter;
import gartafen.gui.GartaFenGUISimple;
import gartafen.util.CommandLineArgs;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GartaFenConverterTest {

    @TempDir
    Path dir;

    @Test
    void convertsBamCoverageToWig() throws Exception {
        SAMFileHeader header = new SAMFileHeader();
        // The header declares coordinate order and the writer is told the records are presorted,
        // which indexing needs, so the reads are added in order of their start.
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        header.addSequence(new SAMSequenceRecord("chr1", 100));
        File bam = dir.resolve("reads.bam").toFile();
        try (SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, true, bam)) {
            // Two reads over bases 11-20 and one over 15-24; the last one has a mapping quality below 10.
            int[][] reads = {{11, 60}, {11, 60}, {15, 60}, {50, 5}};
            int n = 0;
            // Each pair holds an alignment start and a mapping quality.
            for (int[] r : reads) {
                SAMRecord rec = new SAMRecord(header);
                rec.setReadName("r" + n++);
                rec.setReferenceName("chr1");
                rec.setAlignmentStart(r[0]);
                // 10M makes each read cover ten reference bases from its start, e.g. 15 to 24.
                rec.setCigarString("10M");
                rec.setReadString("ACGTACGTAC");
                rec.setBaseQualityString("IIIIIIIIII");
                rec.setMappingQuality(r[1]);
                writer.addAlignment(rec);
            }
        }
        File out = dir.resolve("cov.wig").toFile();
        // -w 10 sets 10-base windows that start at 1, 11, 21 and so on.
        new GartaFenConverter().convert(CommandLineArgs.parse(new String[]{"-i", bam.getPath(), "-o", out.getPath(), "-w", "10"}));

        List<String> lines = Files.readAllLines(out.toPath());
        assertTrue(lines.get(0).startsWith("track type=wiggle_0"));
        // Window 2 (bases 11-20) holds 10+10+6 read bases, window 3 (21-30) holds 4; the low-quality read counts nowhere.
        assertTrue(lines.contains("11\t2.600"), lines.toString());
        // Values are the read bases over the 10-base window: 26 / 10 = 2.600 and 4 / 10 = 0.400.
        assertTrue(lines.contains("21\t0.400"), lines.toString());
        // The read at base 50 would put one base into the 41-50 window, so the missing 41 line
        // shows that this read added nothing.
        assertEquals(0, lines.stream().filter(l -> l.startsWith("41\t")).count());
    }

    @Test
    void writesDecimalPointsUnderACommaLocale() throws Exception {
        Locale old = Locale.getDefault();
        // The German locale writes decimals with a comma, so the checks below pass only if the
        // writers format numbers without using the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            List<SAMSequenceRecord> chroms = List.of(new SAMSequenceRecord("chr1", 30));
            // Three 10-base windows on a 30-base chromosome, starting at 1, 11 and 21.
            List<CoverageCalculator.CoverageData> cov = List.of(new CoverageCalculator.CoverageData("chr1", new double[]{0, 2.6, 0.4}, 10));
            Path wig = dir.resolve("cov.wig");
            new WigWriter(wig.toString(), chroms, 10).writeWig(cov);
            assertTrue(Files.readAllLines(wig).contains("11\t2.600"));
            // The check reads cov.wig.gz from the same folder, so this writer is expected to leave
            // a gzipped WIG beside the requested .bw path.
            new SimpleBigWigWriter(dir.resolve("cov.bw").toString()).writeBigWig(cov, chroms);
            try (InputStream in = new GZIPInputStream(Files.newInputStream(dir.resolve("cov.wig.gz")))) {
                // The newlines on both sides make the match cover a whole line.
                assertTrue(new String(in.readAllBytes(), StandardCharsets.US_ASCII).contains("\n21\t0.400\n"));
            }
        } finally {
            Locale.setDefault(old);
        }
    }

    @Test
    void windowWritesTheChosenCompressedFormatForATypedWigPath() throws Exception {
        SAMFileHeader header = new SAMFileHeader();
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        header.addSequence(new SAMSequenceRecord("chr1", 100));
        File bam = dir.resolve("gui.bam").toFile();
        try (SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, true, bam)) {
            SAMRecord rec = new SAMRecord(header);
            rec.setReadName("r0");
            rec.setReferenceName("chr1");
            rec.setAlignmentStart(11);
            rec.setCigarString("10M");
            rec.setReadString("ACGTACGTAC");
            rec.setBaseQualityString("IIIIIIIIII");
            rec.setMappingQuality(60);
            writer.addAlignment(rec);
        }
        GartaFenGUISimple gui = onEdt(GartaFenGUISimple::new);
        try {
            // The format stays at its default, compressed WIG, while the typed name ends in .wig.
            onEdt(() -> {
                ((JTextField) field(gui, "inputFileField")).setText(bam.getPath());
                ((JTextField) field(gui, "outputFileField")).setText(dir.resolve("gui.wig").toString());
                return null;
            });
            // Waits up to 30 seconds for the message shown after the click.
            String msg = clickAndWaitForMessage(button(gui.getContentPane(), "Start Conversion"), 30000);
            // The typed .wig name gets .gz appended, because the format stays at compressed WIG.
            assertTrue(msg.contains("gui.wig.gz"), msg);
            try (InputStream in = new GZIPInputStream(Files.newInputStream(dir.resolve("gui.wig.gz")))) {
                // One read over bases 11-20 gives 10 / 10 = 1.000 in that window.
                assertTrue(new String(in.readAllBytes(), StandardCharsets.US_ASCII).contains("\n11\t1.000\n"));
            }
        } finally {
            // Disposed on the event thread inside finally, so the window closes even when an
            // assertion fails.
            SwingUtilities.invokeAndWait(gui::dispose);
        }
    }
}
