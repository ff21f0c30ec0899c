/*
 * Reads the matrix in show(), gets a display order for each axis from a given Newick tree or from
 * clustering, and assigns bar colours. It then lays out cells, labels, colour bars, trees and a
 * legend on one JIGSubPanel inside a JIGBasePanel. The setters only store inputs in fields;
 * nothing is read until show(), which rereads every file on each call. axis() hands show() an Axis
 * whose order maps display slots to data indices and whose layout feeds drawTree; barColors
 * returns null when a side has no bar, and show() then leaves no room for it.
 */
package brasalor.bioDoer.GarteRoToolkit.HeatMap;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import brasalor.bioDoer.GarteRoToolkit.Dist.GetDistanceMapAdvanced;
import brasalor.bioDoer.GarteRoToolkit.Hclust.HclustAdvanced;
import brasalor.bioDoer.GarteRoToolkit.newickParser.PhyloTreeMan;
import brasalor.bioDoer.GarteRoToolkit.newickParser.PhyloTreeNode;

import gartero.OtherTools.ColorMapperContinous;
import gartero.OtherTools.ColorPalette;
import gartero.engine.JIGBasePanel;
import gartero.engine.JIGConstants;
import gartero.engine.JIGElement;
import gartero.engine.JIGSubPanel;

import sybeLia.DataStructure.DataFrame.Double.SimpleDataframe;

/**
 * Builds a heat map without a window.
 *
 * Inputs: a tab matrix (first line: a corner cell, then the column names; then one line per row:
 * its name and its values; a value that is not a number is drawn grey); optional group files
 * ("name TAB group") that add a coloured bar per row or column; optional colour files
 * ("group TAB r,g,b" or "#RRGGBB"; without a group file the key is the row or column name); and
 * optional Newick trees that order the rows or columns and are drawn beside them. Rows and
 * columns without a tree are clustered (complete linkage on Euclidean distances) when there are
 * at least 3 and at most 1000 of them.
 */
public class heatmap2 {

    private static final int MARGIN = 20;
    private static final int TREE_SIZE = 80;
    private static final int BAR_SIZE = 12;
    private static final int GAP = 4;
    /**
     * Clustering needs every pairwise distance, 499,500 of them for 1000 names, so longer axes
     * keep file order.
     */
    private static final int MAX_CLUSTERED = 1000;
    private static final Font LABEL_FONT = new Font("SansSerif", Font.PLAIN, 11);
    /**
     * Lets label widths be measured without a screen; the null transform means identity, with
     * antialiasing and fractional metrics on.
     */
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    private File inExpFile;
    private File rowGroupFile;
    private File colGroupFile;
    private File rowColorFile;
    private File colColorFile;
    private String rowTreeNwk;
    private String colTreeNwk;

    public heatmap2() {
    }

    public void setInExpFile(File inExpFile) {
        this.inExpFile = inExpFile;
    }

    public void setRowGroupFile(File rowGroupFile) {
        this.rowGroupFile = rowGroupFile;
    }

    public void setColGroupFile(File colGroupFile) {
        this.colGroupFile = colGroupFile;
    }

    public void setRowColorFile(File rowColorFile) {
        this.rowColorFile = rowColorFile;
    }

    public void setColColorFile(File colColorFile) {
        this.colColorFile = colColorFile;
    }

    /** Newick text (not a path). */
    public void setRowTreeNwk(String rowTreeNwk) {
        this.rowTreeNwk = rowTreeNwk;
    }

    public void setColTreeNwk(String colTreeNwk) {
        this.colTreeNwk = colTreeNwk;
    }

