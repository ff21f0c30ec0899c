package brasalor.GUIexcutors.Blast;

import static brasalor.GUIexcutors.PanelTestSupport.clickAndWaitForMessage;
import static brasalor.GUIexcutors.PanelTestSupport.closeMessagesFor;
import static brasalor.GUIexcutors.PanelTestSupport.create;
import static brasalor.GUIexcutors.PanelTestSupport.field;
import static brasalor.GUIexcutors.PanelTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import GUIbeans.FileAndPasteInputPanel;
import GUIbeans.FileAndPasteOutputPanel;

import java.util.Random;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

class BlatGUIPanelTest {

    /**
     * A pasted query without a header is found in the pasted database. The DNA/DNA mode flags and
     * a raw option go to BLAT as separate options.
     */
    @Test
    void findsAPastedQueryInThePastedDatabase() throws Exception {
        StringBuilder chr = new StringBuilder();
        Random rnd = new Random(7);
        for (int i = 0; i < 3000; i++) {
            chr.append("ACGT".charAt(rnd.nextInt(4)));
        }
        BlatGUIPanel p = create(BlatGUIPanel::new);
        FileAndPasteInputPanel db = field(p, "databaseInputPanel"), query = field(p, "queryInputPanel");
        FileAndPasteOutputPanel out = field(p, "outputPanel");
        onEdt(() -> {
            db.setSelectedIndex(1);
            db.getPasteTextArea().setText(">chr1\n" + chr + "\n");
            query.setSelectedIndex(1);
            query.getPasteTextArea().setText(chr.substring(1000, 1200));
            out.setSelectedIndex(1);
            ((JComboBox<?>) field(p, "outFormatComboBox")).setSelectedItem("blast8");
            ((JComboBox<?>) field(p, "modeComboBox")).setSelectedIndex(1);
            ((JTextArea) field(p, "otherOptionsTextArea")).setText("-oneOff=1 -maxGap=2");
            return null;
        });

        String msg = clickAndWaitForMessage((JButton) field(p, "startButton"), 60000);
        assertTrue(msg.contains("exitCode=0"), msg);
        String hit = onEdt(() -> out.getPasteTextArea().getText());
        assertTrue(hit.startsWith("query\tchr1\t100.00\t200\t0\t0\t1\t200\t1001\t1200\t"), hit);
    }

    /**
     * The click itself disables the start button, so a second click made before the run's thread
     * gets going cannot start a second run. The tree lock held here keeps that thread from
     * changing the button meanwhile.
     */
    @Test
    void startButtonIsDisabledByTheClickItself() throws Exception {
        BlatGUIPanel p = create(BlatGUIPanel::new);
        JButton start = field(p, "startButton");
        boolean enabledAfterClick = onEdt(() -> {
            synchronized (start.getTreeLock()) {
                start.doClick(0);
                return start.isEnabled();
            }
        });
        for (int i = 0; i < 300 && !onEdt(start::isEnabled); i++) {
            closeMessagesFor(200);
        }
        assertFalse(enabledAfterClick);
        assertTrue(onEdt(start::isEnabled));
    }
}
