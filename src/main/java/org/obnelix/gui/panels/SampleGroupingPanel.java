/*
 * Lets the user sort sample ids from a GUIDataModel into named groups by drag and drop, and
 * signals completion through a callback once at least two groups hold samples. The outer panel
 * keeps the model and the on-screen group panels in step: each GroupPanel wraps one SampleGroup,
 * and every change goes into the model first, then refreshes the unassigned list, the Next button
 * and the counts. SampleTransferHandler packs dragged ids as newline-joined text and, on a move
 * out of a group, removes them there; SampleDropTargetListener unpacks them and moves each into
 * the target group.
 */
package org.obnelix.gui.panels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.TransferHandler;

import org.obnelix.gui.models.GUIDataModel;
import org.obnelix.gui.models.SampleGroup;

/**
 * Panel for assigning samples to biological groups.
 * Features draggable sample list and group management.
 */
public class SampleGroupingPanel extends JPanel {
    /**
     * Source of truth for groups and assignments; the Swing list models in this panel are rebuilt
     * from it rather than kept as separate state.
     */
    private GUIDataModel dataModel;
    /**
     * Run by onNext when the user proceeds; may be null, in which case Next does nothing after its
     * checks.
     */
    private Runnable onCompleteCallback;
    
    // UI Components
    private JList<String> unassignedList;
    /**
     * Rebuilt in full from dataModel.getUnassignedSamples() by refreshUnassignedList rather than
     * edited item by item.
     */
    private DefaultListModel<String> unassignedListModel;
    /**
     * Holds, for each group, its GroupPanel followed by a 10-pixel vertical strut; removeGroup
     * relies on that pairing to drop the strut along with the panel.
     */
    private JPanel groupsPanel;
    private JButton createGroupButton;
    private JButton nextButton;
    
    // Group panels
    private List<GroupPanel> groupPanels;
    
    public SampleGroupingPanel(GUIDataModel dataModel, Runnable onCompleteCallback) {
        this.dataModel = dataModel;
        this.onCompleteCallback = onCompleteCallback;
        // Filled in the same order as the GroupPanels added to groupsPanel, so a drop can redraw
        // every group from it.
        this.groupPanels = new ArrayList<>();
        
        setLayout(new BorderLayout(10, 10));
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        
        // Only builds the empty widgets; groups and unassigned samples appear once refresh or
        // refreshPanel loads them from the model.
        createComponents();
    }
    
    /**
     * Public method to refresh the panel.
     */
    public void refreshPanel() {
        refresh();
    }
    
    /**
     * Create UI components.
     */
    private void createComponents() {
        // Left panel - unassigned samples
        JPanel leftPanel = new JPanel(new BorderLayout(5, 5));
        leftPanel.setBorder(BorderFactory.createTitledBorder("Unassigned Samples"));
        leftPanel.setPreferredSize(new Dimension(250, 600));
        
        unassignedListModel = new DefaultListModel<>();
        unassignedList = new JList<>(unassignedListModel);
        unassignedList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        unassignedList.setDragEnabled(true);
        // A null group panel marks this list as a drag source only: exportDone skips removal, and
        // samples leave this list when refreshUnassignedList rebuilds it after a group takes them.
        unassignedList.setTransferHandler(new SampleTransferHandler(null));
        
        JScrollPane unassignedScroll = new JScrollPane(unassignedList);
        leftPanel.add(unassignedScroll, BorderLayout.CENTER);
        
        JLabel instruction = new JLabel("<html><i>Drag samples to groups \u2192</i></html>");
        instruction.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        leftPanel.add(instruction, BorderLayout.SOUTH);
        
        add(leftPanel, BorderLayout.WEST);
        
        // Center panel - groups
        JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
        centerPanel.setBorder(BorderFactory.createTitledBorder("Sample Groups"));
        
        groupsPanel = new JPanel();
        groupsPanel.setLayout(new BoxLayout(groupsPanel, BoxLayout.Y_AXIS));
        groupsPanel.setBackground(Color.WHITE);
        
        JScrollPane groupsScroll = new JScrollPane(groupsPanel);
        groupsScroll.setVerticalScrollBarPolicy(
            ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS
        );
        centerPanel.add(groupsScroll, BorderLayout.CENTER);
        
        // Create group button
        JPanel controlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        createGroupButton = new JButton("+ Create New Group");
        createGroupButton.addActionListener(e -> createNewGroup());
        controlPanel.add(createGroupButton);
        
        centerPanel.add(controlPanel, BorderLayout.NORTH);
        add(centerPanel, BorderLayout.CENTER);
        
        // Bottom panel - Next button
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        nextButton = new JButton("Next: Configure Comparisons");
        // Stays disabled until updateNextButton finds at least two groups holding samples.
        nextButton.setEnabled(false);
        nextButton.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        nextButton.addActionListener(e -> onNext());
        bottomPanel.add(nextButton);
        
        add(bottomPanel, BorderLayout.SOUTH);
    }
    
