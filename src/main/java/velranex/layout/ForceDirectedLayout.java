/*
 * Positions every node of a tree by a damped physics simulation. Nodes start at random points in a
 * disc around the centre. Each round adds spring forces along parent–child edges and capped
 * repulsion between every nearby pair, then turns those forces into velocities and moves.
 * Velocities are kept per node in maps, and each round recomputes forces from the positions left
 * by the previous round. The loop ends after maxIterations rounds or once the summed speed of all
 * nodes drops below MIN_MOVEMENT, and group labels are then assigned. The generator is unseeded,
 * so repeated runs on the same tree give different layouts.
 */
package velranex.layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import velranex.parser.VelraNexNode;

/**
 * 力导向布局
 * 基于物理仿真，通过弹簧力和排斥力优化节点位置
 * 生成自然美观的布局，节点间距分布均匀，避免重叠
 * 注意：力导向布局本身就是基于物理仿真优化位置的，不需要使用fitToSize()调整
 */
public class ForceDirectedLayout extends TreeLayoutEngine 
{
    
    // 弹簧力参数
    private static final double SPRING_CONSTANT = 0.008;  // 弹簧常数
    /**
     * Scales the repulsion 8000 / (d² + 10), which is about 19.5 at distance 20 and is capped at
     * 30 further down.
     */
    private static final double REPULSION_CONSTANT = 8000;  // 排斥力常数
    /**
     * Each round keeps 85% of the previous velocity before the new force is added.
     */
    private static final double DAMPING = 0.85;  // 阻尼系数（减少震荡）
    /**
     * Compared with the sum of all node speeds in a round, not with any single node's move.
     */
    private static final double MIN_MOVEMENT = 0.05;  // 最小移动距离（收敛条件）
    
    /**
     * The constructors store the value as given, while setMaxIterations clamps it to [100, 5000].
     */
    private int maxIterations;  // 最大迭代次数
    private Random random;  // 随机数生成器
    
    public ForceDirectedLayout(double width, double height, double margin) 
    {
        super(width, height, margin);
        this.maxIterations = 1000;  // 默认迭代次数
        this.random = new Random();
    }
    
    public ForceDirectedLayout(double width, double height, double margin, int maxIterations) 
    {
        super(width, height, margin);
        this.maxIterations = maxIterations;
        this.random = new Random();
    }
    
    /**
     * 设置最大迭代次数
     */
    public void setMaxIterations(int iterations) 
    {
        this.maxIterations = Math.max(100, Math.min(5000, iterations));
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
        
        // 收集所有节点
        List<VelraNexNode> allNodes = collectAllNodes(root);
        // The list always holds at least the root; with only the root there is nothing to balance,
        // so it is centred and labelled G1-1.
        if (allNodes.size() <= 1) 
        {
            root.setPosition(getCenterX(), getCenterY());
            root.setGroupLabel("G1-1");
            return;
        }
        
        // 初始化节点位置（随机分布）
        initializeRandomPositions(allNodes);
        
        // 存储节点速度
        Map<VelraNexNode, Double> velocityX = new HashMap<>();
        Map<VelraNexNode, Double> velocityY = new HashMap<>();
        for (VelraNexNode node : allNodes) 
        {
            // All nodes start at rest.
            velocityX.put(node, 0.0);
            velocityY.put(node, 0.0);
        }
        
        // 迭代优化位置
        for (int iter = 0; iter < maxIterations; iter++) 
        {
            // 计算每个节点的受力
            Map<VelraNexNode, Double> forcesX = new HashMap<>();
            Map<VelraNexNode, Double> forcesY = new HashMap<>();
            for (VelraNexNode node : allNodes) 
            {
                // Forces are rebuilt from zero each round, and both the spring pass and the
                // repulsion pass add into these maps.
                forcesX.put(node, 0.0);
                forcesY.put(node, 0.0);
            }
            
            // 计算弹簧力（连接节点之间的力）
            calculateSpringForces(allNodes, forcesX, forcesY);
            
            // 计算排斥力（所有节点之间的力）
            calculateRepulsiveForces(allNodes, forcesX, forcesY);
            
            // 更新位置
            double totalMovement = updatePositions(allNodes, velocityX, velocityY, forcesX, forcesY);
            
            // 如果移动距离太小，提前结束
            if (totalMovement < MIN_MOVEMENT) 
            {
                break;
            }
        }
        
        // 不进行fitToSize()调整，力导向布局本身已经优化了位置
        assignGroupLabels(root);
    }
    
    /**
     * 收集所有节点
     */
    private List<VelraNexNode> collectAllNodes(VelraNexNode root) 
    {
        List<VelraNexNode> allNodes = new ArrayList<>();
        collectNodesRecursive(root, allNodes);
        return allNodes;
    }
    
    /**
     * 递归收集节点
     */
    private void collectNodesRecursive(VelraNexNode node, List<VelraNexNode> allNodes) 
    {
        // The list is in pre-order, the root followed by all descendants, and this order fixes the
        // pair order in the repulsion pass.
        allNodes.add(node);
        for (VelraNexNode child : node.getChildren()) 
        {
            collectNodesRecursive(child, allNodes);
        }
    }
    
    /**
     * 初始化随机位置
     */
    private void initializeRandomPositions(List<VelraNexNode> allNodes) 
    {
        double centerX = getCenterX();
        double centerY = getCenterY();
        
        // 随机分布在圆形区域内
        double radius = Math.min(getEffectiveWidth(), getEffectiveHeight()) * 0.3;
        
        for (VelraNexNode node : allNodes) 
        {
            double angle = random.nextDouble() * 2 * Math.PI;
            // The radius is 30% of the smaller usable side. The distance is uniform in [0,
            // radius), so starting points cluster toward the centre rather than spreading evenly
            // over the disc's area.
            double distance = random.nextDouble() * radius;
            double x = centerX + distance * Math.cos(angle);
            double y = centerY + distance * Math.sin(angle);
            node.setPosition(x, y);
        }
    }
    
