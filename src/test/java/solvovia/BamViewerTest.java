/*
 * Drives the MainFrame and BAMViewer Swing windows on BAM files written with htsjdk into the temp
 * folder. writeBam makes four 10-base reads on two chromosomes, with or without an index, and cut
 * truncates a file. Components are found by walking the container tree, and all reads of them go
 * through onEdt. waitFor polls a condition on the event thread every 50 ms for up to 10 s, because
 * the table and labels fill only after the load calls return. The tests cover records, header,
 * region query, broken files, the no-index refusal and numeric sorting.
 */
package solvovia;

import static brasalor.GUIexcutors.PanelTestSupport.button;
import static brasalor.GUIexcutors.PanelTestSupport.field;
import static brasalor.GUIexcutors.PanelTestSupport.onEdt;
import static brasalor.GUIexcutors.PanelTestSupport.waitForMessage;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The BAM viewer window: records, header and a region query on an indexed BAM. */
class BamViewerTest {

    @TempDir
    Path dir;

    private File writeBam(String name, boolean index) {
        SAMFileHeader header = new SAMFileHeader();
        // htsjdk builds an index only for coordinate-sorted files. Passing true to makeBAMWriter
        // tells it the records already come in order, so the reads below are listed sorted.
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        header.addSequence(new SAMSequenceRecord("chr1", 5000));
        header.addSequence(new SAMSequenceRecord("chr2", 3000));
        File bam = dir.resolve(name).toFile();
        try (SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(index).makeBAMWriter(header, true, bam)) {
            // Pairs of chromosome number and 1-based alignment start.
            int[][] reads = {{1, 100}, {1, 1200}, {1, 1300}, {2, 50}};
            for (int i = 0; i < reads.length; i++) {
                SAMRecord rec = new SAMRecord(header);
                rec.setReadName("r" + i);
                rec.setReferenceName("chr" + reads[i][0]);
                rec.setAlignmentStart(reads[i][1]);
                rec.setCigarString("10M");
                rec.setReadString("ACGTACGTAC");
                rec.setBaseQualityString("IIIIIIIIII");
                rec.setMappingQuality(60);
                writer.addAlignment(rec);
            }
        }
        return bam;
    }

