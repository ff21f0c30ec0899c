/*
 * Opens each previewer from its menu item, answers the file chooser that appears, then turns pages
 * through the window's spinner and checks what is shown. open and page do their Swing work on the
 * event thread, and each test disposes its window at the end.
 */
package brasalor.GUIexcutors;

import static brasalor.GUIexcutors.PanelTestSupport.clickMenuItem;
import static brasalor.GUIexcutors.PanelTestSupport.find;
import static brasalor.GUIexcutors.PanelTestSupport.onEdt;
import static brasalor.GUIexcutors.PanelTestSupport.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import brasalor.GUIexcutors.TableManipulatorGUI.BigTableViewer;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Others > Big File Previewer: a file is chosen, shown a block or page at a time, and paged. */
class BigFilePreviewerTest {

    @TempDir
    Path dir;

    /** Clicks the menu item and answers its file chooser with the file. */
    static void open(String item, Path file) throws Exception {
        clickMenuItem(item);
        JDialog d = waitForWindow(w -> w instanceof JDialog && find((JDialog) w, JFileChooser.class) != null);
        JFileChooser chooser = find(d, JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file.toFile());
            // approveSelection closes the chooser with an approve result, so the tool goes on to
            // read the chosen file.
            chooser.approveSelection();
        });
    }

    static void page(Window w, int n) throws Exception {
        // Pages are numbered from 1: setting 2 shows the second block or page.
        SwingUtilities.invokeAndWait(() -> find(w, JSpinner.class).setValue(n));
    }

    /** Blocks are 12 KiB: the second one starts after 12288 bytes. */
    @Test
    void filePreviewShowsTheChosenBlock() throws Exception {
        // 12288 x's plus the 12-character tail make 12300 bytes, which need two 12288-byte blocks.
        open("File Preview", Files.writeString(dir.resolve("big.txt"), "x".repeat(12288) + "second block"));
        JFrame w = waitForWindow(k -> k instanceof JFrame && ((JFrame) k).getTitle().equals("big.txt (2 blocks)"));
        JTextArea text = find(w, JTextArea.class);
        // Block 1 holds exactly the 12288 x's and none of the tail.
        assertEquals(12288, text.getText().length());
        page(w, 2);
        assertEquals("second block", onEdt(text::getText));
        SwingUtilities.invokeAndWait(w::dispose);
    }

    /** 1500 rows under the header: page 1 holds rows 1-1000, page 2 rows 1001-1500. */
    @Test
    void bigTableViewerPagesThroughTheRows() throws Exception {
        // Rows r1 to r1500 with their index as value, joined by newlines under an id/value header.
        String rows = IntStream.rangeClosed(1, 1500).mapToObj(i -> "r" + i + "\t" + i).collect(Collectors.joining("\n"));
        open("Big Table Viewer", Files.writeString(dir.resolve("big.tsv"), "id\tvalue\n" + rows + "\n"));
        BigTableViewer w = waitForWindow(BigTableViewer.class::isInstance);
        JTable table = find(w, JTable.class);
        assertEquals("value", table.getColumnName(1));
        // The header is not counted as a row, so page 1 shows 1000 rows.
        assertEquals(1000, table.getRowCount());
        page(w, 2);
        assertEquals(500, (int) onEdt(table::getRowCount));
        assertEquals("r1001", onEdt(() -> table.getValueAt(0, 0)));
        SwingUtilities.invokeAndWait(w::dispose);
    }
}
