package velranex.engine;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.File;
import java.io.IOException;

import javax.swing.JPanel;

import gartero.engine.JIGSubPanel;

import velranex.layout.CircularLayout;
import velranex.layout.EqualAngleLayout;
import velranex.layout.EqualDaylightLayout;
import velranex.layout.ForceDirectedLayout;
import velranex.layout.NBodyLayout;
import velranex.layout.RadialLayout;
import velranex.layout.TreeLayoutEngine;
import velranex.parser.NewickParser;
import velranex.parser.VelraNexNode;

/**
 * Interactive panel that renders and manages an unrooted tree visualization.
 * Supports dynamic layout changes and customization of visual properties.
 */
public class InteractiveTreePanel extends JPanel {
    
    /**
     * scaleFactor always stays within [0.1, 5.0]. Any currentLayout name not matched in
     * updateLayout is laid out as Circular.
     */
    private VelraNexNode treeRoot;
    private String currentLayout;
    private TreeLayoutEngine layoutEngine;
    private boolean useCurves;
    private int iterations;
    private JIGSubPanel mainTreePanel;
    private double scaleFactor = 1.0;
    
    /**
     * Creates a new interactive tree panel.
     * 
     * @param width panel width
     * @param height panel height
     */
    public InteractiveTreePanel(int width, int height) {
        setPreferredSize(new Dimension(width, height));
        setBackground(Color.WHITE);
        
        // Default settings
        currentLayout = "Circular";
        useCurves = true;
        iterations = 500;
        
        // Add mouse wheel listener for zooming
        addMouseWheelListener(e -> {
            // The wheel zooms only while Ctrl is held. One notch in and one out give 1.1 × 0.9 =
            // 0.99, so they do not cancel exactly.
            if (e.isControlDown()) {
                // Zoom in/out
                double factor = e.getWheelRotation() < 0 ? 1.1 : 0.9;
                scaleView(factor);
            }
        });
    }
    
    /**
     * Scales the view by the given factor.
     * 
     * @param factor scale factor
     */
    private void scaleView(double factor) {
        // Each zoom step reruns the whole layout, so the iterative layouts
        // repeat all their iterations per notch.
        scaleFactor *= factor;
        
        // Limit scale factor
        scaleFactor = Math.max(0.1, Math.min(5.0, scaleFactor));
        
        if (treeRoot != null) {
            updateLayout();
            repaint();
        }
    }
    
    /**
     * Loads a Newick format file and displays the tree.
     * 
     * @param file Newick format file
     * @throws IOException if file reading fails
     */
    public void loadNewickFile(File file) throws IOException {
        VelraNexNode parsed = NewickParser.parseNewickFile(file);
        NewickParser.validateTree(parsed);
        treeRoot = parsed;
        updateLayout();
        repaint();
    }
    
    /**
     * Sets the layout type.
     * 
     * @param layoutType layout type ("Circular", "Radial", "Force-Directed", "Equal Angle", "N-Body", "Equal-Daylight")
     */
    public void setLayoutType(String layoutType) {
        // Only a change of name triggers a relayout. A name outside the listed set is stored as
        // given and drawn as Circular.
        if (!layoutType.equals(currentLayout)) {
            currentLayout = layoutType;
            updateLayout();
            repaint();
        }
    }
    
    /**
     * Sets whether to use curved branches.
     * 
     * @param useCurves true for curved branches
     */
    public void setUseCurves(boolean useCurves) {
        // Curves affect drawing only, so no relayout is needed.
        if (this.useCurves != useCurves) {
            this.useCurves = useCurves;
            repaint();
        }
    }
    
    /**
     * Sets the number of iterations for the iterative layouts.
     * 
     * @param iterations number of iterations
     */
    public void setIterations(int iterations) {
        // Only Force-Directed, N-Body and Equal-Daylight use iterations, but any change here
        // reruns the current layout.
        if (this.iterations != iterations) {
            this.iterations = iterations;
            updateLayout();
            repaint();
        }
    }
    
