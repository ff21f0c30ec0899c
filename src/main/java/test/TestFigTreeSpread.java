/*
 * Parses a fixed five-leaf Newick tree once, then for each of five spread values lays out that
 * same tree with a new FigTreeRadialLayout on an 800 by 600 canvas and prints every node's
 * position and angle. Each layout pass overwrites the coordinates stored on the shared nodes, so
 * each printout reflects only the spread value just applied. printNodeInfo walks the tree depth
 * first. It measures each node's angle around the canvas centre and, for nodes with two or more
 * children, the angular span of those children around their parent.
 */
package test;

import velranex.layout.FigTreeRadialLayout;
import velranex.parser.NewickParser;
import velranex.parser.VelraNexNode;

/**
 * 测试FigTree Spread参数效果
 */
public class TestFigTreeSpread {

    public static void main(String[] args) {
        // 创建测试树结构
        String newick = "((A:0.1,B:0.2):0.05,((C:0.3,D:0.1):0.2,E:0.4):0.1);";
        
        try {
            VelraNexNode root = NewickParser.parseNewickString(newick);
            
            System.out.println("=== FigTree Spread参数测试 ===\n");
            
            // 测试不同的Spread值
            double[] spreadValues = {0.0, 2.0, 5.0, 8.0, 10.0};
            
            for (double spread : spreadValues) {
                System.out.println("测试 Spread = " + spread);
                
                // 创建布局计算器
                FigTreeRadialLayout layout = new FigTreeRadialLayout(800, 600, 50);
                layout.setSpread(spread);
                
                // 计算布局
                layout.layoutTree(root);
                
                System.out.println("布局完成，节点位置已计算");
                
                // 分析布局结果
                analyzeNodeAngles(root, spread);
                
                System.out.println();
            }
            
            System.out.println("=== 测试完成 ===");
            System.out.println("请检查生成的SVG文件，观察Spread参数对树形结构展开的影响。");
            System.out.println("根据FigTree原理，Spread值越大，非根节点的子树展开角度越大。");
            
        } catch (Exception e) {
            System.err.println("测试过程中发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 分析节点角度分布
     */
    private static void analyzeNodeAngles(VelraNexNode node, double spread) {
        System.out.println("  节点角度分析 (Spread=" + spread + "):");
        printNodeInfo(node, "  ", 0);
    }
    
    private static void printNodeInfo(VelraNexNode node, String indent, int depth) {
        // 计算从中心点到节点的角度
        double centerX = 400; // 假设中心点
        double centerY = 300;
        // atan2 returns degrees in (-180, 180]; adding 360 to negatives maps them into [0, 360),
        // so a node at (400, 200) gives -90° and is printed as 270°.
        double angle = Math.toDegrees(Math.atan2(node.getY() - centerY, node.getX() - centerX));
        if (angle < 0) angle += 360;
        
        String nodeType = node.isLeaf() ? "叶节点" : "内部节点";
        System.out.printf("%s%s %s: 位置(%.1f, %.1f), 角度=%.1f°%n", 
            indent, nodeType, node.getName() != null ? node.getName() : "unnamed",
            node.getX(), node.getY(), angle);
        
        // 如果有多个子节点，计算子节点的角度跨度
        if (!node.isLeaf() && node.getChildren().size() > 1) {
            double minAngle = 360, maxAngle = -360;
            for (VelraNexNode child : node.getChildren()) {
                double childAngle = Math.toDegrees(Math.atan2(
                    child.getY() - node.getY(), child.getX() - node.getX()));
                if (childAngle < 0) childAngle += 360;
                minAngle = Math.min(minAngle, childAngle);
                maxAngle = Math.max(maxAngle, childAngle);
            }
            double span = maxAngle - minAngle;
            // Min and max are taken over angles in [0, 360), so two children at 350° and 10° give
            // a raw span of 340°, which is folded to 20°.
            if (span > 180) span = 360 - span; // 取较小的跨度
            System.out.printf("%s  子节点角度跨度: %.1f°%n", indent, span);
        }
        
        // 递归处理子节点
        for (VelraNexNode child : node.getChildren()) {
            printNodeInfo(child, indent + "  ", depth + 1);
        }
    }
}
