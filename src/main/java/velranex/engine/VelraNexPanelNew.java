/*
 * Draws a Newick tree loaded from a file into a single JIGPlot sub-panel and redraws it whenever a
 * display setting changes. Most setters store a changed value and call updateLayout, which builds
 * a new layout engine for the current layout name, has it place the nodes, optionally shifts the
 * tree so its bounding-box centre sits at (0,0), clears the sub-panel and re-adds branches, node
 * dots, labels and an optional scale bar. Positions live on the VelraNexNode objects themselves,
 * so layout, centering and rendering all read and write the same tree. The tree-centre fields are
 * set during centering and read later by the centre-vector label angle, so centering must run
 * before labels are drawn. Nothing is drawn until a file is loaded, because updateLayout returns
 * early while treeRoot is null.
 */
package velranex.engine;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;

import gartero.OtherTools.Scalar;
import gartero.engine.JIGBasePanel;
import gartero.engine.JIGConstants.Anchor;
import gartero.engine.JIGConstants.ElementType;
import gartero.engine.JIGElement;
import gartero.engine.JIGSubPanel;

import velranex.layout.CircularLayout;
import velranex.layout.EqualAngleLayout;
import velranex.layout.EqualDaylightLayout;
import velranex.layout.FigTreeRadialLayout;
import velranex.layout.ForceDirectedLayout;
import velranex.layout.NBodyLayout;
import velranex.layout.RadialLayout;
import velranex.layout.TreeLayoutEngine;
import velranex.parser.NewickParser;
import velranex.parser.VelraNexNode;

/**
 * 基于JIGPlot引擎的无根树面板
 */
public class VelraNexPanelNew {
    // JIGPlot核心组件
    private JIGBasePanel jigPanel;
    /**
     * The only sub-panel added to jigPanel; every branch, dot, label and scale-bar element goes
     * into its element list, which updateLayout clears before each redraw.
     */
    private JIGSubPanel mainTreePanel;
    
    // 树数据
    private VelraNexNode treeRoot;
    /**
     * Matched by exact string in updateLayout and getScaleFactor; a name that matches no case is
     * laid out by CircularLayout and gets the default scale factor.
     */
    private String currentLayout;
    /**
     * Replaced by a new engine instance on every updateLayout call, so no layout state carries
     * over between redraws.
     */
    private TreeLayoutEngine layoutEngine;

    
    // 渲染配置
    private boolean useCurves;
    private boolean showAngles;
    /**
     * Only the exact string "中心向量夹角" selects the centre-to-leaf angle; any other value falls
     * through to the parent-to-leaf angle.
     */
    private String angleCalculationType; // "父节点夹角" 或 "中心向量夹角"
    private boolean smartTextOrientation;
    /**
     * Turned into an ElementType by getElementTypeFromString; a name it does not recognise becomes
     * plain Text.
     */
    private String textElementType; // 文本元素类型选择
    /**
     * Used for both node labels and the scale-bar label; the setter accepts only 8 to 24.
     */
    private int fontSize; // 字体大小
    /**
     * Passed only to the Force-Directed, N-Body and Equal-Daylight engines; the other layouts
     * ignore it.
     */
    private int iterations; // 布局算法迭代次数

    
    // 面板配置
    private int panelWidth = 1200;
    /**
     * These sizes feed both the base panel and every layout engine constructor, while the Scalar
     * ranges in initializeGarteRo are written as fixed numbers and do not follow these fields.
     */
    private int panelHeight = 900;
    
    // FigTree参数
    private double spreadValue = 1.0; // FigTree spread参数
    /**
     * Clamped to 1..100 by setSpreadValue and read only by the two FigTree layout cases.
     */
    private boolean showScaleBar = true; // 显示比例尺
    /**
     * When true, updateLayout moves every node so the tree's bounding-box centre lands at (0,0).
     */
    private boolean centerTree = true; // 树居中显示
    
    // 树居中相关
    private double actualTreeCenterX = 0; // 实际树中心X坐标
    /**
     * Read by calculateCenterToLeafAngle; set to (0,0) after centering, or to the unshifted
     * bounding-box centre when centering is off.
     */
    private double actualTreeCenterY = 0; // 实际树中心Y坐标

    
    /**
     * Sets the default display options, then builds the panels; no tree exists yet, so no layout
     * or drawing happens here.
     */
    public VelraNexPanelNew() {
        this.currentLayout = "Circular";
        this.useCurves = true;
        this.showAngles = false; // 默认关闭角度显示
        this.angleCalculationType = "父节点夹角"; // 默认使用父节点夹角计算
        this.smartTextOrientation = false; // 默认不使用智能文本方向
        this.textElementType = "Text"; // 默认文本元素类型
        this.fontSize = 12; // 默认字体大小
        this.iterations = 500; // 默认迭代次数
        
        // Field initialisers have already run at this point, so the panels are built at 1200 by
        // 900.
        initializeGarteRo();
    }
    