    public JIGBasePanel show() throws IOException {
        // Read the matrix.
        ArrayList<String> rowNames = new ArrayList<String>();
        ArrayList<double[]> rows = new ArrayList<double[]>();
        String[] colNames;
        try (BufferedReader br = new BufferedReader(new FileReader(inExpFile))) {
            String header = br.readLine();
            // A file without even a header line is rejected; one with only a header yields no
            // rows.
            if (header == null) {
                throw new IOException("Empty matrix file: " + inExpFile);
            }
            // The first header cell is a corner and is dropped, so the column count comes from the
            // remaining names.
            String[] h = header.split("\t");
            colNames = Arrays.copyOfRange(h, 1, h.length);
            String inLine;
            while ((inLine = br.readLine()) != null) {
                if (inLine.trim().isEmpty()) {
                    continue;
                }
                // Missing or non-numeric cells become NaN: with header columns a, b, c, the line
                // "r1 TAB 1.5 TAB x" gives 1.5, NaN, NaN. Cells beyond the header are ignored.
                String[] cols = inLine.split("\t");
                double[] v = new double[colNames.length];
                for (int c = 0; c < v.length; c++) {
                    try {
                        v[c] = Double.parseDouble(cols[c + 1].trim());
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        v[c] = Double.NaN;
                    }
                }
                rowNames.add(cols[0]);
                rows.add(v);
            }
        }
        int nRow = rows.size(), nCol = colNames.length;
        double[][] values = rows.toArray(new double[0][]);
        // Columns go through the same row-based ordering code, so they are passed as the rows of a
        // transposed copy.
        double[][] transposed = new double[nCol][nRow];
        for (int r = 0; r < nRow; r++) {
            for (int c = 0; c < nCol; c++) {
                transposed[c][r] = values[r][c];
            }
        }
        String[] rNames = rowNames.toArray(new String[0]);

        // Order rows and columns by their trees.
        Axis rowAxis = axis(rNames, values, rowTreeNwk);
        Axis colAxis = axis(colNames, transposed, colTreeNwk);
        HashMap<String, Color> rowBar = barColors(rNames, rowGroupFile, rowColorFile);
        HashMap<String, Color> colBar = barColors(colNames, colGroupFile, colColorFile);

        // Sizes.
        int cw = Math.max(8, Math.min(40, 600 / Math.max(1, nCol)));
        // 600 pixels are shared out and clamped. 10 columns get 40 px each (60 capped) and 100 get
        // 8 (6 raised); 50 rows get 12 px and 400 rows get 2.
        int ch = Math.max(2, Math.min(24, 600 / Math.max(1, nRow)));
        // Row labels appear only when rows are at least 8 px high, which holds for up to 75 rows.
        boolean rowLabels = ch >= 8;
        double rowLabelW = rowLabels ? maxWidth(rNames) : 0;
        // Column labels are turned by -90, so their text widths set the space below the cells.
        double colLabelH = maxWidth(colNames);
        // Room for a tree and a bar is reserved on the left, or on the top, only when that side
        // has one.
        int left = MARGIN + (rowAxis.layout != null ? TREE_SIZE + GAP : 0) + (rowBar != null ? BAR_SIZE + GAP : 0);
        int top = MARGIN + (colAxis.layout != null ? TREE_SIZE + GAP : 0) + (colBar != null ? BAR_SIZE + GAP : 0);
        int right = left + nCol * cw;
        int bottom = top + nRow * ch;
        // The legend sits after the row labels, whose width is 0 when they are hidden.
        int legendX = (int) (right + GAP + rowLabelW + 20);
        int width = legendX + 80;
        // The height is at least top + 160, so the 100 px legend ramp and its labels fit even with
        // few rows.
        int height = (int) Math.max(bottom + GAP + colLabelH + MARGIN, top + 160);

        JIGSubPanel panel = new JIGSubPanel();
        panel.setPoints(new Point2D[]{new Point2D.Double(0, 0), new Point2D.Double(width, height)});

        // Cells.
        ColorMapperContinous mapper = new ColorMapperContinous();
        ArrayList<Color> anchors = new ArrayList<Color>(List.of(new Color(49, 54, 149), Color.WHITE, new Color(165, 0, 38)));
        mapper.setDefinedColorAnchor(anchors);
        // Only numbers feed the colour mapper and the legend's minimum and maximum; with no
        // numbers at all the legend reads 0.00 to 0.00.
        ArrayList<Double> all = new ArrayList<Double>();
        for (double[] v : values) {
            for (double d : v) {
                if (!Double.isNaN(d)) {
                    all.add(d);
                }
            }
        }
        mapper.setInArr(all);
        mapper.Init();
        for (int i = 0; i < nRow; i++) {
            // i is the display slot and r the data row shown there; columns map the same way
            // through colAxis.order.
            int r = rowAxis.order[i];
            for (int j = 0; j < nCol; j++) {
                double v = values[r][colAxis.order[j]];
                panel.addElement(rect(left + j * cw, top + i * ch, cw, ch, Double.isNaN(v) ? Color.LIGHT_GRAY : mapper.getColorOf(v)), false);
            }
            if (rowLabels) {
                panel.addElement(text(rNames[r], right + GAP, top + (i + 0.5) * ch, 0, new Float[]{0f, 0.5f}), false);
            }
            if (rowBar != null) {
                // barColors gives every name a colour, with white for names that have no group.
                panel.addElement(rect(left - GAP - BAR_SIZE, top + i * ch, BAR_SIZE, ch, rowBar.get(rNames[r])), false);
            }
        }
        for (int j = 0; j < nCol; j++) {
            int c = colAxis.order[j];
            panel.addElement(text(colNames[c], left + (j + 0.5) * cw, bottom + GAP, -90, new Float[]{0f, 0.5f}), false);
            if (colBar != null) {
                panel.addElement(rect(left + j * cw, top - GAP - BAR_SIZE, cw, BAR_SIZE, colBar.get(colNames[c])), false);
            }
        }

        // Trees: the root at the outer side, leaves next to the bar or the cells.
        if (rowAxis.layout != null) {
            // The tree ends GAP pixels before the bar, or before the cells when there is no bar,
            // and reaches TREE_SIZE pixels outwards.
            int treeRight = left - GAP - (rowBar != null ? BAR_SIZE + GAP : 0);
            // For rows the depth runs along x, and the leaf slots run along y, each ch pixels
            // high.
            drawTree(panel, rowAxis.layout, false, treeRight - TREE_SIZE, treeRight, top, ch);
        }
        if (colAxis.layout != null) {
            int treeBottom = top - GAP - (colBar != null ? BAR_SIZE + GAP : 0);
            // For columns the depth runs along y, and the slots run along x, each cw pixels wide.
            drawTree(panel, colAxis.layout, true, treeBottom - TREE_SIZE, treeBottom, left, cw);
        }

        // Legend: a vertical colour ramp from the largest value down to the smallest.
        double min = all.isEmpty() ? 0 : all.stream().mapToDouble(Double::doubleValue).min().getAsDouble();
        double max = all.isEmpty() ? 0 : all.stream().mapToDouble(Double::doubleValue).max().getAsDouble();
        int steps = 50;
        for (int k = 0; k < steps; k++) {
            // Each of the 50 bands is 2 px high and coloured by its midpoint value, so band 0
            // takes max - (max - min) * 0.01.
            double v = max - (max - min) * (k + 0.5) / steps;
            panel.addElement(rect(legendX, top + k * 2, 14, 2, mapper.getColorOf(v)), false);
        }
        panel.addElement(text(format(max), legendX + 18, top, 0, new Float[]{0f, 0.5f}), false);
        panel.addElement(text(format(min), legendX + 18, top + steps * 2, 0, new Float[]{0f, 0.5f}), false);

        JIGBasePanel jigPanel = new JIGBasePanel(width, height);
        jigPanel.addSubPanel(panel);
        return jigPanel;
    }

