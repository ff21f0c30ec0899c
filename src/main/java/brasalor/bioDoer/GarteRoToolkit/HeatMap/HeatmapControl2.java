/*
 * Forwards input files and Newick text to one heatmap2. showMeTheHeatMap builds its panel and
 * shows it in a scrollable window with the panel's save button. The setters only store values, so
 * they must be called before showMeTheHeatMap.
 */
package brasalor.bioDoer.GarteRoToolkit.HeatMap;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import gartero.engine.JIGBasePanel;

/**
 * The heat map of heatmap2 in a window, with a save button.
 */
public class HeatmapControl2 {

    private final heatmap2 heatmap = new heatmap2();
    /**
     * Used only for the window title.
     */
    private File inFile;

    public HeatmapControl2() {
    }

    public void setInFile(File inFile) {
        this.inFile = inFile;
        heatmap.setInExpFile(inFile);
    }

    public void setInRowGroupFile(File f) {
        heatmap.setRowGroupFile(f);
    }

    public void setInColGroupFile(File f) {
        heatmap.setColGroupFile(f);
    }

    public void setInRowColorFile(File f) {
        heatmap.setRowColorFile(f);
    }

    public void setInColColorFile(File f) {
        heatmap.setColColorFile(f);
    }

    public void setRowNwkTree(String nwk) {
        heatmap.setRowTreeNwk(nwk);
    }

    public void setColNwkTree(String nwk) {
        heatmap.setColTreeNwk(nwk);
    }

    /** Opens the window; call on the event thread. */
    public void showMeTheHeatMap() throws IOException {
        // The input files are read here, so an IOException surfaces before any window is created.
        JIGBasePanel jigPanel = heatmap.show();
        JFrame frame = new JFrame(inFile == null ? "HeatMap" : inFile.getName());
        // Closing disposes only this window and does not end the program.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setLayout(new BorderLayout());
        frame.add(new JScrollPane(jigPanel), BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        buttons.add(jigPanel.getSaveGraphButton());
        frame.add(buttons, BorderLayout.SOUTH);
        frame.pack();
        // The packed size is capped at 1200 by 900, and the scroll pane reaches the rest: a packed
        // 2000 by 700 frame becomes 1200 by 700.
        frame.setSize(Math.min(frame.getWidth(), 1200), Math.min(frame.getHeight(), 900));
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
