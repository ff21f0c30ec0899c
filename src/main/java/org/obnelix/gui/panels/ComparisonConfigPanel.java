/*
 * Builds the list of treatment-versus-control group pairs kept in the shared GUIDataModel.
 * refresh() fills both combo boxes with the names of groups that have samples. Add validates the
 * chosen pair, rejects one equal to an existing pair and appends it to the model. Remove maps the
 * selected table row back to the model list by position. After every change the table is rebuilt
 * from the model, and Next is enabled only while at least one comparison exists.
 */
package org.obnelix.gui.panels;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.obnelix.gui.models.ComparisonPair;
import org.obnelix.gui.models.GUIDataModel;
import org.obnelix.gui.models.SampleGroup;

/**
 * Comparison configuration panel.
 * Selects group pairs and manages the comparison configuration table.
 */
public class ComparisonConfigPanel extends JPanel {
    
    private GUIDataModel dataModel;
    /**
     * Run when Next is pressed; may be null.
     */
    private Runnable onCompleteCallback;
    
    private JComboBox<String> controlComboBox;
    private JComboBox<String> treatmentComboBox;
    private JButton addButton;
    private JTable comparisonsTable;
    /**
     * Rows mirror dataModel.getComparisons() in list order, which removeComparison relies on to
     * turn a row index into a list element.
     */
    private DefaultTableModel tableModel;
    private JButton removeButton;
    private JButton nextButton;
    
    public ComparisonConfigPanel(GUIDataModel dataModel, Runnable onCompleteCallback) {
        this.dataModel = dataModel;
        this.onCompleteCallback = onCompleteCallback;
        
        setLayout(new BorderLayout(10, 10));
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        
        createComponents();
    }
    
    /**
     * Refresh the panel.
     */
    public void refreshPanel() {
        // Public alias that only delegates to refresh().
        refresh();
    }
    
