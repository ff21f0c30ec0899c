/*
 * Reads the layout rows into parallel arrays indexed by row and measures the widest leaf name. It
 * grows the base panel when 14 px per leaf plus the margins will not fit. It then builds one
 * sub-panel whose x and y scalars come from the tree ranges and the pixel bounds. Each edge adds
 * two line elements and each leaf a text element; inner-node names are added only when branch
 * labels are on.
 */
package brasalor.bioDoer.GarteRoToolkit.newickParser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import gartero.OtherTools.Scalar;
import gartero.engine.JIGBasePanel;
import gartero.engine.JIGConstants;
import gartero.engine.JIGElement;
import gartero.engine.JIGSubPanel;

/**
 * Draws the layout file written by PhyloTreeMan.calcForPlotEignine as a rectangular tree: root on
 * the left, leaf names on the right. The sub-panel fills the base panel (which grows in height
 * for many leaves); callers may move or resize it afterwards through getPoints().
 */
public class PhyloTreeView {

    private static final int MARGIN = 20;
    private static final int MIN_ROW = 14;
    private static final Font LEAF_FONT = new Font("SansSerif", Font.PLAIN, 12);
    private static final Font BRANCH_FONT = new Font("SansSerif", Font.PLAIN, 10);

    private boolean showBranchLabel;

    public PhyloTreeView() {
    }

    /** Shows the names of inner nodes next to them. */
    public void setShowBranchLabel(boolean showBranchLabel) {
        this.showBranchLabel = showBranchLabel;
    }

    public JIGSubPanel showTree(File plotInfo, JIGBasePanel jigPanel) throws IOException {
        ArrayList<String[]> rows = new ArrayList<String[]>();
        try (BufferedReader br = new BufferedReader(new FileReader(plotInfo))) {
            String inLine;
            while ((inLine = br.readLine()) != null) {
                if (!inLine.isEmpty()) {
                    // The limit of 6 keeps the name column whole even if it holds further tabs; a
                    // row with fewer than five columns fails when its columns are read below.
                    rows.add(inLine.split("\t", 6));
                }
            }
        }
        int n = rows.size();
        int[] parent = new int[n];
        double[] x = new double[n];
        double[] y = new double[n];
        String[] name = new String[n];
        boolean[] leaf = new boolean[n];
        double maxX = 0;
        int leaves = 0;
        double labelW = 0;
        // Names are measured without a Graphics object, so a render context with identity
        // transform, antialiasing and fractional metrics is built here.
        FontRenderContext frc = new FontRenderContext(null, true, true);
        for (int i = 0; i < n; i++) {
            String[] r = rows.get(i);
            parent[i] = Integer.parseInt(r[1]);
            leaf[i] = r[2].equals("Leaf");
            x[i] = Double.parseDouble(r[3]);
            y[i] = Double.parseDouble(r[4]);
            name[i] = r.length > 5 ? r[5] : "";
            maxX = Math.max(maxX, x[i]);
            if (leaf[i]) {
                leaves++;
                labelW = Math.max(labelW, LEAF_FONT.getStringBounds(name[i], frc).getWidth());
            }
        }

        Dimension size = jigPanel.getPreferredSize();
        int width = Math.max(size.width, 300);
        // The height never shrinks and needs 14 px per leaf plus both margins, so 100 leaves need
        // 1440 px, taller than the 600 px panel the tree window creates.
        int height = Math.max(size.height, leaves * MIN_ROW + 2 * MARGIN);
        if (height != size.height || width != size.width) {
            jigPanel.setPreferredSize(new Dimension(width, height));
            jigPanel.setSize(width, height);
        }
        // Room for the root's name left of the root.
        double left = MARGIN + (showBranchLabel && n > 0 && !leaf[0] ? BRANCH_FONT.getStringBounds(name[0], frc).getWidth() : 0);
        double top = MARGIN, right = width - MARGIN, bottom = height - MARGIN;
        // Tree tips stop short of the right edge by the widest leaf name plus 8 px, but the tree
        // keeps at least 50 px: width 800 and labelW 120 give 780 - 128 = 652.
        double treeRight = Math.max(left + 50, right - labelW - 8);

        JIGSubPanel panel = new JIGSubPanel();
        panel.setPoints(new Point2D[]{new Point2D.Double(MARGIN, top), new Point2D.Double(right, bottom)});
        // A tree whose x values are all 0, such as a single node, gets the range 0..1 so the
        // scalar does not span an empty interval.
        Scalar sx = new Scalar(0, maxX > 0 ? maxX : 1, left, treeRight);
        // Half a slot is added above the first leaf and below the last: 3 leaves span -0.5..2.5,
        // so each leaf sits in the middle of its slot.
        Scalar sy = new Scalar(-0.5, Math.max(leaves, 1) - 0.5, top, bottom);
        panel.setPanelScalarX(sx);
        panel.setPanelScalarY(sy);

        for (int i = 0; i < n; i++) {
            int p = parent[i];
            if (p >= 0) {
                // Each edge is an elbow: a vertical segment at the parent's x from the parent's y
                // to the child's y, then a horizontal one out to the child. These points are in
                // tree units, while text points below are converted with getScale first.
                panel.addElement(line(x[p], y[p], x[p], y[i]));
                panel.addElement(line(x[p], y[i], x[i], y[i]));
            }
            if (leaf[i]) {
                // Leaf names start 4 px right of the tip; inner-node names are placed 2 px left of
                // and above their node.
                panel.addElement(text(name[i], LEAF_FONT, sx.getScale(x[i]) + 4, sy.getScale(y[i]), new Float[]{0f, 0.5f}), false);
            } else if (showBranchLabel && !name[i].isEmpty()) {
                panel.addElement(text(name[i], BRANCH_FONT, sx.getScale(x[i]) - 2, sy.getScale(y[i]) - 2, new Float[]{-1f, 0f}), false);
            }
        }
        return panel;
    }

    private static JIGElement line(double x0, double y0, double x1, double y1) {
        JIGElement e = new JIGElement();
        e.setElementType(JIGConstants.ElementType.Line);
        e.setPoints(new Point2D[]{new Point2D.Double(x0, y0), new Point2D.Double(x1, y1)});
        e.setDrawColor(Color.BLACK);
        e.setDrawStroke(1.2f);
        return e;
    }

    private static JIGElement text(String s, Font font, double px, double py, Float[] relPos) {
        JIGElement e = new JIGElement();
        e.setElementType(JIGConstants.ElementType.Text);
        e.setPoints(new Point2D[]{new Point2D.Double(px, py)});
        e.setText(s);
        e.setFont(font);
        e.setRelativePosArr(relPos);
        e.setDrawColor(Color.BLACK);
        return e;
    }
}