    /**
     * Updates the tree layout using the current layout engine.
     */
    private void updateLayout() {
        if (treeRoot == null) return;
        
        // Calculate effective dimensions; zoom is applied when rendering
        int effectiveWidth = getPreferredSize().width;
        int effectiveHeight = getPreferredSize().height;
        
        // Create layout engine based on selected layout with unscaled dimensions
        double margin = 80;
        
        // A new engine is built on every call; none is reused between layouts.
        switch (currentLayout) {
            case "Circular":
                layoutEngine = new CircularLayout(effectiveWidth, effectiveHeight, margin);
                break;
            case "Radial":
                layoutEngine = new RadialLayout(effectiveWidth, effectiveHeight, margin);
                break;
            case "Force-Directed":
                layoutEngine = new ForceDirectedLayout(effectiveWidth, effectiveHeight, margin, iterations);
                break;
            case "Equal Angle":
                layoutEngine = new EqualAngleLayout(effectiveWidth, effectiveHeight, margin);
                break;
            case "N-Body":
                layoutEngine = new NBodyLayout(effectiveWidth, effectiveHeight, margin, iterations);
                break;
            case "Equal-Daylight":
                layoutEngine = new EqualDaylightLayout(effectiveWidth, effectiveHeight, margin, iterations);
                break;
            default:
                layoutEngine = new CircularLayout(effectiveWidth, effectiveHeight, margin);
                break;
        }
        
        // Apply layout to the tree
        layoutEngine.layoutTree(treeRoot);
    }
    
    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        
        if (treeRoot == null) {
            // Display placeholder text
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(Color.GRAY);
            String message = "Load a Newick file to display the tree";
            FontMetrics fm = g2.getFontMetrics();
            // This centres the text horizontally, with its baseline at mid-height.
            int x = (getWidth() - fm.stringWidth(message)) / 2;
            int y = getHeight() / 2;
            g2.drawString(message, x, y);
            return;
        }
        
        // Draw the tree
        Graphics2D g2 = (Graphics2D) g;
        
