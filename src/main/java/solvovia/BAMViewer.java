/*
 * Swing panel that shows alignment records in a read-only, sortable table, with a details text
 * area below it in a vertical split and a header text pane above that is hidden at first. The
 * public display and clear methods queue their work with invokeLater, so the table and text areas
 * are only touched on the event dispatch thread. Selecting a row fills the details area, and
 * double-clicking opens a modal dialog. Both read the values back from the table model after
 * mapping the view row to the model row, so sorting never shows the wrong record. Disabling the
 * panel clears both records and header.
 */
package solvovia;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

/**
 * Component for displaying BAM records in a table format.
 */
public class BAMViewer extends JPanel {

    private JTable recordTable;
    /**
     * Holds one row per record with values in COLUMN_NAMES order; the detail views and the numeric
     * sort columns index it by position, so row arrays and column names must stay aligned.
     */
    private DefaultTableModel tableModel;
    private JScrollPane scrollPane;
    private JPanel detailPanel;
    private JTextArea detailTextArea;
    private JSplitPane splitPane;
    private TableRowSorter<DefaultTableModel> sorter;
    
    // Header display components
    private JTextArea headerTextArea;
    private JPanel headerPanel;
    private boolean showHeader = false;

    // Column names for the record table
    private static final String[] COLUMN_NAMES = {
        "Read Name", "Chromosome", "Start", "End", "Map Quality", 
        "CIGAR", "Strand", "Pair Info", "Flags", "Insert Size"
    };

    /**
     * Constructor - initialize the viewer components.
     */
    public BAMViewer() {
        // Order matters: setupLayout adds the panels and scroll pane built by
        // initializeComponents, and setupEventHandlers attaches listeners to recordTable, so
        // either step would hit null fields if run first.
        initializeComponents();
        setupLayout();
        setupEventHandlers();
    }

    /**
     * Initialize UI components.
     */
    private void initializeComponents() {
        // Create table model
        tableModel = new DefaultTableModel(COLUMN_NAMES, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // Cells cannot be edited, so the model keeps exactly what displayRecords stored,
                // and that is what the detail views print.
                return false; // Make table read-only
            }
        };

        // Create table
        recordTable = new JTable(tableModel);
        // With single selection, getSelectedRow identifies the one record that both detail views
        // describe.
        recordTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Auto-resize is off so the preferred widths from setColumnWidths are kept; a wider table
        // scrolls horizontally instead of being squeezed.
        recordTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        
        // Set up sorter
        sorter = new TableRowSorter<>(tableModel);
        // The sorter reorders only the view; model indices never change, which is why the detail
        // methods convert the selected row before reading values.
        recordTable.setRowSorter(sorter);
        // Numeric columns order numbers by value; text such as "N/A" sorts after the numbers.
        Comparator<Object> numericFirst = (a, b) -> {
            if (a instanceof Number && b instanceof Number) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            // A number always ranks before text, so ascending Start values 12, "N/A", 5 come out
            // as 5, 12, "N/A".
            if (a instanceof Number) {
                return -1;
            }
            if (b instanceof Number) {
                return 1;
            }
            return a.toString().compareTo(b.toString());
        };
        // Positions 2, 3, 4, 8 and 9 are Start, End, Map Quality, Flags and Insert Size in
        // COLUMN_NAMES; reordering the columns means updating this list.
        for (int col : new int[] {2, 3, 4, 8, 9}) {
            sorter.setComparator(col, numericFirst);
        }
        
        // Set column widths
        setColumnWidths();
        
        // Create scroll pane for table
        scrollPane = new JScrollPane(recordTable);
        scrollPane.setPreferredSize(new Dimension(800, 400));
        
        // Create detail panel
        detailPanel = new JPanel(new BorderLayout());
        detailPanel.setBorder(BorderFactory.createTitledBorder("Record Details"));
        
        detailTextArea = new JTextArea(10, 30);
        detailTextArea.setEditable(false);
        detailTextArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        detailTextArea.setText("Select a record to view details...");
        
