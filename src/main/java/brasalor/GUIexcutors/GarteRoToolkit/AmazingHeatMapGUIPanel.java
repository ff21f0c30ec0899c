/*
 * Collects a matrix file and six optional side files, sets them on a HeatmapControl2 and asks it
 * to show the heat map. Only the matrix is checked. The group and colour files are passed on
 * exactly as their panels return them, which may be null. The two tree files are read whole into
 * strings, because the control takes Newick text rather than files. All of it runs on the thread
 * that handled the click, and any exception goes to BackgroundTask.showError.
 */
package brasalor.GUIexcutors.GarteRoToolkit;

import GUIbeans.BackgroundTask;
import GUIbeans.FileInputPanel;
import GUIbeans.FormPanel;

import brasalor.bioDoer.GarteRoToolkit.HeatMap.HeatmapControl2;

import java.awt.BorderLayout;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Heat map of an expression matrix with optional row/column group bars, group colours and Newick
 * trees; {@link HeatmapControl2} shows it in a window with a save button.
 */
public class AmazingHeatMapGUIPanel extends JPanel {

    final FileInputPanel matrixPanel = new FileInputPanel();
    final FileInputPanel rowGroupPanel = new FileInputPanel();
    final FileInputPanel colGroupPanel = new FileInputPanel();
    final FileInputPanel rowColorPanel = new FileInputPanel();
    final FileInputPanel colColorPanel = new FileInputPanel();
    final FileInputPanel rowTreePanel = new FileInputPanel();
    final FileInputPanel colTreePanel = new FileInputPanel();
    final JButton startButton = new JButton("Start");

    public AmazingHeatMapGUIPanel() {
        super(new BorderLayout());
        FormPanel form = new FormPanel();
        form.addRow("Matrix (tab-separated, header line, row names first):", matrixPanel);
        form.addRow("Row groups (optional; row TAB group):", rowGroupPanel);
        form.addRow("Column groups (optional; column TAB group):", colGroupPanel);
        form.addRow("Row group colours (optional; group TAB r,g,b):", rowColorPanel);
        form.addRow("Column group colours (optional; group TAB r,g,b):", colColorPanel);
        form.addRow("Row tree (optional; Newick file):", rowTreePanel);
        form.addRow("Column tree (optional; Newick file):", colTreePanel);
        form.addRow("", startButton);
        add(form, BorderLayout.NORTH);
        startButton.addActionListener(e -> start());
    }

    /**
     * Returns with a message when the matrix is unset or not a regular file. Otherwise it
     * configures the control and shows it.
     */
    private void start() {
        File matrix = matrixPanel.fetchInputFile();
        if (matrix == null || !matrix.isFile()) {
            JOptionPane.showMessageDialog(this, "Please set the matrix file.");
            return;
        }
        try {
            HeatmapControl2 hc = new HeatmapControl2();
            hc.setInFile(matrix);
            // No null or existence check is made; the control receives whatever the panel returns
            // for an empty field.
            hc.setInRowGroupFile(rowGroupPanel.fetchInputFile());
            hc.setInColGroupFile(colGroupPanel.fetchInputFile());
            hc.setInRowColorFile(rowColorPanel.fetchInputFile());
            hc.setInColColorFile(colColorPanel.fetchInputFile());
            File rowTree = rowTreePanel.fetchInputFile();
            // A tree is read only when its file is set. trim removes surrounding white space, such
            // as a trailing newline.
            if (rowTree != null) {
                hc.setRowNwkTree(Files.readString(rowTree.toPath()).trim());
            }
            File colTree = colTreePanel.fetchInputFile();
            if (colTree != null) {
                hc.setColNwkTree(Files.readString(colTree.toPath()).trim());
            }
            // Called after every setter, so the control already holds all files and trees when it
            // draws.
            hc.showMeTheHeatMap();
        } catch (Exception ex) {
            BackgroundTask.showError(this, ex);
        }
    }
}
