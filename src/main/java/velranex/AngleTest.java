/*
 * Console check of leaf directions under three layouts. main picks a Newick file (sample_tree.nwk,
 * else madpointTree.nwk) and loads it into a panel. For each layout name it switches the panel and
 * waits, then parses the file again into a separate tree. It lays that tree out with
 * applyLayoutForTest and prints every leaf's angle through printLeafAngles. The printed angles
 * therefore describe the freshly parsed tree, not the panel's tree.
 */
package velranex;

import java.io.File;
import java.io.IOException;

import velranex.engine.VelraNexPanelNew;
import velranex.layout.CircularLayout;
import velranex.layout.EqualAngleLayout;
import velranex.layout.RadialLayout;
import velranex.layout.TreeLayoutEngine;
import velranex.parser.NewickParser;
import velranex.parser.VelraNexNode;

/**
 * 测试叶节点角度计算
 */
public class AngleTest {
    
    public static void main(String[] args) {
        System.out.println("=== 叶节点角度计算测试 ===");
        
        try {
            // 检查测试文件
            File testFile = new File("sample_tree.nwk");
            // The fallback is tried only once; if the second file is also missing, the next check
            // ends the run before anything is loaded.
            if (!testFile.exists()) {
                System.out.println("警告：sample_tree.nwk不存在，使用madpointTree.nwk");
                testFile = new File("madpointTree.nwk");
            }
            
            if (!testFile.exists()) {
                System.out.println("错误：测试文件不存在");
                return;
            }
            
            // 创建测试面板
            VelraNexPanelNew treePanel = new VelraNexPanelNew();
            treePanel.loadNewickFile(testFile);
            
            System.out.println("✓ 已加载文件: " + testFile.getName());
            
            // 测试三种布局的角度分布
            String[] layouts = {"Circular", "Radial", "Equal Angle"};
            
            for (String layout : layouts) {
                System.out.println("\n--- " + layout + " 布局 ---");
                
                // 设置布局
                treePanel.setLayoutType(layout);
                // Nothing below reads from the panel, so this pause does not affect the printed
                // numbers.
                Thread.sleep(500); // 等待布局应用
                
                // 获取树进行角度分析
                VelraNexNode root = NewickParser.parseNewickFile(testFile);
                
                // 手动应用布局算法（为了测试，我们重新应用一次）
                applyLayoutForTest(root, layout);
                
                // 计算并输出叶节点角度
                printLeafAngles(root, layout);
            }
            
        } catch (IOException e) {
            System.err.println("文件加载失败: " + e.getMessage());
        } catch (InterruptedException e) {
            System.err.println("线程中断: " + e.getMessage());
        } catch (Exception e) {
            // The specific IOException and InterruptedException handlers must come before
            // Exception, or they would be unreachable and the class would not compile.
            System.err.println("测试失败: " + e.getMessage());
        }
    }
    
    /**
     * 打印叶节点角度信息
     */
    private static void printLeafAngles(VelraNexNode node, String layoutType) {
        // Only nodes with a parent are printed, so a single-node tree prints nothing; the
        // recursion below still visits every node.
        if (node.isLeaf() && node.getParent() != null) {
            VelraNexNode parent = node.getParent();
            
            System.out.printf("叶节点 %-15s: 坐标(%.2f, %.2f) 父节点(%.2f, %.2f) ", 
                node.getName(), node.getX(), node.getY(), parent.getX(), parent.getY());
            
            // Exact (0,0) is taken as "not laid out"; a leaf genuinely placed at the origin is
            // reported the same way.
            if (node.getX() == 0 && node.getY() == 0) {
                System.out.println("- 坐标未初始化");
            } else {
                // 计算叶节点角度
                double angle = calculateLeafAngle(node);
                System.out.printf("- %.1f° (%.3f弧度)%n", Math.toDegrees(angle), angle);
            }
        }
        
        // 递归处理子节点
        for (VelraNexNode child : node.getChildren()) {
            printLeafAngles(child, layoutType);
        }
    }
    
    /**
     * 计算叶节点角度
     */
    private static double calculateLeafAngle(VelraNexNode leaf) {
        if (leaf.isLeaf() && leaf.getParent() != null) {
            VelraNexNode parent = leaf.getParent();
            double dx = leaf.getX() - parent.getX();
            double dy = leaf.getY() - parent.getY();
            double angle = Math.atan2(dy, dx);
            
            // 转为0-2π范围
            if (angle < 0) {
                // Negative atan2 results are shifted into [0, 2π): dx=0, dy=-1 gives -π/2, stored
                // as 3π/2 and printed as 270.0°.
                angle += 2 * Math.PI;
            }
            
            return angle;
        }
        // This branch is not reached from printLeafAngles, which only calls this method for leaves
        // with a parent.
        return 0.0;
    }
    
    /**
     * 为测试应用布局算法
     */
    private static void applyLayoutForTest(VelraNexNode root, String layoutType) {
        // 简化测试：直接调用相应的布局算法
        int width = 1200;
        // The canvas is a fixed 1200×900 with an 80 margin, independent of the panel's size.
        int height = 900;
        double margin = 80;
        
        TreeLayoutEngine layout;
        switch (layoutType) {
            case "Circular":
                layout = new CircularLayout(width, height, margin);
                break;
            case "Radial":
                layout = new RadialLayout(width, height, margin);
                break;
            case "Equal Angle":
                layout = new EqualAngleLayout(width, height, margin);
                break;
            default:
                // Unknown names fall back to the circular layout rather than failing.
                layout = new CircularLayout(width, height, margin);
                break;
        }
        
        layout.layoutTree(root);
    }
}
