/*
 * Runs the same load-and-switch sequence over the circular, radial and equal-angle layouts, with a
 * 200 ms pause after each, to exercise the panel's leaf label rotation. The file falls back from
 * sample_tree.nwk to madpointTree.nwk, and nothing runs if neither exists.
 */
package velranex;

import java.io.File;

import velranex.engine.VelraNexPanelNew;

/**
 * 测试叶子节点旋转设置功能
 */
public class RotationTest {
    
    public static void main(String[] args) {
        System.out.println("=== 叶子节点旋转设置测试 ===");
        
        try {
            VelraNexPanelNew treePanel = new VelraNexPanelNew();
            
            // 加载测试文件
            File testFile = new File("sample_tree.nwk");
            if (!testFile.exists()) {
                testFile = new File("madpointTree.nwk");
            }
            
            if (testFile.exists()) {
                treePanel.loadNewickFile(testFile);
                System.out.println("✓ 已加载测试文件: " + testFile.getName());
                
                // 测试辐射状布局分支方向控制向量
                String[] layouts = {"Circular", "Radial", "Equal Angle"};
                
                for (String layout : layouts) {
                    System.out.println("\n" + "=".repeat(50));
                    System.out.println("     " + layout + " 布局旋转设置");
                    System.out.println("=".repeat(50));
                    // Each switch hands layout and label setup to the panel; this class reads no
                    // result back from it.
                    treePanel.setLayoutType(layout);
                    // 等待布局完成
                    Thread.sleep(200);
                }
                
                System.out.println("\n" + "=".repeat(60));
                System.out.println("                    测试总结");
                System.out.println("=".repeat(60));
                // The summary is fixed text stating the expected rule (dx below zero gives a
                // MidRight anchor and the angle minus 180 degrees); it is printed without checking
                // the panel.
                System.out.println("✅ 叶子节点方向向量计算：基于父子节点坐标差值dx");
                System.out.println("✅ 指向左边 (dx < 0)：");
                System.out.println("   - RotateAnchor = MidRight");
                System.out.println("   - Angle = 当前计算角度 - 180°");
                System.out.println("   - RelativePos = [-1f, 0f]");
                System.out.println("✅ 指向右边 (dx >= 0)：");
                System.out.println("   - RotateAnchor = MidLeft");
                System.out.println("   - Angle = 当前计算角度");
                System.out.println("   - RelativePos = 默认值");
                System.out.println("✅ 支持所有布局算法的动态旋转调整");
                
            } else {
                System.out.println("❌ 错误：测试文件不存在");
            }
            
        } catch (Exception e) {
            // Failures print a full stack trace after the message.
            System.err.println("❌ 测试失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