        JScrollPane detailScrollPane = new JScrollPane(detailTextArea);
        detailPanel.add(detailScrollPane, BorderLayout.CENTER);
        
        // Create header panel
        headerPanel = new JPanel(new BorderLayout());
        headerPanel.setBorder(BorderFactory.createTitledBorder("BAM File Header"));
        
        headerTextArea = new JTextArea(8, 30);
        headerTextArea.setEditable(false);
        headerTextArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        headerTextArea.setText("Header information will be displayed here when enabled...");
        
        JScrollPane headerScrollPane = new JScrollPane(headerTextArea);
        headerPanel.add(headerScrollPane, BorderLayout.CENTER);
        
        // Initially hide header panel
        headerPanel.setVisible(false);
    }

    /**
     * Set appropriate column widths.
     */
    private void setColumnWidths() {
        // One width per column in COLUMN_NAMES order; the loop stops at the shorter of the array
        // and the column count, so a mismatch skips columns instead of throwing.
        int[] widths = {150, 80, 80, 80, 60, 100, 60, 60, 60, 80};
        
        for (int i = 0; i < widths.length && i < recordTable.getColumnCount(); i++) {
            recordTable.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }
    }

    /**
     * Set up the layout.
     */
    private void setupLayout() {
        setLayout(new BorderLayout());
        
        // Create main panel that can hold header + records
        JPanel mainContentPanel = new JPanel(new BorderLayout());
        
        // Add header panel at the top (initially hidden)
        mainContentPanel.add(headerPanel, BorderLayout.NORTH);
        
        // Add split pane with table and details in the center
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollPane, detailPanel);
        // A weight of 0.7 gives the table 70% of any extra height when the split pane grows, and
        // 30% to the details area.
        splitPane.setResizeWeight(0.7); // Give more space to the table
        splitPane.setOneTouchExpandable(true);
        
        mainContentPanel.add(splitPane, BorderLayout.CENTER);
        
        // Add main content panel to viewer
        add(mainContentPanel, BorderLayout.CENTER);
        
        // Add status bar
        JLabel statusLabel = new JLabel("Records: 0");
        add(statusLabel, BorderLayout.SOUTH);
    }

    /**
     * Set up event handlers.
     */
    private void setupEventHandlers() {
        // Table selection listener
        recordTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Only the final event of a selection change refreshes the details, not every
                // intermediate one during a mouse drag.
                if (!e.getValueIsAdjusting()) {
                    showRecordDetails();
                }
            }
        });
        
        // Double-click listener for detailed view
        recordTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The first click of a double-click has already selected the row, so the dialog
                // finds a selection to show.
                if (e.getClickCount() == 2) {
                    showDetailedRecordDialog();
                }
            }
        });
    }

    /**
     * Display a list of BAM records.
     */
    public void displayRecords(List<BAMRecord> records) {
        // The loop runs later on the event dispatch thread, so the records list is iterated then,
        // not when this method is called, and any change made to it in between will be shown.
        SwingUtilities.invokeLater(() -> {
            // Clear existing data
            tableModel.setRowCount(0);
            
            // Add records to table
            for (BAMRecord record : records) {
                // Unmapped records get "N/A" in Start and End; the numeric comparator then sorts
                // them after all mapped positions.
                Object[] row = {
                    record.getReadName(),
                    record.getChromosome(),
                    record.isUnmapped() ? "N/A" : record.getAlignmentStart(),
                    record.isUnmapped() ? "N/A" : record.getAlignmentEnd(),
                    record.getMappingQuality(),
                    record.getCigarString(),
                    record.getStrandInfo(),
                    record.getPairInfo(),
                    record.getFlags(),
                    record.getInsertSize()
                };
                tableModel.addRow(row);
            }
            
            // Update status
            updateRecordCount();
            
            // Clear detail view
            detailTextArea.setText("Select a record to view details...");
        });
    }

    /**
     * Show details for the selected record.
     */
    private void showRecordDetails() {
        int selectedRow = recordTable.getSelectedRow();
        // Clearing the rows on reload also clears the selection and fires the listener with -1,
        // which lands here and leaves the text for displayRecords to reset.
        if (selectedRow == -1) {
            return;
        }
        
        // Convert view row to model row (in case of sorting)
        int modelRow = recordTable.convertRowIndexToModel(selectedRow);
        
        StringBuilder sb = new StringBuilder();
        sb.append("SELECTED RECORD DETAILS:\n");
        sb.append("========================\n\n");
        
        for (int i = 0; i < COLUMN_NAMES.length; i++) {
            Object value = tableModel.getValueAt(modelRow, i);
            // The name is left-aligned and padded to 15 characters, so "Start" with value 1234
            // prints as "Start" plus ten spaces, then ": 1234".
            sb.append(String.format("%-15s: %s\n", COLUMN_NAMES[i], value));
        }
        
        detailTextArea.setText(sb.toString());
        // Moving the caret to 0 scrolls the area back to the first line instead of leaving it at
        // the end of the new text.
        detailTextArea.setCaretPosition(0);
    }

    /**
     * Show detailed record information in a dialog.
     */
    private void showDetailedRecordDialog() {
        int selectedRow = recordTable.getSelectedRow();
        if (selectedRow == -1) {
            return;
        }
        
        // Convert view row to model row
        int modelRow = recordTable.convertRowIndexToModel(selectedRow);
        
        StringBuilder sb = new StringBuilder();
        sb.append("DETAILED RECORD INFORMATION:\n");
        sb.append("============================\n\n");
        
        // Basic information
        sb.append("ALIGNMENT INFORMATION:\n");
        for (int i = 0; i < COLUMN_NAMES.length; i++) {
            Object value = tableModel.getValueAt(modelRow, i);
            sb.append(String.format("  %-15s: %s\n", COLUMN_NAMES[i], value));
        }
        
        // Create and show dialog
        JDialog dialog = new JDialog((Frame) SwingUtilities.getWindowAncestor(this), 
                                   "Record Details", true);
        // A new dialog is built on every double-click, so disposing it on close frees each one.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setSize(600, 500);
        dialog.setLocationRelativeTo(this);
        
        JTextArea textArea = new JTextArea(sb.toString());
        textArea.setEditable(false);
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        
        JScrollPane scrollPane = new JScrollPane(textArea);
        dialog.add(scrollPane);
        
        // The dialog is modal, so this call returns only after the user closes it.
        dialog.setVisible(true);
    }

    /**
     * Update the record count display.
     */
    private void updateRecordCount() {
        int count = tableModel.getRowCount();
        // Locate the enclosing frame; no status update is performed yet
        Component parent = getParent();
        // Walks up the component tree until a JFrame is found or the top is reached with null.
        while (parent != null && !(parent instanceof JFrame)) {
            parent = parent.getParent();
        }
        if (parent instanceof MainFrame) {
        }
    }

    /**
     * Clear all records from the display.
     */
    public void clearRecords() {
        // Only the rows and the details text are reset; the header pane keeps its contents until
        // clearHeader runs.
        SwingUtilities.invokeLater(() -> {
            tableModel.setRowCount(0);
            detailTextArea.setText("No records loaded...");
        });
    }

    /**
     * Get the number of records currently displayed.
     */
    public int getRecordCount() {
        return tableModel.getRowCount();
    }

    /**
     * Export records to CSV format (future enhancement).
     */
    public void exportToCSV() {
        JOptionPane.showMessageDialog(this, 
            "CSV export functionality not yet implemented", 
            "Feature Coming Soon", 
            JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Enable or disable the viewer.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        recordTable.setEnabled(enabled);
        detailTextArea.setEnabled(enabled);
        headerTextArea.setEnabled(enabled);
        // Disabling drops the loaded records and header; enabling again does not bring them back,
        // so displayRecords and displayHeader must be called again.
        if (!enabled) {
            clearRecords();
            clearHeader();
        }
    }
    
    /**
     * Set whether to show the header panel.
     */
    public void setShowHeader(boolean show) {
        this.showHeader = show;
        headerPanel.setVisible(show);
        
        // Adjust split pane resize weight when header is shown/hidden
        if (show) {
            // With the header visible, a weight of 0.5 shares extra height equally between the
            // table and the details area.
            splitPane.setResizeWeight(0.5); // Split space evenly between table and details
        } else {
            splitPane.setResizeWeight(0.7); // Give more space to the table when no header
        }
        
        // Showing or hiding the header changes the layout, so revalidate recomputes sizes and
        // repaint redraws the panel.
        revalidate();
        repaint();
    }

    /**
     * Display BAM header information.
     */
    public void displayHeader(BAMHeader header) {
        SwingUtilities.invokeLater(() -> {
            // A null header replaces any earlier header text with a notice instead of building the
            // report.
            if (header == null) {
                headerTextArea.setText("No header information available.");
                return;
            }
            
            StringBuilder sb = new StringBuilder();
            sb.append("BAM FILE HEADER INFORMATION:\n");
            sb.append("============================\n\n");
            
            // Basic information
            sb.append("Format Version: ").append(header.getVersion()).append("\n");
            sb.append("Sort Order: ").append(header.getSortOrder()).append("\n");
            // The "%,d" format groups thousands, so a total of 3100000000 prints as "3,100,000,000
            // bp".
            sb.append("Total Genome Size: ").append(String.format("%,d bp", header.getTotalGenomeSize())).append("\n\n");
            
            // Sequence dictionary
            List<BAMHeader.ChromosomeInfo> chromosomes = header.getChromosomes();
            sb.append("SEQUENCE DICTIONARY (").append(chromosomes.size()).append(" sequences):\n");
            sb.append("-------------------------------------------\n");
            
            for (BAMHeader.ChromosomeInfo chr : chromosomes) {
                // Each name is padded to 15 characters, so chr1 with length 248956422 prints as
                // "chr1" plus padding, then ": 248,956,422 bp".
                sb.append(String.format("%-15s: %,d bp\n", chr.getName(), chr.getLength()));
            }
            
            // Program information
            sb.append("\nPROGRAM INFORMATION:\n");
            sb.append("-------------------\n");
            // A failure while reading program entries replaces only this section with a notice;
            // the read-group section and the final setText still run.
            try {
                List<String> programInfo = header.getProgramInfo();
                if (programInfo.isEmpty()) {
                    sb.append("No program information available.\n");
                } else {
                    for (String program : programInfo) {
                        sb.append(program).append("\n");
                    }
                }
            } catch (Exception e) {
                sb.append("Program information could not be retrieved.\n");
            }
            
            // Read group information
            sb.append("\nREAD GROUPS:\n");
            sb.append("-----------\n");
            // As with program information, an exception here affects only this section, so the
            // rest of the report still appears.
            try {
                List<String> readGroupInfo = header.getReadGroupInfo();
                if (readGroupInfo.isEmpty()) {
                    sb.append("No read group information available.\n");
                } else {
                    for (String rg : readGroupInfo) {
                        sb.append(rg).append("\n");
                    }
                }
            } catch (Exception e) {
                sb.append("Read group information could not be retrieved.\n");
            }
            
            headerTextArea.setText(sb.toString());
            // Scrolls to the top so the report opens at its title rather than at the read groups.
            headerTextArea.setCaretPosition(0);
        });
    }

    /**
     * Clear header information.
     */
    public void clearHeader() {
        SwingUtilities.invokeLater(() -> {
            // Restores the same placeholder text that initializeComponents sets, so a cleared pane
            // looks like a freshly built one.
            headerTextArea.setText("Header information will be displayed here when enabled...");
        });
    }
}