    /**
     * 计算弹簧力（连接节点之间）
     */
    private void calculateSpringForces(List<VelraNexNode> allNodes, Map<VelraNexNode, Double> forcesX, Map<VelraNexNode, Double> forcesY) 
    {
        for (VelraNexNode node : allNodes) 
        {
            for (VelraNexNode child : node.getChildren()) 
            {
                double dx = child.getX() - node.getX();
                double dy = child.getY() - node.getY();
                double distance = Math.sqrt(dx * dx + dy * dy);
                
                // Edges shorter than 0.1 get no spring force, which avoids dividing by a near-zero
                // length.
                if (distance > 0.1) 
                {
                    // 理想距离基于分支长度
                    double idealDistance = Math.max(40, child.getBranchLength() * 60);
                    // The rest length is 60 per unit of branch length with a floor of 40, so
                    // length 0.5 gives 40 and length 2 gives 120. At distance 100 with length 1
                    // (rest 60), the force is 0.008 × 40 = 0.32.
                    double diff = distance - idealDistance;
                    
                    // 弹簧力（限制最大值）
                    double force = SPRING_CONSTANT * diff;
                    // The ±50 cap only takes effect once the stretch passes 6250 units.
                    force = Math.max(-50.0, Math.min(50.0, force));  // 限制最大力
                    
                    // 归一化方向
                    double fx = force * dx / distance;
                    double fy = force * dy / distance;
                    
                    // A stretched edge gives the parent a positive force toward the child and the
                    // child the opposite force, pulling them together; a compressed edge pushes
                    // them apart.
                    forcesX.put(node, forcesX.get(node) + fx);
                    forcesY.put(node, forcesY.get(node) + fy);
                    forcesX.put(child, forcesX.get(child) - fx);
                    forcesY.put(child, forcesY.get(child) - fy);
                }
            }
        }
    }
    
    /**
     * 计算排斥力（所有节点之间）
     */
    private void calculateRepulsiveForces(List<VelraNexNode> allNodes, Map<VelraNexNode, Double> forcesX, Map<VelraNexNode, Double> forcesY) 
    {
        for (int i = 0; i < allNodes.size(); i++) 
        {
            // j starts after i, so each unordered pair is visited exactly once.
            for (int j = i + 1; j < allNodes.size(); j++) 
            {
                VelraNexNode node1 = allNodes.get(i);
                VelraNexNode node2 = allNodes.get(j);
                
                double dx = node2.getX() - node1.getX();
                double dy = node2.getY() - node1.getY();
                double distance = Math.sqrt(dx * dx + dy * dy);
                
                // Pairs closer than 0.1, or 250 or more apart, exert no force, so distant parts of
                // the tree do not push each other.
                if (distance > 0.1 && distance < 250) 
                {
                    // 库仑排斥力（限制最大斥力）
                    double force = REPULSION_CONSTANT / (distance * distance + 10);
                    // The +10 in the divisor and this cap bound the force: at distance 10 the
                    // formula gives about 72.7, which is cut to 30.
                    force = Math.min(30.0, force);  // 限制最大斥力
                    
                    double fx = force * dx / distance;
                    double fy = force * dy / distance;
                    
                    // node1 is pushed away from node2, and node2 away from node1, by equal
                    // amounts.
                    forcesX.put(node1, forcesX.get(node1) - fx);
                    forcesY.put(node1, forcesY.get(node1) - fy);
                    forcesX.put(node2, forcesX.get(node2) + fx);
                    forcesY.put(node2, forcesY.get(node2) + fy);
                }
            }
        }
    }
    
    /**
     * 更新节点位置
     */
    private double updatePositions(List<VelraNexNode> allNodes, Map<VelraNexNode, Double> velocityX, Map<VelraNexNode, Double> velocityY, Map<VelraNexNode, Double> forcesX, Map<VelraNexNode, Double> forcesY) 
    {
        double totalMovement = 0.0;
        
        for (VelraNexNode node : allNodes) 
        {
            // 更新速度
            double dt = 0.1;  // 时间步长
            // The new velocity is the damped old velocity plus force times a 0.1 step, so a
            // resting node under a force of 0.32 gains a speed of 0.032.
            double newVelocityX = velocityX.get(node) * DAMPING + forcesX.get(node) * dt;
            double newVelocityY = velocityY.get(node) * DAMPING + forcesY.get(node) * dt;
            
            // 限制速度
            double maxSpeed = 5.0;
            // Each axis is clamped to ±5 separately, so a node moves at most 5 units per axis per
            // round.
            newVelocityX = Math.max(-maxSpeed, Math.min(maxSpeed, newVelocityX));
            newVelocityY = Math.max(-maxSpeed, Math.min(maxSpeed, newVelocityY));
            
            velocityX.put(node, newVelocityX);
            velocityY.put(node, newVelocityY);
            
            // 更新位置
            double newX = node.getX() + newVelocityX;
            double newY = node.getY() + newVelocityY;
            
            // 确保位置在边界内
            newX = Math.max(margin, Math.min(width - margin, newX));
            // Together with the x clamp above, this keeps each node between margin and the far
            // edge minus margin, using the base class's width, height and margin.
            newY = Math.max(margin, Math.min(height - margin, newY));
            
            // Movement is summed from the velocity rather than from the clamped position, so a
            // node held at the border still adds its speed.
            totalMovement += Math.sqrt(newVelocityX * newVelocityX + newVelocityY * newVelocityY);
            node.setPosition(newX, newY);
        }
        
        return totalMovement;
    }
}
