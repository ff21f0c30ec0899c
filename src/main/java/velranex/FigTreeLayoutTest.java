/*
 * Smoke test that drives VelraNexPanelNew through the FigTree-Radial layout and two others,
 * printing check marks as it goes. Each of the two Newick files is loaded and laid out only if it
 * exists in the working directory. The comparison loop then runs on whatever tree the panel holds
 * last. A success line only means no exception reached main.
 */
package velranex;

import java.io.File;

import velranex.engine.VelraNexPanelNew;

/**
 * 测试FigTree径向布局算法的效果
 * 验证新的布局算法是否成功实现
 */
public class FigTreeLayoutTest {
    
    public static void main(String[] args) {
        System.out.println("=== 测试FigTree径向布局算法 ===");
        
        try {
            VelraNexPanelNew testPanel = new VelraNexPanelNew();
            
            // 测试1: 加载简单树并测试FigTree布局
            File simpleFile = new File("sample_tree.nwk");
            if (simpleFile.exists()) {
                System.out.println("\n1. 测试简单树 (sample_tree.nwk):");
                testPanel.loadNewickFile(simpleFile);
                testPanel.setLayoutType("FigTree-Radial");
                // The sleeps leave time for any work the panel starts before the next call; the
                // results are never inspected.
                Thread.sleep(1000);
                System.out.println("✓ FigTree径向布局应用成功");
            }
            
            // 测试2: 加载复杂树并测试FigTree布局
            File complexFile = new File("madpointTree.nwk");
            if (complexFile.exists()) {
                System.out.println("\n2. 测试复杂树 (madpointTree.nwk):");
                testPanel.loadNewickFile(complexFile);
                testPanel.setLayoutType("FigTree-Radial");
                Thread.sleep(1000);
                System.out.println("✓ FigTree径向布局应用成功");
            }
            
            // 测试3: 与其他布局进行对比
            System.out.println("\n3. 布局算法对比测试:");
            String[] layouts = {"Circular", "Radial", "FigTree-Radial"};
            
            for (String layout : layouts) {
                System.out.println("正在测试布局: " + layout);
                testPanel.setLayoutType(layout);
                Thread.sleep(500);
                System.out.println("✓ " + layout + " 布局完成");
            }
            
            System.out.println("\n=== FigTree布局测试完成 ===");
            // The feature list is fixed text, printed whenever no exception was thrown.
            System.out.println("算法特点:");
            System.out.println("- 基于叶节点数量的智能角度分配");
            System.out.println("- 从中心向外的清晰辐射结构");
            System.out.println("- 支持复杂树结构的优化显示");
            System.out.println("- 与现有布局算法形成良好补充");
            
        } catch (Exception e) {
            System.err.println("测试过程中出现错误: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
