/*
 * Spreads leaves at equal angles on a circle whose radius is 40% of the smaller usable dimension.
 * Each internal node is then placed after its children, at their average weighted by the inverse
 * of each child's branch length, and that average is pulled toward the centre by the node's own
 * branch length. The centre is computed once in layoutTree and passed through both passes, and
 * group labels are assigned last. With no leaves, only the root is set, at the centre, labelled
 * G1-1.
 */
package velranex.layout;

import java.util.List;

import velranex.parser.VelraNexNode;

/**
 * 等角度布局
 * 叶子节点均匀分布，内部节点位置由子节点加权平均决定
 */
public class EqualAngleLayout extends TreeLayoutEngine 
{
    
    public EqualAngleLayout(double width, double height, double margin) 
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
        
        double centerX = getCenterX();
        double centerY = getCenterY();
        
        // 首先均匀布局叶子节点（等角度分布）
        assignLeafPositionsEqualAngle(leaves, centerX, centerY);
        
        // 然后设置内部节点位置（按分支长度倒数加权平均）
        setInternalNodePosition(root, centerX, centerY);
        
        assignGroupLabels(root);
        
    }
    
    /**
     * 叶子节点等角度分布在圆周上
     */
    private void assignLeafPositionsEqualAngle(List<VelraNexNode> leaves, double centerX, double centerY) 
    {
        // This is never zero here, since layoutTree returns on an empty leaf list; six leaves give
        // steps of π/3 starting from y = centerY - radius.
        int numLeaves = leaves.size();
        // 圆的半径
        double radius = Math.min(getEffectiveWidth(), getEffectiveHeight()) * 0.4;
        
        // 等角度分布
        double angleStep = 2 * Math.PI / numLeaves;
        double startAngle = -Math.PI / 2;  // 从12点钟位置开始
        
        for (int i = 0; i < numLeaves; i++) 
        {
            double angle = startAngle + i * angleStep;
            double x = centerX + radius * Math.cos(angle);
            double y = centerY + radius * Math.sin(angle);
            leaves.get(i).setPosition(x, y);
        }
    }
    
    /**
     * 递归设置内部节点位置：按子节点加权平均，再按分支长度缩放
     */
    private void setInternalNodePosition(VelraNexNode node, double centerX, double centerY) 
    {
        // Leaves keep their circle positions; children are handled first so their coordinates are
        // final before this node averages them.
        if (node.isLeaf()) return;
        
        // 先递归处理所有子节点
        for (VelraNexNode child : node.getChildren()) 
        {
            setInternalNodePosition(child, centerX, centerY);
        }
        
        // 按子节点分支长度的倒数加权计算重心
        double sumX = 0.0, sumY = 0.0;
        double totalWeight = 0.0;
        
        for (VelraNexNode child : node.getChildren()) 
        {
            // 权重为1/分支长度（短分支权重大）
            double weight = 1.0;
            // Branch lengths of zero or below fall back to weight 1, which avoids a division by
            // zero. For example, children with lengths 0.5 and 2 get weights 2 and 0.5, so the
            // average lies four fifths of the way toward the first child.
            if (child.getBranchLength() > 0) 
            {
                weight = 1.0 / child.getBranchLength();
            }
            sumX += child.getX() * weight;
            sumY += child.getY() * weight;
            totalWeight += weight;
        }
        
        // The total weight stays zero only when the node has no children, in which case the node
        // goes to the centre.
        if (totalWeight > 0) 
        {
            double weightedAvgX = sumX / totalWeight;
            double weightedAvgY = sumY / totalWeight;
            
            // 根据分支长度调整位置，内部节点向圆心收缩
            double distance = Math.sqrt((weightedAvgX - centerX) * (weightedAvgX - centerX) + 
                                      (weightedAvgY - centerY) * (weightedAvgY - centerY));
            
            // Within two units of the centre the direction vector is too short to rescale, so the
            // node is snapped onto the centre.
            if (distance < 2) 
            {
                // 如果节点接近中心，直接放在中心
                node.setPosition(centerX, centerY);
            } 
            else 
            {
                // 根据分支长度确定缩放因子
                double lengthFactor = 1.0;
                // The factor applies only to positive lengths, so 1 - 0.3 × length stays below 1
                // and pulls the node inward. Length 1 gives 0.7 and length 2 or more gives the
                // floor of 0.4. Zero or negative lengths keep the weighted average as it is.
                if (node.getBranchLength() > 0) 
                {
                    // 分支越长，越靠近中心
                    lengthFactor = Math.max(0.4, Math.min(1.3, 1.0 - node.getBranchLength() * 0.3));
                }
                
                double adjustedDistance = distance * lengthFactor;
                // The distance is scaled along the centre-to-average direction, so the node keeps
                // its angle.
                double adjustedX = centerX + adjustedDistance * ((weightedAvgX - centerX) / distance);
                double adjustedY = centerY + adjustedDistance * ((weightedAvgY - centerY) / distance);
                
                node.setPosition(adjustedX, adjustedY);
            }
        } 
        else 
        {
            // 如果没有子节点，放在中心
            node.setPosition(centerX, centerY);
        }
    }
    
}
