/*
 * Holds the canvas size and margin for the concrete layouts and supplies the centre, drawable-area
 * and group-label helpers that they call once nodes are positioned.
 */
package velranex.layout;

import velranex.parser.VelraNexNode;

/**
 * 树布局算法的抽象基类
 * 定义统一的布局接口，支持多种布局算法的扩展
 */
public abstract class TreeLayoutEngine {
    
    protected double width;   // 布局画布宽度
    protected double height;  // 布局画布高度
    protected double margin;  // 边距
    
    public TreeLayoutEngine(double width, double height, double margin) {
        this.width = width;
        this.height = height;
        this.margin = margin;
    }
    
    /**
     * 对树进行布局，为每个节点设置位置坐标
     * @param root 树的根节点
     */
    public abstract void layoutTree(VelraNexNode root);
    
    /**
     * 设置布局参数
     * @param width 画布宽度
     * @param height 画布高度
     * @param margin 边距
     */
    public void setDimensions(double width, double height, double margin) {
        this.width = width;
        this.height = height;
        this.margin = margin;
    }
    
    /**
     * 将树分割为多个组，每组约10个节点
     * @param root 树的根节点
     */
    protected void assignGroupLabels(VelraNexNode root) {
        // Labels are handed out in postorder, children before their parent, with single-element
        // arrays acting as counters shared by the whole recursion.
        assignGroupLabelsRecursive(root, new int[]{1}, new int[]{1});
    }
    
    /**
     * 递归分配组标签
     */
    private void assignGroupLabelsRecursive(VelraNexNode node, int[] groupNumber, int[] positionInGroup) {
        if (node.isLeaf()) {
            node.setGroupLabel("G" + groupNumber[0] + "-" + positionInGroup[0]);
            positionInGroup[0]++;
        } else {
            // 先处理子节点
            for (VelraNexNode child : node.getChildren()) {
                assignGroupLabelsRecursive(child, groupNumber, positionInGroup);
            }
            
            // 内部节点的组标签
            node.setGroupLabel("G" + groupNumber[0] + "-" + positionInGroup[0]);
            positionInGroup[0]++;
            
            // 每10个位置换一个组
            if (positionInGroup[0] > 10) {
                groupNumber[0]++;
                positionInGroup[0] = 1;
            }
        }
    }
    
    /**
     * 计算有效的绘制区域
     */
    protected double getEffectiveWidth() {
        return width - 2 * margin;
    }
    
    protected double getEffectiveHeight() {
        return height - 2 * margin;
    }
    
    protected double getCenterX() {
        // Uses the full width, which still matches the centre of the drawable area because the
        // margin is taken from both sides.
        return width / 2.0;
    }
    
    protected double getCenterY() {
        return height / 2.0;
    }
}
