/*
 * Computes radial coordinates in the style of a FigTree radial view. Every node gets a root
 * distance summed from branch lengths, and these distances are rescaled so the farthest node
 * reaches maxRadius. constructNode then walks the tree top-down, giving each child a wedge of its
 * parent's angle range in proportion to its leaf count. The node properties rootDistance,
 * leafCount and normalizedDistance carry values between the passes, so layoutTree must run them in
 * the order shown before constructNode. Each node sits at the middle angle of its wedge, and the
 * root stays at the drawing centre.
 */
package velranex.layout;

import java.util.List;

import velranex.parser.VelraNexNode;

/**
 * FigTree风格的径向布局（仅角度计算部分）
 * 仅实现核心的角度和位置计算，不包含绘制部分
 */
public class FigTreeRadialLayout extends TreeLayoutEngine 
{
    
    /**
     * The centre and radius come from the raw width, height and margin passed in: 800 by 600 with
     * margin 50 gives centre (400, 300) and maxRadius 250.
     */
    private final double centerX;
    private final double centerY;
    private final double maxRadius;  // 树的最大半径
    
    /**
     * Clamped to [0, 100] by the five-argument constructor and by setSpread.
     */
    private double spread = 0.0;  // 分支展开的百分比 [0-100]
    /**
     * Stored in radians; the getter and setter work in degrees.
     */
    private double rootAngle = 0.0;  // 旋转角度（弧度）
    
    // FigTree参数
    private double angularRange = 2.0 * Math.PI;  // 角度范围（2π表示跨过整个360度）
    /**
     * The fraction of maxRadius used as a node's distance when it has no normalizedDistance
     * property; with maxRadius 250 that is 2.5.
     */
    private double rootLengthProportion = 0.01;  // 根边长度的比例
    
    public FigTreeRadialLayout(double width, double height, double margin) 
    {
        super(width, height, margin);
        this.centerX = width / 2.0;
        this.centerY = height / 2.0;
        this.maxRadius = Math.min(width, height) / 2.0 - margin;
    }
    
    public FigTreeRadialLayout(double width, double height, double margin, double spread, double rootAngleDegrees) 
    {
        this(width, height, margin);
        this.spread = Math.max(0.0, Math.min(100.0, spread));
        this.rootAngle = Math.toRadians(rootAngleDegrees);
    }
    
    @Override
    public void layoutTree(VelraNexNode root) 
    {
        if (root == null) return;
        
        // 1. 计算每个节点到根的距离
        calculateDistances(root, null, 0.0);
        
        // 2. 计算每个节点的叶子数量（用于角度分配）
        calculateLeafCounts(root);

        // 3. 归一化距离以适应绘制区域（仅计算了归一化距离）
        normalizeDistances(root);

        // 4. 设置根节点位置
        root.setX(centerX);
        // The root is positioned here rather than in constructNode, which skips it. This must
        // happen before the walk, because the root's children read their parent's x and y.
        root.setY(centerY);
        
        // 5. 递归构建树（仅计算了角度和位置，未绘制分支）
        constructNode(root, rootAngle, rootAngle + 2.0 * Math.PI, centerX, centerY);
        
        
        System.out.println("FigTree径向布局完成，使用Spread=" + spread);
    }
    
    /**
     * 构建节点（仅角度和位置计算）
     * 计算每个节点的角度和坐标
     */
    private void constructNode(VelraNexNode node, double a1, double a2, double px, double py) 
    {
        List<VelraNexNode> children = node.getChildren();
        
        // 计算当前节点的角度（起始角度和结束角度的中点）
        double a = (a1 + a2) / 2.0;
        
        // 获取节点的归一化距离
        double length = getNodeDistance(node) - (isRootNode(node) ? 0.0 : getNodeDistance(node.getParent()));
        
        // 计算位置坐标
        double cosa = Math.cos(a);
        // The edge length is this node's normalised distance minus its parent's; for a child of
        // the root, the parent term is 0 because getNodeDistance returns 0 for the root.
        double sina = Math.sin(a);
        double x = px + length * cosa;
        // The offset starts at the parent's point and uses the node's scaled distance beyond its
        // parent. A distance of 100 at angle 0 gives x = px + 100.
        double y = py + length * sina;

        // 设置节点位置（对于根节点使用默认位置）
        if (!isRootNode(node)) 
        {
            // Skipped for the root, so the centre position set in layoutTree is kept.
            node.setX(x);
            node.setY(y);
        }
        
        // 如果是叶子节点，直接返回
        if (children.isEmpty()) return;
        
        // 计算每个子节点的叶子数量（用于宽度分配）
        int[] leafCounts = new int[children.size()];
        int totalLeafCount = 0;
        
        for (int i = 0; i < children.size(); i++) 
        {
            // Wedge shares use each child's getLeafCount(); children with 3 and 1 leaves in a
            // π-wide wedge get 3π/4 and π/4.
            leafCounts[i] = children.get(i).getLeafCount();
            totalLeafCount += leafCounts[i];
        }

        // 计算角度跨度
        double wa = (a2 - a1);
        
        // 应用spread参数：根节点不受spread影响
        if (!isRootNode(node)) 
        {
            // Non-root wedges are widened around the node's own angle, so spread 50 turns a 0.4
            // rad wedge into 0.6 rad. The root keeps its full turn starting at rootAngle.
            wa *= (1.0 + spread / 100.0);
            a1 = a - wa / 2.0;  // 以节点为中心展开
            a2 = a + wa / 2.0;
        }
        
        // 从第一个子节点开始，逆时针展开
        double figStartAngle = a1;
        
        // 递归构建每个子节点（仅计算角度和位置，未绘制分支）
        for (int i = 0; i < children.size(); i++) 
        {
            VelraNexNode child = children.get(i);
            
            // 按叶子数量比例为子节点分配角度区间
            double startA = figStartAngle;
            // Wedges are laid end to end starting from a1, so the children's shares add up to the
            // whole, possibly widened, wedge.
            figStartAngle += wa * leafCounts[i] / totalLeafCount;
            double endA = figStartAngle;
            
            // 递归构建子节点
            constructNode(child, startA, endA, node.getX(), node.getY());
        }
    }
    
