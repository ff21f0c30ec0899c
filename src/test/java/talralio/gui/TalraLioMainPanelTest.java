package talralio.gui;

import static brasalor.GUIexcutors.PanelTestSupport.answerDialogs;
import static brasalor.GUIexcutors.PanelTestSupport.button;
import static brasalor.GUIexcutors.PanelTestSupport.field;
import static brasalor.GUIexcutors.PanelTestSupport.find;
import static brasalor.GUIexcutors.PanelTestSupport.onEdt;
import static brasalor.GUIexcutors.PanelTestSupport.openFromMenu;
import static brasalor.GUIexcutors.PanelTestSupport.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talralio.model.SpeciesInfo;

/** Others > Simple Genome Hub: a species added to an empty hub folder is saved and listed. */
class TalraLioMainPanelTest {

    @TempDir
    Path dir;

    static void answerInput(String text) throws Exception {
        JDialog d = waitForWindow(w -> w instanceof JDialog && find((JDialog) w, JOptionPane.class) != null);
        SwingUtilities.invokeAndWait(() -> find(d, JTextField.class).setText(text));
        answerDialogs("OK");
    }

    @Test
    void addedSpeciesIsSavedAndListed() throws Exception {
        TalraLioMainPanel hub = openFromMenu("talralio.gui.TalraLioMainPanel");
        JTextField folder = field(hub, "hubField");
        SwingUtilities.invokeAndWait(() -> folder.setText(dir.toString()));
        SwingUtilities.invokeLater(button(hub, "Add Species...")::doClick);
        answerInput("Oryza sativa");
        answerInput("IRGSP-1.0");

        JList<SpeciesInfo> list = field(hub, "speciesList");
        // The list is read back from the species folder's properties.
        assertEquals(1, (int) onEdt(list.getModel()::getSize));
        SpeciesInfo species = list.getSelectedValue();
        assertEquals(List.of("Oryza sativa", "IRGSP-1.0"), List.of(species.getSpeciesName(), species.getVersion()));
    }
}
