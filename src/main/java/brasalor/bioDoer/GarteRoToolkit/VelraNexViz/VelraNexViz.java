package brasalor.bioDoer.GarteRoToolkit.VelraNexViz;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import velranex.NewArchitectureTest;

/**
 * The unrooted tree viewer window: a Newick file (chosen or dragged in) drawn by
 * VelraNexPanelNew with its eight layouts and options. It starts empty, and closing it leaves
 * the rest of the program running.
 */
public class VelraNexViz {

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            try {
                NewArchitectureTest.createWindow("Unrooted Tree Viz", false);
            } catch (Exception e) {
                Logger.getLogger(VelraNexViz.class.getName()).log(Level.SEVERE, null, e);
            }
        });
    }
}
