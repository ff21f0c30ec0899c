/*
 * Shows the variables held by an EnvironmentManager in a four-column Swing table with a count line
 * below it, and lets the user edit, delete, enable or disable them. The inner table model keeps no
 * rows of its own: every call asks the current manager for getAllVariables() and indexes into that
 * list, so a manager swapped in through setEnvironmentManager changes what the table shows.
 * Changes arrive by three routes (checkbox cells through setValueAt, the right-click menu, and
 * double-click editing), and each ends in refresh(), which reloads the table and recounts the
 * summary label. The constructor calls refresh last because it needs the table model and summary
 * label that initializeGUI builds.
 */
package envmanager.gui;

import envmanager.core.EnvironmentManager;
import envmanager.model.EnvironmentVariable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Panel for displaying and managing environment variables in a table view.
 * Provides editing capabilities for enabling/disabling variables and changing prepend behavior.
 */
public class EnvironmentPanel extends JPanel {
    
    /**
     * Source of every row and count; the table model reads it afresh on each call, so replacing it
     * takes effect on the next reload.
     */
    private EnvironmentManager environmentManager;
    private JTable variableTable;
    private EnvironmentVariableTableModel tableModel;
    /**
     * Built once and shared by all rows; each item acts on whichever row is selected when it is
     * chosen.
     */
    private JPopupMenu contextMenu;
    
    /**
     * Constructor - initializes the panel with an environment manager.
     * @param environmentManager The environment manager to display
     */
    public EnvironmentPanel(EnvironmentManager environmentManager) {
        this.environmentManager = environmentManager;
        initializeGUI();
        setupContextMenu();
        // Placed after initializeGUI because it uses the table model and the summary label created
        // there.
        refresh();
    }
    
    /**
     * Initialize the GUI components.
     */
    private void initializeGUI() {
        setLayout(new BorderLayout());
        
        // Create table model and table
        tableModel = new EnvironmentVariableTableModel();
        // setupTable addresses columns by index (0 Enabled, 1 Name, 2 Value, 3 Prepend), and those
        // indices come from the model, so the model must exist first.
        variableTable = new JTable(tableModel);
        
        // Setup table appearance and behavior
        setupTable();
        
        // Create scroll pane
        JScrollPane scrollPane = new JScrollPane(variableTable);
        // A JTable shows its header row only inside a JScrollPane; the center slot gives the table
        // all spare space.
        add(scrollPane, BorderLayout.CENTER);
        
        // Create summary panel
        createSummaryPanel();
    }
    
