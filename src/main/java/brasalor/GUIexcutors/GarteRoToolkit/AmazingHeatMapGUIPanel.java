package brasalor.GUIexcutors.GarteRoToolkit;

import GUIbeans.FileInputPanel;

import brasalor.bioDoer.GarteRoToolkit.HeatMap.HeatmapControl2;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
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
        JPanel form = new JPanel(new GridBagLayout());
        int y = 0;
        addRow(form, y++, "Matrix (tab-separated, header line, row names first):", matrixPanel);
        addRow(form, y++, "Row groups (optional; row TAB group):", rowGroupPanel);
        addRow(form, y++, "Column groups (optional; column TAB group):", colGroupPanel);
        addRow(form, y++, "Row group colours (optional; group TAB r,g,b):", rowColorPanel);
        addRow(form, y++, "Column group colours (optional; group TAB r,g,b):", colColorPanel);
        addRow(form, y++, "Row tree (optional; Newick file):", rowTreePanel);
        addRow(form, y++, "Column tree (optional; Newick file):", colTreePanel);
        addRow(form, y, "", startButton);
        add(form, BorderLayout.NORTH);
        startButton.addActionListener(e -> start());
    }

    private static void addRow(JPanel form, int y, String label, Component field) {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 8, 4, 8);
        c.gridy = y;
        c.anchor = GridBagConstraints.WEST;
        form.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = field instanceof JPanel ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        form.add(field, c);
    }

    private void start() {
        File matrix = matrixPanel.fetchInputFile();
        if (matrix == null || !matrix.isFile()) {
            JOptionPane.showMessageDialog(this, "Please set the matrix file.");
            return;
        }
        try {
            HeatmapControl2 hc = new HeatmapControl2();
            hc.setInFile(matrix);
            hc.setInRowGroupFile(rowGroupPanel.fetchInputFile());
            hc.setInColGroupFile(colGroupPanel.fetchInputFile());
            hc.setInRowColorFile(rowColorPanel.fetchInputFile());
            hc.setInColColorFile(colColorPanel.fetchInputFile());
            File rowTree = rowTreePanel.fetchInputFile();
            if (rowTree != null) {
                hc.setRowNwkTree(Files.readString(rowTree.toPath()).trim());
            }
            File colTree = colTreePanel.fetchInputFile();
            if (colTree != null) {
                hc.setColNwkTree(Files.readString(colTree.toPath()).trim());
            }
            hc.showMeTheHeatMap();
        } catch (Exception ex) {
            Logger.getLogger(AmazingHeatMapGUIPanel.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, "Error: " + ex.getMessage());
        }
    }
}
