/*
 * Shows a species tree in a Swing panel and reports which leaf species the user picks. The
 * constructor builds the widgets, then starts a background worker that fetches Newick text from
 * TreeService, parses it with PhyloTreeMan and copies the result into DefaultMutableTreeNode
 * objects holding NodeInfo. When the worker finishes, the event thread installs the model, counts
 * nodes and expands every row. Selection events pass through handleSelection, which accepts leaves
 * only, stores the name in selectedSpecies and forwards it to the single optional
 * SpeciesSelectionListener. Search, expand, collapse and clear work on the same tree and rootNode.
 */
package com.dravitor.blastclient.ui;

import brasalor.bioDoer.GarteRoToolkit.newickParser.PhyloTreeMan;
import brasalor.bioDoer.GarteRoToolkit.newickParser.PhyloTreeNode;

import com.dravitor.blastclient.service.TreeService;
import com.dravitor.blastclient.util.LoggerUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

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
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.logging.Log;

/**
 * 简化版进化树面板 - 使用 TBtools 的 PhyloTreeMan 解析器
 */
public class SimplePhylogeneticTreePanel extends JPanel {

    private static final Log logger = LoggerUtil.getLogger(SimplePhylogeneticTreePanel.class);

    /**
     * Supplies the raw Newick string; it is called only from the background worker, never on the
     * event thread.
     */
    private final TreeService treeService;

    private JTree tree;
    /**
     * Stays null until the worker's done() runs, which is why searchSpecies checks it before
     * walking the tree.
     */
    private DefaultMutableTreeNode rootNode;
    private JTextField searchField;
    private JLabel statusLabel;
    private JLabel selectionLabel;

    /**
     * Holds a name only while a leaf is selected; every clear path resets it to null.
     */
    private String selectedSpecies = null;
    /**
     * At most one listener; a later call to the setter replaces it, and selections made before one
     * is set are not reported.
     */
    private SpeciesSelectionListener selectionListener;

    /**
     * Callbacks run on the event thread, from inside the tree's selection listener.
     */
    public interface SpeciesSelectionListener {
        void onSpeciesSelected(String species);
        void onSelectionCleared();
    }

    /**
     * 节点数据类 - 区分叶节点和内部节点
     */
    private static class NodeInfo {
        final String name;
        /**
         * Taken from the parsed node having no children, not from its name, so an unnamed leaf is
         * still selectable.
         */
        final boolean isLeaf;

        NodeInfo(String name, boolean isLeaf) {
            this.name = name;
            this.isLeaf = isLeaf;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Loading starts here, so the tree shows the placeholder root until the worker completes.
     */
    public SimplePhylogeneticTreePanel(TreeService treeService) {
        this.treeService = treeService;
        initComponents();
        loadTree();
    }

    private void initComponents() {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder("物种进化树"));

        // 搜索面板
        JPanel searchPanel = new JPanel(new BorderLayout());
        JPanel leftPanel = new JPanel(new BorderLayout());
        leftPanel.add(new JLabel("搜索: "), BorderLayout.WEST);
        searchField = new JTextField();
        // Fires when Enter is pressed in the field, not on each keystroke.
        searchField.addActionListener(e -> searchSpecies(searchField.getText()));
        leftPanel.add(searchField, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout());
        JButton expandButton = new JButton("全部展开");
        JButton collapseButton = new JButton("全部折叠");
        JButton clearButton = new JButton("清除选择");

        expandButton.addActionListener(e -> expandAllNodes());
        collapseButton.addActionListener(e -> collapseAllNodes());
        clearButton.addActionListener(e -> clearSelection());

        buttonPanel.add(expandButton);
        buttonPanel.add(collapseButton);
        buttonPanel.add(clearButton);

        searchPanel.add(leftPanel, BorderLayout.CENTER);
        searchPanel.add(buttonPanel, BorderLayout.SOUTH);

        // 进化树
        tree = new JTree(new DefaultMutableTreeNode("加载中..."));
        tree.setCellRenderer(new SpeciesTreeCellRenderer());
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        tree.addTreeSelectionListener(e -> handleSelection());
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    handleDoubleClick();
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(tree);
        scrollPane.setPreferredSize(new Dimension(300, 500));

        // 状态面板
        JPanel statusPanel = new JPanel(new BorderLayout());
        statusLabel = new JLabel("正在加载进化树...");
        selectionLabel = new JLabel("未选择物种");
        selectionLabel.setFont(selectionLabel.getFont().deriveFont(Font.BOLD));

        statusPanel.add(statusLabel, BorderLayout.NORTH);
        statusPanel.add(selectionLabel, BorderLayout.CENTER);
        statusPanel.setBorder(BorderFactory.createLoweredBevelBorder());

        add(searchPanel, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        add(statusPanel, BorderLayout.SOUTH);
    }

    /**
     * 加载进化树数据
     */
    private void loadTree() {
        // doInBackground runs off the event thread and must not touch Swing components; done()
        // runs on the event thread and does all widget updates.
        SwingWorker<DefaultMutableTreeNode, Void> worker = new SwingWorker<DefaultMutableTreeNode, Void>() {
            @Override
            protected DefaultMutableTreeNode doInBackground() throws Exception {
                LoggerUtil.info(logger, "开始加载进化树数据...");

                // 获取树数据
                String newick = treeService.getTreeData();

                // 清理数据 - 将双引号替换为单引号
                newick = newick.replace('"', '\'');

                LoggerUtil.info(logger, "使用 TBtools PhyloTreeMan 解析进化树...");

                // 使用 TBtools 的解析器
                PhyloTreeMan parser = new PhyloTreeMan();
                PhyloTreeNode tbTree = parser.build(newick);

                // 转换为 JTree 节点
                DefaultMutableTreeNode root = convertTBTreeNode(tbTree);

                LoggerUtil.info(logger, "进化树数据加载完成");
                return root;
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows any failure from doInBackground wrapped in an
                    // ExecutionException, so the catch below handles parse and fetch errors alike,
                    // and the message shown includes the wrapped exception's text.
                    rootNode = get();
                    DefaultTreeModel model = new DefaultTreeModel(rootNode);
                    tree.setModel(model);

                    // 统计节点
                    int[] counts = countNodes(rootNode);
                    int totalNodes = counts[0];
                    int leafNodes = counts[1];

                    statusLabel.setText(String.format("进化树已加载: %d 个物种, 共 %d 个节点",
                        leafNodes, totalNodes));

                    LoggerUtil.info(logger, String.format("进化树显示完成: %d 物种, %d 节点",
                        leafNodes, totalNodes));

                    // 自动展开所有节点
                    SwingUtilities.invokeLater(() -> expandAllNodes());

                } catch (Exception e) {
                    LoggerUtil.error(logger, "加载进化树失败", e);
                    statusLabel.setText("加载失败: " + e.getMessage());
                    JOptionPane.showMessageDialog(
                        SimplePhylogeneticTreePanel.this,
                        "加载进化树失败:\n" + e.getMessage(),
                        "错误",
                        JOptionPane.ERROR_MESSAGE
                    );
                }
            }
        };

        worker.execute();
    }

