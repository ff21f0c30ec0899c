/*
 * Lays out a parsed Newick tree with a chosen layout engine and turns it into drawable line,
 * circle and text elements held by a single full-size sub-panel. Loading a file or changing a
 * setting runs the same chain. updateLayout builds an engine for currentLayout and positions the
 * nodes, renderTree clears and refills the sub-panel's element list from those positions, and
 * repaint asks Swing to redraw. Layout has to run before rendering, because the render methods
 * only read node coordinates. Y values are flipped against the panel height as elements are built,
 * and until a tree is loaded paintComponent draws a centred hint instead.
 */
package velranex.engine;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;

import gartero.OtherTools.Scalar;
import gartero.engine.JIGBasePanel;
import gartero.engine.JIGConstants;
import gartero.engine.JIGElement;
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
 * Interactive tree panel built on the GarteRo panel architecture.
 */
public class JIGInteractiveTreePanel extends JIGBasePanel {
    /**
     * Root of the loaded tree; it is null until a file loads and validates, and the layout, render
     * and paint paths all check it first.
     */
    private VelraNexNode treeRoot;
    /**
     * Name matched against the switch in updateLayout; an unrecognised name falls back to the
     * circular layout.
     */
    private String currentLayout = "Circular";
    private TreeLayoutEngine layoutEngine;
    private boolean useCurves = true;
    /**
     * Passed only to the force-directed, N-Body and Equal-Daylight engines; the other layouts are
     * built without it.
     */
    private int iterations = 500;
    /**
     * The only sub-panel; renderTree replaces its whole element list on each call.
     */
    private JIGSubPanel mainTreePanel;
    
    public JIGInteractiveTreePanel(int width, int height) {
        super(width, height);
        
        // Set up main tree panel
        mainTreePanel = new JIGSubPanel();
        // The sub-panel spans from the origin to (width, height), and those corners are set once
        // here from the constructor arguments.
        mainTreePanel.setPoints(new Point2D[]{
            new Point2D.Double(0, 0), new Point2D.Double(width, height)
        });
        // Identity scalars mapping panel coordinates one to one
        mainTreePanel.setPanelScalarX(new Scalar(0, width, 0, width));
        mainTreePanel.setPanelScalarY(new Scalar(0, height, 0, height));
        addSubPanel(mainTreePanel);
        
        setBackground(Color.WHITE);
    }
    
    /**
     * Parses and validates into a local first, so if either call throws, treeRoot keeps the
     * previously shown tree.
     */
    public void loadNewickFile(File f) throws IOException {
        VelraNexNode parsed = NewickParser.parseNewickFile(f);
        NewickParser.validateTree(parsed);
        treeRoot = parsed;
        updateLayout();
        renderTree();
        repaint();
    }
    
    /**
     * Changing the layout re-runs both layout and rendering; passing the current name does
     * nothing.
     */
    public void setLayoutType(String layoutType) {
        if (!layoutType.equals(currentLayout)) {
            currentLayout = layoutType;
            updateLayout();
            renderTree();
            repaint();
        }
    }
    
    /**
     * Curves affect only how branches are drawn, so node positions are kept and only rendering
     * runs again.
     */
    public void setUseCurves(boolean useCurves) {
        if (this.useCurves != useCurves) {
            this.useCurves = useCurves;
            renderTree();
            repaint();
        }
    }
    
    /**
     * Any change re-runs layout, even when the current layout does not use the iteration count.
     */
    public void setIterations(int iterations) {
        if (this.iterations != iterations) {
            this.iterations = iterations;
            updateLayout();
            renderTree();
            repaint();
        }
    }
    
    /**
     * A fresh engine is built on every call, sized from the panel's current width and height with
     * 80 pixels of padding, and it positions treeRoot's nodes.
     */
    private void updateLayout() {
        if (treeRoot == null) return;
        
        int w = getWidth();
        int h = getHeight();
        double padding = 80;
        
        switch (currentLayout) {
            case "Circular":
                layoutEngine = new CircularLayout(w, h, padding);
                break;
            case "Radial":
                layoutEngine = new RadialLayout(w, h, padding);
                break;
            case "Force-Directed":
                layoutEngine = new ForceDirectedLayout(w, h, padding, iterations);
                break;
            case "Equal Angle":
                layoutEngine = new EqualAngleLayout(w, h, padding);
                break;
            case "N-Body":
                layoutEngine = new NBodyLayout(w, h, padding, iterations);
                break;
            case "Equal-Daylight":
                layoutEngine = new EqualDaylightLayout(w, h, padding, iterations);
                break;
            default:
                layoutEngine = new CircularLayout(w, h, padding);
                break;
        }
        
        layoutEngine.layoutTree(treeRoot);
    }
    