    /**
     * Create a new sample group.
     */
    private void createNewGroup() {
        String groupName = JOptionPane.showInputDialog(
            this,
            "Enter group name:",
            "New Group",
            JOptionPane.PLAIN_MESSAGE
        );
        
        // showInputDialog returns null when the dialog is cancelled; a blank name is treated the
        // same way and nothing is created.
        if (groupName == null || groupName.trim().isEmpty()) {
            return;
        }
        
        // The name is trimmed before the duplicate lookup, so " Control " is rejected when
        // "Control" already exists.
        groupName = groupName.trim();
        
        // Check for duplicate names
        if (dataModel.getGroupByName(groupName) != null) {
            JOptionPane.showMessageDialog(
                this,
                "A group with this name already exists!",
                "Duplicate Name",
                JOptionPane.WARNING_MESSAGE
            );
            return;
        }
        
        // Create new group
        SampleGroup group = new SampleGroup(groupName);
        // The group goes into the model before its panel is built, so the panel and
        // updateNextButton both see it.
        dataModel.addSampleGroup(group);
        
        // Create group panel
        GroupPanel groupPanel = new GroupPanel(group);
        groupPanels.add(groupPanel);
        groupsPanel.add(groupPanel);
        // Every group panel is followed by its own spacer; removeGroup depends on this order.
        groupsPanel.add(Box.createVerticalStrut(10));
        groupsPanel.revalidate();
        groupsPanel.repaint();
        
        updateNextButton();
    }
    
    /**
     * Remove a group.
     */
    private void removeGroup(GroupPanel groupPanel) {
        int result = JOptionPane.showConfirmDialog(
            this,
            "Remove group '" + groupPanel.group.getName() + "'?\n" +
            "Samples will return to unassigned list.",
            "Confirm",
            JOptionPane.YES_NO_OPTION
        );
        
        if (result == JOptionPane.YES_OPTION) {
            dataModel.removeSampleGroup(groupPanel.group);
            groupPanels.remove(groupPanel);
            // The panel's index is read before removal because its spacer slides into that slot
            // afterwards. Example: children [G1, strut, G2, strut]; removing G2 at index 2 leaves
            // [G1, strut, strut], and removing index 2 then drops G2's strut, leaving [G1, strut].
            int index = groupsPanel.getComponentZOrder(groupPanel);
            groupsPanel.remove(groupPanel);
            // The bounds check covers a panel that was not found (-1) or one with nothing after
            // it.
            if (index >= 0 && index < groupsPanel.getComponentCount()) {
                // The spacer added after the panel now sits at the panel's old index.
                groupsPanel.remove(index);
            }
            groupsPanel.revalidate();
            groupsPanel.repaint();
            
            // The unassigned list is re-read from the model so any samples it now reports as
            // unassigned reappear, and Next is re-evaluated since a group holding samples may be
            // gone.
            refreshUnassignedList();
            updateNextButton();
        }
    }
    
    /**
     * Refresh unassigned samples list.
     */
    public void refreshUnassignedList() {
        // Clearing first means the list mirrors the model exactly after each call, with no stale
        // ids left over.
        unassignedListModel.clear();
        for (String sample : dataModel.getUnassignedSamples()) {
            unassignedListModel.addElement(sample);
        }
    }
    
    /**
     * Update Next button state.
     */
    private void updateNextButton() {
        // Enable if at least 2 groups with samples
        long groupsWithSamples = dataModel.getSampleGroups().stream()
            .filter(g -> g.getSampleCount() > 0)
            .count();
        
        // Counts only groups with at least one sample. Example: groups holding 3, 0 and 2 samples
        // give 2, enabling Next; 3, 0 and 0 give 1, keeping it disabled.
        nextButton.setEnabled(groupsWithSamples >= 2);
    }
    