    /**
     * 转换 TBtools 的树节点为 JTree 节点
     */
    private DefaultMutableTreeNode convertTBTreeNode(PhyloTreeNode tbNode) {
        // 确定是否是叶节点
        boolean isLeaf = (tbNode.children == null || tbNode.children.isEmpty());

        // 获取节点名称
        String name = (tbNode.nodeName != null) ? tbNode.nodeName : "Internal Node";

        // 创建节点信息
        NodeInfo nodeInfo = new NodeInfo(name, isLeaf);

        DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(nodeInfo);
        treeNode.setAllowsChildren(!isLeaf);

        // 递归添加子节点
        if (tbNode.children != null) {
            for (PhyloTreeNode child : tbNode.children) {
                DefaultMutableTreeNode childNode = convertTBTreeNode(child);
                treeNode.add(childNode);
            }
        }

        return treeNode;
    }

    /**
     * 展开所有节点
     */
    private void expandAllNodes() {
        LoggerUtil.info(logger, "开始展开所有节点...");

        // 使用迭代方式展开所有节点，直到行数不再变化
        boolean expanded = true;
        int maxIterations = 50;
        int iterations = 0;

        // Expanding row i inserts its children directly below it, and the inner loop re-reads
        // getRowCount each pass, so newly shown rows are visited in the same sweep. Example: root
        // with two clades of two leaves each goes from 1 row to 7 in the first sweep; the second
        // sweep adds none, so the loop stops after 2 iterations. The cap of 50 bounds the number
        // of sweeps.
        while (expanded && iterations < maxIterations) {
            int beforeCount = tree.getRowCount();

            for (int i = 0; i < tree.getRowCount(); i++) {
                tree.expandRow(i);
            }

            int afterCount = tree.getRowCount();
            expanded = (beforeCount != afterCount);
            iterations++;
        }

        LoggerUtil.info(logger, String.format("展开完成: %d 行, %d 次迭代",
            tree.getRowCount(), iterations));

        statusLabel.setText(String.format("已展开所有节点 (共 %d 行)", tree.getRowCount()));
    }

    /**
     * 折叠所有节点
     */
    private void collapseAllNodes() {
        // Walks from the bottom up so that collapsing a row never shifts the indices of rows still
        // to be visited. It stops at row 1, which leaves the root expanded and its direct children
        // visible.
        for (int i = tree.getRowCount() - 1; i >= 1; i--) {
            tree.collapseRow(i);
        }
        statusLabel.setText("已折叠所有节点");
    }

