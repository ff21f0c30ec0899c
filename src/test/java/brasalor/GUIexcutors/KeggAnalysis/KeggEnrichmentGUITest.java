/*
 * Tests the KEGG enrichment panel on a custom .keg backend and a query-to-K-number table written
 * to a temporary directory, then checks the backend helper's download question on its own. The
 * enrichment test fills fields on the event thread, checks the refused and the accepted start
 * messages and reads the result table. The second test closes the question window and waits on a
 * latch for the onReady callback.
 */
package brasalor.GUIexcutors.KeggAnalysis;

import static brasalor.GUIexcutors.PanelTestSupport.clickAndWaitForMessage;
import static brasalor.GUIexcutors.PanelTestSupport.create;
import static brasalor.GUIexcutors.PanelTestSupport.field;
import static brasalor.GUIexcutors.PanelTestSupport.onEdt;
import static brasalor.GUIexcutors.PanelTestSupport.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import brasalor.bioDoer.Kegg.KeggBackEndProvider;

class KeggEnrichmentGUITest {

    @TempDir
    Path dir;

    /**
     * A custom .keg backend with two pathways: the selection g1, g2, g6 holds every glycolysis
     * gene of the six-gene background (P = 1/20) and one of four ribosome genes. An empty
     * selection set is refused.
     */
    @Test
    void enrichmentOnACustomBackend() throws Exception {
        // The backend has two pathways: ko00010 with K00844 and K00845, and ko03010 with K02863
        // and K02864.
        Files.writeString(dir.resolve("custom.keg"), "+D\tKO\n!\nA09100 Metabolism\nB  09101 Carbohydrate metabolism\n"
                + "C    00010 Glycolysis / Gluconeogenesis [PATH:ko00010]\nD      K00844  HK; hexokinase\nD      K00845  glk; glucokinase\n"
                + "A09120 Genetic Information Processing\nB  09122 Translation\nC    03010 Ribosome [PATH:ko03010]\n"
                + "D      K02863  RP-L1\nD      K02864  RP-L10\n");
        // g7's K99999 lies in no pathway, leaving six background genes: g1, g2 and g6 in
        // glycolysis, and g4, g5, g6 and g8 in the ribosome.
        Files.writeString(dir.resolve("q2k.txt"), "g1\tK00844\ng2\tK00845\ng4\tK02863\ng5\tK02864\ng6\tK02863,K00844\ng7\tK99999\ng8\tK02864\n");
        KeggEnrichmentGUI p = create(KeggEnrichmentGUI::new);
        JTextArea selection = field(p, "inputQuerySetTextArea");
        JButton start = field(p, "StartButton");
        onEdt(() -> {
            ((JComboBox<?>) field(p, "backendModeComboBox")).setSelectedItem("Custom");
            ((JTextField) field(p, "customBackendTextField")).setText(dir.resolve("custom.keg").toString());
            ((JTextField) field(p, "inputQuery2KnumFileTextField")).setText(dir.resolve("q2k.txt").toString());
            ((JTextField) field(p, "OutEnrichmentFilePathTextField")).setText(dir.toString());
            // A single space counts as an empty selection and is refused.
            selection.setText(" ");
            return null;
        });
        assertTrue(clickAndWaitForMessage(start, 10000).startsWith("Please Set Valid SelectionSet"));

        onEdt(() -> {
            selection.setText("g1\ng2\ng6\n");
            return null;
        });
        assertTrue(clickAndWaitForMessage(start, 30000).startsWith("Congratulation"));
        List<String> rows = Files.readAllLines(dir.resolve("TBtools.KEGG.enrichment.result.xls"));
        assertEquals(3, rows.size());
        // All three picks fall in the three-gene glycolysis pathway, so P is 1/C(6,3) = 1/20 =
        // 0.05.
        assertTrue(rows.get(1).startsWith("09100 Metabolism\t09101 Carbohydrate metabolism\tGlycolysis / Gluconeogenesis\tko00010\t3\t3\t3\t6\t0.05"), rows.get(1));
        // The ribosome row, after the header and the glycolysis row, ends with g6, the only
        // selected ribosome gene.
        assertTrue(rows.get(2).endsWith("\tg6"), rows.get(2));
    }

    /** Closing the MD5 question's window (no MD5 beside the backend) still runs onReady. */
    @Test
    void closingTheBackendDialogStillReleasesTheCaller() throws Exception {
        Files.writeString(dir.resolve("KEGG_Plants.keg"), "+D\tKO\n");
        CountDownLatch ready = new CountDownLatch(1);
        onEdt(() -> {
            // Called on the event thread since it may open a dialog; the empty path consumer
            // ignores the result, and onReady counts the latch down.
            KeggBackEndProvider.ensureBackendAndThen(dir.toFile(), "Plants", null, path -> { }, ready::countDown);
            return null;
        });
        JDialog d = waitForWindow(w -> w instanceof JDialog && "Download KEGG backend".equals(((JDialog) w).getTitle()));
        // A WINDOW_CLOSING event mimics closing the window from its frame rather than answering
        // the question.
        SwingUtilities.invokeAndWait(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
        // await returns false if onReady has not run within 5 s.
        assertTrue(ready.await(5, TimeUnit.SECONDS));
    }
}
