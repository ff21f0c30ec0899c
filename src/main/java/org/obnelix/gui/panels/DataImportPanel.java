/*
 * Lets the user load a count matrix from a file chooser or by drag and drop. Both routes end in
 * loadFile, which parses the whole file first, then replaces the model's contents, updates the
 * label and the preview table, and finally runs the onDataImported callback. Parsing is static and
 * touches no state, so a failed read leaves the model as it was and only shows an error dialog.
 */
package org.obnelix.gui.panels;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.obnelix.gui.models.CountMatrixData;
import org.obnelix.gui.models.GUIDataModel;

/**
 * Import step: loads a count matrix (CSV or TSV, header of sample IDs, one gene per row) into the
 * model, by chooser or by dropping a file on the panel, and shows its first rows.
 */
public class DataImportPanel extends JPanel {
    /**
     * Only this many rows go into the preview table, while the model keeps all of them.
     */
    private static final int PREVIEW_ROWS = 20;

    private final GUIDataModel dataModel;
    /**
     * Run after each successful import; it may be null.
     */
    private final Runnable onDataImported;
    private final JLabel fileLabel = new JLabel("No file loaded. Select a file or drop it here.");
    private final DefaultTableModel previewModel = new DefaultTableModel();

    public DataImportPanel(GUIDataModel dataModel, Runnable onDataImported) {
        this.dataModel = dataModel;
        this.onDataImported = onDataImported;
        setLayout(new BorderLayout(10, 10));
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton selectButton = new JButton("Select Count Matrix...");
        selectButton.addActionListener(e -> selectFile());
        top.add(selectButton);
        top.add(fileLabel);
        add(top, BorderLayout.NORTH);

        JTable preview = new JTable(previewModel);
        preview.setEnabled(false);
        JScrollPane scroll = new JScrollPane(preview);
        scroll.setBorder(BorderFactory.createTitledBorder("Preview"));
        add(scroll, BorderLayout.CENTER);

        // Accepts a drop of files anywhere on the panel and loads only the first one; a drop that
        // carries no file list ends in dropComplete(false) with no message.
        new DropTarget(this, new DropTargetAdapter() {
            @Override
            public void drop(DropTargetDropEvent dtde) {
                try {
                    dtde.acceptDrop(DnDConstants.ACTION_COPY);
                    @SuppressWarnings("unchecked")
                    List<File> files = (List<File>) dtde.getTransferable()
                        .getTransferData(DataFlavor.javaFileListFlavor);
                    // Completion is reported before loading, so a file that then fails to parse is
                    // reported through loadFile's dialog rather than through the drop result.
                    dtde.dropComplete(!files.isEmpty());
                    if (!files.isEmpty()) {
                        loadFile(files.get(0));
                    }
                } catch (Exception ex) {
                    dtde.dropComplete(false);
                }
            }
        });
    }

    /**
     * Opens a file chooser and loads the chosen matrix; errors are shown in a dialog.
     */
    public void selectFile() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("Count matrix (csv, tsv, txt)", "csv", "tsv", "txt"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            loadFile(chooser.getSelectedFile());
        }
    }

    private void loadFile(File file) {
        try {
            // Reading comes before clearing, so a bad file never wipes the current matrix or its
            // groups.
            CountMatrixData data = readCountMatrix(file);
            // Groups refer to sample IDs of the previous matrix, so everything is cleared first.
            dataModel.clearAll();
            dataModel.setCountMatrix(data);
            fileLabel.setText(file.getName() + ": " + data.getGeneIds().size() + " genes, "
                + data.getSampleIds().size() + " samples");
            showPreview(data);
            // Runs only after the model and the preview are updated, so listeners see the new
            // matrix.
            if (onDataImported != null) {
                onDataImported.run();
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Cannot read count matrix:\n" + ex.getMessage(),
                "Import Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Same rules as DiffAnalysis: the separator with more occurrences in the header (comma on a
     * tie), the first header cell skipped, fractional counts rounded up.
     */
    private static CountMatrixData readCountMatrix(File file) throws IOException {
        List<String> geneIds = new ArrayList<>();
        List<String> sampleIds = new ArrayList<>();
        List<int[]> rows = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String header = br.readLine();
            if (header == null) throw new IOException("Empty count matrix file");
            // For a header "gene,s1,s2" there are two commas and no tabs, so the comma is used; a
            // tab-separated file needs more tabs than commas in its header.
            long commas = header.chars().filter(c -> c == ',').count();
            long tabs = header.chars().filter(c -> c == '\t').count();
            String sep = tabs > commas ? "\t" : ",";
            String[] headers = header.split(sep);
            // Index 0 is the gene column's header, so the sample IDs start at index 1.
            for (int i = 1; i < headers.length; i++) {
                sampleIds.add(headers[i].trim());
            }
            if (sampleIds.isEmpty()) throw new IOException("No sample columns in the header");
            String line;
            while ((line = br.readLine()) != null) {
                // Blank lines are skipped rather than treated as short rows.
                if (line.trim().isEmpty()) continue;
                String[] parts = line.split(sep);
                // A row needs the gene ID plus one value per sample; any extra columns are
                // ignored.
                if (parts.length <= sampleIds.size()) {
                    throw new IOException("Too few columns in line: " + line);
                }
                int[] counts = new int[sampleIds.size()];
                for (int i = 0; i < counts.length; i++) {
                    // For example 12.3 becomes 13; a value that is not a number throws
                    // NumberFormatException, which loadFile shows as an import error.
                    counts[i] = (int) Math.ceil(Double.parseDouble(parts[i + 1].trim()));
                }
                geneIds.add(parts[0].trim());
                rows.add(counts);
            }
        }
        return new CountMatrixData(file.getAbsolutePath(), geneIds, sampleIds, rows.toArray(new int[0][]));
    }

    private void showPreview(CountMatrixData data) {
        List<String> columns = new ArrayList<>();
        columns.add("Gene");
        columns.addAll(data.getSampleIds());
        // The columns are rebuilt from the new header and the old rows cleared, so a matrix with
        // different samples keeps no stale columns.
        previewModel.setColumnIdentifiers(columns.toArray());
        previewModel.setRowCount(0);
        // Shows at most PREVIEW_ROWS genes, or fewer when the matrix is smaller.
        for (int i = 0; i < Math.min(PREVIEW_ROWS, data.getGeneIds().size()); i++) {
            Object[] row = new Object[columns.size()];
            row[0] = data.getGeneIds().get(i);
            for (int j = 0; j < data.getSampleIds().size(); j++) {
                row[j + 1] = data.getCount(i, j);
            }
            previewModel.addRow(row);
        }
    }
}
