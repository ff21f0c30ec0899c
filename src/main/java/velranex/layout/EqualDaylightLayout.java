/*
 * Lays out a tree radially in stages. Each leaf first gets an angle, and those angles are refined
 * so every leaf drifts toward the midpoint between its nearest angular neighbours. Leaves are then
 * placed on a circle, and internal nodes are placed inward from them. Leaf angles live in a map
 * that optimizeLeafAngles rewrites in whole rounds, so each round's targets come only from the
 * previous round. Internal nodes are placed after their children, at a centroid weighted by
 * subtree leaf counts and rescaled by branch length, and group labels are assigned last. A tree
 * with no leaves gets only its root centred and labelled G1-1.
 */
package velranex.layout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velranex.parser.VelraNexNode;

/**
 * 等光角布局
 * 迭代调整叶子节点的角度，使每个叶子与前后邻居之间的“光角”尽可能相等
 */
public class EqualDaylightLayout extends TreeLayoutEngine 
{
    
    /**
     * This is the upper bound on refinement rounds. The constructors store the given value as is,
     * while setMaxIterations clamps it to [10, 500].
     */
    private int maxIterations;   // 最大迭代次数
    /**
     * Rounds stop early once the largest single-leaf move in a round falls below this many
     * radians.
     */
    private double convergenceThreshold;  // 收敛阈值
    
    public EqualDaylightLayout(double width, double height, double margin) 
    {
        super(width, height, margin);
        this.maxIterations = 100;  // 默认迭代次数
        this.convergenceThreshold = 0.001;  // 默认收敛阈值
    }
    
    public EqualDaylightLayout(double width, double height, double margin, int maxIterations) 
    {
        super(width, height, margin);
        this.maxIterations = maxIterations;
        this.convergenceThreshold = 0.001;
    }
    
    /**
     * 设置最大迭代次数
     */
    public void setMaxIterations(int iterations) 
    {
        // The value is clamped: 5 becomes 10 and 1000 becomes 500.
        this.maxIterations = Math.max(10, Math.min(500, iterations));
    }
    
    /**
     * 获取最大迭代次数
     */
    public int getMaxIterations() 
    {
        return this.maxIterations;
    }
    
    @Override
    public void layoutTree(VelraNexNode root) 
    {
        if (root == null) return;
        
        List<VelraNexNode> leaves = root.getLeaves();
        if (leaves.isEmpty()) 
        {
            root.setPosition(getCenterX(), getCenterY());
            root.setGroupLabel("G1-1");
            return;
        }
        
        double centerX = getCenterX();
        double centerY = getCenterY();
        
        // 计算初始半径
        double radius = Math.min(getEffectiveWidth(), getEffectiveHeight()) * 0.4;
        
        // 初始均匀分布叶子节点
        Map<VelraNexNode, Double> leafAngles = initializeLeafAngles(leaves);
        
        // 迭代优化叶子角度，使相邻叶子之间的“光角”趋于相等
        optimizeLeafAngles(leaves, leafAngles);
        
        // 根据优化后的角度设置叶子节点位置
        setLeafPositions(leaves, leafAngles, centerX, centerY, radius);
        
        // 计算内部节点位置
        setInternalNodePositions(root, centerX, centerY);
        
        assignGroupLabels(root);
        
    }
    
    /**
     * 初始化叶子节点角度（均匀分布）
     */
    private Map<VelraNexNode, Double> initializeLeafAngles(List<VelraNexNode> leaves) 
    {
        Map<VelraNexNode, Double> angles = new HashMap<>();
        int n = leaves.size();
        // n is at least one because layoutTree returns on an empty leaf list. The starting angles
        // run upward from -π/2, so the first stays negative until the optimiser normalises it.
        double angleStep = 2 * Math.PI / n;
        double startAngle = -Math.PI / 2;  // 从12点钟位置开始
        
        for (int i = 0; i < n; i++) 
        {
            double angle = startAngle + i * angleStep;
            angles.put(leaves.get(i), angle);
        }
        
        return angles;
    }
    
