/*
 * Swing panel that fetches Newick tree text from TreeService on a background worker, parses it
 * with RobustNewickParser (substituting a small built-in tree when parsing throws), and shows the
 * result in a single-selection JTree with search, expand, collapse and clear controls. The
 * constructor's four setup calls must run in order: components are created, placed, wired to
 * listeners, and only then is the load started. The worker's done() step runs on the event thread
 * and sets the shared root and treeModel fields; until then both are null and the controls that
 * read root do nothing. Selecting a leaf reports its name to the optional
 * SpeciesSelectionListener, while selecting an internal node is undone at once so that only leaves
 * stay selected.
 */
package com.dravitor.blastclient.ui;

import com.dravitor.blastclient.model.PhylogeneticTreeNode;
import com.dravitor.blastclient.service.TreeService;
import com.dravitor.blastclient.util.LoggerUtil;
import com.dravitor.blastclient.util.RobustNewickParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.logging.Log;

/**
 * Interactive phylogenetic tree viewer panel with species selection
 */
public class PhylogeneticTreePanel extends JPanel {
    private static final Log logger = LoggerUtil.getLogger(PhylogeneticTreePanel.class);
    
    /**
     * Called from the worker thread for the first fetch and again on the event thread when the
     * load fails.
     */
    private final TreeService treeService;
    
    // UI Components
    private JTree tree;
    /**
     * Null until the worker's done() installs a model; expandToDepth reads it without a null
     * check.
     */
    private DefaultTreeModel treeModel;
    /**
     * Null until a load succeeds; search, expand-all and collapse-all return early while it is
     * null.
     */
    private PhylogeneticTreeNode root;
    private JTextField searchField;
    private JButton expandAllButton;
    private JButton collapseAllButton;
    private JButton clearSelectionButton;
    private JLabel statusLabel;
    private JLabel selectedSpeciesLabel;
    
    // State
    private SpeciesSelectionListener selectionListener;
    
    /**
     * Interface for species selection events
     */
    public interface SpeciesSelectionListener {
        /**
         * Called on the event thread with the leaf's name whenever a leaf becomes the selection.
         */
        void onSpeciesSelected(String speciesName);
        /**
         * Called whenever the selection becomes empty, including right after an internal node's
         * selection is cancelled.
         */
        void onSelectionCleared();
    }
    
    /**
     * Constructor
     */
    public PhylogeneticTreePanel(TreeService treeService) {
        // Order matters: layout and handlers use fields that initializeComponents creates, and
        // loadTreeData writes to statusLabel.
        this.treeService = treeService;
        
        initializeComponents();
        setupLayout();
        setupEventHandlers();
        // Returns immediately; the tree stays empty until the background worker completes.
        loadTreeData();
    }
    
    /**
     * Sets the species selection listener
     */
    public void setSpeciesSelectionListener(SpeciesSelectionListener listener) {
        // A null listener is allowed; every notification site checks for it.
        this.selectionListener = listener;
    }
    
    /**
     * Gets the currently selected species name
     */
    public String getSelectedSpecies() {
        // Returns null when nothing is selected or the selection is not a leaf; because internal
        // selections are cancelled, a non-null path normally yields a species name.
        TreePath selectionPath = tree.getSelectionPath();
        if (selectionPath == null) return null;
        
        // The cast holds because root is passed where a DefaultMutableTreeNode is expected (see
        // searchInTree), so the model's nodes are of that type.
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
        if (selectedNode.getUserObject() instanceof PhylogeneticTreeNode) {
            PhylogeneticTreeNode phyloNode = (PhylogeneticTreeNode) selectedNode.getUserObject();
            if (phyloNode.isLeaf()) {
                return phyloNode.getName();
            }
        }
        return null;
    }
    
