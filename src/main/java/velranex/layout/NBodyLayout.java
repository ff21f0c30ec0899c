/*
 * Lays out a tree by force simulation. layoutTree gathers every node in preorder, scatters them at
 * random around the canvas centre, then on each pass adds pairwise repulsion or attraction and
 * parent–child spring forces into per-node force maps and moves the nodes with damped, capped
 * velocities. The velocity maps carry over between passes, while the force maps are rebuilt each
 * pass. The loop ends after maxIterations passes or once the summed speed of all nodes drops below
 * MIN_MOVEMENT, and the base class assigns group labels last. The Random is unseeded, so repeated
 * runs give different layouts.
 */
package velranex.layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import velranex.parser.VelraNexNode;

/**
 * N-Body布局算法实现
 * 使用物理模拟方法，节点间的排斥力和边的约束力
 * 通过迭代优化达到平衡状态
 */
public class NBodyLayout extends TreeLayoutEngine {
    
    private static final double GRAVITATIONAL_CONSTANT = 500.0;  // 引力常数
    private static final double REPULSION_CONSTANT = 30000.0;     // 排斥力常数
    private static final double DAMPING = 0.8;                   // 阻尼系数
    private static final double MIN_MOVEMENT = 0.02;             // 最小移动量
    private static final double THETA = 0.5;                     // Barnes-Hut参数
    
    /**
     * Upper bound on simulation passes; the constructors store it as given, and only
     * setMaxIterations clamps it.
     */
    private int maxIterations;
    private Random random;
    private boolean useBarnesHut;
    
    public NBodyLayout(double width, double height, double margin) {
        super(width, height, margin);
        this.maxIterations = 500;
        this.random = new Random();
        this.useBarnesHut = true;
    }
    
    /**
     * 构造函数，可指定最大迭代次数
     * @param width 画布宽度
     * @param height 画布高度
     * @param margin 边距
     * @param maxIterations 最大迭代次数
     */
    public NBodyLayout(double width, double height, double margin, int maxIterations) {
        super(width, height, margin);
        this.maxIterations = maxIterations;
        this.random = new Random();
        this.useBarnesHut = true;
    }
    
    /**
     * 设置最大迭代次数
     * @param maxIterations 最大迭代次数
     */
    public void setMaxIterations(int maxIterations) {
        // Example: 10 becomes 50 and 5000 becomes 2000. The four-argument constructor skips this
        // clamp, so a 0 passed there runs no passes and leaves nodes at their random start
        // positions.
        this.maxIterations = Math.max(50, Math.min(2000, maxIterations)); // 限制在50-2000之间
    }
    
    /**
     * 获取最大迭代次数
     * @return 最大迭代次数
     */
    public int getMaxIterations() {
        return maxIterations;
    }
    
    /**
     * 启用或禁用Barnes-Hut优化
     * @param useBarnesHut 是否使用Barnes-Hut优化
     */
    public void setUseBarnesHut(boolean useBarnesHut) {
        this.useBarnesHut = useBarnesHut;
    }
    
    @Override
    public void layoutTree(VelraNexNode root) {
        if (root == null) {
            return;
        }
        
        // 收集所有节点
        List<VelraNexNode> allNodes = collectAllNodes(root);
        
        // 检查是否只有一个节点
        if (allNodes.size() <= 1) {
            // The root is not null here, so the list holds only the root; it is centred and
            // labelled directly because a lone node has no forces to balance.
            root.setPosition(getCenterX(), getCenterY());
            root.setGroupLabel("G1-1");
            return;
        }
        
        // 初始化随机位置
        initializeRandomPositions(allNodes);
        
        // 初始化速度
        Map<VelraNexNode, Double> velocityX = new HashMap<>();
        Map<VelraNexNode, Double> velocityY = new HashMap<>();
        
        for (VelraNexNode node : allNodes) {
            velocityX.put(node, 0.0);
            velocityY.put(node, 0.0);
        }
        
        // 迭代优化
        
        for (int iteration = 0; iteration < maxIterations; iteration++) {
            // 计算所有节点的力
            Map<VelraNexNode, Double> forceX = new HashMap<>();
            // Every node needs a zero entry before the helpers add into it with get-then-put,
            // because unboxing the null from a missing key would throw.
            Map<VelraNexNode, Double> forceY = new HashMap<>();
            
            for (VelraNexNode node : allNodes) {
                forceX.put(node, 0.0);
                forceY.put(node, 0.0);
            }
            
            // 计算排斥力
            if (useBarnesHut) {
                // 使用Barnes-Hut优化（这里简化为暴力计算）
                calculateForcesBarnesHut(allNodes, forceX, forceY);
            } else {
                calculateForcesNaive(allNodes, forceX, forceY);
            }
            
            // 计算树结构约束力（边的约束）
            calculateTreeConstraintForces(allNodes, forceX, forceY);
            
            // 更新位置
            double totalMovement = updatePositions(allNodes, velocityX, velocityY, forceX, forceY);
            
            // 检查收敛 - 移动量太小表示收敛
            if (totalMovement < MIN_MOVEMENT) {
                // totalMovement sums speeds over all nodes, so with 100 nodes the loop stops only
                // when their average speed is below 0.0002.
                System.out.println("N-Body布局收敛于迭代 " + iteration);
                break;
            }
        }
        
        // 分配组标签
        assignGroupLabels(root);
    }
    
