/*
 * Shows a table comparing JSVGIconRenderer fruit icons at five sizes. A header row comes first,
 * then each size in TEST_SIZES gets a size label and two panels, one with fruits 1 to 3 and one
 * with fruits 4 to 6. createIconPanel builds one panel per call and puts a red X in place of any
 * icon whose creation throws, so one failing fruit doesn't stop the window from opening. An
 * explanatory note sits below the grid, and main opens the window on the event thread.
 */
package com.cytatec.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * 图标渲染对比窗口
 * 展示jSVGIcon在不同尺寸下的渲染效果
 */
public class IconRendererComparison extends JFrame {

    /**
     * Each entry adds one grid row and is also the icon size passed to the renderer, so 128 gives
     * three 128-pixel icons in each panel of that row.
     */
    private static final int[] TEST_SIZES = {32, 48, 64, 96, 128};
    
    public IconRendererComparison() {
        setTitle("SVG图标渲染器质量对比");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLayout(new BorderLayout());
        
        // 创建主面板
        JPanel mainPanel = new JPanel(new GridLayout(TEST_SIZES.length + 1, 3, 10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        
        // 添加标题行
        mainPanel.add(new JLabel("尺寸", JLabel.CENTER));
        mainPanel.add(new JLabel("jSVGIcon 渲染效果", JLabel.CENTER));
        mainPanel.add(new JLabel("不同尺寸测试", JLabel.CENTER));
        
        // 为每个测试尺寸添加行
        for (int size : TEST_SIZES) {
            // 尺寸标签
            JLabel sizeLabel = new JLabel(size + "×" + size, JLabel.CENTER);
            sizeLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
            mainPanel.add(sizeLabel);
            
            // jSVGIcon 渲染效果（水果1-3）
            JPanel method1Panel = createIconPanel(size, 1, 3);
            mainPanel.add(method1Panel);
            
            // 水果4-6
            JPanel method2Panel = createIconPanel(size, 4, 6);
            mainPanel.add(method2Panel);
        }
        
        // 添加到窗口
        add(mainPanel, BorderLayout.CENTER);
        
        // 添加说明面板
        JPanel infoPanel = new JPanel(new FlowLayout());
        // HTML in the label lets the note span two lines.
        JLabel infoLabel = new JLabel(
            "<html><b>说明：</b>展示jSVGIcon高质量渲染效果<br/>" +
            "左侧显示水果1-3，右侧显示水果4-6</html>"
        );
        infoLabel.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        infoPanel.add(infoLabel);
        add(infoPanel, BorderLayout.SOUTH);
        
        pack();
        setLocationRelativeTo(null);
    }
    
    /**
     * 创建图标面板
     * @param size 图标尺寸
     * @param startIndex 起始水果索引
     * @param endIndex 结束水果索引（包含）
     * @return 包含图标的面板
     */
    private JPanel createIconPanel(int size, int startIndex, int endIndex) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
        panel.setBorder(BorderFactory.createLoweredBevelBorder());
        // The width is at least 160 and wide enough for three bordered icons in one row, and the
        // height is the icon size plus 20 for the border and gaps; for example, 64 gives 84.
        panel.setPreferredSize(new Dimension(Math.max(160, 3 * size + 20), size + 20));
        
        // 显示多个图标
        for (int i = startIndex; i <= endIndex; i++) {
            // Catching here keeps a failing icon confined to its own slot; the panel still gets
            // one component per index.
            try {
                ImageIcon icon = JSVGIconRenderer.createFruitIcon(i, size);
                JLabel iconLabel = new JLabel(icon);
                iconLabel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
                panel.add(iconLabel);
            } catch (Exception e) {
                JLabel errorLabel = new JLabel("X");
                errorLabel.setForeground(Color.RED);
                // Sized like a real icon so the row keeps its spacing when an icon is missing.
                errorLabel.setPreferredSize(new Dimension(size, size));
                panel.add(errorLabel);
            }
        }
        
        return panel;
    }
    
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            IconRendererComparison window = new IconRendererComparison();
            window.setVisible(true);
        });
    }
}