    /**
     * Initializes all UI components
     */
    private void initializeComponents() {
        // Create tree
        tree = new JTree();
        // With a null model the tree shows no rows and getRowCount is 0 until done() installs one.
        tree.setModel(null); // Will be populated when tree data is loaded
        // Single selection lets getSelectionPath stand for the whole selection.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new PhylogeneticTreeCellRenderer());
        
        // Create search field
        searchField = new JTextField();
        searchField.setToolTipText("Search for species by name");
        
        // Create buttons
        expandAllButton = new JButton("Expand All");
        collapseAllButton = new JButton("Collapse All");
        clearSelectionButton = new JButton("Clear Selection");
        
        // Create status labels
        statusLabel = new JLabel("Loading phylogenetic tree...");
        selectedSpeciesLabel = new JLabel("No species selected");
        // Derived from the label's current font so only the weight changes.
        selectedSpeciesLabel.setFont(selectedSpeciesLabel.getFont().deriveFont(Font.BOLD));
    }
    
    /**
     * Sets up the panel layout
     */
    private void setupLayout() {
        setLayout(new BorderLayout());
        setBorder(new TitledBorder("Phylogenetic Tree"));
        
        // Top panel with search and controls
        JPanel controlPanel = new JPanel(new BorderLayout());
        
        // Search panel
        JPanel searchPanel = new JPanel(new BorderLayout());
        searchPanel.add(new JLabel("Search:"), BorderLayout.WEST);
        searchPanel.add(searchField, BorderLayout.CENTER);
        
        // Button panel
        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(expandAllButton);
        buttonPanel.add(collapseAllButton);
        buttonPanel.add(clearSelectionButton);
        
        controlPanel.add(searchPanel, BorderLayout.CENTER);
        controlPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        // Tree panel
        JScrollPane treeScrollPane = new JScrollPane(tree);
        // A preferred size of 250 by 400 pixels sets the tree area's initial size in the
        // BorderLayout centre.
        treeScrollPane.setPreferredSize(new Dimension(250, 400));
        
        // Status panel
        JPanel statusPanel = new JPanel(new BorderLayout());
        statusPanel.add(statusLabel, BorderLayout.NORTH);
        statusPanel.add(selectedSpeciesLabel, BorderLayout.CENTER);
        statusPanel.setBorder(BorderFactory.createLoweredBevelBorder());
        
        // Add to main panel
        add(controlPanel, BorderLayout.NORTH);
        add(treeScrollPane, BorderLayout.CENTER);
        add(statusPanel, BorderLayout.SOUTH);
    }
    