    /**
     * Setup the table appearance and behavior.
     */
    private void setupTable() {
        // Set selection mode
        variableTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // Set row height
        variableTable.setRowHeight(25);
        
        // Set grid lines
        variableTable.setShowGrid(true);
        // Light grey lines separate the 25-pixel rows set above.
        variableTable.setGridColor(Color.LIGHT_GRAY);
        
        // Set column widths
        TableColumn enabledColumn = variableTable.getColumnModel().getColumn(0);
        // Equal minimum and maximum widths pin the Enabled column at 80 pixels, and turning
        // resizing off keeps the user from dragging it.
        enabledColumn.setMaxWidth(80);
        enabledColumn.setMinWidth(80);
        enabledColumn.setResizable(false);
        
        // Set fixed width for prepend column
        TableColumn prependColumn = variableTable.getColumnModel().getColumn(3);
        // Prepend gets the same fixed 80-pixel width as Enabled.
        prependColumn.setMaxWidth(80);
        prependColumn.setMinWidth(80);
        prependColumn.setResizable(false);
        
        // Set column widths for text columns
        variableTable.getColumnModel().getColumn(1).setPreferredWidth(150); // Name
        // Preferred widths only set the starting 1:2 split between Name and Value; the table still
        // stretches them to fill the view.
        variableTable.getColumnModel().getColumn(2).setPreferredWidth(300); // Value
        
        // Custom renderer for boolean columns
        variableTable.setDefaultRenderer(Boolean.class, new BooleanTableCellRenderer());
        
        // Custom renderer for long text values
        variableTable.setDefaultRenderer(String.class, new StringTableCellRenderer());
        
        // Add mouse listener for the context menu and double-click editing
        variableTable.addMouseListener(new MouseAdapter() {
            // Popup triggers are checked on both press and release because platforms differ on
            // which of the two events carries the trigger.
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showContextMenu(e);
                }
            }
            
            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showContextMenu(e);
                }
            }
            
            @Override
            public void mouseClicked(MouseEvent e) {
                // The first click of the pair has already selected the row, so
                // editSelectedVariable finds it through getSelectedRow.
                if (e.getClickCount() == 2) {
                    editSelectedVariable();
                }
            }
        });
    }
    
    /**
     * Create summary panel showing variable counts.
     */
    private void createSummaryPanel() {
        JPanel summaryPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        summaryPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        JLabel summaryLabel = new JLabel();
        // Fills the label once here; later counts come from refresh(), which finds this label by
        // walking the child components rather than through a field.
        updateSummaryLabel(summaryLabel);
        summaryPanel.add(summaryLabel);
        
        add(summaryPanel, BorderLayout.SOUTH);
    }
    
    /**
     * Update the summary label with current counts.
     */
    private void updateSummaryLabel(JLabel label) {
        // With 5 variables of which 3 are enabled, the label reads "Total: 5 variables, Enabled:
        // 3".
        int total = environmentManager.getVariableCount();
        int enabled = environmentManager.getEnabledVariableCount();
        label.setText(String.format("Total: %d variables, Enabled: %d", total, enabled));
    }
    
    /**
     * Setup the context menu for table operations.
     */
    private void setupContextMenu() {
        // No item takes a row argument; each reads getSelectedRow, and showContextMenu selects the
        // clicked row before opening the menu.
        contextMenu = new JPopupMenu();
        
        JMenuItem editItem = new JMenuItem("Edit...");
        editItem.addActionListener(e -> editSelectedVariable());
        contextMenu.add(editItem);
        
        JMenuItem deleteItem = new JMenuItem("Delete");
        deleteItem.addActionListener(e -> deleteSelectedVariable());
        contextMenu.add(deleteItem);
        
        contextMenu.addSeparator();
        
        JMenuItem enableItem = new JMenuItem("Enable");
        // Enable and Disable set the flag on the variable object itself and then refresh, rather
        // than calling the manager.
        enableItem.addActionListener(e -> setSelectedVariableEnabled(true));
        contextMenu.add(enableItem);
        
        JMenuItem disableItem = new JMenuItem("Disable");
        disableItem.addActionListener(e -> setSelectedVariableEnabled(false));
        contextMenu.add(disableItem);
    }
    
    /**
     * Show the context menu at the specified location.
     */
    private void showContextMenu(MouseEvent e) {
        // rowAtPoint returns -1 below the last row or on an empty table; then no menu appears and
        // the selection stays as it was.
        int row = variableTable.rowAtPoint(e.getPoint());
        if (row >= 0) {
            variableTable.setRowSelectionInterval(row, row);
            contextMenu.show(variableTable, e.getX(), e.getY());
        }
    }
    
    /**
     * Edit the selected variable in a dialog.
     */
    private void editSelectedVariable() {
        // Does nothing when no row is selected.
        int selectedRow = variableTable.getSelectedRow();
        if (selectedRow >= 0) {
            EnvironmentVariable var = tableModel.getVariableAt(selectedRow);
            // A panel inside a dialog gives the edit dialog no owner.
            java.awt.Window ancestor = SwingUtilities.getWindowAncestor(this);
            EditVariableDialog dialog = new EditVariableDialog(
                ancestor instanceof Frame ? (Frame) ancestor : null, var);
            dialog.setVisible(true);
            
            // Only a confirmed dialog changes anything; cancelling leaves the manager and the
            // table untouched.
            if (dialog.isConfirmed()) {
                // Update the variable
                EnvironmentVariable updatedVar = dialog.getEnvironmentVariable();
                // The entry is removed under its old name before the edited copy is added, so a
                // renamed variable does not leave its old entry behind.
                environmentManager.removeVariable(var.getName());
                environmentManager.addVariable(updatedVar);
                refresh();
            }
        }
    }
    
    /**
     * Delete the selected variable.
     */
    private void deleteSelectedVariable() {
        int selectedRow = variableTable.getSelectedRow();
        if (selectedRow >= 0) {
            EnvironmentVariable var = tableModel.getVariableAt(selectedRow);
            // The prompt is placed over this panel and names the variable; any answer other than
            // Yes, including closing it, keeps the variable.
            int choice = JOptionPane.showConfirmDialog(this,
                "Delete variable '" + var.getName() + "'?",
                "Confirm Delete",
                JOptionPane.YES_NO_OPTION);
            
            if (choice == JOptionPane.YES_OPTION) {
                environmentManager.removeVariable(var.getName());
                refresh();
            }
        }
    }
    
    /**
     * Enable or disable the selected variable.
     */
    private void setSelectedVariableEnabled(boolean enabled) {
        int selectedRow = variableTable.getSelectedRow();
        if (selectedRow >= 0) {
            EnvironmentVariable var = tableModel.getVariableAt(selectedRow);
            // Sets the flag on the object taken from the manager's list without calling the
            // manager; refresh then recounts from the manager.
            var.setEnabled(enabled);
            refresh();
        }
    }
    
    /**
     * Refresh the table display.
     */
    public void refresh() {
        // Tells the table every row may have changed, so the row count and all cells are read
        // again from the manager.
        tableModel.fireTableDataChanged();
        
        // Update summary label
        Component[] components = getComponents();
        // Among this panel's children only the summary panel is a JPanel (the table sits in a
        // JScrollPane), so the first JLabel found is the summary label.
        for (Component comp : components) {
            if (comp instanceof JPanel) {
                JPanel panel = (JPanel) comp;
                for (Component subComp : panel.getComponents()) {
                    if (subComp instanceof JLabel) {
                        updateSummaryLabel((JLabel) subComp);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Update the environment manager reference.
     */
    public void setEnvironmentManager(EnvironmentManager environmentManager) {
        // Only the table is told to reload here; the summary label keeps its old counts until
        // refresh() is called.
        this.environmentManager = environmentManager;
        tableModel.fireTableDataChanged();
    }
    
    /**
     * Custom table model for environment variables.
     */
    private class EnvironmentVariableTableModel extends AbstractTableModel {
        
        /**
         * This order fixes the column indices used throughout: 0 Enabled, 1 Name, 2 Value, 3
         * Prepend.
         */
        private final String[] columnNames = {"Enabled", "Name", "Value", "Prepend"};
        
        @Override
        public int getRowCount() {
            // The row count is taken from the manager's list on every call and never cached.
            return environmentManager.getAllVariables().size();
        }
        
        @Override
        public int getColumnCount() {
            return columnNames.length;
        }
        
        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }
        
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Reporting Boolean for columns 0 and 3 makes JTable use the checkbox renderer
            // installed in setupTable and its default checkbox editor; Name and Value use the
            // string renderer.
            switch (columnIndex) {
                case 0: // Enabled
                case 3: // Prepend
                    return Boolean.class;
                default:
                    return String.class;
            }
        }
        
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only Enabled and Prepend columns are editable
            return columnIndex == 0 || columnIndex == 3;
        }
        
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            java.util.List<EnvironmentVariable> variables = environmentManager.getAllVariables();
            // A row index past the end of the list yields null, which the renderers show as an
            // unchecked box or empty text.
            if (rowIndex >= variables.size()) {
                return null;
            }
            
            EnvironmentVariable var = variables.get(rowIndex);
            switch (columnIndex) {
                case 0: return var.isEnabled();
                case 1: return var.getName();
                case 2: return var.getValue();
                case 3: return var.isPrepend();
                default: return null;
            }
        }
        
        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            java.util.List<EnvironmentVariable> variables = environmentManager.getAllVariables();
            // An out-of-range row is ignored and fires no update.
            if (rowIndex >= variables.size()) {
                return;
            }
            
            EnvironmentVariable var = variables.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    // The Boolean cast relies on the checkbox editor, which only runs for columns
                    // 0 and 3 because isCellEditable allows no others.
                    var.setEnabled((Boolean) value);
                    refresh();
                    break;
                case 3:
                    // Prepend feeds no count, so no refresh is needed.
                    var.setPrepend((Boolean) value);
                    break;
            }
            
            // Changing Enabled also refreshes the summary counts; otherwise only this cell is repainted.
            fireTableCellUpdated(rowIndex, columnIndex);
        }
        
        /**
         * Get the variable at the specified row.
         */
        public EnvironmentVariable getVariableAt(int rowIndex) {
            java.util.List<EnvironmentVariable> variables = environmentManager.getAllVariables();
            // Returns null for negative or too-large indices; the callers in this class only pass
            // a selected row that is already non-negative.
            if (rowIndex >= 0 && rowIndex < variables.size()) {
                return variables.get(rowIndex);
            }
            return null;
        }
    }
    
    /**
     * Custom renderer for boolean cells to display checkboxes.
     */
    private static class BooleanTableCellRenderer extends DefaultTableCellRenderer {
        /**
         * One checkbox is reused for every Boolean cell; each call resets its state and colours,
         * so nothing carries over from the previous cell.
         */
        private final JCheckBox checkBox;
        
        public BooleanTableCellRenderer() {
            checkBox = new JCheckBox();
            checkBox.setHorizontalAlignment(SwingConstants.CENTER);
        }
        
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, 
                                                      boolean isSelected, boolean hasFocus, 
                                                      int row, int column) {
            // Null counts as unchecked, so a missing value never fails the unboxing.
            checkBox.setSelected(value != null && (Boolean) value);
            
            // Follows the table's selection colours so a selected row looks the same across
            // checkbox and text cells.
            if (isSelected) {
                checkBox.setBackground(table.getSelectionBackground());
                checkBox.setForeground(table.getSelectionForeground());
            } else {
                checkBox.setBackground(table.getBackground());
                checkBox.setForeground(table.getForeground());
            }
            
            // Without opacity the checkbox would not paint the background colour set above.
            checkBox.setOpaque(true);
            return checkBox;
        }
    }
    
    /**
     * Custom renderer for string cells to handle long text.
     */
    private static class StringTableCellRenderer extends DefaultTableCellRenderer {
        
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                      boolean isSelected, boolean hasFocus,
                                                      int row, int column) {
            // The superclass sets the text, colours and border first; only the text and tooltip
            // are adjusted afterwards.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            
            // Values longer than 50 characters are cut to 47 characters plus "...", 50 in all; a
            // 60-character value shows its first 47 characters, with all 60 in the tooltip.
            if (value != null && value.toString().length() > 50) {
                String fullValue = value.toString();
                setText(fullValue.substring(0, 47) + "...");
                setToolTipText(fullValue);
            } else {
                // Short values still get their full text as a tooltip; for null the tooltip is
                // cleared so none remains from a previous cell drawn with this reused component.
                setToolTipText(value != null ? value.toString() : null);
            }
            
            return this;
        }
    }
}