    /**
     * 收集所有节点
     */
    private List<VelraNexNode> collectAllNodes(VelraNexNode node) {
        List<VelraNexNode> nodes = new ArrayList<>();
        collectNodesRecursive(node, nodes);
        return nodes;
    }
    
    /**
     * 递归收集节点
     */
    private void collectNodesRecursive(VelraNexNode node, List<VelraNexNode> nodes) {
        // Preorder: a parent comes before its subtree, and this order is reused for the pairwise
        // loop and the position updates.
        nodes.add(node);
        for (VelraNexNode child : node.getChildren()) {
            collectNodesRecursive(child, nodes);
        }
    }
    
    /**
     * 初始化随机位置
     */
    private void initializeRandomPositions(List<VelraNexNode> nodes) {
        double centerX = getCenterX();
        double centerY = getCenterY();
        // Example: an 800×600 canvas with margin 50 has a 700×500 drawable area, so nodes start
        // within 150 units of (400, 300). The distance is drawn uniformly, which crowds the points
        // toward the centre.
        double radius = Math.min(getEffectiveWidth(), getEffectiveHeight()) * 0.3;
        
        for (VelraNexNode node : nodes) {
            // 在中心附近随机分布
            double angle = random.nextDouble() * 2 * Math.PI;
            double distance = random.nextDouble() * radius;
            
            double x = centerX + distance * Math.cos(angle);
            double y = centerY + distance * Math.sin(angle);
            
            node.setPosition(x, y);
        }
    }
    
    /**
     * 朴素方法计算排斥力
     */
    private void calculateForcesNaive(List<VelraNexNode> nodes, 
                                    Map<VelraNexNode, Double> forceX, 
                                    Map<VelraNexNode, Double> forceY) {
        
        // Each unordered pair is visited once and gets equal and opposite forces, so the pairs add
        // nothing to the net force on the whole layout.
        for (int i = 0; i < nodes.size(); i++) {
            for (int j = i + 1; j < nodes.size(); j++) {
                VelraNexNode node1 = nodes.get(i);
                VelraNexNode node2 = nodes.get(j);
                
                double dx = node2.getX() - node1.getX();
                double dy = node2.getY() - node1.getY();
                // Coincident nodes get a random unit direction so that the force below has an axis
                // to act along.
                if (dx == 0 && dy == 0) {
                    double angle = random.nextDouble() * 2 * Math.PI;
                    dx = Math.cos(angle);
                    dy = Math.sin(angle);
                }
                double distance = Math.sqrt(dx * dx + dy * dy);
                
                // The clamp keeps the divisions finite. Two nodes at exactly the same point are
                // given a random direction above, so they still push each other apart.
                if (distance < 2.0) {
                    distance = 2.0; // 避免除零
                }
                
                // 分离的排斥力和弹簧力
                // 近距离排斥力防止节点重叠
                // 远距离弱引力防止过度扩散
                double force;
                // A positive force pulls node1 toward node2 and a negative one pushes them apart.
                // Below 120 it repels: at distance 2 the raw value is -30000/54 ≈ -556, capped to
                // -20, and the cap stops binding near 38 (at 40 it is ≈ -18.2). At 120 and beyond
                // the pull is about 0.0003 or less, so the 5.0 cap is never reached, and the force
                // jumps from ≈ -2.08 just below 120.
                if (distance < 120) {
                    // 近距离：强排斥力防止重叠
                    force = -REPULSION_CONSTANT / (distance * distance + 50.0);
                    force = Math.max(force, -20.0); // 限制最大排斥力
                } else {
                    // 远距离：防止过度扩散的弱引力
                    force = GRAVITATIONAL_CONSTANT / (distance * distance * distance + 100.0);
                    force = Math.min(force, 5.0); // 限制最大引力
                }
                
                double fx = force * dx / distance;
                double fy = force * dy / distance;
                
                // 应用到两个节点
                forceX.put(node1, forceX.get(node1) + fx);
                forceY.put(node1, forceY.get(node1) + fy);
                forceX.put(node2, forceX.get(node2) - fx);
                forceY.put(node2, forceY.get(node2) - fy);
            }
        }
    }
    
