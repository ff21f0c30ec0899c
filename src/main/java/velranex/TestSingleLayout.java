/*
 * Opens only the Circular layout of madpointTree.nwk through QuickTreeVisualization, then prints a
 * checklist for judging label placement by eye.
 */
package velranex;

public class TestSingleLayout {
    
    public static void main(String[] args) {
        System.out.println("测试单个布局的标签对齐...");
        
        // 只测试Circular布局
        QuickTreeVisualization.showSingleLayout("madpointTree.nwk", "Circular");
        
        System.out.println("请检查：");
        System.out.println("1. 叶节点标签是否紧贴对应的蓝色圆点");
        System.out.println("2. 分组标签是否位于对应节点附近");
        System.out.println("3. 所有元素是否都在JIGplot的统一坐标系中");
    }
}
