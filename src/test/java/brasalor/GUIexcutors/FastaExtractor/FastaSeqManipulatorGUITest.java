/*
 * Drives FastaSeqManipulatorGUI through its own Swing components. Each test puts index 1 on both
 * the input and the output panel, so pasted text feeds the job and its result lands in the output
 * paste area. It then types FASTA records, toggles option check boxes and reads the output back.
 * The component interactions run inside onEdt, whose lambda result is returned to the test.
 */
package brasalor.GUIexcutors.FastaExtractor;

import static brasalor.GUIexcutors.PanelTestSupport.create;
import static brasalor.GUIexcutors.PanelTestSupport.field;
import static brasalor.GUIexcutors.PanelTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import GUIbeans.FileAndPasteInputPanel;
import GUIbeans.FileAndPasteOutputPanel;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

class FastaSeqManipulatorGUITest {

    /** Ticking an option reruns the job: pasted records come back reverse-complemented, in RNA. */
    @Test
    void optionsRewritePastedRecords() throws Exception {
        FastaSeqManipulatorGUI p = create(FastaSeqManipulatorGUI::new);
        FileAndPasteInputPanel in = field(p, "fileAndPasteInputPanel");
        FileAndPasteOutputPanel out = field(p, "fileAndPasteOutputPanel");
        JCheckBox reverse = field(p, "reverseCheckBox"), complement = field(p, "complementCheckBox"), rna = field(p, "RNACheckBox");

        String text = onEdt(() -> {
            in.setSelectedIndex(1);
            out.setSelectedIndex(1);
            in.getPasteTextArea().setText(">s1\nAACCGT\n>s2\nGGGA\n");
            // setSelected fires no ActionEvent, while doClick does, so reverse and complement are
            // already set when the RNA click runs the job. AACCGT reversed is TGCCAA, complemented
            // ACGGTT and in RNA ACGGUU; GGGA likewise becomes UCCC.
            reverse.setSelected(true);
            complement.setSelected(true);
            rna.doClick();
            return out.getPasteTextArea().getText();
        });
        assertEquals(">s1\nACGGUU\n>s2\nUCCC\n", text);
    }

    /** Ticking LowerCase after UpperCase reruns the job in lower case. */
    @Test
    void lowerCaseAfterUpperCase() throws Exception {
        FastaSeqManipulatorGUI p = create(FastaSeqManipulatorGUI::new);
        FileAndPasteInputPanel in = field(p, "fileAndPasteInputPanel");
        FileAndPasteOutputPanel out = field(p, "fileAndPasteOutputPanel");
        JCheckBox upper = field(p, "upCaseCheckBox"), lower = field(p, "lowCaseCheckBox");

        String text = onEdt(() -> {
            in.setSelectedIndex(1);
            out.setSelectedIndex(1);
            in.getPasteTextArea().setText(">s1\nAcGt\n");
            upper.doClick();
            // The mixed-case AcGt must come out as acgt after the second click, so the later
            // LowerCase click decides the case.
            lower.doClick();
            return out.getPasteTextArea().getText();
        });
        assertEquals(">s1\nacgt\n", text);
    }
}