    /**
     * Depth-first and recursive, so components at any depth are found, each parent before its
     * children.
     */
    private static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 10-second limit, with the condition run on the event thread each time.
        long deadline = System.currentTimeMillis() + 10000;
        while (!onEdt(condition)) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(50);
        }
    }

    @Test
    void showsRecordsHeaderAndRegion() throws Exception {
        File bam = writeBam("reads.bam", true);
        MainFrame frame = onEdt(MainFrame::new);
        try {
            frame.loadBAMFileFromAPI(bam.getPath());
            JTable table = onEdt(() -> find(frame.getContentPane(), JTable.class).get(0));
            // All four written records must appear.
            waitFor(() -> table.getRowCount() == 4);

            onEdt(() -> {
                button(frame.getContentPane(), "Show Header").doClick();
                return null;
            });
            waitFor(() -> find(frame.getContentPane(), JTextArea.class).stream()
                    .anyMatch(t -> t.getText().contains("SEQUENCE DICTIONARY (2 sequences)")));

            // Region chr1:1000..1350 overlaps the reads at 1200 (1200..1209) and 1300. It does not
            // overlap the read at 100 or the read on chr2, hence two rows below.
            onEdt(() -> {
                find(frame.getContentPane(), JComboBox.class).get(0).setSelectedItem("chr1");
                List<JTextField> fields = new ArrayList<>(find(frame.getContentPane(), JTextField.class));
                // Keeps only fields of exactly JTextField class, so that the first two are the
                // start and end inputs.
                fields.removeIf(f -> f.getClass() != JTextField.class);
                fields.get(0).setText("1000");
                fields.get(1).setText("1350");
                button(frame.getContentPane(), "Query Region").doClick();
                return null;
            });
            waitFor(() -> table.getRowCount() == 2);
            assertEquals("r1", onEdt(() -> table.getValueAt(0, 0)));
            assertEquals("r2", onEdt(() -> table.getValueAt(1, 0)));
        } finally {
            // Disposal runs on the event thread, and only after that thread has finished its
            // queued work.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /** A copy of the BAM cut to its first bytes, as left by a broken download. */
    private File cut(File bam, String name, long length) throws Exception {
        File part = dir.resolve(name).toFile();
        // Arrays.copyOf keeps only the first length bytes.
        Files.write(part.toPath(), java.util.Arrays.copyOf(Files.readAllBytes(bam.toPath()), (int) length));
        return part;
    }

    @Test
    void failedSecondOpenLeavesNoFileUsable() throws Exception {
        File bam = writeBam("first.bam", true);
        // Cuts the last 40 bytes, so the file loses its end.
        File broken = cut(bam, "broken.bam", bam.length() - 40);
        MainFrame frame = onEdt(MainFrame::new);
        try {
            frame.loadBAMFileFromAPI(bam.getPath());
            JTable table = onEdt(() -> find(frame.getContentPane(), JTable.class).get(0));
            waitFor(() -> table.getRowCount() == 4);

            frame.loadBAMFileFromAPI(broken.getPath());
            assertTrue(waitForMessage(10000).startsWith("Failed to load BAM file"));
            // A disabled Load Records button shows that the first, good file does not stay in use
            // after the failed open.
            assertFalse(onEdt(() -> button(frame.getContentPane(), "Load Records").isEnabled()));
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    void unreadableRecordsAreReportedInTheStatus() throws Exception {
        // Long reads spread the records over several compressed blocks after the header.
        SAMFileHeader header = new SAMFileHeader();
        // 60 reads of 5000 bases, with quality strings, give about 600,000 bytes before
        // compression. They start every 1000 bases up to 59,001, within the 500,000-base sequence.
        header.addSequence(new SAMSequenceRecord("chr1", 500000));
        File bam = dir.resolve("long.bam").toFile();
        java.util.Random random = new java.util.Random(1);
        try (SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(header, true, bam)) {
            for (int i = 0; i < 60; i++) {
                StringBuilder bases = new StringBuilder();
                for (int j = 0; j < 5000; j++) {
                    bases.append("ACGT".charAt(random.nextInt(4)));
                }
                SAMRecord rec = new SAMRecord(header);
                rec.setReadName("r" + i);
                rec.setReferenceName("chr1");
                rec.setAlignmentStart(1 + 1000 * i);
                rec.setCigarString("5000M");
                rec.setReadString(bases.toString());
                rec.setBaseQualityString("I".repeat(5000));
                writer.addAlignment(rec);
            }
        }
        // Half the file keeps the header and the first blocks but cuts the records part way.
        File broken = cut(bam, "cut.bam", bam.length() / 2);
        MainFrame frame = onEdt(MainFrame::new);
        try {
            frame.loadBAMFileFromAPI(broken.getPath());
            JLabel status = field(frame, "statusLabel");
            // Waits for either final status, so a wrong outcome fails the assertion below instead
            // of timing out.
            waitFor(() -> status.getText().equals("Records loaded") || status.getText().startsWith("Error loading records"));
            assertTrue(onEdt(status::getText).startsWith("Error loading records"), onEdt(status::getText));
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    void regionQueryWithoutIndexIsRefused() {
        File bam = writeBam("plain.bam", false);
        // plain.bam has no index, so a region query must throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> SolvoViaAPI.queryRegion(bam.getPath(), "chr1", 1, 100, 5));
    }

    @Test
    void numericColumnsSortByValue() throws Exception {
        List<BAMRecord> records = SolvoViaAPI.readRecords(writeBam("sort.bam", false).getPath(), 10);
        BAMViewer viewer = onEdt(BAMViewer::new);
        viewer.displayRecords(records);
        JTable table = onEdt(() -> find(viewer, JTable.class).get(0));
        waitFor(() -> table.getRowCount() == 4);
        List<Object> starts = onEdt(() -> {
            // The first toggle sorts column 2 ascending. As strings the order would be 100, 1200,
            // 1300, 50, so 50 coming first proves that the sort compares values. The Integer list
            // below also shows that the cells hold numbers.
            table.getRowSorter().toggleSortOrder(2);
            List<Object> column = new ArrayList<>();
            for (int row = 0; row < table.getRowCount(); row++) {
                column.add(table.getValueAt(row, 2));
            }
            return column;
        });
        assertEquals(List.of(50, 100, 1200, 1300), starts);
    }
}
