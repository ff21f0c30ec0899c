/*
 * Shows the differential-expression results kept in the model. The combo box lists the result
 * names, and every selection, filter click or refresh goes through showSelected, which re-reads
 * the chosen results file from disk and fills the table with the genes that pass both thresholds.
 * The table model is the only store of what is shown, and exportTable writes exactly its rows.
 */
package org.obnelix.gui.panels;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableModel;

import org.obnelix.gui.models.AnalysisResult;
import org.obnelix.gui.models.GUIDataModel;

/**
 * Results step: pick a comparison, read its summary, browse its full result table filtered by
 * padj and |log2FC|, and export the rows shown as TSV.
 */
public class ResultsPanel extends JPanel {
    /**
     * The results file must have these seven columns in this order, since log2FoldChange is read
     * from index 2 and padj from index 6.
     */
    private static final String[] COLUMNS =
        {"gene", "baseMean", "log2FoldChange", "lfcSE", "stat", "pvalue", "padj"};

    private final GUIDataModel dataModel;
    private final JComboBox<String> comparisonBox = new JComboBox<>();
    private final JTextArea summaryArea = new JTextArea(5, 40);
    /**
     * Starts at 0.01 and is limited to 0–1 in steps of 0.01; the fold-change threshold below
     * starts at 1.0 in steps of 0.5.
     */
    private final JSpinner padjSpinner = new JSpinner(new SpinnerNumberModel(0.01, 0.0, 1.0, 0.01));
    private final JSpinner log2FCSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.0, 20.0, 0.5));
    private final DefaultTableModel tableModel = new DefaultTableModel(COLUMNS, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    public ResultsPanel(GUIDataModel dataModel) {
        this.dataModel = dataModel;
        setLayout(new BorderLayout(10, 10));
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        JPanel top = new JPanel(new BorderLayout(5, 5));
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        controls.add(new JLabel("Comparison:"));
        controls.add(comparisonBox);
        controls.add(new JLabel("  padj \u2264"));
        controls.add(padjSpinner);
        controls.add(new JLabel("  |log2FC| \u2265"));
        controls.add(log2FCSpinner);
        JButton filterButton = new JButton("Apply Filter");
        filterButton.addActionListener(e -> showSelected());
        controls.add(filterButton);
        JButton exportButton = new JButton("Export...");
        exportButton.addActionListener(e -> exportTable());
        controls.add(exportButton);
        top.add(controls, BorderLayout.NORTH);
        summaryArea.setEditable(false);
        summaryArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        top.add(new JScrollPane(summaryArea), BorderLayout.CENTER);
        add(top, BorderLayout.NORTH);

        JTable table = new JTable(tableModel);
        // Sorting changes only the view; exportTable reads the model, so exports keep the file's
        // row order.
        table.setAutoCreateRowSorter(true);
        add(new JScrollPane(table), BorderLayout.CENTER);

        // Every change of selection re-reads the results file.
        comparisonBox.addActionListener(e -> showSelected());
    }

    /**
     * Reloads the comparison list from the model and shows the selected one.
     */
    public void refreshResults() {
        // Remembers the current selection so it can be restored once the list is rebuilt.
        Object selected = comparisonBox.getSelectedItem();
        comparisonBox.removeAllItems();
        for (String name : dataModel.getResultNames()) {
            comparisonBox.addItem(name);
        }
        if (selected != null) {
            comparisonBox.setSelectedItem(selected);
        }
        // Called even when the list is unchanged, so the file behind the selected name is read
        // again.
        showSelected();
    }

    private void showSelected() {
        // Cleared first, so a missing result or a read error never leaves the rows of another
        // comparison on screen.
        tableModel.setRowCount(0);
        String name = (String) comparisonBox.getSelectedItem();
        AnalysisResult result = name == null ? null : dataModel.getResult(name);
        if (result == null) {
            summaryArea.setText("No results yet.");
            return;
        }
        double padjMax = ((Number) padjSpinner.getValue()).doubleValue();
        double lfcMin = ((Number) log2FCSpinner.getValue()).doubleValue();
        try (BufferedReader br = new BufferedReader(new FileReader(result.getAllResultsFile()))) {
            String line = br.readLine(); // header
            while ((line = br.readLine()) != null) {
                String[] parts = line.split("\t");
                // Lines with fewer than seven fields are skipped.
                if (parts.length < COLUMNS.length) continue;
                // Both bounds are inclusive: with the defaults, a gene with padj 0.004 and log2FC
                // -1.5 is shown, while one with log2FC 0.8 is not.
                double lfc = Double.parseDouble(parts[2]);
                double padj = Double.parseDouble(parts[6]);
                // NaN padj fails the comparison, so such genes are never shown as significant.
                if (padj <= padjMax && Math.abs(lfc) >= lfcMin) {
                    Object[] row = new Object[COLUMNS.length];
                    row[0] = parts[0];
                    for (int i = 1; i < COLUMNS.length; i++) {
                        // A non-numeric cell ends the read with NumberFormatException; rows added
                        // so far stay, and the summary names the error.
                        row[i] = Double.parseDouble(parts[i]);
                    }
                    tableModel.addRow(row);
                }
            }
            // The summary adds the number of rows that passed the filter and the file they came
            // from.
            summaryArea.setText(result.getSummary() + "\nShown: " + tableModel.getRowCount()
                + " genes\nFile: " + result.getAllResultsFile().getAbsolutePath());
        } catch (IOException | NumberFormatException ex) {
            summaryArea.setText(result.getSummary() + "\nCannot read " + result.getAllResultsFile()
                + ": " + ex.getMessage());
        }
    }

    private void exportTable() {
        // Exports only what the current filter shows; an empty table gives a warning instead of an
        // empty file.
        if (tableModel.getRowCount() == 0) {
            JOptionPane.showMessageDialog(this, "No rows to export.", "Export", JOptionPane.WARNING_MESSAGE);
            return;
        }
        JFileChooser chooser = new JFileChooser();
        // Suggests a file name from the comparison, for example KO_vs_WT_filtered.tsv.
        chooser.setSelectedFile(new File(comparisonBox.getSelectedItem() + "_filtered.tsv"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        try (PrintWriter pw = new PrintWriter(chooser.getSelectedFile())) {
            pw.println(String.join("\t", COLUMNS));
            for (int r = 0; r < tableModel.getRowCount(); r++) {
                List<String> cells = new ArrayList<>();
                for (int c = 0; c < COLUMNS.length; c++) {
                    // String.valueOf writes the Doubles in Java's default form, for example
                    // 1.0E-5, not the file's original text.
                    cells.add(String.valueOf(tableModel.getValueAt(r, c)));
                }
                pw.println(String.join("\t", cells));
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Export failed:\n" + ex.getMessage(), "Export",
                JOptionPane.ERROR_MESSAGE);
        }
    }
}
