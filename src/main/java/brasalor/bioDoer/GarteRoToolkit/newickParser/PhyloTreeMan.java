package brasalor.bioDoer.GarteRoToolkit.newickParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import velranex.parser.NewickParser;
import velranex.parser.VelraNexNode;

/**
 * Reads trees (tab files of "child TAB parent" lines, or Newick text), prunes them, writes them as
 * Newick and computes the layout file that PhyloTreeView draws.
 *
 * Layout file: one line per node, parents before children, with the tab-separated columns
 * id, parent id (-1 for the root), type (Leaf/Node), x (distance from the root), y (leaf slot:
 * leaves 0, 1, 2 ... from the top; an inner node midway between its first and last child) and
 * name.
 */
public class PhyloTreeMan {

    public enum TreeBranchTranForm {
        /** x is the sum of the branch lengths from the root. */
        Phylogram,
        /** Branch lengths are ignored: leaves are aligned and each inner node sits one step before its deepest child. */
        Cladogram
    }

    /** The name of the parent of the root in tab tree files. */
    private static final String BASE_NODE = "basenode";

    private TreeBranchTranForm tranFormType = TreeBranchTranForm.Phylogram;

    public PhyloTreeMan() {
    }

    public void setTranFormType(TreeBranchTranForm tranFormType) {
        this.tranFormType = tranFormType;
    }

    /**
     * Reads lines "child TAB parent"; the root's parent is "basenode". Returns the "basenode"
     * node, which holds every top node (filterOneChildNode removes it when there is one).
     * Children keep the order of their first line; branches have no length.
     */
    public PhyloTreeNode readTreeTabFile(File inFile) throws IOException {
        LinkedHashMap<String, PhyloTreeNode> nodes = new LinkedHashMap<String, PhyloTreeNode>();
        PhyloTreeNode base = getNode(nodes, BASE_NODE);
        try (BufferedReader br = new BufferedReader(new FileReader(inFile))) {
            String inLine;
            while ((inLine = br.readLine()) != null) {
                String[] cols = inLine.split("\t");
                if (cols.length < 2 || cols[0].trim().isEmpty()) {
                    continue;
                }
                PhyloTreeNode child = getNode(nodes, cols[0].trim());
                PhyloTreeNode parent = getNode(nodes, cols[1].trim());
                if (child.parent == null && child != parent) {
                    child.parent = parent;
                    parent.children.add(child);
                }
            }
        }
        // Nodes named only as parents hang under basenode too.
        for (PhyloTreeNode node : nodes.values()) {
            if (node != base && node.parent == null) {
                node.parent = base;
                base.children.add(node);
            }
        }
        for (PhyloTreeNode node : nodes.values()) {
            node.nodeType = node.children.isEmpty() ? "Leaf" : "Node";
        }
        return base;
    }

    private static PhyloTreeNode getNode(LinkedHashMap<String, PhyloTreeNode> nodes, String name) {
        PhyloTreeNode node = nodes.get(name);
        if (node == null) {
            node = new PhyloTreeNode();
            node.nodeName = name;
            nodes.put(name, node);
        }
        return node;
    }

    /** Parses Newick text (";" optional). */
    public PhyloTreeNode build(String newick) {
        return fromVelraNex(NewickParser.parseNewickString(newick), null);
    }

    private static PhyloTreeNode fromVelraNex(VelraNexNode v, PhyloTreeNode parent) {
        PhyloTreeNode node = new PhyloTreeNode();
        node.nodeName = v.getName();
        node.branchLen = v.getBranchLength();
        node.parent = parent;
        for (VelraNexNode c : v.getChildren()) {
            node.children.add(fromVelraNex(c, node));
        }
        node.nodeType = node.children.isEmpty() ? "Leaf" : "Node";
        return node;
    }

    /**
     * While the root has exactly one child that is an inner node, the root takes over that
     * child's name and children, so the tree does not start with a bare stem.
     */
    public void filterOneChildNode(PhyloTreeNode root) {
        while (root.children != null && root.children.size() == 1 && !isLeaf(root.children.get(0))) {
            PhyloTreeNode only = root.children.get(0);
            root.nodeName = only.nodeName;
            root.children = only.children;
            for (PhyloTreeNode c : root.children) {
                c.parent = root;
            }
        }
    }

    /** Removes every inner node below the root that has a single child; the child takes its place and branch. */
    public void pruneSingleChildNode(PhyloTreeNode node) {
        if (node.children == null) {
            return;
        }
        for (int i = 0; i < node.children.size(); i++) {
            PhyloTreeNode c = node.children.get(i);
            while (c.children != null && c.children.size() == 1) {
                PhyloTreeNode only = c.children.get(0);
                only.branchLen += c.branchLen;
                only.parent = node;
                node.children.set(i, only);
                c = only;
            }
            pruneSingleChildNode(c);
        }
    }