        // Enable anti-aliasing for smoother rendering
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        
        // Draw the tree with no additional translation - let coordinates handle positioning
        renderTree(g2);
    }
    
    /**
     * Renders the tree on the given graphics context.
     * 
     * @param g graphics context
     */
    private void renderTree(Graphics2D g) {
        // Set up default properties
        g.setColor(Color.BLACK);
        // Branches are drawn before nodes, so the dots cover branch ends, and labels go last so
        // they sit on top.
        g.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        
        // Draw branches
        renderBranches(g, treeRoot);
        
        // Draw nodes
        renderNodes(g, treeRoot);
        
        // Draw labels
        renderLabels(g, treeRoot);
    }
    
    /**
     * Renders the branches of the tree recursively.
     * 
     * @param g graphics context
     * @param node current node
     */
    private void renderBranches(Graphics2D g, VelraNexNode node) {
        for (VelraNexNode child : node.getChildren()) {
            // Get positions
            double x1 = node.getX() * scaleFactor;
            double y1 = transformY(node.getY() * scaleFactor);
            double x2 = child.getX() * scaleFactor;
            double y2 = transformY(child.getY() * scaleFactor);
            
            // Draw branch
            if (useCurves && !currentLayout.equals("Force-Directed")) {
                drawSmoothCurve(g, x1, y1, x2, y2);
            } else {
                g.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
            }
            
            // Recursively draw branches of children
            renderBranches(g, child);
        }
    }
    
    /**
     * Draws a smooth curve between two points.
     * 
     * @param g graphics context
     * @param x1 start x
     * @param y1 start y
     * @param x2 end x
     * @param y2 end y
     */
    private void drawSmoothCurve(Graphics2D g, double x1, double y1, double x2, double y2) {
        double midX = (x1 + x2) / 2;
        double midY = (y1 + y2) / 2;
        
        // Calculate the perpendicular offset for control point
        double dx = x2 - x1;
        double dy = y2 - y1;
        double length = Math.sqrt(dx * dx + dy * dy);
        
        // If points are very close, just draw a line
        if (length < 10) {
            g.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
            return;
        }
        
        // Create a slight curve by offsetting the control point
        double offsetLen = length * 0.1; // 10% of the distance
        // The offset is perpendicular to the segment and 10% of its length. For example,
        // (0,0)→(100,0) puts the control point at (50,10).
        double offsetX = -dy / length * offsetLen;
        double offsetY = dx / length * offsetLen;
        
        double controlX = midX + offsetX;
        double controlY = midY + offsetY;
        
        // Draw quadratic curve approximation using line segments
        int steps = Math.max(5, (int) (length / 10));
        double[] xPoints = new double[steps + 1];
        double[] yPoints = new double[steps + 1];
        
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            double u = 1 - t;
            
            // This is the quadratic Bézier point at parameter t, with control point (controlX,
            // controlY).
            double x = u * u * x1 + 2 * u * t * controlX + t * t * x2;
            double y = u * u * y1 + 2 * u * t * controlY + t * t * y2;
            
            xPoints[i] = x;
            yPoints[i] = y;
        }
        
        // Draw the curve as connected line segments
        for (int i = 0; i < steps; i++) {
            g.drawLine((int) xPoints[i], (int) yPoints[i], 
                      (int) xPoints[i + 1], (int) yPoints[i + 1]);
        }
    }
    
    /**
     * Renders the nodes of the tree recursively.
     * 
     * @param g graphics context
     * @param node current node
     */
    private void renderNodes(Graphics2D g, VelraNexNode node) {
        // Get position
        double x = node.getX() * scaleFactor;
        double y = transformY(node.getY() * scaleFactor);
        
        // Draw node
        if (node.isLeaf()) {
            // Draw leaf as blue circle
            g.setColor(Color.BLUE);
            // Leaf dots are 6 px and internal dots 4 px, both centred on the node.
            g.fillOval((int) x - 3, (int) y - 3, 6, 6);
        } else {
            // Draw internal node
            g.setColor(Color.RED);
            g.fillOval((int) x - 2, (int) y - 2, 4, 4);
        }
        
        // Recursively draw nodes of children
        for (VelraNexNode child : node.getChildren()) {
            renderNodes(g, child);
        }
    }
    
    /**
     * Renders the labels of the tree recursively.
     * 
     * @param g graphics context
     * @param node current node
     */
    private void renderLabels(Graphics2D g, VelraNexNode node) {
        // Draw leaf node name
        g.setColor(Color.BLACK);
        // Colour and font are reset for every node because a group label leaves them gray and
        // smaller. At scale 0.1, the leaf font is 1 and the group font truncates to 0.
        g.setFont(new Font("SansSerif", Font.PLAIN, (int) (10 * scaleFactor)));
        
        if (node.isLeaf() && !node.getName().isEmpty()) {
            // Position relative to node with small offset
            double labelX = (node.getX() + 5) * scaleFactor; // 5px right offset
            double labelY = transformY(node.getY() * scaleFactor) + 3; // 3px down offset
            
            g.drawString(node.getName(), (int) labelX, (int) labelY);
        }
        
        // Draw group label if available
        if (!node.getGroupLabel().isEmpty()) {
            // Position relative to node with offset
            double groupX = (node.getX() - 15) * scaleFactor; // 15px left offset
            double groupY = transformY(node.getY() * scaleFactor) - 8; // 8px up offset
            
            g.setColor(Color.GRAY);
            g.setFont(new Font("SansSerif", Font.PLAIN, (int) (8 * scaleFactor)));
            
            g.drawString(node.getGroupLabel(), (int) groupX, (int) groupY);
        }
        
        // Recursively draw labels of children
        for (VelraNexNode child : node.getChildren()) {
            renderLabels(g, child);
        }
    }
    
    /**
     * Flips a y coordinate (increasing upward) into screen space,
     * where y increases downward.
     * 
     * @param y y coordinate with y increasing upward
     * @return y coordinate in screen space
     */
    private double transformY(double y) {
        // This flips against the current component height, so resizing moves the drawing
        // vertically without a relayout.
        return getHeight() - y;
    }
    
    /**
     * Returns whether a tree is loaded.
     * 
     * @return true if a tree is loaded
     */
    public boolean hasTree() {
        return treeRoot != null;
    }
}
