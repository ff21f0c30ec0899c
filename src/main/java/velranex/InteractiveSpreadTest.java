/*
 * Swing window for tuning the spread value of a VelraNexPanelNew by hand. main builds the frame on
 * the event thread. createSpreadTestWindow loads madpointTree.nwk (or sample_tree.nwk) and selects
 * FigTree-Radial. It wraps the panel's JIGBasePanel in a scroll pane and puts the controls from
 * createSpreadControlPanel below it. All controls share that one panel instance: the combo box
 * changes its layout, while the slider and preset buttons feed setSpreadValue and update two
 * labels describing the current value.
 */
package velranex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import gartero.engine.JIGBasePanel;

import velranex.engine.VelraNexPanelNew;

/**
 * 交互式FigTree Spread参数测试
 * 提供GUI界面来实时调节spread参数并观察效果
 */
public class InteractiveSpreadTest {
    
    public static void main(String[] args) {
        System.out.println("=== 交互式FigTree Spread参数测试 ===");
        
        // Building inside invokeLater keeps component creation on the Swing event thread;
        // exceptions are only printed, so a failure before setVisible leaves no window.
        SwingUtilities.invokeLater(() -> {
            try {
                createSpreadTestWindow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    
    private static void createSpreadTestWindow() throws Exception {
        JFrame frame = new JFrame("FigTree Spread参数交互测试");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(1600, 1000);
        
        // 创建树面板
        VelraNexPanelNew treePanel = new VelraNexPanelNew();
        
        // 加载测试文件
        File testFile = new File("madpointTree.nwk");
        if (!testFile.exists()) {
            testFile = new File("sample_tree.nwk");
        }
        
        // If neither file exists, the window still opens with an unloaded panel and no message.
        if (testFile.exists()) {
            treePanel.loadNewickFile(testFile);
            treePanel.setLayoutType("FigTree-Radial");
            System.out.println("✓ 已加载测试文件: " + testFile.getName());
        }
        
        // 获取JIGBasePanel并添加滚动支持
        JIGBasePanel jigPanel = treePanel.getJIGPanel();
        JScrollPane scrollPane = new JScrollPane(jigPanel);
        scrollPane.setPreferredSize(new Dimension(1200, 800));
        
        // 创建控制面板
        JPanel controlPanel = createSpreadControlPanel(treePanel);
        
        // 布局
        frame.setLayout(new BorderLayout());
        frame.add(scrollPane, BorderLayout.CENTER);
        frame.add(controlPanel, BorderLayout.SOUTH);
        
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        
        System.out.println("✓ 交互式测试界面已启动");
        System.out.println("  - 使用Spread滑块调节参数观察效果");
        System.out.println("  - 推荐先选择FigTree-Radial布局");
        System.out.println("  - 拖拽Spread滑块观察树枝分散程度变化");
    }
    
    private static JPanel createSpreadControlPanel(VelraNexPanelNew treePanel) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(new TitledBorder("FigTree Spread参数控制"));
        
        // 布局选择
        JPanel layoutPanel = new JPanel(new FlowLayout());
        String[] layouts = {"FigTree-Radial", "Circular", "Radial", "Force-Directed"};
        // The combo starts on FigTree-Radial, matching the layout set when the file was loaded.
        JComboBox<String> layoutCombo = new JComboBox<>(layouts);
        layoutCombo.addActionListener(e -> {
            treePanel.setLayoutType((String) layoutCombo.getSelectedItem());
        });
        layoutPanel.add(new JLabel("布局算法:"));
        layoutPanel.add(layoutCombo);
        
        // Spread参数滑块
        JPanel spreadPanel = new JPanel(new BorderLayout());
        spreadPanel.setBorder(new TitledBorder("Spread参数 (0-100)"));
        
        // The range is 0–100 starting at 0, matching the initial label texts below.
        JSlider spreadSlider = new JSlider(0, 100, 0);
        spreadSlider.setMajorTickSpacing(10);
        spreadSlider.setMinorTickSpacing(5);
        spreadSlider.setPaintTicks(true);
        spreadSlider.setPaintLabels(true);
        
        JLabel spreadLabel = new JLabel("当前值: 0.0", JLabel.CENTER);
        spreadLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        
        JLabel effectLabel = new JLabel("紧密布局 - 分支聚集", JLabel.CENTER);
        effectLabel.setForeground(Color.BLUE);
        
        spreadSlider.addChangeListener(e -> {
            // The int slider value is widened to double, so the label always ends in ".0"; for
            // example, 40 shows as "40.0".
            double value = spreadSlider.getValue();
            treePanel.setSpreadValue(value);
            
            // 更新标签
            spreadLabel.setText("当前值: " + String.format("%.1f", value));
            
            // 更新效果描述
            String effect;
            Color color;
            // The bands are lower-inclusive: 0 alone is blue, 1–19 green, 20–49 orange, 50–79 red
            // and 80–100 magenta; preset 40 lands in orange and preset 80 in magenta.
            if (value == 0) {
                effect = "紧密布局 - 分支聚集";
                color = Color.BLUE;
            } else if (value < 20) {
                effect = "轻度分散 - 避免重叠";
                color = Color.GREEN;
            } else if (value < 50) {
                effect = "均衡布局 - 视觉平衡";
                color = Color.ORANGE;
            } else if (value < 80) {
                effect = "开放布局 - 分支分散";
                color = Color.RED;
            } else {
                effect = "极度分散 - 谨慎使用";
                color = Color.MAGENTA;
            }
            
            effectLabel.setText(effect);
            effectLabel.setForeground(color);
        });
        
        spreadPanel.add(spreadLabel, BorderLayout.NORTH);
        spreadPanel.add(spreadSlider, BorderLayout.CENTER);
        spreadPanel.add(effectLabel, BorderLayout.SOUTH);
        
        // 预设值按钮
        JPanel presetPanel = new JPanel(new FlowLayout());
        presetPanel.setBorder(new TitledBorder("快速预设"));
        
        int[] presetValues = {0, 15, 25, 40, 60, 80};
        String[] presetNames = {"紧密", "轻度", "均衡", "开放", "分散", "极致"};
        
        for (int i = 0; i < presetValues.length; i++) {
            // The preset is copied into a per-iteration local so each lambda captures its own
            // value; the changing loop counter could not be captured.
            int value = presetValues[i];
            JButton btn = new JButton(presetNames[i] + "(" + value + ")");
            btn.addActionListener(e -> {
                spreadSlider.setValue(value);
                // JSlider.setValue notifies listeners only when the value changes, so this direct
                // call still pushes the preset when the slider already sits on it; otherwise
                // setSpreadValue runs twice with the same value.
                treePanel.setSpreadValue(value);
            });
            presetPanel.add(btn);
        }
        
        // 使用提示
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
        infoPanel.setBorder(new TitledBorder("使用提示"));
        
        JLabel tip1 = new JLabel("• Spread参数只对FigTree布局算法有效");
        JLabel tip2 = new JLabel("• 数值越大，树枝分散程度越高");
        JLabel tip3 = new JLabel("• 建议范围: 简单树0-20, 复杂树20-60");
        JLabel tip4 = new JLabel("• 实时调节滑块可观察动态效果");
        
        infoPanel.add(tip1);
        infoPanel.add(tip2);
        infoPanel.add(tip3);
        infoPanel.add(tip4);
        
        // 组装面板
        panel.add(layoutPanel);
        // The BoxLayout stacks the sections top to bottom in the order they are added.
        panel.add(spreadPanel);
        panel.add(presetPanel);
        panel.add(infoPanel);
        
        return panel;
    }
}