    private void renderTree() {
        // Clearing first keeps repeated renders from piling up duplicate elements; the three
        // passes then append branches, node circles and labels in that order.
        if (treeRoot == null || mainTreePanel == null) return;
        
        // Clear existing elements
        mainTreePanel.getElementList().clear();
        
        // Render all elements
        renderBranches(treeRoot);
        renderNodes(treeRoot);
        renderLabels(treeRoot);
    }
    
    /**
     * Walks the tree depth first, emitting one branch from each parent to each child and then
     * recursing into that child.
     */
    private void renderBranches(VelraNexNode node) {
        for (VelraNexNode child : node.getChildren()) {
            double x1 = node.getX();
            double y1 = transformY(node.getY());
            double x2 = child.getX();
            double y2 = transformY(child.getY());
            
            // The force-directed layout always gets straight branches, whatever useCurves says.
            if (useCurves && !currentLayout.equals("Force-Directed")) {
                // Curved branch drawn as multiple line segments
                createSmoothCurve(x1, y1, x2, y2);
            } else {
                // Create a line element
                JIGElement line = new JIGElement();
                line.setPoints(new Point2D[]{
                    new Point2D.Double(x1, y1), new Point2D.Double(x2, y2)
                });
                line.setDrawColor(Color.BLACK);
                line.setDrawStroke(1.0f);
                line.setElementType(JIGConstants.ElementType.Line);
                mainTreePanel.addElement(line);
            }
            
            renderBranches(child);
        }
    }
    
    /**
     * Approximates a quadratic Bezier from (x1,y1) to (x2,y2) whose control point sits off the
     * chord's midpoint, perpendicular to it, by a tenth of the chord length. For (0,0) to (100,0):
     * length 100, control point (50,10), 5 segments, and the point at t=0.5 is (50,5).
     */
    private void createSmoothCurve(double x1, double y1, double x2, double y2) {
        // Create a curved branch using multiple line segments
        double midX = (x1 + x2) / 2;
        double midY = (y1 + y2) / 2;
        
        // Calculate control point for curve
        double dx = x2 - x1;
        double dy = y2 - y1;
        double length = Math.sqrt(dx * dx + dy * dy);
        
        // Branches shorter than 10 pixels get one straight segment instead.
        if (length < 10) {
            // Too short for curve, use straight line
            JIGElement line = new JIGElement();
            line.setPoints(new Point2D[]{
                new Point2D.Double(x1, y1), new Point2D.Double(x2, y2)
            });
            line.setDrawColor(Color.BLACK);
            line.setDrawStroke(1.0f);
            line.setElementType(JIGConstants.ElementType.Line);
            mainTreePanel.addElement(line);
            return;
        }
        
        double controlOffset = length * 0.1;
        // (-dy, dx)/length is the unit normal to the chord, a quarter turn from its direction, so
        // every curve bows to the same side relative to its parent-to-child direction.
        double controlX = midX - dy / length * controlOffset;
        double controlY = midY + dx / length * controlOffset;
        
        // Create curve with multiple segments
        int segments = Math.max(5, (int)(length / 20));
        double prevX = x1, prevY = y1;
        
        // Starting at i=1 with prev at the start point makes each segment join the previous one,
        // and t=1 lands exactly on (x2,y2).
        for (int i = 1; i <= segments; i++) {
            double t = (double)i / segments;
            double t2 = t * t;
            double mt = 1 - t;
            double mt2 = mt * mt;
            
            double x = mt2 * x1 + 2 * mt * t * controlX + t2 * x2;
            double y = mt2 * y1 + 2 * mt * t * controlY + t2 * y2;
            
            JIGElement segment = new JIGElement();
            segment.setPoints(new Point2D[]{
                new Point2D.Double(prevX, prevY), new Point2D.Double(x, y)
            });
            segment.setDrawColor(Color.BLACK);
            segment.setDrawStroke(1.0f);
            segment.setElementType(JIGConstants.ElementType.Line);
            mainTreePanel.addElement(segment);
            
            prevX = x;
            prevY = y;
        }
    }
    