    /**
     * Barnes-Hut优化计算排斥力（简化版本）
     */
    private void calculateForcesBarnesHut(List<VelraNexNode> nodes,
                                        Map<VelraNexNode, Double> forceX,
                                        Map<VelraNexNode, Double> forceY) {
        
        // 简化实现：直接使用朴素方法
        calculateForcesNaive(nodes, forceX, forceY);
    }
    
    /**
     * 计算树结构约束力
     */
    private void calculateTreeConstraintForces(List<VelraNexNode> nodes,
                                             Map<VelraNexNode, Double> forceX,
                                             Map<VelraNexNode, Double> forceY) {
        
        // Springs act only along parent–child edges. Their rest length is 200 per unit of branch
        // length, with a floor of 50. Example: branch length 0.5 gives 100. At distance 150 the
        // force is 0.1 × 50 = 5, pulling the pair together, and at distance 60 it is -4, pushing
        // them apart.
        double springConstant = 0.1;
        for (VelraNexNode node : nodes) {
            for (VelraNexNode child : node.getChildren()) {
                double dx = child.getX() - node.getX();
                double dy = child.getY() - node.getY();
                double distance = Math.sqrt(dx * dx + dy * dy);
                
                // A parent and child at the same point get no spring force, since they have no
                // direction; the pairwise pass still separates them.
                if (distance > 0) {
                    // 基于分支长度的理想距离
                    double idealDistance = Math.max(50.0, child.getBranchLength() * 200.0);
                    double springForce = springConstant * (distance - idealDistance);
                    
                    double fx = springForce * dx / distance;
                    double fy = springForce * dy / distance;
                    
                    forceX.put(node, forceX.get(node) + fx);
                    forceY.put(node, forceY.get(node) + fy);
                    forceX.put(child, forceX.get(child) - fx);
                    forceY.put(child, forceY.get(child) - fy);
                }
            }
        }
    }
    
    /**
     * 更新节点位置
     */
    private double updatePositions(List<VelraNexNode> nodes,
                                 Map<VelraNexNode, Double> velocityX,
                                 Map<VelraNexNode, Double> velocityY,
                                 Map<VelraNexNode, Double> forceX,
                                 Map<VelraNexNode, Double> forceY) {
        
        double totalMovement = 0.0;
        
        for (VelraNexNode node : nodes) {
            // 更新速度（带阻尼）
            double vx = velocityX.get(node) * DAMPING + forceX.get(node) * 0.01;
            double vy = velocityY.get(node) * DAMPING + forceY.get(node) * 0.01;
            
            // 限制速度
            double maxSpeed = 10.0;
            vx = Math.max(-maxSpeed, Math.min(maxSpeed, vx));
            vy = Math.max(-maxSpeed, Math.min(maxSpeed, vy));
            
            velocityX.put(node, vx);
            velocityY.put(node, vy);
            
            // 计算新位置
            double newX = node.getX() + vx;
            double newY = node.getY() + vy;
            
            // 边界约束
            newX = Math.max(margin, Math.min(width - margin, newX));
            // Clamping uses the current canvas size but leaves the velocity as it is, so a node
            // held against an edge still adds to totalMovement.
            newY = Math.max(margin, Math.min(height - margin, newY));
            
            totalMovement += Math.sqrt(vx * vx + vy * vy);
            node.setPosition(newX, newY);
        }
        
        return totalMovement;
    }
}