    /**
     * 优化叶子节点角度，使相邻节点之间的“光角”趋于相等
     */
    private void optimizeLeafAngles(List<VelraNexNode> leaves, Map<VelraNexNode, Double> leafAngles) 
    {
        for (int iter = 0; iter < maxIterations; iter++) 
        {
            // 本轮的新角度，基于上一轮的角度计算，轮末统一写回
            Map<VelraNexNode, Double> newAngles = new HashMap<>(leafAngles);
            // Tracks the largest move of any single leaf in this round, for the convergence test
            // below.
            double maxChange = 0.0;
            
            // 优化每个叶子的位置，使其与相邻叶子的“光角”相等
            for (int i = 0; i < leaves.size(); i++) 
            {
                VelraNexNode leaf = leaves.get(i);
                double oldAngle = leafAngles.get(leaf);
                
                // 计算理想角度：使该叶子与最近的邻居的“光角”相等
                double newAngle = calculateIdealAngle(leaf, leaves, leafAngles);
                
                // 平滑的角度更新（小步长）
                double smoothingFactor = 0.1;
                // Only a tenth of the wrapped difference is applied each round, so a target 0.2
                // rad ahead moves the leaf by 0.02 rad. Wrapping the difference into [-π, π] makes
                // the leaf take the short way round the circle.
                newAngle = oldAngle + smoothingFactor * normalizeAngleDiff(newAngle - oldAngle);
                
                // 确保角度在合理范围内
                while (newAngle < 0) newAngle += 2 * Math.PI;
                while (newAngle >= 2 * Math.PI) newAngle -= 2 * Math.PI;
                
                // Angles are written to the copy, not to leafAngles, so later leaves in this round
                // still see this leaf's old angle.
                newAngles.put(leaf, newAngle);
                
                // 计算最大变化量
                maxChange = Math.max(maxChange, Math.abs(normalizeAngleDiff(newAngle - oldAngle)));
            }
            
            // All angles are replaced at once, only after every leaf has a new value.
            leafAngles.clear();
            leafAngles.putAll(newAngles);
            
            // 如果达到收敛阈值，提前结束迭代
            if (maxChange < convergenceThreshold) 
            {
                // With the uniform starting spacing each leaf already sits midway between its
                // neighbours, so the very first round can already fall under the threshold.
                System.out.println("Equal-daylight布局收敛于迭代 " + iter);
                break;
            }
        }
    }
    
    /**
     * 计算叶子的理想角度：与最近的邻居光角相等的位置
     */
    private double calculateIdealAngle(VelraNexNode leaf, List<VelraNexNode> leaves, Map<VelraNexNode, Double> leafAngles) 
    {
        // The neighbour search works on signed offsets from this leaf rather than on raw angles,
        // so wrapping past 0 or 2π does not matter.
        double currentAngle = leafAngles.get(leaf);
        
        // 找到最近的前后邻居
        double prevAngle = Double.NEGATIVE_INFINITY;  // 前邻居角度
        double nextAngle = Double.POSITIVE_INFINITY;  // 后邻居角度
        
        // 遍历所有叶子，找到最近的前邻居和后邻居
        for (VelraNexNode otherLeaf : leaves) 
        {
            // Skips the leaf itself by identity.
            if (otherLeaf == leaf) continue;
            
            double otherAngle = leafAngles.get(otherLeaf);
            
            // 计算角度差（归一化到[-π, π]）
            double angleDiff = normalizeAngleDiff(otherAngle - currentAngle);
            
            // 更新最近的前后邻居
            if (angleDiff < 0 && angleDiff > prevAngle) 
            {
                // prevAngle ends as the negative offset closest to zero and nextAngle as the
                // smallest positive offset. Leaves at exactly the same angle (offset 0) count as
                // neither.
                prevAngle = angleDiff;  // 负值，最近的前邻居
            }
            if (angleDiff > 0 && angleDiff < nextAngle) 
            {
                nextAngle = angleDiff;  // 正值，最近的后邻居
            }
        }
        
        // 处理边界情况（所有其他叶子都在同一侧）
        if (prevAngle == Double.NEGATIVE_INFINITY) 
        {
            // If no leaf lies behind, the nearest one ahead is reused one full turn back; a leaf
            // ahead at 1.0 gives one behind at 1.0 - 2π.
            prevAngle = nextAngle - 2 * Math.PI;  // 绕一圈
        }
        if (nextAngle == Double.POSITIVE_INFINITY) 
        {
            // In the mirror case, with no leaf ahead, the nearest one behind is reused one full
            // turn forward.
            nextAngle = prevAngle + 2 * Math.PI;  // 绕一圈
        }
        
        // 计算当前光角（前邻居和后邻居之间的角度的绝对值）
        double currentDaylight = Math.abs(prevAngle) + Math.abs(nextAngle);
        
        // 如果光角不为正数，无法优化
        if (!(currentDaylight > 0)) 
        {
            // A zero or NaN gap leaves the angle unchanged; the negated comparison is false for
            // NaN as well as for non-positive values.
            return currentAngle;
        }
        
        // 计算理想位置：目标是让当前叶子到前邻居和后邻居的光角相等
        // 如果移动θ角，则到前邻居的光角变为 (|prevAngle| + θ)，到后邻居的光角变为 (|nextAngle| - θ)
        // 令两者相等：|prevAngle| + θ = |nextAngle| - θ
        // 解得：θ = (|nextAngle| - |prevAngle|) / 2
        double theta = (Math.abs(nextAngle) - Math.abs(prevAngle)) * 0.5;
        
        // 新角度 = 当前角度 + θ
        double newAngle = currentAngle + theta;
        
        // 归一化角度到[0, 2π)
        return normalizeAngle(newAngle);
    }
    