    /**
     * 处理选择事件
     */
    private void handleSelection() {
        TreePath path = tree.getSelectionPath();

        // Reached when the selection is cleared, including the nested call triggered by
        // tree.clearSelection() below and in clearSelection().
        if (path == null) {
            selectedSpecies = null;
            selectionLabel.setText("未选择物种");
            if (selectionListener != null) {
                selectionListener.onSelectionCleared();
            }
            return;
        }

        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        Object userObject = node.getUserObject();

        // Nodes without NodeInfo, such as the loading placeholder, leave the selection state
        // unchanged.
        if (userObject instanceof NodeInfo) {
            NodeInfo info = (NodeInfo) userObject;

            // 只有叶节点才能选择
            if (info.isLeaf) {
                selectedSpecies = info.name;
                selectionLabel.setText("已选择: " + selectedSpecies);

                if (selectionListener != null) {
                    selectionListener.onSpeciesSelected(selectedSpecies);
                }
            } else {
                // clearSelection 会再次触发本方法，故提示在其后设置
                tree.clearSelection();
                selectionLabel.setText("请选择叶节点(物种)");
                if (selectionListener != null) {
                    selectionListener.onSelectionCleared();
                }
            }
        }
    }

    /**
     * 双击展开/折叠节点
     */
    private void handleDoubleClick() {
        TreePath path = tree.getSelectionPath();
        if (path == null) return;

        if (tree.isExpanded(path)) {
            tree.collapsePath(path);
        } else {
            tree.expandPath(path);
        }
    }

    /**
     * 搜索物种
     */
    private void searchSpecies(String keyword) {
        if (keyword == null || keyword.trim().isEmpty() || rootNode == null) {
            return;
        }

        // The keyword is lowercased with the default locale and trimmed; searchNode lowercases
        // each name the same way.
        String lowerKeyword = keyword.toLowerCase().trim();
        DefaultMutableTreeNode found = searchNode(rootNode, lowerKeyword);

        if (found != null) {
            TreePath path = new TreePath(((DefaultTreeModel) tree.getModel()).getPathToRoot(found));
            // Selecting the match fires handleSelection, so the listener is notified just as for a
            // mouse selection.
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
            statusLabel.setText("找到: " + found.getUserObject());
        } else {
            statusLabel.setText("未找到匹配的物种: " + keyword);
        }
    }

    /**
     * 递归搜索节点
     */
    private DefaultMutableTreeNode searchNode(DefaultMutableTreeNode node, String keyword) {
        Object userObject = node.getUserObject();

        if (userObject instanceof NodeInfo) {
            NodeInfo info = (NodeInfo) userObject;
            if (info.isLeaf && info.name.toLowerCase().contains(keyword)) {
                return node;
            }
        }

        for (int i = 0; i < node.getChildCount(); i++) {
            DefaultMutableTreeNode found = searchNode((DefaultMutableTreeNode) node.getChildAt(i), keyword);
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    /**
     * 统计节点
     */
    private int[] countNodes(DefaultMutableTreeNode node) {
        int[] counts = new int[2]; // [0] = total, [1] = leaves
        counts[0] = 1;

        Object userObject = node.getUserObject();
        if (userObject instanceof NodeInfo && ((NodeInfo) userObject).isLeaf) {
            counts[1] = 1;
        }

        for (int i = 0; i < node.getChildCount(); i++) {
            int[] childCounts = countNodes((DefaultMutableTreeNode) node.getChildAt(i));
            counts[0] += childCounts[0];
            counts[1] += childCounts[1];
        }

        return counts;
    }

    /**
     * 清除选择
     */
    public void clearSelection() {
        tree.clearSelection();
        selectedSpecies = null;
        selectionLabel.setText("未选择物种");
    }

    public String getSelectedSpecies() {
        return selectedSpecies;
    }

    public void setSpeciesSelectionListener(SpeciesSelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * 自定义树节点渲染器
     */
    private static class SpeciesTreeCellRenderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

            if (value instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
                Object userObject = node.getUserObject();

                if (userObject instanceof NodeInfo) {
                    NodeInfo info = (NodeInfo) userObject;

                    if (info.isLeaf) {
                        // 叶节点: 物种名称
                        setForeground(new Color(0, 0, 139));
                        setIcon(UIManager.getIcon("Tree.leafIcon"));
                        setFont(getFont().deriveFont(Font.PLAIN, 12f));
                    } else {
                        // 内部节点
                        setForeground(new Color(100, 100, 100));
                        setIcon(expanded ?
                            UIManager.getIcon("Tree.openIcon") :
                            UIManager.getIcon("Tree.closedIcon"));
                        setFont(getFont().deriveFont(Font.PLAIN, 11f));

                        // 名称为空或为默认内部节点名时，显示 "Clade"
                        String name = info.name;
                        // Catches the "Internal Node" default that convertTBTreeNode assigns to
                        // unnamed nodes, and also any internal name that begins with "Internal",
                        // showing "Clade" in place of the label.
                        if (name == null || name.trim().isEmpty() || name.startsWith("Internal")) {
                            setText("Clade");
                        }
                    }
                }
            }

            return this;
        }
    }
}