    /**
     * Handle Next button click.
     */
    private void onNext() {
        // Check for unassigned samples
        if (dataModel.getUnassignedSamples().size() > 0) {
            // Any answer but Yes, including closing the dialog, keeps the user on this panel.
            int result = JOptionPane.showConfirmDialog(
                this,
                dataModel.getUnassignedSamples().size() + 
                " samples are still unassigned.\n" +
                "Continue anyway?",
                "Unassigned Samples",
                JOptionPane.YES_NO_OPTION
            );
            
            if (result != JOptionPane.YES_OPTION) {
                return;
            }
        }
        
        // The callback is optional; with none set, a confirmed Next has no effect.
        if (onCompleteCallback != null) {
            onCompleteCallback.run();
        }
    }
    
    /**
     * Refresh panel with current data.
     */
    public void refresh() {
        // Discards every panel and spacer and rebuilds them from the model's groups in model
        // order, so the display always reflects the model's current state rather than earlier
        // panels.
        groupsPanel.removeAll();
        groupPanels.clear();
        
        // Recreate group panels
        for (SampleGroup group : dataModel.getSampleGroups()) {
            GroupPanel groupPanel = new GroupPanel(group);
            groupPanels.add(groupPanel);
            groupsPanel.add(groupPanel);
            // Same panel-then-spacer pairing as createNewGroup, which removeGroup expects.
            groupsPanel.add(Box.createVerticalStrut(10));
        }
        
        refreshUnassignedList();
        updateNextButton();
        
        groupsPanel.revalidate();
        groupsPanel.repaint();
    }
    
    /**
     * Panel for displaying and managing a single group.
     */
    private class GroupPanel extends JPanel {
        /**
         * The model object this panel edits; addSample and removeSample change it first and then
         * mirror the change in listModel.
         */
        private SampleGroup group;
        private DefaultListModel<String> listModel;
        private JList<String> sampleList;
        
        public GroupPanel(SampleGroup group) {
            this.group = group;
            setLayout(new BorderLayout(5, 5));
            // The maximum height keeps the vertical BoxLayout from stretching a group past 200
            // pixels while still letting it fill the available width.
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 200));
            setPreferredSize(new Dimension(600, 150));
            
            // Title bar
            JPanel titlePanel = new JPanel(new BorderLayout());
            titlePanel.setBackground(group.getColor());
            titlePanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
            
            JLabel titleLabel = new JLabel(group.getName());
            titleLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
            titlePanel.add(titleLabel, BorderLayout.WEST);
            
            JButton removeButton = new JButton("\u2715");
            removeButton.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
            removeButton.setMargin(new Insets(2, 8, 2, 8));
            // Passes the panel itself so removeGroup can find it in both groupPanels and
            // groupsPanel.
            removeButton.addActionListener(e -> removeGroup(this));
            titlePanel.add(removeButton, BorderLayout.EAST);
            
            add(titlePanel, BorderLayout.NORTH);
            
            // Sample list
            listModel = new DefaultListModel<>();
            for (String sample : group.getSamples()) {
                listModel.addElement(sample);
            }
            
            sampleList = new JList<>(listModel);
            sampleList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            sampleList.setDragEnabled(true);
            // Drags out of this list go through a handler tied to this panel, so a completed move
            // removes the dragged samples from this group; drops onto the list are taken by the
            // SampleDropTargetListener installed next, since the handler defines only the export
            // side.
            sampleList.setTransferHandler(new SampleTransferHandler(this));
            
            // Drop target for accepting drags
            new DropTarget(sampleList, new SampleDropTargetListener(this));
            
            JScrollPane scrollPane = new JScrollPane(sampleList);
            add(scrollPane, BorderLayout.CENTER);
            
            // Bottom info
            JLabel countLabel = new JLabel(group.getSampleCount() + " samples");
            countLabel.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
            // This is the panel's only direct JLabel child whose text contains "samples";
            // updateCount finds it by that text, so rewording it here stops the count from
            // refreshing.
            add(countLabel, BorderLayout.SOUTH);
            