    /**
     * 归一化角度到[0, 2π)范围
     */
    private double normalizeAngle(double angle) 
    {
        while (angle < 0) angle += 2 * Math.PI;
        while (angle >= 2 * Math.PI) angle -= 2 * Math.PI;
        // The value is now in [0, 2π); for example, -π/2 comes back as 3π/2.
        return angle;
    }
    
    /**
     * 归一化角度差到[-π, π]范围
     */
    private double normalizeAngleDiff(double angleDiff) 
    {
        while (angleDiff < -Math.PI) angleDiff += 2 * Math.PI;
        while (angleDiff > Math.PI) angleDiff -= 2 * Math.PI;
        // The result lies in [-π, π]; an offset of 3π/2 comes back as -π/2, so that leaf counts as
        // a neighbour behind.
        return angleDiff;
    }
    
    /**
     * 根据优化后的角度设置叶子节点位置
     */
    private void setLeafPositions(List<VelraNexNode> leaves, Map<VelraNexNode, Double> leafAngles,
                                double centerX, double centerY, double radius) 
    {
        for (VelraNexNode leaf : leaves) 
        {
            // Every leaf has an entry here, because initializeLeafAngles added all of them and
            // each round copies the full map back.
            double angle = leafAngles.get(leaf);
            double x = centerX + radius * Math.cos(angle);
            double y = centerY + radius * Math.sin(angle);
            leaf.setPosition(x, y);
        }
    }
    
    /**
     * 递归设置内部节点位置
     */
    private void setInternalNodePositions(VelraNexNode node, double centerX, double centerY) 
    {
        if (node.isLeaf()) return;
        
        // 先递归处理所有子节点
        for (VelraNexNode child : node.getChildren()) 
        {
            // Post-order recursion means child positions, including leaves set by
            // setLeafPositions, are final before this node averages them.
            setInternalNodePositions(child, centerX, centerY);
        }
        
        // 按子树叶子数量加权平均
        double sumX = 0.0, sumY = 0.0;
        double totalWeight = 0.0;
        
        for (VelraNexNode child : node.getChildren()) 
        {
            // Each child counts once per leaf in its subtree, so a child with 3 leaves pulls three
            // times as hard as a child with 1.
            double weight = child.getLeaves().size();
            sumX += child.getX() * weight;
            sumY += child.getY() * weight;
            totalWeight += weight;
        }
        
        if (totalWeight > 0) 
        {
            double centroidX = sumX / totalWeight;
            double centroidY = sumY / totalWeight;
            
            // 根据分支长度调整位置
            double distance = Math.sqrt((centroidX - centerX) * (centroidX - centerX) + 
                                      (centroidY - centerY) * (centroidY - centerY));
            
            // 计算缩放因子（根据分支长度）
            double lengthFactor = 1.0;
            if (node.getBranchLength() > 0) 
            {
                // Only positive lengths rescale, using 1 - 0.3 × length clamped to [0.3, 1.2].
                // Length 1 gives 0.7, and lengths of about 2.34 or more give 0.3.
                lengthFactor = Math.max(0.3, Math.min(1.2, 1.0 - node.getBranchLength() * 0.3));
            }
            
            double adjustedDistance = distance * lengthFactor;
            
            // A centroid exactly at the centre has no direction, so the node is placed there; any
            // positive distance, however small, is rescaled.
            if (distance > 0) 
            {
                double adjustedX = centerX + adjustedDistance * ((centroidX - centerX) / distance);
                double adjustedY = centerY + adjustedDistance * ((centroidY - centerY) / distance);
                node.setPosition(adjustedX, adjustedY);
            } 
            else 
            {
                node.setPosition(centerX, centerY);
            }
        } 
        else 
        {
            node.setPosition(centerX, centerY);
        }
    }
    
}
