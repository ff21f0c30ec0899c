/*
 * Places the root at the canvas centre and its descendants on rings around it. Each child receives
 * an equal share of its parent's angular wedge, whatever the size of its subtree. layoutTree sets
 * the centre and the outer radius, then layoutRadially recurses depth-first and hands each child
 * its own slice; group labels come after positioning.
 */
package velranex.layout;

import java.util.List;

import velranex.parser.VelraNexNode;

/**
 * 径向布局算法实现
 * 以根节点为中心向外辐射布局，类似圆形钟表，子节点均匀分布在父节点周围
 */
public class RadialLayout extends TreeLayoutEngine {
    
    public RadialLayout(double width, double height, double margin) {
        super(width, height, margin);
    }
    
    @Override
    public void layoutTree(VelraNexNode root) {
        if (root == null) {
            return;
        }
        
        // 设置根节点在中心
        double centerX = getCenterX();
        double centerY = getCenterY();
        root.setPosition(centerX, centerY);
        
        // 如果只有根节点，直接返回
        if (root.getChildren().isEmpty()) {
            root.setGroupLabel("G1-1");
            return;
        }
        
        // 计算布局半径（根据可用空间调整）
        double maxRadius = Math.min(getEffectiveWidth(), getEffectiveHeight()) * 0.45;
        
        // 递归布局子节点
        layoutRadially(root, centerX, centerY, maxRadius, root.getDepth(), 0, 2 * Math.PI, 0);
        
        // 分配组标签
        assignGroupLabels(root);
    }
    
    /**
     * 径向布局递归方法
     */
    private void layoutRadially(VelraNexNode node, double centerX, double centerY, 
                               double maxRadius, int maxDepth, double startAngle, double endAngle, int currentDepth) {
        List<VelraNexNode> children = node.getChildren();
        if (children.isEmpty()) {
            return;
        }
        
        // 计算子节点的角度分布
        double angleRange = endAngle - startAngle;
        double angleStep = angleRange / children.size();
        
        for (int i = 0; i < children.size(); i++) {
            VelraNexNode child = children.get(i);
            
            // 计算子节点的角度范围
            double childStartAngle = startAngle + i * angleStep;
            double childEndAngle = startAngle + (i + 1) * angleStep;
            double centerAngle = (childStartAngle + childEndAngle) / 2;
            
            // 计算子节点的半径（基于深度）
            double radius = maxRadius * ((currentDepth + 1) / (double) maxDepth);
            
            // 考虑分支长度对距离的影响
            if (child.getBranchLength() > 0) {
                radius *= Math.max(0.3, Math.min(2.0, child.getBranchLength()));
            }
            
            // 计算子节点位置
            double x = centerX + radius * Math.cos(centerAngle);
            double y = centerY + radius * Math.sin(centerAngle);
            
            child.setPosition(x, y);
            
            // 递归布局子树
            layoutRadially(child, centerX, centerY, maxRadius, maxDepth, childStartAngle, childEndAngle, currentDepth + 1);
        }
    }
}
