/*
 * Places a tree on a circle: leaves are spread at equal angles around the drawing centre, then
 * each internal node is placed after all of its children, at their centroid moved toward or away
 * from the centre by its own branch length. layoutTree must run the leaf pass first, because the
 * centroid pass reads leaf coordinates written by it, and assignGroupLabels runs last on the
 * finished positions. A tree with no leaves gets only its root placed, at the centre, labelled
 * G1-1.
 */
package velranex.layout;

import java.util.List;

import velranex.parser.VelraNexNode;

/**
 * 圆形布局
 * 叶子节点均匀分布在圆周上，内部节点放置在子节点的重心位置，使用分支长度调整位置
 */
public class CircularLayout extends TreeLayoutEngine 
{
    
    public CircularLayout(double width, double height, double margin) 
    {
        super(width, height, margin);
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
        
        // 计算圆的半径
        double radius = Math.min(getEffectiveWidth(), getEffectiveHeight()) * 0.4;
        double centerX = getCenterX();
        double centerY = getCenterY();
        
        // 布局叶子节点在圆周上
        assignLeafPositions(leaves, centerX, centerY, radius);
        
        // 递归计算内部节点位置
        assignInternalNodePositions(root);
        
        assignGroupLabels(root);
    }
    
    /**
     * 在圆周上均匀分布叶子节点
     */
    private void assignLeafPositions(List<VelraNexNode> leaves, 
                                   double centerX, double centerY, double radius) 
    {
        int leafCount = leaves.size();
        // leafCount is at least one here because layoutTree returns early on an empty list; four
        // leaves give a step of π/2, with the first at y = centerY - radius since sin(-π/2) = -1.
        double angleStep = 2 * Math.PI / leafCount;
        
        // 从顶部开始，顺时针分布
        double startAngle = -Math.PI / 2;
        
        for (int i = 0; i < leafCount; i++) 
        {
            double angle = startAngle + i * angleStep;
            double x = centerX + radius * Math.cos(angle);
            double y = centerY + radius * Math.sin(angle);
            
            VelraNexNode leaf = leaves.get(i);
            leaf.setPosition(x, y);
        }
    }
    
    /**
     * 递归计算内部节点位置
     */
    private void assignInternalNodePositions(VelraNexNode node) 
    {
        // Leaves keep their circle positions, and the recursion below is post-order, so a parent
        // only averages children whose coordinates are already final.
        if (node.isLeaf()) return;
        
        // 先递归处理所有子节点
        for (VelraNexNode child : node.getChildren()) 
        {
            assignInternalNodePositions(child);
        }
        
        // 计算子节点位置的重心
        double sumX = 0.0;
        double sumY = 0.0;
        int childCount = node.getChildren().size();
        
        if (childCount > 0) 
        {
            for (VelraNexNode child : node.getChildren()) 
            {
                sumX += child.getX();
                sumY += child.getY();
            }
            
            double centroidX = sumX / childCount;
            double centroidY = sumY / childCount;
            
            // 根据分支长度调整位置（向圆心移动）
            double centerX = getCenterX();
            double centerY = getCenterY();
            // The distance from the centroid to the centre; below one unit the node is snapped to
            // the centre, which avoids dividing by a near-zero distance further down.
            double distance = Math.sqrt((centroidX - centerX) * (centroidX - centerX) + 
                                      (centroidY - centerY) * (centroidY - centerY));
            
            // 内部节点位置：根据分支长度调整（更长的分支更靠近圆心）
            if (distance < 1) 
            {
                // 如果节点在圆心附近，直接使用圆心位置
                node.setPosition(centerX, centerY);
            } 
            else 
            {
                // 否则使用重心位置，但根据分支长度微调
                double lengthFactor = Math.max(0.3, Math.min(1.2, 1.0 - node.getBranchLength() * 0.2));
                double adjustedDistance = distance * lengthFactor;
                // The lengthFactor above is 1 - 0.2 × branch length clamped to [0.3, 1.2]. Length
                // 0 keeps the centroid, length 2 gives 0.6 of the distance, 3.5 or more gives 0.3,
                // and negative lengths push outward up to 1.2. Scaling along the unit vector from
                // the centre changes only the distance, not the node's angle.
                double adjustedX = centerX + adjustedDistance * ((centroidX - centerX) / distance);
                double adjustedY = centerY + adjustedDistance * ((centroidY - centerY) / distance);
                node.setPosition(adjustedX, adjustedY);
            }
        } 
        else 
        {
            // 如果没有子节点，放在圆心
            node.setPosition(getCenterX(), getCenterY());
        }
    }
}
