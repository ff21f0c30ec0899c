/*
 * Compares how the spread argument of FigTreeRadialLayout changes a radial tree layout by laying
 * out the same Newick file once per spread value and printing measurements for each run. main
 * loads the file, and for every spread value it builds a layout, parses a fresh tree, lays it out
 * and passes it to analyzeLayout. analyzeLayout turns the leaf positions into a LayoutAnalysis.
 * The printed text for each run depends on the spread value alone, and the closing advice depends
 * only on the leaf count.
 */
package velranex;

import java.io.File;
import java.util.List;

import velranex.layout.FigTreeRadialLayout;
import velranex.parser.NewickParser;
import velranex.parser.VelraNexNode;

/**
 * 测试FigTree Spread参数对辐射布局的影响
 */
public class SpreadParameterTest {
    
    public static void main(String[] args) {
        System.out.println("=== 测试FigTree Spread参数效果 ===");
        
        // Any exception from parsing or layout ends the whole run at the catch below, so the
        // remaining spread values are not tested.
        try {
            // 加载测试文件
            File testFile = new File("madpointTree.nwk");
            // The second file name is tried only when the first is absent; if neither exists, the
            // else branch prints an error and nothing is laid out.
            if (!testFile.exists()) {
                testFile = new File("sample_tree.nwk");
            }
            
            if (testFile.exists()) {
                // This first parse is read only for the node and leaf counts and for the closing
                // guidance. Each spread value lays out its own freshly parsed copy, so coordinates
                // from one run never leak into the next.
                VelraNexNode tree = NewickParser.parseNewickFile(testFile);
                System.out.println("✓ 已加载测试文件: " + testFile.getName());
                System.out.println("  - 树节点总数: " + countNodes(tree));
                System.out.println("  - 叶节点数量: " + tree.getLeafCount());
                
                // 测试不同的spread参数
                double[] spreadValues = {0, 10, 25, 50, 75, 100};
                
                System.out.println("\n=== Spread参数效果对比 ===");
                
                // Each of the six values goes to a layout built with a 1200 by 900 size and a
                // margin of 80, so only spread changes between runs.
                for (double spread : spreadValues) {
                    System.out.println("\n测试 Spread = " + spread);
                    
                    // 创建布局引擎
                    FigTreeRadialLayout layout = new FigTreeRadialLayout(1200, 900, 80, spread, 0);
                    
                    // 重新加载树以避免坐标混淆
                    VelraNexNode freshTree = NewickParser.parseNewickFile(testFile);
                    
                    // 应用布局
                    layout.layoutTree(freshTree);
                    
                    // 分析布局效果
                    LayoutAnalysis analysis = analyzeLayout(freshTree, spread);
                    
                    System.out.printf("  - 平均叶节点半径: %.2f\n", analysis.avgLeafRadius);
                    // angleStdDev is held in radians and converted to degrees only for display.
                    System.out.printf("  - 角度分布标准差: %.2f°\n", Math.toDegrees(analysis.angleStdDev));
                    System.out.printf("  - 最大节点间距离: %.2f\n", analysis.maxNodeDistance);
                    System.out.printf("  - 布局紧密度评分: %.2f/100\n", analysis.compactScore);
                    
                    // 为不同spread值提供解释
                    explainSpreadEffect(spread, analysis);
                }
                
                // 提供参数选择指南
                System.out.println("\n=== Spread参数选择指南 ===");
                provideSpreadGuidance(tree.getLeafCount());
                
            } else {
                System.err.println("错误: 找不到测试文件 sample_tree.nwk 或 madpointTree.nwk");
            }
            
        } catch (Exception e) {
            System.err.println("测试过程中出现错误: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 分析布局效果
     */
    private static LayoutAnalysis analyzeLayout(VelraNexNode tree, double spread) {
        // Only leaf coordinates feed the metrics; internal nodes are ignored.
        List<VelraNexNode> leaves = tree.getLeaves();
        if (leaves.isEmpty()) {
            // With no leaves, all four metrics are zero, which also avoids the divisions by the
            // leaf count below.
            return new LayoutAnalysis(0, 0, 0, 0);
        }
        
        // 计算平均叶节点半径
        double avgLeafRadius = 0;
        // This is half of the 1200 by 900 size given to each layout and is not read back from the
        // layout, so a layout centred elsewhere skews the radius and angle figures.
        double centerX = 600, centerY = 450; // 假设中心点
        
        for (VelraNexNode leaf : leaves) {
            double dx = leaf.getX() - centerX;
            double dy = leaf.getY() - centerY;
            avgLeafRadius += Math.sqrt(dx * dx + dy * dy);
        }
        avgLeafRadius /= leaves.size();
        
        // 计算角度分布标准差
        double[] angles = new double[leaves.size()];
        for (int i = 0; i < leaves.size(); i++) {
            VelraNexNode leaf = leaves.get(i);
            double dx = leaf.getX() - centerX;
            double dy = leaf.getY() - centerY;
            // atan2 gives angles in (-π, π] measured from the positive x-axis.
            angles[i] = Math.atan2(dy, dx);
        }
        
        // 计算角度标准差
        double meanAngle = 0;
        for (double angle : angles) {
            meanAngle += angle;
        }
        meanAngle /= angles.length;
        
        double variance = 0;
        for (double angle : angles) {
            double diff = angle - meanAngle;
            variance += diff * diff;
        }
        // This is a population deviation over raw angles with no wrap-around. For example, leaves
        // at 3.1 and -3.1 radians average to 0 and give a deviation of 3.1.
        double angleStdDev = Math.sqrt(variance / angles.length);
        
        // 计算最大节点间距离
        double maxDistance = 0;
        // Each unordered pair is visited once, so the cost grows with the square of the leaf
        // count; with a single leaf the maximum stays 0.
        for (int i = 0; i < leaves.size(); i++) {
            for (int j = i + 1; j < leaves.size(); j++) {
                double dx = leaves.get(i).getX() - leaves.get(j).getX();
                double dy = leaves.get(i).getY() - leaves.get(j).getY();
                double distance = Math.sqrt(dx * dx + dy * dy);
                maxDistance = Math.max(maxDistance, distance);
            }
        }
        
        // 计算紧密度评分（越高越紧密）
        double compactScore = Math.max(0, 100 - angleStdDev * 50);
        
        // compactScore is 100 minus 50 points per radian of deviation, clamped at 0. A deviation
        // of 0.6 gives 70, and 2 or more gives 0.
        return new LayoutAnalysis(avgLeafRadius, angleStdDev, maxDistance, compactScore);
    }
    
    /**
     * 解释Spread参数效果
     */
    private static void explainSpreadEffect(double spread, LayoutAnalysis analysis) {
        // Only spread chooses the message. Among the tested values, 10 falls in the second band,
        // 25 and 50 in the third, 75 in the fourth and 100 in the last.
        if (spread == 0) {
            System.out.println("    ⭐ 紧密布局：分支聚集，结构清晰，适合简单树");
        } else if (spread <= 20) {
            System.out.println("    📊 轻度分散：保持结构同时避免重叠");
        } else if (spread <= 50) {
            System.out.println("    🎯 均衡布局：分支适度分散，视觉平衡良好");
        } else if (spread <= 75) {
            System.out.println("    🌟 开放布局：分支分散度高，适合复杂树结构");
        } else {
            System.out.println("    ⚠️  极度分散：可能产生视觉混乱，谨慎使用");
        }
    }
    
    /**
     * 提供Spread参数选择指南
     */
    private static void provideSpreadGuidance(int leafCount) {
        System.out.println("基于您的树结构（" + leafCount + "个叶节点），建议：");
        
        // The bands are below 10, 10 to 29, 30 to 99, and 100 or more leaves; for example, a tree
        // with 30 leaves gets the 25-60 advice.
        if (leafCount < 10) {
            System.out.println("  🎯 推荐 Spread = 0-15: 简单树适合紧密布局");
        } else if (leafCount < 30) {
            System.out.println("  🎯 推荐 Spread = 15-35: 中等复杂度，轻度到中度分散");
        } else if (leafCount < 100) {
            System.out.println("  🎯 推荐 Spread = 25-60: 复杂树，需要较大分散度");
        } else {
            System.out.println("  🎯 推荐 Spread = 40-80: 大型树，高分散度避免重叠");
        }
        
        System.out.println("\n参数调节技巧：");
        System.out.println("  • Spread = 0: 最紧密，强调树的层次结构");
        System.out.println("  • Spread = 25: 平衡点，大多数情况的最佳选择");
        System.out.println("  • Spread = 50: 开放式，适合展示详细的分支关系");
        System.out.println("  • Spread > 75: 谨慎使用，可能导致视觉混乱");
    }
    
    /**
     * 计算节点总数
     */
    private static int countNodes(VelraNexNode node) {
        // Counts this node plus all of its descendants by recursion, so a lone root gives 1.
        int count = 1;
        for (VelraNexNode child : node.getChildren()) {
            count += countNodes(child);
        }
        return count;
    }
    
    /**
     * 布局分析结果
     */
    static class LayoutAnalysis {
        /**
         * When built by analyzeLayout, angleStdDev is in radians and compactScore lies between 0
         * and 100.
         */
        double avgLeafRadius;
        double angleStdDev;
        double maxNodeDistance;
        double compactScore;
        
        LayoutAnalysis(double avgLeafRadius, double angleStdDev, double maxNodeDistance, double compactScore) {
            this.avgLeafRadius = avgLeafRadius;
            this.angleStdDev = angleStdDev;
            this.maxNodeDistance = maxNodeDistance;
            this.compactScore = compactScore;
        }
    }
}