    /**
     * 初始化JIGPlot组件
     */
    private void initializeGarteRo() {
        // Any exception during setup is printed and swallowed; updateLayout's null check on
        // mainTreePanel keeps later calls from drawing into a sub-panel that was never created.
        try {
            // 创建主面板
            jigPanel = new JIGBasePanel(panelWidth, panelHeight);
            
            // 创建树形图子面板
            mainTreePanel = new JIGSubPanel();
            
            // 设置子面板的边距和位置
            double margin = 80.0;
            // The sub-panel covers the rectangle from (80,80) to (1120,820), an 80-pixel inset on
            // every side of the 1200 by 900 panel.
            mainTreePanel.setPoints(new Point2D[] {
                new Point2D.Double(margin, margin),
                new Point2D.Double(panelWidth - margin, panelHeight - margin)
            });
            
            // 设置Scalar坐标系统
            Scalar scalarX = new Scalar(-600, 600, margin, panelWidth - margin);
            // The last two arguments repeat the sub-panel's pixel edges, with the Y pair given
            // bottom first and top second, so the Y axis runs opposite to the X axis; the -550,
            // -370 scale-bar position and the centering target of (0,0) are expressed in the
            // -600..600 and -450..450 ranges given here.
            Scalar scalarY = new Scalar(-450, 450, panelHeight - margin, margin);
            mainTreePanel.setPanelScalarX(scalarX);
            mainTreePanel.setPanelScalarY(scalarY);
            
            // 将子面板添加到主面板
            jigPanel.addSubPanel(mainTreePanel);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 加载Newick文件
     */
    public void loadNewickFile(File file) throws IOException {
        // treeRoot is assigned only after both parsing and validation return, so if either throws,
        // the previously loaded tree and its drawing stay in place.
        VelraNexNode parsed = NewickParser.parseNewickFile(file);
        NewickParser.validateTree(parsed);
        treeRoot = parsed;
        updateLayout();
    }
    
    /**
     * 设置布局类型
     */
    public void setLayoutType(String layoutType) {
        // A relayout happens only when the name actually differs; setting the current name again
        // does nothing.
        if (!layoutType.equals(this.currentLayout)) {
            this.currentLayout = layoutType;
            updateLayout();
        }
    }
    
    /**
     * 设置是否使用曲线
     */
    public void setUseCurves(boolean useCurves) {
        // Like the other boolean and string setters, this redraws only on a real change, which
        // avoids rerunning iterative layouts for no effect.
        if (this.useCurves != useCurves) {
            this.useCurves = useCurves;
            updateLayout();
        }
    }
    
    /**
     * 获取是否使用曲线
     */
    public boolean isUseCurves() {
        return this.useCurves;
    }
    
    /**
     * 设置迭代次数
     */
    public void setIterations(int iterations) {
        // A change triggers a full relayout even under layouts that ignore iterations, rebuilding
        // and redrawing the same picture.
        if (this.iterations != iterations) {
            this.iterations = iterations;
            updateLayout();
        }
    }
    
    /**
     * 获取迭代次数
     */
    public int getIterations() {
        return this.iterations;
    }
    
    /**
     * 设置角度显示
     */
    public void setShowAngles(boolean showAngles) {
        if (this.showAngles != showAngles) {
            this.showAngles = showAngles;
            updateLayout();
        }
    }
    
    /**
     * 获取是否显示角度
     */
    public boolean getShowAngles() {
        return this.showAngles;
    }
    
    /**
     * 设置角度计算类型
     */
    public void setAngleCalculationType(String calculationType) {
        // Only label angles depend on this value, but a change still reruns the whole layout
        // before the labels are redrawn.
        if (!this.angleCalculationType.equals(calculationType)) {
            this.angleCalculationType = calculationType;
            updateLayout();
        }
    }
    
    /**
     * 获取角度计算类型
     */
    public String getAngleCalculationType() {
        return this.angleCalculationType;
    }
    
    /**
     * 设置字体大小
     */
    public void setFontSize(int fontSize) {
        // Values outside 8..24 are silently ignored, so setFontSize(30) leaves the previous size
        // in place and no redraw happens.
        if (this.fontSize != fontSize && fontSize >= 8 && fontSize <= 24) {
            this.fontSize = fontSize;
            updateLayout();
        }
    }
    
    /**
     * 获取字体大小
     */
    public int getFontSize() {
        return this.fontSize;
    }
    
    /**
     * 设置智能文本方向
     */
    public void setSmartTextOrientation(boolean smartTextOrientation) {
        if (this.smartTextOrientation != smartTextOrientation) {
            this.smartTextOrientation = smartTextOrientation;
            updateLayout();
        }
    }
    
    /**
     * 获取智能文本方向
     */
    public boolean getSmartTextOrientation() {
        return this.smartTextOrientation;
    }
    
    /**
     * 设置文本元素类型
     */
    public void setTextElementType(String textElementType) {
        if (!this.textElementType.equals(textElementType)) {
            this.textElementType = textElementType;
            updateLayout();
        }
    }
    
    /**
     * 获取文本元素类型
     */
    public String getTextElementType() {
        return this.textElementType;
    }
    
    /**
     * 设置Spread值（FigTree参数）
     */
    public void setSpreadValue(double spreadValue) {
        // The value is always stored after clamping, for example 0.5 becomes 1.0 and 250 becomes
        // 100.0, but a redraw happens only when the current layout name starts with "FigTree",
        // even if the value did not change.
        this.spreadValue = Math.max(1.0, Math.min(100.0, spreadValue));
        if (this.currentLayout.startsWith("FigTree")) {
            updateLayout();
        }
    }
    
    /**
     * 获取Spread值
     */
    public double getSpreadValue() {
        return this.spreadValue;
    }
    
    /**
     * 获取JIGPlot面板
     */
    public JIGBasePanel getJIGPanel() {
        return jigPanel;
    }
    
    /**
     * 更新布局
     */
    private void updateLayout() {
        // Both a loaded tree and a created sub-panel are required; every setter that changes a
        // value before a file is loaded ends here without drawing.
        if (treeRoot == null || mainTreePanel == null) return;
        
        // 计算图形尺寸
        double margin = 80.0;
        
        // 根据布局类型创建相应的布局引擎
        switch (currentLayout) {
            // Each case builds a fresh engine with the same panel size and an 80-unit margin; only
            // the iterative engines also receive the iterations count.
            case "Circular":
                layoutEngine = new CircularLayout(panelWidth, panelHeight, margin);
                break;
            case "Radial":
                layoutEngine = new RadialLayout(panelWidth, panelHeight, margin);
                break;
            case "Force-Directed":
                layoutEngine = new ForceDirectedLayout(panelWidth, panelHeight, margin, iterations);
                break;
            case "Equal Angle":
                layoutEngine = new EqualAngleLayout(panelWidth, panelHeight, margin);
                break;
            case "N-Body":
                layoutEngine = new NBodyLayout(panelWidth, panelHeight, margin, iterations);
                break;
            case "Equal-Daylight":
                layoutEngine = new EqualDaylightLayout(panelWidth, panelHeight, margin, iterations);
                break;
            case "FigTree-Radial":
                // FigTree-Radial使用Spread参数
                layoutEngine = new FigTreeRadialLayout(panelWidth, panelHeight, margin, spreadValue, 0.0);
                break;
            case "FigTree-Spread":
                // FigTree-Spread也使用Spread参数
                layoutEngine = new FigTreeRadialLayout(panelWidth, panelHeight, margin, (spreadValue >= 1.0 ? spreadValue : 25.0), 0.0);
                break;
            default:
                layoutEngine = new CircularLayout(panelWidth, panelHeight, margin);
                break;
        }
        
        // 计算布局
        layoutEngine.layoutTree(treeRoot);
        
        // 居中显示树
        if (centerTree) {
            // Centering moves the nodes and records the new centre, so it must come after
            // layoutTree and before rendering, or label angles would use a stale centre.
            centerTreeInPanel();
        } else {
            // 如果不居中，也要更新树中心位置
            updateActualTreeCenter();
        }
        
        // 清空现有元素
        mainTreePanel.getElementList().clear();
        
        // 使用JIGPlot渲染树结构
        renderTreeToJIG();
    }
    
    /**
     * 使用JIGPlot渲染树结构
     */
    private void renderTreeToJIG() {
        // Elements are added in a fixed order: all branches, then all node dots, then all labels,
        // then the scale bar; each pass walks the whole tree on its own.
        if (treeRoot == null) return;
        
        // 渲染分支
        renderBranchesToJIG(treeRoot);
        
        // 渲染节点
        renderNodesToJIG(treeRoot);
        
        // 渲染标签
        renderLabelsToJIG(treeRoot);
        
        // 渲染比例尺
        if (showScaleBar) {
            renderScaleBarToJIG();
        }
        
        // 重绘面板
        jigPanel.repaint();
    }
    
    /**
     * 渲染分支到JIG
     */
    private void renderBranchesToJIG(VelraNexNode node) {
        // Each parent-to-child edge is drawn once from the parent's side; a leaf has no children,
        // so the recursion stops there.
        for (VelraNexNode child : node.getChildren()) {
            double startX = node.getX();
            double startY = node.getY();
            double endX = child.getX();
            double endY = child.getY();
            
            // 创建JIG元素
            JIGElement branchElement;
            
            // Force-Directed always gets straight lines, whatever useCurves says.
            if (useCurves && !currentLayout.equals("Force-Directed")) {
                // 创建贝塞尔曲线
                branchElement = createSmoothCurve(startX, startY, endX, endY);
            } else {
                // 创建直线
                branchElement = new JIGElement();
                branchElement.setPoints(new Point2D[] {
                    new Point2D.Double(startX, startY),
                    new Point2D.Double(endX, endY)
                });
                branchElement.setDrawColor(Color.BLACK);
                branchElement.setDrawStroke(1.0f);
                branchElement.setElementType(ElementType.Line);
            }
            
            mainTreePanel.addElement(branchElement);
            
            // 递归处理子节点
            renderBranchesToJIG(child);
        }
    }
    
    /**
     * 创建平滑曲线
     */
    private JIGElement createSmoothCurve(double startX, double startY, double endX, double endY) {
        // Builds a quadratic curve through one control point pushed sideways from the segment
        // midpoint by 10% of the segment length; for example, from (0,0) to (100,0) the control
        // point is (50,10).
        JIGElement curveElement = new JIGElement();
        
        // 计算控制点
        double midX = (startX + endX) / 2;
        double midY = (startY + endY) / 2;
        
        double dx = endX - startX;
        double dy = endY - startY;
        double length = Math.sqrt(dx * dx + dy * dy);
        
        // Branches shorter than 10 units are drawn straight, which also keeps the division by
        // length below from running when both ends coincide.
        if (length < 10) {
            // 距离太短，使用直线
            curveElement.setPoints(new Point2D[] {
                new Point2D.Double(startX, startY),
                new Point2D.Double(endX, endY)
            });
            curveElement.setElementType(ElementType.Line);
        } else {
            // 创建平滑的贝塞尔曲线
            double curvature = 0.1;
            // The unit normal (-dy, dx)/length times curvature times length reduces to (-dy, dx)
            // times 0.1, so the bend always falls on the same side of the direction from parent to
            // child.
            double controlX = midX - dy / length * curvature * length;
            double controlY = midY + dx / length * curvature * length;
            
            // 创建三点贝塞尔曲线
            curveElement.setPoints(new Point2D[] {
                new Point2D.Double(startX, startY),
                new Point2D.Double(controlX, controlY),
                new Point2D.Double(endX, endY)
            });
            curveElement.setElementType(ElementType.Brezier);
        }
        
        curveElement.setDrawColor(Color.BLACK);
        curveElement.setDrawStroke(1.0f);
        
        return curveElement;
    }
    
    /**
     * 渲染节点到JIG
     */
    private void renderNodesToJIG(VelraNexNode node) {
        // 渲染当前节点的圆点
        JIGElement nodeElement = new JIGElement();
        double x = node.getX();
        double y = node.getY();
        // Leaves get a 3-unit radius and internal nodes 2; the two points passed below are the
        // corners of the square that bounds the circle.
        double radius = node.isLeaf() ? 3.0 : 2.0;
        
        // 创建圆形区域
        nodeElement.setPoints(new Point2D[] {
            new Point2D.Double(x - radius, y - radius),
            new Point2D.Double(x + radius, y + radius)
        });
        
        // 设置颜色和样式
        if (node.isLeaf()) {
            // Leaves are filled blue with a thicker outline, internal nodes red.
            nodeElement.setFillColor(Color.BLUE);
            nodeElement.setDrawStroke(2.0f);
        } else {
            nodeElement.setFillColor(Color.RED);
            nodeElement.setDrawStroke(1.5f);
        }
        nodeElement.setElementType(ElementType.Circle);
        
        mainTreePanel.addElement(nodeElement);
        
        // 递归渲染子节点
        for (VelraNexNode child : node.getChildren()) {
            renderNodesToJIG(child);
        }
    }
    
    /**
     * 渲染标签到JIG
     */
    private void renderLabelsToJIG(VelraNexNode node) {
        // Nodes whose name is null or only whitespace get no label, but the recursion at the end
        // still visits their children.
        if (node.getName() != null && !node.getName().trim().isEmpty()) {
            double x = node.getX();
            double y = node.getY();
            
            // 准备标签文本
            String labelText = node.getName();
            
            // 如果是叶子节点，添加角度显示
            if (node.isLeaf() && node.getParent() != null && showAngles) {
                // 根据设置选择角度计算方式
                double angle;
                if ("中心向量夹角".equals(angleCalculationType)) {
                    // 中心向量夹角：树中心到叶节点的向量与X轴的夹角
                    angle = calculateCenterToLeafAngle(node);
                } else {
                    // 父节点夹角：叶节点相对于父节点的角度
                    angle = calculateLeafAngle(node);
                }
                double degrees = Math.toDegrees(angle);
                // For example, a leaf named A at an angle of π/2 radians is labelled "A (90.0°)".
                labelText += String.format(" (%.1f°)", degrees);
            }
            
            JIGElement labelElement = new JIGElement();
            labelElement.setText(labelText);
            // The label point sits 8 units to the right of the node in tree coordinates, whatever
            // direction the leaf points.
            labelElement.setPoints(new Point2D[] { 
                new Point2D.Double(x + 8, y) 
            });
            labelElement.setDrawColor(Color.BLACK);
            
            // 根据用户设置选择文本元素类型
            labelElement.setElementType(getElementTypeFromString(textElementType));
            labelElement.setFont(new Font("SansSerif", Font.PLAIN, fontSize));
            
            // 使用智能文本方向来设置旋转角度（仅对叶子节点）
            if (node.isLeaf() && node.getParent() != null && smartTextOrientation) {
                // 根据用户选择的计算方式获取角度
                double angle;
                if ("中心向量夹角".equals(angleCalculationType)) {
                    angle = calculateCenterToLeafAngle(node);
                } else {
                    angle = calculateLeafAngle(node);
                }
                double angleDegrees = Math.toDegrees(angle);
                
                // 根据布局类型选择对齐方式
                if ("Circular".equals(currentLayout)) {
                    // Circular布局简化逻辑：根据角度区间设置对齐方式
                    if (angleDegrees >= 90 && angleDegrees <= 270) {
                        // 角度在90-270度之间：使用MidRight锚点，RelativePos设为{-1,0}（左侧）
                        labelElement.setRotateAnchorMode(Anchor.MidRight);
                        labelElement.setRelativePosArr(new Float[]{-1f, 0.0f});
                        // 减去180度使文本方向正确
                        double adjustedAngle = angleDegrees - 180;
                        // 标准化到0-360度范围
                        if (adjustedAngle < 0) adjustedAngle += 360;
                        labelElement.setAngle((float) adjustedAngle);
                        
                        System.out.printf("Circular布局叶节点 %s: %s=%.1f°在90°-270°范围内, MidRight锚点, RelativePos={-1,0}, Angle=%.1f°%n",
                            node.getName(), angleCalculationType, angleDegrees, adjustedAngle);
                    } else {
                        // 角度在其他范围：使用MidLeft锚点，不设置RelativePos（默认右侧）
                        labelElement.setRotateAnchorMode(Anchor.MidLeft);
                        labelElement.setAngle((float) angleDegrees);
                        
                        System.out.printf("Circular布局叶节点 %s: %s=%.1f°在其他范围, MidLeft锚点, Angle=%.1f°%n",
                            node.getName(), angleCalculationType, angleDegrees, angleDegrees);
                    }
                } else {
                    // 非Circular布局：根据叶节点相对父节点的水平方向设置对齐方式
                    double dx = node.getX() - node.getParent().getX();
                    
                    if (dx < 0) {
                        // 指向左边，使用MidRight锚点和负偏移
                        labelElement.setRelativePosArr(new Float[]{-1f, 0.0f});
                        labelElement.setRotateAnchorMode(Anchor.MidRight);
                        // This angle is not normalised; a parent-based angle of 150° becomes -30°.
                        labelElement.setAngle((float) (angleDegrees - 180)); // 反转180度
                        
                        System.out.printf("设置叶节点 %s: 指向左边, dx=%.2f, RotateAnchor=MidRight, Angle=%.1f° (%.1f°-180)%n", 
                            node.getName(), dx, angleDegrees - 180, angleDegrees);
                    } else {
                        // 指向右边，使用MidLeft锚点
                        labelElement.setRotateAnchorMode(Anchor.MidLeft);
                        labelElement.setAngle((float) angleDegrees);
                        
                        System.out.printf("设置叶节点 %s: 指向右边, dx=%.2f, RotateAnchor=MidLeft, Angle=%.1f°%n", 
                            node.getName(), dx, angleDegrees);
                    }
                }
            }
            
            mainTreePanel.addElement(labelElement);
        }
        
        // 递归渲染子节点标签
        for (VelraNexNode child : node.getChildren()) {
            renderLabelsToJIG(child);
        }
    }
    
    /**
     * 计算叶节点连接到父节点的夹角（与X轴的夹角）
     */
    private double calculateLeafAngle(VelraNexNode leaf) {
        // Returns 0 for internal nodes and for a leaf without a parent, so callers always get a
        // number.
        if (!leaf.isLeaf() || leaf.getParent() == null) {
            return 0;
        }
        
        VelraNexNode parent = leaf.getParent();
        double deltaX = leaf.getX() - parent.getX();
        double deltaY = leaf.getY() - parent.getY();
        
        // 计算与X轴的夹角
        double angle = Math.atan2(deltaY, deltaX);
        
        // 将角度标准化到0-2π范围
        if (angle < 0) {
            angle += 2 * Math.PI;
        }
        
        return angle;
    }
    
    /**
     * 计算中心点到叶节点的向量与X轴的夹角
     */
    private double calculateCenterToLeafAngle(VelraNexNode leaf) {
        // Unlike calculateLeafAngle, a parentless leaf is still measured, from the recorded tree
        // centre.
        if (!leaf.isLeaf()) {
            return 0;
        }
        
        // 使用树的实际中心点（在centerTreeInPanel或updateActualTreeCenter中记录）
        // 从中心点到叶节点的向量
        double deltaX = leaf.getX() - actualTreeCenterX;
        double deltaY = leaf.getY() - actualTreeCenterY;
        
        // 计算与X轴的夹角
        double angle = Math.atan2(deltaY, deltaX);
        
        // 将角度标准化到0-2π范围
        if (angle < 0) {
            angle += 2 * Math.PI;
        }
        
        return angle;
    }
    
    /**
     * 根据字符串获取ElementType枚举
     */
    private ElementType getElementTypeFromString(String typeStr) {
        // Accepts exactly the names listed; any other string, including a different letter case,
        // renders as plain Text.
        switch (typeStr) {
            case "Text":
                return ElementType.Text;
            case "TextPolarIn":
                return ElementType.TextPolarIn;
            case "TextPolarOut":
                return ElementType.TextPolarOut;
            case "TextRayOut":
                return ElementType.TextRayOut;
            case "TextRayIn":
                return ElementType.TextRayIn;
            case "TextTangent":
                return ElementType.TextTangent;
            default:
                return ElementType.Text; // 默认值
        }
    }
    
    /**
     * 检查是否有树数据
     */
    public boolean hasTree() {
        // True once loadNewickFile has succeeded, which is also the condition updateLayout needs
        // before it draws anything.
        return treeRoot != null;
    }
    
    /**
     * 设置是否显示比例尺
     */
    public void setShowScaleBar(boolean showScaleBar) {
        if (this.showScaleBar != showScaleBar) {
            this.showScaleBar = showScaleBar;
            updateLayout();
        }
    }
    
    /**
     * 获取是否显示比例尺
     */
    public boolean getShowScaleBar() {
        return this.showScaleBar;
    }
    
    /**
     * 设置是否居中显示树
     */
    public void setCenterTree(boolean centerTree) {
        if (this.centerTree != centerTree) {
            this.centerTree = centerTree;
            updateLayout();
        }
    }
    
    /**
     * 获取是否居中显示树
     */
    public boolean getCenterTree() {
        return this.centerTree;
    }
    
    /**
     * 渲染比例尺
     */
    private void renderScaleBarToJIG() {
        // The bar length comes from the tree's branch lengths, while its on-screen width comes
        // from a fixed per-layout factor instead of from the layout engine.
        if (treeRoot == null) return;
        
        // 计算树的最大分支长度
        double maxBranchLength = calculateMaxBranchLength(treeRoot);
        
        // 计算合适的比例尺长度
        double scaleLength = calculateAppropriateScaleLength(maxBranchLength);
        
        // 获取面板坐标系统
        mainTreePanel.getPanelScalarX();
        mainTreePanel.getPanelScalarY();
        
        // 比例尺位置（左下角）
        double scaleBarX = -550; // 左侧位置
        double scaleBarY = -370; // 底部位置
        
        // 将比例尺长度转换为屏幕坐标
        double endX = scaleBarX + scaleLength * getScaleFactor();
        
        // 创建比例尺
        JIGElement scaleElement = new JIGElement();
        scaleElement.setPoints(new Point2D[] {
            new Point2D.Double(scaleBarX, scaleBarY),
            new Point2D.Double(endX, scaleBarY)
        });
        scaleElement.setDrawColor(Color.BLACK);
        scaleElement.setDrawStroke(2.0f);
        scaleElement.setElementType(ElementType.Line);
        mainTreePanel.addElement(scaleElement);
        
        // 添加比例尺端点标记
        double tickHeight = 8;
        
        // 左端标记
        JIGElement leftTick = new JIGElement();
        leftTick.setPoints(new Point2D[] {
            new Point2D.Double(scaleBarX, scaleBarY - tickHeight/2),
            new Point2D.Double(scaleBarX, scaleBarY + tickHeight/2)
        });
        leftTick.setDrawColor(Color.BLACK);
        leftTick.setDrawStroke(2.0f);
        leftTick.setElementType(ElementType.Line);
        mainTreePanel.addElement(leftTick);
        
        // 右端标记
        JIGElement rightTick = new JIGElement();
        rightTick.setPoints(new Point2D[] {
            new Point2D.Double(endX, scaleBarY - tickHeight/2),
            new Point2D.Double(endX, scaleBarY + tickHeight/2)
        });
        rightTick.setDrawColor(Color.BLACK);
        rightTick.setDrawStroke(2.0f);
        rightTick.setElementType(ElementType.Line);
        mainTreePanel.addElement(rightTick);
        
        // 添加比例尺长度标签
        String lengthText = formatScaleLength(scaleLength);
        JIGElement labelElement = new JIGElement();
        labelElement.setPoints(new Point2D[] {
            new Point2D.Double((scaleBarX + endX) / 2, scaleBarY - 25)
        });
        labelElement.setText(lengthText);
        labelElement.setDrawColor(Color.BLACK);
        labelElement.setFont(new Font("SansSerif", Font.PLAIN, fontSize));
        labelElement.setRotateAnchorMode(Anchor.MidLeft);
        labelElement.setElementType(ElementType.Text);
        mainTreePanel.addElement(labelElement);
        
        System.out.println("✓ 绘制标尺 - 长度: " + lengthText + ", 最大枝长: " + String.format("%.6f", maxBranchLength));
    }
    
    /**
     * 计算树的最大分支长度
     */
    private double calculateMaxBranchLength(VelraNexNode node) {
        // Takes the largest branch length over every node, the root's own value included.
        double maxLength = node.getBranchLength();
        
        for (VelraNexNode child : node.getChildren()) {
            maxLength = Math.max(maxLength, calculateMaxBranchLength(child));
        }
        
        return maxLength;
    }
    
    /**
     * 计算合适的比例尺长度
     */
    private double calculateAppropriateScaleLength(double maxLength) {
        // A tree whose branch lengths are all zero or negative gets a fixed bar length of 0.1,
        // which also keeps log10 from receiving a non-positive value.
        if (maxLength <= 0) return 0.1;
        
        // 首先确定一个基准单位（将maxLength调整到1-10范围）
        double magnitude = Math.pow(10, Math.floor(Math.log10(maxLength)));
        
        // 候选的比例尺长度（基于基准单位）
        double[] options = {
            magnitude * 0.1,    // 0.1倍
            magnitude * 0.2,    // 0.2倍
            magnitude * 0.5,    // 0.5倍
            magnitude * 1.0,    // 1倍
            magnitude * 2.0,    // 2倍
            magnitude * 5.0     // 5倍
        };
        
        // 选择最接近最大枝长1/4的值
        double targetLength = maxLength / 4.0;
        double bestOption = magnitude;
        double minDiff = Math.abs(bestOption - targetLength);
        
        for (double option : options) {
            double diff = Math.abs(option - targetLength);
            // The strict comparison keeps the first value found on a tie, starting from magnitude
            // itself.
            if (diff < minDiff) {
                bestOption = option;
                minDiff = diff;
            }
        }
        
        return bestOption;
    }
    
    /**
     * 获取坐标到实际距离的转换因子
     */
    private double getScaleFactor() {
        // 对于不同布局类型，转换因子可能不同
        switch (currentLayout) {
            // Circular and Radial use 200 units per branch-length unit, the FigTree layouts 150,
            // and any other layout 200.
            case "Circular":
            case "Radial":
                // 径向布局，基于像素转换
                return 200.0; // 每单位距离200像素
            case "FigTree-Radial":
            case "FigTree-Spread":
                return 150.0; // 每单位距离150像素
            default:
                return 200.0; // 默认转换因子
        }
    }
    
    /**
     * 格式化比例尺长度
     */
    private String formatScaleLength(double length) {
        // Decimal places grow as the value shrinks: 2.0 gives "2.0", 0.05 gives "0.050", 0.005
        // gives "0.0050" and 0.0002 gives "2.00e-04".
        if (length >= 1.0) {
            return String.format("%.1f", length);
        } else if (length >= 0.01) {
            return String.format("%.3f", length);
        } else if (length >= 0.001) {
            return String.format("%.4f", length);
        } else {
            return String.format("%.2e", length);
        }
    }
    
    /**
     * 将树居中显示在面板中
     */
    private void centerTreeInPanel() {
        // Moves the whole tree so the centre of its node bounding box lands at (0,0); for example,
        // x from 100 to 300 and y from -50 to 150 give a centre of (200,50) and a shift of
        // (-200,-50).
        if (treeRoot == null) return;
        
        // 计算树的边界框
        double[] bounds = calculateTreeBounds(treeRoot);
        double minX = bounds[0];
        double maxX = bounds[1];
        double minY = bounds[2];
        double maxY = bounds[3];
        
        // 计算树的中心点
        double treeCenterX = (minX + maxX) / 2;
        double treeCenterY = (minY + maxY) / 2;
        
        // 目标中心点（嵌套坐标系的原点）
        double targetCenterX = 0;
        double targetCenterY = 0;
        
        // 计算平移量
        double deltaX = targetCenterX - treeCenterX;
        double deltaY = targetCenterY - treeCenterY;
        
        // 平移整棵树
        translateTree(treeRoot, deltaX, deltaY);
        
        // 记录实际的树中心位置（在平移后）
        this.actualTreeCenterX = targetCenterX;
        // After the shift the centre is exactly the target, so it is stored directly instead of
        // being measured again.
        this.actualTreeCenterY = targetCenterY;
        
        System.out.println("✓ 树已居中 - 平移量: (" + String.format("%.1f", deltaX) + ", " + String.format("%.1f", deltaY) + ")");
        System.out.println("  原始中心: (" + String.format("%.1f", treeCenterX) + ", " + String.format("%.1f", treeCenterY) + ")");
        System.out.println("  目标中心: (" + String.format("%.1f", targetCenterX) + ", " + String.format("%.1f", targetCenterY) + ")");
    }
    
    /**
     * 更新实际的树中心位置（不进行平移）
     */
    private void updateActualTreeCenter() {
        // Records the bounding-box centre without moving any node, so centre-based label angles
        // still have a reference point when centering is off.
        if (treeRoot == null) return;
        
        // 计算树的边界框
        double[] bounds = calculateTreeBounds(treeRoot);
        double minX = bounds[0];
        double maxX = bounds[1];
        double minY = bounds[2];
        double maxY = bounds[3];
        
        // 计算树的中心点
        this.actualTreeCenterX = (minX + maxX) / 2;
        this.actualTreeCenterY = (minY + maxY) / 2;
        
        System.out.println("✓ 更新树中心位置: (" + 
            String.format("%.1f", actualTreeCenterX) + ", " + 
            String.format("%.1f", actualTreeCenterY) + ")");
    }
    
    /**
     * 计算树的边界框
     */
    private double[] calculateTreeBounds(VelraNexNode node) {
        // Starting minimums at the largest double and maximums at its negative means the first
        // visited node replaces all four, so a non-null root always yields real bounds.
        double[] bounds = new double[] { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
        return calculateNodeBounds(node, bounds);
    }
    
    /**
     * 递归计算节点的边界
     */
    private double[] calculateNodeBounds(VelraNexNode node, double[] currentBounds) {
        if (node == null) return currentBounds;
        
        double x = node.getX();
        double y = node.getY();
        
        // 更新边界
        currentBounds[0] = Math.min(currentBounds[0], x);  // minX
        currentBounds[1] = Math.max(currentBounds[1], x);  // maxX
        currentBounds[2] = Math.min(currentBounds[2], y);  // minY
        currentBounds[3] = Math.max(currentBounds[3], y);  // maxY
        
        // 递归处理子节点
        for (VelraNexNode child : node.getChildren()) {
            // The same array is updated in place and returned, so this reassignment never swaps in
            // a different array.
            currentBounds = calculateNodeBounds(child, currentBounds);
        }
        
        return currentBounds;
    }
    
    /**
     * 递归平移树中的所有节点
     */
    private void translateTree(VelraNexNode node, double deltaX, double deltaY) {
        // Every node moves by the same offset, which keeps branch lengths and angles unchanged and
        // only moves the whole picture.
        if (node == null) return;
        
        // 平移当前节点
        double newX = node.getX() + deltaX;
        double newY = node.getY() + deltaY;
        node.setPosition(newX, newY);
        
        // 递归平移子节点
        for (VelraNexNode child : node.getChildren()) {
            translateTree(child, deltaX, deltaY);
        }
    }
}