    private void createComponents() {
        // Top: Group selection
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
        topPanel.setBorder(BorderFactory.createTitledBorder("Configure New Comparison"));
        
        JLabel infoLabel = new JLabel("<html><i>Select two groups to compare. " +
                                     "Results will show Treatment vs Control (fold change > 1 = upregulated in Treatment).</i></html>");
        infoLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 10, 5));
        topPanel.add(infoLabel);
        
        JPanel selectionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
        
        selectionPanel.add(new JLabel("Treatment (Test):"));
        treatmentComboBox = new JComboBox<>();
        treatmentComboBox.setPreferredSize(new Dimension(200, 25));
        selectionPanel.add(treatmentComboBox);
        
        selectionPanel.add(new JLabel("   vs   "));
        
        selectionPanel.add(new JLabel("Control (Reference):"));
        controlComboBox = new JComboBox<>();
        controlComboBox.setPreferredSize(new Dimension(200, 25));
        selectionPanel.add(controlComboBox);
        
        addButton = new JButton("+ Add Comparison");
        addButton.addActionListener(e -> addComparison());
        selectionPanel.add(addButton);
        
        topPanel.add(selectionPanel);
        add(topPanel, BorderLayout.NORTH);
        
        // Center: Comparisons table
        JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
        centerPanel.setBorder(BorderFactory.createTitledBorder("Configured Comparisons"));
        
        String[] columns = {"#", "Control", "Treatment", "Comparison Name"};
        // No cell is editable, so the table changes only through refreshTable.
        tableModel = new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        
        comparisonsTable = new JTable(tableModel);
        comparisonsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        comparisonsTable.getColumnModel().getColumn(0).setPreferredWidth(40);
        comparisonsTable.getColumnModel().getColumn(1).setPreferredWidth(150);
        comparisonsTable.getColumnModel().getColumn(2).setPreferredWidth(150);
        comparisonsTable.getColumnModel().getColumn(3).setPreferredWidth(250);
        
        JScrollPane scrollPane = new JScrollPane(comparisonsTable);
        scrollPane.setPreferredSize(new Dimension(700, 300));
        centerPanel.add(scrollPane, BorderLayout.CENTER);
        
        JPanel removePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        removeButton = new JButton("Remove Selected");
        removeButton.setEnabled(false);
        removeButton.addActionListener(e -> removeComparison());
        removePanel.add(removeButton);
        
        comparisonsTable.getSelectionModel().addListSelectionListener(e -> {
            // Remove is enabled only while a row is selected.
            removeButton.setEnabled(comparisonsTable.getSelectedRow() >= 0);
        });
        
        centerPanel.add(removePanel, BorderLayout.SOUTH);
        add(centerPanel, BorderLayout.CENTER);
        
        // Bottom: Action buttons
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        
        nextButton = new JButton("Next: Run Analysis");
        nextButton.setEnabled(false);
        nextButton.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        nextButton.addActionListener(e -> onNext());
        bottomPanel.add(nextButton);
        
        add(bottomPanel, BorderLayout.SOUTH);
    }
    
    private void addComparison() {
        String control = (String) controlComboBox.getSelectedItem();
        String treatment = (String) treatmentComboBox.getSelectedItem();
        
        // A box yields null when it is empty. That happens before refresh() has run or when no
        // group has any samples.
        if (control == null || treatment == null) {
            JOptionPane.showMessageDialog(this,
                "Please select both control and treatment groups.",
                "Invalid Selection", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // Both boxes list the same names, so picking one group in both is possible and is rejected
        // here.
        if (control.equals(treatment)) {
            JOptionPane.showMessageDialog(this,
                "Control and treatment groups must be different!",
                "Invalid Selection", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // Arguments are given as control first, then treatment.
        ComparisonPair newComparison = new ComparisonPair(control, treatment);
        
        // Check for duplicates
        for (ComparisonPair existing : dataModel.getComparisons()) {
            if (existing.equals(newComparison)) {
                JOptionPane.showMessageDialog(this,
                    "This comparison already exists!",
                    "Duplicate", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        
        dataModel.addComparison(newComparison);
        refreshTable();
        updateNextButton();
    }
    
    private void removeComparison() {
        int selectedRow = comparisonsTable.getSelectedRow();
        // Nothing happens when no row is selected.
        if (selectedRow < 0) return;
        
        List<ComparisonPair> comparisons = dataModel.getComparisons();
        // Row i stands for list element i because refreshTable adds rows in list order. The size
        // check skips removal if the table and the model no longer agree.
        if (selectedRow < comparisons.size()) {
            dataModel.removeComparison(comparisons.get(selectedRow));
            refreshTable();
            updateNextButton();
        }
    }
    
    private void refreshTable() {
        // Clears all rows, then rebuilds them from the model.
        tableModel.setRowCount(0);
        List<ComparisonPair> comparisons = dataModel.getComparisons();
        for (int i = 0; i < comparisons.size(); i++) {
            ComparisonPair comp = comparisons.get(i);
            // The "#" column is 1-based, so the first comparison shows 1.
            tableModel.addRow(new Object[]{
                i + 1,
                comp.getControl(),
                comp.getTreatment(),
                comp.getComparisonName()
            });
        }
    }
    
    private void updateNextButton() {
        // Re-run after every add, remove and refresh so the button matches the model's current
        // count.
        nextButton.setEnabled(dataModel.getComparisonCount() > 0);
    }
    
    private void onNext() {
        if (onCompleteCallback != null) {
            onCompleteCallback.run();
        }
    }
    
    /**
     * Refresh the panel.
     */
    public void refresh() {
        // Update combo boxes with non-empty groups
        controlComboBox.removeAllItems();
        treatmentComboBox.removeAllItems();
        
        // Only groups with at least one sample are offered, and both boxes get the same names in
        // model order.
        for (SampleGroup group : dataModel.getSampleGroups()) {
            if (group.getSampleCount() > 0) {
                controlComboBox.addItem(group.getName());
                treatmentComboBox.addItem(group.getName());
            }
        }
        
        // Also rebuilds the table, so comparisons added to the model elsewhere appear once the
        // panel is refreshed.
        refreshTable();
        updateNextButton();
    }
}