    /**
     * Sets up event handlers
     */
    private void setupEventHandlers() {
        // Tree selection listener
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                // Fires for user clicks and also for the programmatic selection changes made by
                // clearSelection, searchInTree and handleTreeSelection itself.
                handleTreeSelection();
            }
        });
        
        // Search field listener
        searchField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Triggered by Enter; surrounding whitespace is trimmed, and searchInTree ignores
                // an empty result.
                searchInTree(searchField.getText().trim());
            }
        });
        
        // Control button listeners
        expandAllButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                expandAllNodes();
            }
        });
        
        collapseAllButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                collapseAllNodes();
            }
        });
        
        clearSelectionButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clearSelection();
            }
        });
    }
    
    /**
     * Loads tree data from the service with robust Newick parsing
     */
    private void loadTreeData() {
        statusLabel.setText("Loading phylogenetic tree...");
        
        // The worker yields the parsed root; no intermediate progress values are published.
        SwingWorker<PhylogeneticTreeNode, Void> worker = new SwingWorker<PhylogeneticTreeNode, Void>() {
            @Override
            protected PhylogeneticTreeNode doInBackground() throws Exception {
                LoggerUtil.info(logger, "Loading phylogenetic tree data...");
                
                // Runs off the event thread, so the fetch does not freeze the UI.
                String newickTree = treeService.getTreeData();
                LoggerUtil.info(logger, "Successfully loaded Newick tree data");
                
                // Try advanced parsing first, fall back to simple tree if needed
                if (newickTree != null && !newickTree.trim().isEmpty()) {
                    try {
                        // A successful parse goes straight to done() as the result of get().
                        return RobustNewickParser.parse(newickTree);
                    } catch (Exception e) {
                        LoggerUtil.warn(logger, "Newick parsing failed, creating simple tree: " + e.getMessage());
                        
                        // Show parsing error but continue with fallback strategy
                        final String errorMessage = e.getMessage();
                        // The dialog is posted to the event thread because Swing components must
                        // not be touched from the worker thread; the worker carries on without
                        // waiting for it.
                        SwingUtilities.invokeLater(() -> {
                            JOptionPane.showMessageDialog(PhylogeneticTreePanel.this,
                                "Failed to parse phylogenetic tree: " + errorMessage + "\nShowing simplified fallback tree.",
                                "Tree Parsing Error",
                                JOptionPane.ERROR_MESSAGE);
                        });
                        
                        // Create a simple fallback tree structure for demonstration
                        return createSimpleTree();
                    }
                } else {
                    // This exception reaches done() wrapped by get(), so empty or null data takes
                    // the catch branch there.
                    throw new IllegalArgumentException("No phylogenetic tree data available from server");
                }
            }
            
            @Override
            protected void done() {
                try {
                    // get() rethrows any worker failure, in which case root keeps its previous
                    // value, which is null on the first load.
                    root = get();
                    
                    if (root != null) {
                        // Rows and selection events come from this model, whose root is the parsed
                        // node itself.
                        treeModel = new DefaultTreeModel(root);
                        tree.setModel(treeModel);
                        
                        // Ensure the tree component is properly updated
                        tree.revalidate();
                        tree.repaint();
                        
                        // Expand the entire tree
                        SwingUtilities.invokeLater(() -> {
                            // Posted to run after done() returns, so the newly set model is in
                            // place before rows are counted.
                            LoggerUtil.info(logger, "Starting initial tree expansion...");
                            
                            // Expand all nodes aggressively - use multiple passes
                            int rowCount = tree.getRowCount();
                            int previousRowCount = -1;
                            int attempts = 0;
                            
                            // Expand until no more changes occur (handles deep hierarchies)
                            while (rowCount != previousRowCount && attempts < 100) {
                                // Expanding a row inserts its children below it, so one pass can
                                // miss rows; for example, a pass that starts with 3 rows and ends
                                // with 7 triggers another pass over all 7, and the loop stops when
                                // a pass adds nothing or after 100 passes.
                                previousRowCount = rowCount;
                                
                                // Expand all currently visible rows
                                for (int i = 0; i < rowCount; i++) {
                                    tree.expandRow(i);
                                }
                                
                                rowCount = tree.getRowCount();
                                attempts++;
                            }
                            
                            LoggerUtil.info(logger, String.format("Initial tree expansion complete - %d rows after %d attempts", rowCount, attempts));
                        });
                        
                        // Update status with detailed information
                        int speciesCount = countSpecies(root);
                        int totalNodes = countAllNodes(root);
                        // For the built-in fallback tree, with a root, two groups and three
                        // species, countAllNodes gives 6 and getMaxDepth gives 2.
                        int treeDepth = getMaxDepth(root);
                        
                        statusLabel.setText(String.format("Tree loaded (depth %d, %d species, %d nodes) - Use Expand All to view all", 
                                                        treeDepth, speciesCount, totalNodes));
                        
                        LoggerUtil.info(logger, String.format("Phylogenetic tree loaded - depth: %d, species: %d, nodes: %d", 
                                                            treeDepth, speciesCount, totalNodes));
                        
                        // Show warning if tree appears empty
                        if (speciesCount == 0) {
                            // The panel and its status line stay in place; only an informational
                            // dialog is added.
                            showEmptyTreeMessage();
                        }
                        
                    } else {
                        // Reached only when the parser returns null rather than throwing.
                        statusLabel.setText("Failed to load tree data");
                        showTreeLoadError("Tree data was null");
                    }
                    
                } catch (Exception e) {
                    // Reached when the worker threw, including the empty-data case, since the
                    // parse-failure case already returned a fallback tree.
                    LoggerUtil.error(logger, "Failed to load phylogenetic tree", e);
                    
                    // Try to extract basic info for error reporting
                    try {
                        // This second fetch runs on the event thread, so the UI waits until it
                        // returns.
                        String newickTree = treeService.getTreeData();
                        RobustNewickParser.TreeInfo info = RobustNewickParser.extractBasicInfo(newickTree);
                        
                        String errorMessage = String.format(
                            "Tree parsing failed: %s\n" +
                            "Detected %d species, Format: %s\n" +
                            "%s",
                            e.getMessage(),
                            info.speciesCount,
                            info.status,
                            "Created fallback tree for display."
                        );
                        
                        // No model is set on this path, so the JTree keeps the one it had, which
                        // is none on the first load.
                        statusLabel.setText("Using fallback tree (" + info.speciesCount + " species detected)");
                        showTreeLoadWarning(errorMessage);
                        
                    } catch (Exception infoEx) {
                        // Fall back to basic error
                        String errorMessage = "Failed to load phylogenetic tree: " + e.getMessage() + 
                                            "\nAlso failed to extract basic info: " + infoEx.getMessage();
                        statusLabel.setText("Tree load failed");
                        // Used when the second fetch or the info extraction also throws; both
                        // messages are shown together.
                        showTreeLoadError(errorMessage);
                    }
                }
            }
        };
        
        // Starts the worker; doInBackground runs on a worker thread and done() later runs on the
        // event thread.
        worker.execute();
    }
    
    /**
     * Handles tree node selection
     */
    private void handleTreeSelection() {
        // Also re-entered when this method clears the selection for an internal node.
        TreePath selectionPath = tree.getSelectionPath();
        
        // An empty selection both resets the label and notifies the listener.
        if (selectionPath == null) {
            selectedSpeciesLabel.setText("No species selected");
            if (selectionListener != null) {
                selectionListener.onSelectionCleared();
            }
            return;
        }
        
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
        
        // Nodes whose user object is not a PhylogeneticTreeNode leave the label and listener
        // untouched.
        if (selectedNode.getUserObject() instanceof PhylogeneticTreeNode) {
            PhylogeneticTreeNode phyloNode = (PhylogeneticTreeNode) selectedNode.getUserObject();
            
            if (phyloNode.isLeaf()) {
                // Selected a leaf node (species)
                selectedSpeciesLabel.setText("Selected: " + phyloNode.getName());
                if (selectionListener != null) {
                    selectionListener.onSpeciesSelected(phyloNode.getName());
                }
            } else {
                // Selected an internal node
                // Clearing here fires another selection event, which re-enters this method through
                // the null-path branch and notifies the listener there.
                tree.setSelectionPath(null); // Clear selection since we want leaves only
                // Must come after the clearing call, which re-enters this method and sets the
                // label to the no-selection text; setting it first would be overwritten.
                selectedSpeciesLabel.setText("Clade selected - please choose a species (leaf)");
            }
        }
    }
    
    /**
     * Searches for species in the tree
     */
    private void searchInTree(String searchText) {
        // A blank query, or no loaded tree, changes nothing, not even the current selection.
        if (searchText == null || searchText.isEmpty() || root == null) {
            return;
        }
        
        // Clear current selection
        clearSelection();
        
        // Expand all nodes to ensure search can find everything
        expandAllNodes();
        
        // Find the matching node, then its node in the tree
        PhylogeneticTreeNode foundNode = findNodeContainingText(root, searchText.toLowerCase());
        
        // Only leaf matches are selected; when there is no match the status line reports the query
        // text.
        if (foundNode != null && foundNode.isLeaf()) {
            // Find the corresponding tree node for display
            DefaultMutableTreeNode treeNode = findTreeNode(foundNode, root);
            // If no model node holds the match, nothing is selected and the status line is left
            // unchanged.
            if (treeNode != null) {
                // The path runs from the model root down to the matched node, as setSelectionPath
                // requires.
                TreePath path = new TreePath(treeModel.getPathToRoot(treeNode));
                // Expands the ancestors right away, since the expand-all requested above only runs
                // after this method returns.
                tree.makeVisible(path);
                tree.setSelectionPath(path);
                // Selecting the path fires handleTreeSelection, which updates the species label
                // and notifies the listener.
                tree.scrollPathToVisible(path);
                statusLabel.setText("Found species: " + foundNode.getName());
            }
        } else {
            // Shows the trimmed query with its original case, not the lowercased form used for
            // matching.
            statusLabel.setText("No species found matching: " + searchText);
        }
    }
    
    /**
     * Finds node containing the search text within its subtree
     */
    private PhylogeneticTreeNode findNodeContainingText(PhylogeneticTreeNode node, String searchText) {
        // Check if current node is a matching species
        if (node.isLeaf() && node.getName().toLowerCase().contains(searchText)) {
            return node;
        }
        
        // Search in children
        for (PhylogeneticTreeNode child : node.getChildren()) {
            // Depth-first in child order, returning the first hit; with the fallback tree the
            // query "species_2" matches Sample_Species_2, because the lowercased name contains it.
            PhylogeneticTreeNode found = findNodeContainingText(child, searchText);
            if (found != null) {
                return found;
            }
        }
        
        return null;
    }
    
    /**
     * Finds a tree node in the JTree
     */
    private DefaultMutableTreeNode findTreeNode(PhylogeneticTreeNode target, DefaultMutableTreeNode current) {
        // Compares each node's user object with the target using equals, starting from the model
        // root.
        if (current.getUserObject() instanceof PhylogeneticTreeNode) {
            PhylogeneticTreeNode phyloNode = (PhylogeneticTreeNode) current.getUserObject();
            if (phyloNode.equals(target)) {
                return current;
            }
        }
        
        // Search in children
        java.util.Enumeration<TreeNode> children = current.children();
        // Pre-order walk; the first matching node wins, so a duplicate found later is never
        // returned.
        while (children.hasMoreElements()) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
            DefaultMutableTreeNode found = findTreeNode(target, child);
            if (found != null) {
                return found;
            }
        }
        
        return null;
    }
    
    /**
     * Expands all nodes in the tree
     */
    private void expandAllNodes() {
        // Does nothing before a tree has loaded.
        if (root != null) {
            LoggerUtil.info(logger, "Expanding all tree nodes...");
            
            // Ensure we do this on the EDT for accurate row counts
            SwingUtilities.invokeLater(() -> {
                // Deferred to the event queue, so callers such as searchInTree continue before any
                // row is expanded.
                int rowCount = tree.getRowCount();
                LoggerUtil.info(logger, "Initial row count: " + rowCount);
                
                // Expand all levels aggressively using multiple passes
                int previousRowCount = -1;
                int attempts = 0;
                
                // Keep expanding until no more rows are added (handles deep hierarchies)
                while (rowCount != previousRowCount && attempts < 100) {
                    // Same repeated passes as the initial expansion: stop once a pass adds no rows
                    // or after 100 passes.
                    previousRowCount = rowCount;
                    
                    // Expand all currently visible rows
                    for (int i = 0; i < rowCount; i++) {
                        tree.expandRow(i);
                    }
                    
                    rowCount = tree.getRowCount();
                    attempts++;
                }
                
                LoggerUtil.info(logger, "All nodes expanded after " + attempts + " attempts");
                LoggerUtil.info(logger, "Final row count: " + rowCount);
                
                // Force tree to repaint to ensure all changes are visible
                tree.updateUI();
                // Runs after updateUI, which reinstalls the tree's look-and-feel delegate, so the
                // new layout is measured and painted.
                tree.revalidate();
                tree.repaint();
            });
        }
    }
    
    /**
     * Collapses all nodes in the tree
     */
    private void collapseAllNodes() {
        if (root != null) {
            // Starts at the model root; collapseAll works post-order beneath it.
            collapseAll(new TreePath(root));
        }
    }
    
    /**
     * Clears the current selection
     */
    public void clearSelection() {
        // Fires a selection event, so handleTreeSelection resets the label and notifies the
        // listener whenever a selection existed.
        tree.setSelectionPath(null);
        selectedSpeciesLabel.setText("No species selected");
    }
    
    /**
     * Recursively expands all paths
     */
    private void expandAll(TreePath path) {
        // Children are expanded before their parent; expandPath has no effect when the path ends
        // at a leaf.
        TreeNode node = (TreeNode) path.getLastPathComponent();
        
        if (node.getChildCount() >= 0) {
            Enumeration<?> childrenEnum = node.children();
            while (childrenEnum.hasMoreElements()) {
                TreeNode n = (TreeNode) childrenEnum.nextElement();
                TreePath childPath = path.pathByAddingChild(n);
                expandAll(childPath);
            }
        }
        
        // Always expand the current path
        tree.expandPath(path);
        
        // Log progress for deep trees (only at certain depths to avoid spam)
        if (path.getPathCount() <= 3) {
            // Logs only paths of up to 3 components: the root and two levels below it.
            LoggerUtil.info(logger, "Expanded path (depth " + path.getPathCount() + "): " + path.getLastPathComponent());
        }
    }
    
    /**
     * Recursively collapses all paths
     */
    private void collapseAll(TreePath path) {
        // Descendants are collapsed before the parent, because JTree remembers their expanded
        // state and would otherwise show them open again when the parent is reopened.
        TreeNode node = (TreeNode) path.getLastPathComponent();
        
        if (node.getChildCount() >= 0) {
            Enumeration<?> childrenEnum = node.children();
            while (childrenEnum.hasMoreElements()) {
                TreeNode n = (TreeNode) childrenEnum.nextElement();
                TreePath childPath = path.pathByAddingChild(n);
                collapseAll(childPath);
            }
        }
        
        tree.collapsePath(path);
    }
    
    /**
     * Expands tree to specific depth
     */
    private void expandToDepth(PhylogeneticTreeNode node, int depth) {
        // A depth of 1 expands only this node; for example, depth 2 from the root expands the root
        // and each child that has children.
        if (depth <= 0 || node.getChildren().isEmpty()) {
            return;
        }
        
        // Find the corresponding tree node
        DefaultMutableTreeNode rootTreeNode = (DefaultMutableTreeNode) treeModel.getRoot();
        // Lookup is by name, so when several nodes share a name the first one in pre-order is the
        // one expanded.
        DefaultMutableTreeNode targetTreeNode = findTreeNodeByName(rootTreeNode, node.getName());
        
        if (targetTreeNode != null) {
            TreePath path = new TreePath(treeModel.getPathToRoot(targetTreeNode));
            tree.expandPath(path);
            
            // Recursively expand children
            for (PhylogeneticTreeNode child : node.getChildren()) {
                // If the node's name is not found, none of its children are visited.
                expandToDepth(child, depth - 1);
            }
        }
    }
    
    /**
     * Finds a tree node by name in the UI tree
     */
    private DefaultMutableTreeNode findTreeNodeByName(DefaultMutableTreeNode node, String targetName) {
        if (node.getUserObject() instanceof PhylogeneticTreeNode) {
            PhylogeneticTreeNode phyloNode = (PhylogeneticTreeNode) node.getUserObject();
            // Exact, case-sensitive comparison; a node whose name is null throws here.
            if (phyloNode.getName().equals(targetName)) {
                return node;
            }
        }
        
        // Search in children
        java.util.Enumeration<TreeNode> children = node.children();
        while (children.hasMoreElements()) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
            DefaultMutableTreeNode found = findTreeNodeByName(child, targetName);
            if (found != null) {
                return found;
            }
        }
        
        return null;
    }
    
    /**
     * Counts the number of species (leaf nodes) in the tree
     */
    private int countSpecies(PhylogeneticTreeNode node) {
        // A node counts as a species according to isLeaf(), not by checking for children.
        if (node.isLeaf()) {
            return 1;
        }
        
        int count = 0;
        for (PhylogeneticTreeNode child : node.getChildren()) {
            count += countSpecies(child);
        }
        return count;
    }
    
    /**
     * Counts all nodes in the tree
     */
    private int countAllNodes(PhylogeneticTreeNode node) {
        // Every node counts once, whether leaf or internal.
        int count = 1; // Count current node
        for (PhylogeneticTreeNode child : node.getChildren()) {
            count += countAllNodes(child);
        }
        return count;
    }
    
    /**
     * Gets the maximum depth of the tree
     */
    private int getMaxDepth(PhylogeneticTreeNode node) {
        // Depth counts edges: a childless node is 0, and each level above adds 1.
        if (node.getChildren().isEmpty()) {
            return 0; // Leaf node has depth 0
        }
        
        int maxChildDepth = 0;
        for (PhylogeneticTreeNode child : node.getChildren()) {
            maxChildDepth = Math.max(maxChildDepth, getMaxDepth(child));
        }
        return maxChildDepth + 1; // Add 1 for current level
    }

    
    /**
     * Shows message when tree loaded but is empty
     */
    private void showEmptyTreeMessage() {
        // Posted to the event queue, so it shows after done() has finished updating the status
        // line.
        SwingUtilities.invokeLater(() -> {
            JOptionPane.showMessageDialog(this,
                "The phylogenetic tree was loaded successfully but contains no species data.\n\n" +
                "This could mean:\n" +
                "\u2022 The server is temporarily unavailable\n" +
                "\u2022 Tree data is being updated\n" +
                "\u2022 API configuration issues\n\n" +
                "You can still use the application by manually entering species names,\n" +
                "or try reloading the tree later using the Reload button.",
                "Empty Phylogenetic Tree",
                JOptionPane.INFORMATION_MESSAGE);
        });
    }
    
    /**
     * Shows tree load error dialog
     */
    private void showTreeLoadError(String message) {
        // Modal, so the event thread blocks until the dialog is dismissed.
        JOptionPane.showMessageDialog(this,
            message,
            "Tree Load Error",
            JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Shows tree load warning dialog
     */
    private void showTreeLoadWarning(String message) {
        // Modal like the error dialog, but with a warning icon.
        JOptionPane.showMessageDialog(this,
            message,
            "Tree Load Warning",
            JOptionPane.WARNING_MESSAGE);
    }
    
    /**
     * Creates a simple fallback tree structure for demonstration
     */
    private PhylogeneticTreeNode createSimpleTree() {
        // This local root shadows the field; the field is set only in done() from the worker's
        // result.
        PhylogeneticTreeNode root = new PhylogeneticTreeNode("Phylogenetic Root", null, false);
        
        // Create some simple example groups and species
        PhylogeneticTreeNode group1 = new PhylogeneticTreeNode("Group_A", 0.5, false);
        PhylogeneticTreeNode group2 = new PhylogeneticTreeNode("Group_B", 0.5, false);
        
        // Add some example species
        PhylogeneticTreeNode species1 = new PhylogeneticTreeNode("Sample_Species_1", 1.0, true);
        PhylogeneticTreeNode species2 = new PhylogeneticTreeNode("Sample_Species_2", 1.0, true);
        PhylogeneticTreeNode species3 = new PhylogeneticTreeNode("Sample_Species_3", 1.0, true);
        
        // Two species go under the first group and one under the second, giving two levels below
        // the root.
        group1.addChild(species1);
        group1.addChild(species2);
        group2.addChild(species3);
        
        root.addChild(group1);
        root.addChild(group2);
        
        return root;
    }
    
    /**
     * Custom tree cell renderer for phylogenetic nodes
     */
    private static class PhylogeneticTreeCellRenderer extends DefaultTreeCellRenderer {
        
        
        /**
         * One component is reused for every row, so each branch sets every property it changes to
         * avoid carrying a previous row's values over.
         */
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                                                    boolean expanded, boolean leaf, int row, 
                                                    boolean hasFocus) {
            // The superclass sets the selection colours, the default text and the default icon
            // first; the branches below override them.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            
            if (value instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
                if (node.getUserObject() instanceof PhylogeneticTreeNode) {
                    PhylogeneticTreeNode phyloNode = (PhylogeneticTreeNode) node.getUserObject();
                    
                    if (phyloNode.isLeaf()) {
                        // Species (leaf node)
                        setIcon(UIManager.getIcon("Tree.leafIcon"));
                        setText(phyloNode.getName());
                        setForeground(Color.BLUE.darker());
                        setFont(new Font("SansSerif", Font.PLAIN, 12));
                    } else {
                        // Internal clade node
                        setIcon(UIManager.getIcon("Tree.closedIcon"));
                        
                        // Display node name for internal nodes
                        String nodeName = phyloNode.getName();
                        // Blank names, null names and names beginning with "Internal" are shown as
                        // "Clade".
                        if (nodeName != null && !nodeName.trim().isEmpty() && !nodeName.startsWith("Internal")) {
                            setText(nodeName);
                        } else {
                            setText("Clade");
                        }
                        
                        // Internal nodes use a mid-gray colour and a 11-point font, one point
                        // smaller than species, so the species stand out.
                        setForeground(new Color(100, 100, 100));
                        setFont(new Font("SansSerif", Font.PLAIN, 11));
                    }
                } else {
                    // Fallback for nodes without PhylogeneticTreeNode
                    setIcon(null);
                    // Nodes without a PhylogeneticTreeNode user object render as blank rows.
                    setText("");
                }
            } else {
                setIcon(null);
                setText("");
            }
            
            // Returning this keeps the component that the superclass call configured.
            return this;
        }
    }
}