            setBorder(BorderFactory.createLineBorder(group.getColor(), 2));
        }
        
        public void addSample(String sampleId) {
            // An id the group already contains is ignored, so dropping the same sample twice
            // leaves one copy.
            if (!group.containsSample(sampleId)) {
                group.addSample(sampleId);
                listModel.addElement(sampleId);
                // The model is updated first, so the unassigned list, Next button and count all
                // read the new state.
                refreshUnassignedList();
                updateNextButton();
                updateCount();
            }
        }
        
        public void removeSample(String sampleId) {
            // No containment check is made here; exportDone calls this for each dragged id after a
            // move.
            group.removeSample(sampleId);
            listModel.removeElement(sampleId);
            refreshUnassignedList();
            updateNextButton();
            updateCount();
        }
        
        /**
         * Walks the direct children instead of keeping a field for the count label, matching by
         * the "samples" text; the title label sits inside the title panel and so is never matched.
         */
        private void updateCount() {
            // Update count label
            for (Component comp : getComponents()) {
                if (comp instanceof JLabel && comp.getParent() == this) {
                    JLabel label = (JLabel) comp;
                    if (label.getText().contains("samples")) {
                        label.setText(group.getSampleCount() + " samples");
                    }
                }
            }
        }
    }
    
    /**
     * Transfer handler for drag-and-drop.
     */
    private class SampleTransferHandler extends TransferHandler {
        /**
         * Null for the unassigned list, which makes exportDone a no-op; otherwise the group whose
         * samples are dragged.
         */
        private GroupPanel groupPanel;
        
        public SampleTransferHandler(GroupPanel groupPanel) {
            this.groupPanel = groupPanel;
        }
        
        @Override
        public int getSourceActions(JComponent c) {
            // Only moves are offered as a source action, never copies.
            return MOVE;
        }
        
        @Override
        protected Transferable createTransferable(JComponent c) {
            // Selected ids are joined with newlines into plain text. Example: selecting S1 and S2
            // gives "S1\nS2", which the drop listener splits back into two ids. An empty selection
            // returns null, leaving nothing to drag.
            if (c instanceof JList) {
                JList<?> list = (JList<?>) c;
                List<?> selected = list.getSelectedValuesList();
                if (selected.isEmpty()) {
                    return null;
                }
                
                StringBuilder sb = new StringBuilder();
                for (Object item : selected) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(item.toString());
                }
                return new StringSelection(sb.toString());
            }
            return null;
        }
        
        @Override
        protected void exportDone(JComponent source, Transferable data, int action) {
            // Runs after the drop listener has already added the ids to the target group. It
            // re-reads the source list's current selection rather than the transferred text, and
            // removes those ids from the source group.
            if (action == MOVE && groupPanel != null) {
                // Remove from source
                JList<?> list = (JList<?>) source;
                for (Object item : list.getSelectedValuesList()) {
                    groupPanel.removeSample(item.toString());
                }
            }
        }
    }
    
    /**
     * Drop target listener for accepting drops.
     */
    private class SampleDropTargetListener extends DropTargetAdapter {
        /**
         * The group that receives drops made on its list.
         */
        private GroupPanel groupPanel;
        
        public SampleDropTargetListener(GroupPanel groupPanel) {
            this.groupPanel = groupPanel;
        }
        
        @Override
        public void drop(DropTargetDropEvent dtde) {
            try {
                // The drop is accepted as a move before the data is read, so the drag source is
                // told a move took place.
                dtde.acceptDrop(DnDConstants.ACTION_MOVE);
                Transferable transferable = dtde.getTransferable();
                // Reads the newline-joined text built by createTransferable; a transferable
                // without a plain-string flavor makes this throw, which lands in the catch below.
                String data = (String) transferable.getTransferData(DataFlavor.stringFlavor);
                
                // Each id is first stripped from every group in the model, so a sample dragged
                // from another group leaves it, then added here through addSample so the
                // unassigned list, Next button and this panel's count update.
                for (String sample : data.split("\n")) {
                    // Remove from other groups
                    for (SampleGroup grp : dataModel.getSampleGroups()) {
                        if (grp.containsSample(sample)) {
                            grp.removeSample(sample);
                        }
                    }
                    
                    // Add to this group
                    groupPanel.addSample(sample);
                }
                
                dtde.dropComplete(true);
                
                // Refresh all group panels
                for (GroupPanel gp : groupPanels) {
                    // The model-level removals above bypass the other panels' list models, so
                    // every panel is rebuilt from its group and its count refreshed.
                    gp.listModel.clear();
                    for (String s : gp.group.getSamples()) {
                        gp.listModel.addElement(s);
                    }
                    gp.updateCount();
                }
                
            } catch (Exception ex) {
                // Any failure, such as a missing string flavor or a failed cast, is printed and
                // reported to the drag system as an unsuccessful drop.
                ex.printStackTrace();
                dtde.dropComplete(false);
            }
        }
    }
}