    /**
     * 计算树中节点的距离关系
     */
    private void calculateDistances(VelraNexNode node, VelraNexNode parent, double distToRoot) 
    {
        // 存储到根节点的距离
        node.setProperty("rootDistance", distToRoot);
        
        // 递归计算子节点距离
        for (VelraNexNode child : node.getChildren()) 
        {
            if (child != parent) 
            {
                // Branch lengths of zero or below count as 1, so every child lies strictly farther
                // from the root than its parent.
                double branchLength = child.getBranchLength() > 0 ? child.getBranchLength() : 1.0;
                calculateDistances(child, node, distToRoot + branchLength);
            }
        }
    }
    
    /**
     * 计算每个节点的叶子数量
     */
    private int calculateLeafCounts(VelraNexNode node) 
    {
        if (node.isLeaf()) 
        {
            node.setProperty("leafCount", 1);
            return 1;
        }
        
        int count = 0;
        for (VelraNexNode child : node.getChildren()) 
        {
            count += calculateLeafCounts(child);
        }
        // Stores the subtree leaf total on each internal node; leaves store 1.
        node.setProperty("leafCount", count);
        return count;
    }
    
    /**
     * 归一化距离以适应绘制区域
     */
    private void normalizeDistances(VelraNexNode root) 
    {
        // 找到最大距离
        double maxDistance = findMaxDistance(root);
        
        if (maxDistance > 0) 
        {
            // The maximum is 0 only when the root has no children, because every child adds at
            // least a positive length; normalisation is skipped then, which avoids a division by
            // zero.
            normalizeNodeDistances(root, maxDistance);
        }
    }
    
    /**
     * 找到树中的最大距离
     */
    private double findMaxDistance(VelraNexNode node) 
    {
        // Reads the rootDistance written by calculateDistances; the cast needs that pass to have
        // run first.
        double maxDist = (Double) node.getProperty("rootDistance");
        
        for (VelraNexNode child : node.getChildren()) 
        {
            maxDist = Math.max(maxDist, findMaxDistance(child));
        }
        
        return maxDist;
    }
    
    /**
     * 递归归一化节点距离
     */
    private void normalizeNodeDistances(VelraNexNode node, double maxDistance) 
    {
        // The scale is linear, so a node halfway to the farthest distance lands at half of
        // maxRadius, for example 125 of 250.
        double normalizedDist = (Double) node.getProperty("rootDistance") / maxDistance * maxRadius;
        node.setProperty("normalizedDistance", normalizedDist);
        
        for (VelraNexNode child : node.getChildren()) 
        {
            normalizeNodeDistances(child, maxDistance);
        }
    }
    
    /**
     * 获取节点的归一化距离
     */
    private double getNodeDistance(VelraNexNode node) 
    {
        if (isRootNode(node)) 
        {
            return 0.0;  // 根节点与中心点重合
        }
        
        Object distObj = node.getProperty("normalizedDistance");
        // Falls back to maxRadius × rootLengthProportion when normalisation did not store a value.
        double distance = (distObj != null) ? (Double) distObj : maxRadius * rootLengthProportion;
        
        return distance;
    }
    
    /**
     * 判断节点是否为根节点
     */
    private boolean isRootNode(VelraNexNode node) 
    {
        // A node counts as the root only by having no parent.
        return node.getParent() == null;
    }
    
    // Getter和Setter方法
    public double getSpread() { return this.spread; }
    
    public void setSpread(double spread) 
    {
        this.spread = Math.max(0.0, Math.min(100.0, spread));
    }

    public double getRootAngle() { return Math.toDegrees(this.rootAngle); }
    
    public void setRootAngle(double angleDegrees) 
    {
        this.rootAngle = Math.toRadians(angleDegrees);
    }
}