    /**
     * Adds one circle per node in pre-order. Leaves get a 6 pixel blue box around their point, and
     * internal nodes get a 4 pixel red one.
     */
    private void renderNodes(VelraNexNode node) {
        double x = node.getX();
        double y = transformY(node.getY());
        
        // Create node element
        JIGElement nodeElement = new JIGElement();
        
        if (node.isLeaf()) {
            // Leaf node - blue circle
            nodeElement.setPoints(new Point2D[]{
                new Point2D.Double(x - 3, y - 3),
                new Point2D.Double(x + 3, y + 3)
            });
            nodeElement.setDrawColor(Color.BLUE);
            nodeElement.setFillColor(Color.BLUE);
            nodeElement.setDrawStroke(2.0f);
            nodeElement.setElementType(JIGConstants.ElementType.Circle);
        } else {
            // Internal node - red circle
            nodeElement.setPoints(new Point2D[]{
                new Point2D.Double(x - 2, y - 2),
                new Point2D.Double(x + 2, y + 2)
            });
            nodeElement.setDrawColor(Color.RED);
            nodeElement.setFillColor(Color.RED);
            nodeElement.setDrawStroke(1.5f);
            nodeElement.setElementType(JIGConstants.ElementType.Circle);
        }
        mainTreePanel.addElement(nodeElement);
        
        // Render children
        for (VelraNexNode child : node.getChildren()) {
            renderNodes(child);
        }
    }
    
    /**
     * Leaf names go 8 pixels right and 3 down of the node, and leaves with an empty name get no
     * text. Group labels are checked on every node, leaf or internal, and sit 15 left and 8 up.
     */
    private void renderLabels(VelraNexNode node) {
        if (node.isLeaf() && !node.getName().isEmpty()) {
            double x = node.getX() + 8;
            double y = transformY(node.getY()) + 3;
            
            JIGElement label = new JIGElement();
            label.setPoints(new Point2D[]{
                new Point2D.Double(x, y)
            });
            label.setDrawColor(Color.BLACK);
            label.setText(node.getName());
            label.setFont(new Font("SansSerif", Font.PLAIN, 10));
            label.setElementType(JIGConstants.ElementType.Text);
            mainTreePanel.addElement(label);
        }
        
        // Render group label if present
        if (!node.getGroupLabel().isEmpty()) {
            double x = node.getX() - 15;
            double y = transformY(node.getY()) - 8;
            
            JIGElement groupLabel = new JIGElement();
            groupLabel.setPoints(new Point2D[]{
                new Point2D.Double(x, y)
            });
            groupLabel.setDrawColor(Color.GRAY);
            groupLabel.setText(node.getGroupLabel());
            groupLabel.setFont(new Font("SansSerif", Font.PLAIN, 8));
            groupLabel.setElementType(JIGConstants.ElementType.Text);
            mainTreePanel.addElement(groupLabel);
        }
        
        for (VelraNexNode child : node.getChildren()) {
            renderLabels(child);
        }
    }
    
    /**
     * Mirrors y about the panel height: with a height of 600, a layout y of 100 becomes 500.
     */
    private double transformY(double y) {
        // Flip Y coordinate to match our layout engine's coordinate system
        return getHeight() - y;
    }
    
    @Override
    public void paintComponent(Graphics g) {
        // The superclass paint runs first in every case; the hint below is drawn only when no tree
        // is loaded.
        super.paintComponent(g);
        
        if (treeRoot == null) {
            // Draw placeholder message
            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setColor(Color.GRAY);
            String message = "Load a Newick file to display the tree (with GarteRo interaction)";
            FontMetrics fm = g2d.getFontMetrics();
            // Centres the text horizontally: a width of 800 and a text width of 400 give x=200,
            // while y is the baseline at mid-height.
            int x = (getWidth() - fm.stringWidth(message)) / 2;
            int y = getHeight() / 2;
            g2d.drawString(message, x, y);
        }
    }
    
    /**
     * True once a file has loaded and validated.
     */
    public boolean hasTree() {
        return treeRoot != null;
    }
}