    /** The tree in Newick without the closing ";": leaf names and branch lengths. */
    public String nodeToNwk(PhyloTreeNode node) {
        StringBuilder sb = new StringBuilder();
        toNwk(node, sb, null);
        return sb.toString();
    }

    /** As nodeToNwk, with a label on every inner node: its name, or a made-up unique one. */
    public String nodeToComplexNwk(PhyloTreeNode node) {
        StringBuilder sb = new StringBuilder();
        toNwk(node, sb, new int[1]);
        return sb.toString();
    }

    private static void toNwk(PhyloTreeNode node, StringBuilder sb, int[] innerCount) {
        boolean inner = node.children != null && !node.children.isEmpty();
        if (inner) {
            sb.append('(');
            for (int i = 0; i < node.children.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                toNwk(node.children.get(i), sb, innerCount);
            }
            sb.append(')');
            if (innerCount != null) {
                innerCount[0]++;
                String name = node.nodeName == null || node.nodeName.isEmpty() ? "Node" + innerCount[0] : node.nodeName;
                sb.append(label(name));
            }
        } else {
            sb.append(label(node.nodeName));
        }
        if (node.branchLen != 0 && node.parent != null) {
            sb.append(':').append(node.branchLen);
        }
    }

    /** Newick-safe label: blanks and the characters Newick reserves become "_". */
    private static String label(String name) {
        return name == null ? "" : name.trim().replaceAll("[\\s(),:;\\[\\]']", "_");
    }

    /** Computes x and y of every node (see the class comment) and writes them to plotInfo. */
    public void calcForPlotEignine(PhyloTreeNode root, File plotInfo) throws IOException {
        // Pre-order: parents before children, leaves from top to bottom.
        ArrayList<PhyloTreeNode> order = new ArrayList<PhyloTreeNode>();
        ArrayList<Integer> parentOf = new ArrayList<Integer>();
        ArrayDeque<Object[]> stack = new ArrayDeque<Object[]>();
        stack.push(new Object[]{root, -1});
        while (!stack.isEmpty()) {
            Object[] top = stack.pop();
            PhyloTreeNode n = (PhyloTreeNode) top[0];
            int index = order.size();
            order.add(n);
            parentOf.add((Integer) top[1]);
            if (!isLeaf(n)) {
                for (int k = n.children.size() - 1; k >= 0; k--) {
                    stack.push(new Object[]{n.children.get(k), index});
                }
            }
        }
        int size = order.size();
        double[] x = new double[size];
        double[] y = new double[size];
        boolean phylo = tranFormType == TreeBranchTranForm.Phylogram;
        if (phylo) {
            double maxX = 0;
            for (int i = 1; i < size; i++) {
                x[i] = x[parentOf.get(i)] + Math.max(0, order.get(i).branchLen);
                maxX = Math.max(maxX, x[i]);
            }
            // A tree without lengths is drawn as a cladogram.
            phylo = maxX > 0;
        }
        if (!phylo) {
            int[] height = new int[size];
            for (int i = size - 1; i > 0; i--) {
                int p = parentOf.get(i);
                height[p] = Math.max(height[p], height[i] + 1);
            }
            for (int i = 0; i < size; i++) {
                x[i] = height[0] - height[i];
            }
        }
        double[] first = new double[size];
        double[] last = new double[size];
        int leaves = 0;
        for (int i = 0; i < size; i++) {
            if (isLeaf(order.get(i))) {
                y[i] = leaves++;
            }
        }
        Arrays.fill(first, Double.NaN);
        for (int i = size - 1; i >= 0; i--) {
            if (!isLeaf(order.get(i))) {
                y[i] = (first[i] + last[i]) / 2;
            }
            int p = i == 0 ? -1 : parentOf.get(i);
            if (p >= 0) {
                // Walking backwards, the first child seen is the last one.
                if (Double.isNaN(first[p])) {
                    last[p] = y[i];
                }
                first[p] = y[i];
            }
        }
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(plotInfo))) {
            for (int i = 0; i < size; i++) {
                PhyloTreeNode n = order.get(i);
                bw.write(i + "\t" + parentOf.get(i) + "\t" + (isLeaf(n) ? "Leaf" : "Node") + "\t" + x[i] + "\t" + y[i] + "\t"
                        + (n.nodeName == null ? "" : n.nodeName.replace('\t', ' ')));
                bw.newLine();
            }
        }
    }

    private static boolean isLeaf(PhyloTreeNode n) {
        return n.children == null || n.children.isEmpty();
    }
}
