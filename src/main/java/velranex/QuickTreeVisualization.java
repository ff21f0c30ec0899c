/*
 * Reads a Newick tree from a file, runs one of six layout engines to give its nodes coordinates,
 * and turns the positioned tree into JIGplot line, circle and text elements on a 1200 by 900 sub
 * panel shown through JIGUtils.quickShow. main parses and validates the tree once, then builds and
 * shows one panel per layout name in turn; showSingleLayout does the same for one file and one
 * layout. Building a panel always lays the tree out first. It then walks the tree three times by
 * depth-first recursion, adding branches, then node markers, then labels, each pass reading the x
 * and y stored on the shared nodes.
 */
package velranex;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.io.File;

import gartero.OtherTools.JIGUtils;
import gartero.engine.JIGConstants;
import gartero.engine.JIGElement;
import gartero.engine.JIGSubPanel;

import velranex.parser.NewickParser;
import velranex.parser.VelraNexNode;

/**
 * 基于JIGplot.OtherTools.JIGUtils.quickShow的无根树可视化
 * 利用现有的高效渲染基础设施
 */
public class QuickTreeVisualization {
    
    public static void main(String[] args) {
        System.out.println("=== GarteRo QuickShow 无根树快速可视化 ===");
        
        // 读取解析madpointTree.nwk测试
        File testFile = new File("madpointTree.nwk");
        // The demo stops before any parsing when the file is absent from the working directory.
        if (!testFile.exists()) {
            System.err.println("错误：找不到测试文件 madpointTree.nwk");
            return;
        }
        
        try {
            // 解析树结构
            VelraNexNode treeRoot = NewickParser.parseNewickFile(testFile);
            // Validation runs before any layout, so a tree it rejects throws into the catch below
            // and no window opens.
            NewickParser.validateTree(treeRoot);
            System.out.println("✓ Newick文件解析成功");
            System.out.println("  叶子节点数量: " + treeRoot.getLeaves().size());
            
            // 依次显示6种布局算法
            demonstrateAllLayouts(treeRoot, testFile.getName());
            
        } catch (Exception e) {
            // Parse and validation failures end the whole demo here; a failure while building one
            // layout's panel is caught inside createTreeVisualization instead.
            System.err.println("✗ 处理失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 演示所有6种布局算法
     */
    private static void demonstrateAllLayouts(VelraNexNode treeRoot, String mad) {
        System.out.println("\n开始演示所有布局算法...");
        
        // These names must match the switch cases in createTreeVisualization exactly; any other
        // spelling falls through to the circular layout.
        String[] layoutNames = {
            "Circular",
            "Radial", 
            "Equal Angle",
            "Force-Directed",
            "N-Body",
            "Equal-Daylight"
        };
        
        for (String layoutName : layoutNames) {
            System.out.println("\n" + layoutName + " 布局:");
            
            // 创建可视化面板
            System.out.println("  创建可视化面板...");
            // The same tree object is passed for every layout, and rendering reads positions
            // straight from its nodes after layoutTree, so each panel shows the coordinates of the
            // layout just run.
            JIGSubPanel panel = createTreeVisualization(treeRoot, layoutName, mad);
            
            // A null panel means layout or rendering threw; the error was already printed, and
            // this layout is skipped with no window and no delay.
            if (panel != null) {               
                // 使用JIGUtils.quickShow显示交互窗口
                System.out.println("  ✓ 启动 JIGUtils.quickShow 交互窗口");
                System.out.println("    - 支持鼠标滚轮缩放");
                System.out.println("    - 支持鼠标拖拽平移");
                System.out.println("    - 支持JIGplot所有原生交互功能");
                
                JIGUtils.quickShow(new JIGSubPanel[]{panel});
                
                System.out.println("  提示：关闭窗口后将显示下一个布局算法");
                
                // 短暂延迟让窗口完全初始化
                try {
                    // A one-second pause follows each quickShow call before the next layout is
                    // built.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag keeps the interruption visible to the thread;
                    // the loop still goes on with the remaining layouts.
                    Thread.currentThread().interrupt();
                }
            }
        }
        
        System.out.println("\n=== 演示完成 ===");
        System.out.println("所有6种布局算法都已展示完毕");
        System.out.println("优势:");
        System.out.println("- 使用JIGUtils.quickShow，代码简洁");
        System.out.println("- 自动获得JIGplot原生交互功能");
        System.out.println("- 布局算法经过数值稳定性优化");
        System.out.println("- 支持直线和平滑曲线渲染");
    }
    
    /**
     * 创建树可视化面板
     */
    private static JIGSubPanel createTreeVisualization(VelraNexNode treeRoot, String layoutName, String mad) {
        try {
            // 创建子面板
            JIGSubPanel subPanel = new JIGSubPanel();
            // The same size and padding go to the panel bounds and to every layout engine, so
            // these values must stay in step for nodes to land inside the panel.
            double panelWidth = 1200.0;
            double panelHeight = 900.0;
            double padding = 80.0;
            
            // 设置子面板边界
            Point2D[] points = new Point2D[]{
                new Point2D.Double(0, 0),
                new Point2D.Double(panelWidth, panelHeight)
            };
            // The two points are opposite corners of the panel, from the origin to width by
            // height.
            subPanel.setPoints(points);
            
            // 设置坐标范围
            subPanel.setPanelScalarX(new gartero.OtherTools.Scalar(0, panelWidth, 0, panelWidth));
            subPanel.setPanelScalarY(new gartero.OtherTools.Scalar(0, panelHeight, 0, panelHeight));
            
            // 应用布局算法
            velranex.layout.TreeLayoutEngine layoutEngine;
            // Unknown names reach the default branch and get the circular layout; the three
            // iterative layouts take one extra constructor argument after the padding.
            switch (layoutName) {
                case "Circular":
                    layoutEngine = new velranex.layout.CircularLayout(panelWidth, panelHeight, padding);
                    break;
                case "Radial":
                    layoutEngine = new velranex.layout.RadialLayout(panelWidth, panelHeight, padding);
                    break;
                case "Force-Directed":
                    layoutEngine = new velranex.layout.ForceDirectedLayout(panelWidth, panelHeight, padding, 500);
                    break;
                case "Equal Angle":
                    layoutEngine = new velranex.layout.EqualAngleLayout(panelWidth, panelHeight, padding);
                    break;
                case "N-Body":
                    layoutEngine = new velranex.layout.NBodyLayout(panelWidth, panelHeight, padding, 300);
                    break;
                case "Equal-Daylight":
                    layoutEngine = new velranex.layout.EqualDaylightLayout(panelWidth, panelHeight, padding, 400);
                    break;
                default:
                    layoutEngine = new velranex.layout.CircularLayout(panelWidth, panelHeight, padding);
                    break;
            }
            
            // 执行布局
            layoutEngine.layoutTree(treeRoot);
            
            // 创建树形可视化元素
            renderTreeToPanel(subPanel, treeRoot, true); // 使用平滑曲线
            
            return subPanel;
            
        } catch (Exception e) {
            System.err.println("  ✗ 创建 " + layoutName + " 布局失败: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * 将树结构渲染到面板
     */
    private static void renderTreeToPanel(JIGSubPanel panel, VelraNexNode root, boolean smoothBranches) {
        // Branches are added first, node markers next and labels last, so markers and text come
        // after the lines in the panel's element list.
        renderBranches(panel, root, smoothBranches);
        renderNodes(panel, root);
        renderLabels(panel, root);
    }
    
    /**
     * 渲染分支
     */
    private static void renderBranches(JIGSubPanel panel, VelraNexNode node, boolean smoothBranches) {
        // Each edge runs from the parent's position to the child's and is added before descending
        // into that child, so every edge is added once; a leaf has no children and ends the
        // recursion.
        for (VelraNexNode child : node.getChildren()) {
            double x0 = node.getX(), y0 = node.getY();
            double x1 = child.getX(), y1 = child.getY();
            
            // 创建分支
            if (smoothBranches) {
                createSmoothBranch(panel, x0, y0, x1, y1);
            } else {
                // 直线分支
                JIGElement branch = new JIGElement();
                branch.setPoints(new Point2D[]{
                    new Point2D.Double(x0, y0),
                    new Point2D.Double(x1, y1)
                });
                
                branch.setDrawColor(Color.BLACK);
                branch.setDrawStroke(1.0f);
                branch.setElementType(JIGConstants.ElementType.Line);
                panel.addElement(branch, true);
            }
            
            // 递归渲染子分支
            renderBranches(panel, child, smoothBranches);
        }
    }
    
    /**
     * 创建平滑分支
     */
    private static void createSmoothBranch(JIGSubPanel panel, double x0, double y0, double x1, double y1) {
        double dx = x1 - x0, dy = y1 - y0;
        double distance = Math.sqrt(dx * dx + dy * dy);
        
        // Edges shorter than 15 units get a single straight line, which also avoids dividing by a
        // zero distance when parent and child share a position.
        if (distance < 15) {
            // 短距离用直线
            JIGElement branch = new JIGElement();
            branch.setPoints(new Point2D[]{
                new Point2D.Double(x0, y0),
                new Point2D.Double(x1, y1)
            });
            
            branch.setDrawColor(Color.BLACK);
            branch.setDrawStroke(1.0f);
            branch.setElementType(JIGConstants.ElementType.Line);
            panel.addElement(branch, true);
        } else {
            // 长距离用贝塞尔曲线
            double midX = (x0 + x1) / 2;
            double midY = (y0 + y1) / 2;
            // Unit vector perpendicular to the edge: the parent-to-child direction turned a
            // quarter turn.
            double perpX = -dy / distance;
            double perpY = dx / distance;
            
            // The control point sits beside the midpoint at 15 percent of the edge length; an edge
            // of length 100 bends toward a point 15 units off the straight line, always on the
            // same side relative to the parent-to-child direction.
            double curvature = 0.15;
            double controlX = midX + perpX * distance * curvature;
            double controlY = midY + perpY * distance * curvature;
            
            // 实现贝塞尔曲线
            int segments = Math.max(6, (int)(distance / 25));
            double prevX = x0, prevY = y0;
            
            // t runs from 1/segments up to exactly 1 on the quadratic Bezier curve; at t = 1 the
            // point equals x1, y1, so the last segment ends on the child.
            for (int i = 1; i <= segments; i++) {
                double t = (double)i / segments;
                double currentX = (1-t) * (1-t) * x0 + 2 * (1-t) * t * controlX + t * t * x1;
                double currentY = (1-t) * (1-t) * y0 + 2 * (1-t) * t * controlY + t * t * y1;
                
                JIGElement segment = new JIGElement();
                segment.setPoints(new Point2D[]{
                    new Point2D.Double(prevX, prevY),
                    new Point2D.Double(currentX, currentY)
                });
                
                segment.setDrawColor(Color.BLACK);
                segment.setDrawStroke(1.0f);
                segment.setElementType(JIGConstants.ElementType.Line);
                panel.addElement(segment, true);
                
                // Each segment starts where the previous one ended, so the pieces form one
                // unbroken curve.
                prevX = currentX;
                prevY = currentY;
            }
        }
    }
    
    /**
     * 渲染节点
     */
    private static void renderNodes(JIGSubPanel panel, VelraNexNode node) {
        double x = node.getX(), y = node.getY();
        
        JIGElement nodeElement = new JIGElement();
        
        // Leaves get a blue 6 by 6 circle and internal nodes a smaller red 4 by 4 one, each
        // centred on the node by placing the corners at minus and plus half the size.
        if (node.isLeaf()) {
            // 叶子节点
            nodeElement.setPoints(new Point2D[]{
                new Point2D.Double(x - 3, y - 3),
                new Point2D.Double(x + 3, y + 3)
            });
            
            nodeElement.setDrawColor(Color.BLUE);
            nodeElement.setFillColor(Color.BLUE);
            nodeElement.setDrawStroke(2.0f);
        } else {
            // 内部节点
            nodeElement.setPoints(new Point2D[]{
                new Point2D.Double(x - 2, y - 2),
                new Point2D.Double(x + 2, y + 2)
            });
            
            nodeElement.setDrawColor(Color.RED);
            nodeElement.setFillColor(Color.RED);
            nodeElement.setDrawStroke(1.5f);
        }
        
        nodeElement.setElementType(JIGConstants.ElementType.Circle);
        panel.addElement(nodeElement, true);
        
        // 递归渲染子节点
        for (VelraNexNode child : node.getChildren()) {
            renderNodes(panel, child);
        }
    }
    
    /**
     * 渲染标签
     */
    private static void renderLabels(JIGSubPanel panel, VelraNexNode node) {
        // Only leaves with a non-empty name get a text label, offset by +8 in x and +3 in y from
        // the node.
        if (node.isLeaf() && !node.getName().isEmpty()) {
            double labelX = node.getX() + 8;
            double labelY = node.getY() + 3;
            
            JIGElement labelElement = new JIGElement();
            labelElement.setPoints(new Point2D[]{new Point2D.Double(labelX, labelY)});
            labelElement.setDrawColor(Color.BLACK);
            
            labelElement.setText(node.getName());
            labelElement.setFont(new Font("SansSerif", Font.PLAIN, 10));
            
            labelElement.setElementType(JIGConstants.ElementType.Text);
            panel.addElement(labelElement, true);
        }
        
        // 显示分组标签
        if (!node.getGroupLabel().isEmpty()) {
            double groupX = node.getX() - 12;
            double groupY = node.getY() - 6;
            
            JIGElement groupElement = new JIGElement();
            groupElement.setPoints(new Point2D[]{new Point2D.Double(groupX, groupY)});
            groupElement.setDrawColor(Color.GRAY);
            
            groupElement.setText(node.getGroupLabel());
            groupElement.setFont(new Font("SansSerif", Font.PLAIN, 8));
            
            groupElement.setElementType(JIGConstants.ElementType.Text);
            panel.addElement(groupElement, true);
        }
        
        // 递归渲染子节点标签
        for (VelraNexNode child : node.getChildren()) {
            renderLabels(panel, child);
        }
    }
    
    /**
     * 简单的单布局显示方法
     */
    public static void showSingleLayout(String fileName, String layoutName) {
        // Same path as main for one file and one layout name; a failed layout prints its own
        // message and shows nothing, while parse errors print a stack trace here.
        try {
            File testFile = new File(fileName);
            if (!testFile.exists()) {
                System.err.println("文件不存在: " + fileName);
                return;
            }
            
            VelraNexNode treeRoot = NewickParser.parseNewickFile(testFile);
            NewickParser.validateTree(treeRoot);
            
            JIGSubPanel panel = createTreeVisualization(treeRoot, layoutName, testFile.getName());
            if (panel != null) {
                System.out.println("显示 " + layoutName + " 布局 (" + fileName + ")");
                JIGUtils.quickShow(new JIGSubPanel[]{panel});
            }
            
        } catch (Exception e) {
            System.err.println("显示失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