    /** Display order of one axis, and the layout of its tree (null when there is none). */
    private static final class Axis {
        /**
         * order[i] is the data index shown at slot i; layout holds one row per tree node read from
         * the plot info.
         */
        int[] order;
        double[][] layout;
    }

    /**
     * Starts from file order. Non-blank Newick text wins over clustering. An axis with no tree and
     * fewer than 3 or more than 1000 names keeps file order and draws no tree.
     */
    private Axis axis(String[] names, double[][] values, String nwk) throws IOException {
        Axis axis = new Axis();
        axis.order = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            axis.order[i] = i;
        }
        PhyloTreeMan ptm = new PhyloTreeMan();
        PhyloTreeNode root = null;
        if (nwk != null && !nwk.trim().isEmpty()) {
            root = ptm.build(nwk.trim());
        } else if (names.length >= 3 && names.length <= MAX_CLUSTERED) {
            root = cluster(names, values);
        }
        if (root == null) {
            return axis;
        }
        // Keep only leaves that name a row (or column), each once.
        HashMap<String, Integer> index = new HashMap<String, Integer>();
        // Filling from the end lets the first occurrence of a repeated name keep the index: names
        // a, b, a map a to 0.
        for (int i = names.length - 1; i >= 0; i--) {
            index.put(names[i], i);
        }
        // The tree is pruned in place; if no leaf names a row or column, file order is kept and no
        // tree is drawn.
        if (!keepKnownLeaves(root, index, new HashSet<String>())) {
            return axis;
        }
        // These two calls run after the pruning, which can leave inner nodes with a single child.
        ptm.pruneSingleChildNode(root);
        ptm.filterOneChildNode(root);
        // calcForPlotEignine writes its layout to a file, so a temporary file is used, and the
        // finally block deletes it even when parsing fails.
        File plotInfo = File.createTempFile("TBtools", "heatmapTree");
        try {
            ptm.calcForPlotEignine(root, plotInfo);
            ArrayList<double[]> layout = new ArrayList<double[]>();
            boolean[] used = new boolean[names.length];
            int k = 0;
            try (BufferedReader br = new BufferedReader(new FileReader(plotInfo))) {
                String inLine;
                while ((inLine = br.readLine()) != null) {
                    // Fields used: 1 is the parent index, 2 the node kind, 3 the depth, 4 the leaf
                    // slot and 5 the name. The limit of 6 keeps any tabs inside a name in the last
                    // field.
                    String[] c = inLine.split("\t", 6);
                    layout.add(new double[]{Double.parseDouble(c[1]), Double.parseDouble(c[3]), Double.parseDouble(c[4])});
                    if (c[2].equals("Leaf")) {
                        // Leaves are taken in file order, so the k-th leaf line fills display slot
                        // k.
                        int i = index.get(c.length > 5 ? c[5] : "");
                        axis.order[k++] = i;
                        used[i] = true;
                    }
                }
            }
            // Names the tree does not hold follow in file order.
            for (int i = 0; i < names.length; i++) {
                // Names outside the tree, such as a second "a" or a row the Newick text does not
                // list, follow the tree's leaves. If the plot info lists leaves c, a, b, then
                // names a, b, c, d give order 2, 0, 1, 3.
                if (!used[i]) {
                    axis.order[k++] = i;
                }
            }
            axis.layout = layout.toArray(new double[0][]);
        } finally {
            plotInfo.delete();
        }
        return axis;
    }

    /** Removes leaves whose names are unknown or repeated; false when no leaf is left. */
    private static boolean keepKnownLeaves(PhyloTreeNode node, HashMap<String, Integer> index, HashSet<String> seen) {
        if (node.children == null || node.children.isEmpty()) {
            // seen.add is false for a name already kept, so only the first leaf with each name
            // stays; unknown names never enter seen.
            return index.containsKey(node.nodeName) && seen.add(node.nodeName);
        }
        // Each child's subtree is pruned first. An inner node left with no children reports false,
        // so its own parent drops it too.
        node.children.removeIf(c -> !keepKnownLeaves(c, index, seen));
        return !node.children.isEmpty();
    }

    /** Complete-linkage tree of the rows of values, with branch lengths from the merge heights. */
    private static PhyloTreeNode cluster(String[] names, double[][] values) {
        GetDistanceMapAdvanced gdm = new GetDistanceMapAdvanced();
        // The column names are an array of nulls sized to the row length; the distances skip any
        // position where either value is NaN.
        LinkedHashMap<String, LinkedHashMap<String, Double>> dist = gdm.getDistanceMap(new SimpleDataframe(names, new String[values.length == 0 ? 0 : values[0].length], values));
        // The map is keyed by row name, so repeated names merge into fewer keys, and such an axis
        // keeps file order.
        if (dist.size() != names.length) {
            // Repeated names: the map cannot tell them apart.
            return null;
        }
        HclustAdvanced hc = new HclustAdvanced();
        hc.setUseClusteringMethod(HclustAdvanced.Method.Complete);
        hc.setDistanceMap(dist);
        PhyloTreeNode root = hc.buildDendrogram();
        // HclustAdvanced stores each inner node's merge height in branchLen.
        toBranchLengths(root, root.branchLen);
        root.parent = null;
        return root;
    }

    /**
     * Turns heights into lengths top-down. With the root at 5 and an inner child at 2 that holds a
     * leaf, the child's branch is 3, the leaf's is 2, and the root's own is 0.
     */
    private static void toBranchLengths(PhyloTreeNode node, double parentHeight) {
        double height = node.children == null || node.children.isEmpty() ? 0 : node.branchLen;
        node.branchLen = parentHeight - height;
        if (node.children != null) {
            for (PhyloTreeNode c : node.children) {
                toBranchLengths(c, height);
            }
        }
    }

    /**
     * Tree branches (elbows) in pixels. layout rows: parent index, depth, leaf slot. The depth
     * runs from lo (root) to hi (leaves); slots are cells of size cell starting at start.
     */
    private static void drawTree(JIGSubPanel panel, double[][] layout, boolean vertical, double lo, double hi, double start, double cell) {
        // Depths are scaled by the deepest node; when all depths are 0, every node sits at lo.
        double maxDepth = 0;
        for (double[] n : layout) {
            maxDepth = Math.max(maxDepth, n[1]);
        }
        for (double[] n : layout) {
            // The root has a negative parent index and no branch of its own.
            if (n[0] < 0) {
                continue;
            }
            double[] p = layout[(int) n[0]];
            double pd = lo + (hi - lo) * (maxDepth > 0 ? p[1] / maxDepth : 0);
            double nd = lo + (hi - lo) * (maxDepth > 0 ? n[1] / maxDepth : 0);
            // Positions are slot centres: slot 2, with cells of 10 px starting at 100, lands at
            // 125.
            double ps = start + (p[2] + 0.5) * cell;
            double ns = start + (n[2] + 0.5) * cell;
            // Each branch is an elbow: a segment along the slots at the parent's depth, then a
            // segment along the depth to the child.
            if (vertical) {
                panel.addElement(line(ps, pd, ns, pd), false);
                panel.addElement(line(ns, pd, ns, nd), false);
            } else {
                panel.addElement(line(pd, ps, pd, ns), false);
                panel.addElement(line(pd, ns, nd, ns), false);
            }
        }
    }

    /** Bar colour per name, or null when there is neither a group file nor a colour file. */
    private static HashMap<String, Color> barColors(String[] names, File groupFile, File colorFile) throws IOException {
        if (groupFile == null && colorFile == null) {
            return null;
        }
        LinkedHashMap<String, String> group = new LinkedHashMap<String, String>();
        if (groupFile != null) {
            // Without a group file each name is its own group, so the colour file is keyed by
            // names.
            group = readPairs(groupFile);
        } else {
            for (String n : names) {
                group.put(n, n);
            }
        }
        LinkedHashMap<String, String> colorOf = colorFile == null ? new LinkedHashMap<String, String>() : readPairs(colorFile);
        ArrayList<Color> palette = ColorPalette.selfdefined_26();
        HashMap<String, Color> groupColor = new HashMap<String, Color>();
        HashMap<String, Color> bar = new HashMap<String, Color>();
        for (String n : names) {
            String g = group.get(n);
            if (g == null) {
                bar.put(n, Color.WHITE);
                continue;
            }
            Color c = groupColor.get(g);
            if (c == null) {
                // A group with no colour entry takes the palette colour indexed by the count of
                // groups already coloured, wrapping by modulo: groups X (with an entry) then Y
                // give Y palette index 1. Entries starting with "#" go to Color.decode, and others
                // go to parseRGBString.
                String spec = colorOf.get(g);
                c = spec == null ? palette.get(groupColor.size() % palette.size())
                        : spec.startsWith("#") ? Color.decode(spec) : ColorPalette.parseRGBString(spec);
                groupColor.put(g, c);
            }
            bar.put(n, c);
        }
        return bar;
    }

    private static LinkedHashMap<String, String> readPairs(File file) throws IOException {
        LinkedHashMap<String, String> pairs = new LinkedHashMap<String, String>();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String inLine;
            while ((inLine = br.readLine()) != null) {
                // Lines with fewer than two tab fields are skipped; a repeated key keeps its first
                // position but takes the last value.
                String[] c = inLine.split("\t");
                if (c.length >= 2) {
                    pairs.put(c[0].trim(), c[1].trim());
                }
            }
        }
        return pairs;
    }

    private static double maxWidth(String[] names) {
        double w = 0;
        for (String n : names) {
            w = Math.max(w, LABEL_FONT.getStringBounds(n, FRC).getWidth());
        }
        return w;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark whatever the default locale is; 3.14159 gives
     * "3.14".
     */
    private static String format(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static JIGElement rect(double x, double y, double w, double h, Color fill) {
        JIGElement e = new JIGElement();
        e.setElementType(JIGConstants.ElementType.Rectangle);
        // Callers pass a corner plus a width and height, which become the two corner points.
        e.setPoints(new Point2D[]{new Point2D.Double(x, y), new Point2D.Double(x + w, y + h)});
        e.setFillColor(fill);
        e.setDrawColor(null);
        return e;
    }

    private static JIGElement line(double x0, double y0, double x1, double y1) {
        JIGElement e = new JIGElement();
        e.setElementType(JIGConstants.ElementType.Line);
        e.setPoints(new Point2D[]{new Point2D.Double(x0, y0), new Point2D.Double(x1, y1)});
        e.setDrawColor(Color.BLACK);
        return e;
    }

    private static JIGElement text(String s, double x, double y, float angle, Float[] relPos) {
        JIGElement e = new JIGElement();
        e.setElementType(JIGConstants.ElementType.Text);
        e.setPoints(new Point2D[]{new Point2D.Double(x, y)});
        e.setText(s);
        e.setFont(LABEL_FONT);
        e.setAngle(angle);
        e.setRelativePosArr(relPos);
        e.setDrawColor(Color.BLACK);
        return e;
    }
}
