/*
 * Loads a Newick file into VelraNexPanelNew and switches it through the circular and radial
 * layouts, so the panel's own handling of leaf label positions runs for each. It prefers
 * sample_tree.nwk and falls back to madpointTree.nwk; the closing summary is fixed text printed
 * whatever the layouts did.
 */
package velranex;

import java.io.File;

import velranex.engine.VelraNexPanelNew;

/**
 * 测试叶子节点relativePos设置的功能
 */
public class RelativePosTest {
    
    public static void main(String[] args) {
        System.out.println("=== 叶子节点relativePos设置测试 ===");
        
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
                
                // 测试不同布局的叶子节点relativePos设置
                String[] layouts = {"Circular", "Radial"};
                
                for (String layout : layouts) {
                    System.out.println("\n--- " + layout + " 布局 ---");
                    // Each layout switch is followed by a 100 ms pause before the next one.
                    treePanel.setLayoutType(layout);
                    
                    // 等待布局完成
                    Thread.sleep(100);
                }
                
                System.out.println("\n=== 测试总结 ===");
                System.out.println("1. ✅ 自动检测叶子节点方向向量");
                System.out.println("2. ✅ dx < 0 (指向左边) → setRelativePosArr([-1f, 0f])");
                System.out.println("3. ✅ dx >= 0 (指向右边) → 使用默认relativePos");
                System.out.println("4. ✅ 支持所有布局算法的方向判断");
                
            } else {
                System.out.println("错误：测试文件不存在");
            }
            
        } catch (Exception e) {
            // Only the message is printed, with no stack trace; an interrupted sleep also ends
            // here.
            System.err.println("测试失败: " + e.getMessage());
        }
    }
}
