/*
 * Opens a window with six fruit icons drawn at 80 pixels by JSVGIconRenderer, each with its name
 * beneath and laid out two rows by three, then shows a modal dialog describing the rendering.
 */
package com.cytatec.view;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * SVG图标渲染质量演示
 * 展示优化后的jSVGIconRenderer渲染效果
 */
public class IconQualityDemo {
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("SVG图标渲染质量演示 - 优化后效果");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            // Two rows of three cells hold exactly the six labels added below; more entries in
            // files would make GridLayout add columns.
            frame.setLayout(new GridLayout(2, 3, 10, 10));
            
            // These names only set the loop count; each icon comes from fruit index i + 1, so
            // entry 0 is drawn with index 1, and names must stay in the same order.
            String[] files = {
                "apple.svg", "banana.svg", "grapes.svg", 
                "orange.svg", "strawberry.svg", "kiwi.svg"
            };
            
            String[] names = {
                "苹果", "香蕉", "葡萄", "橙子", "草莓", "猕猴桃"
            };
            
            int renderSize = 80; // 使用较大尺寸展示质量差异
            
            for (int i = 0; i < files.length; i++) {
                // 使用优化后的渲染器
                ImageIcon optimizedIcon = JSVGIconRenderer.createFruitIcon(i + 1, renderSize);
                JLabel optimizedLabel = new JLabel(names[i]);
                optimizedLabel.setIcon(optimizedIcon);
                // Text centred below the icon keeps each name under its own fruit.
                optimizedLabel.setHorizontalTextPosition(JLabel.CENTER);
                optimizedLabel.setVerticalTextPosition(JLabel.BOTTOM);
                optimizedLabel.setBorder(BorderFactory.createTitledBorder("优化后"));
                optimizedLabel.setHorizontalAlignment(JLabel.CENTER);
                frame.add(optimizedLabel);
            }
            
            frame.pack();
            frame.setLocationRelativeTo(null);
            // The dialog that follows is modal, appears once the frame is visible, and uses the
            // frame as its parent for placement.
            frame.setVisible(true);
            
            // 显示说明对话框
            javax.swing.JOptionPane.showMessageDialog(frame, 
                "这是使用精确边界框计算方法优化后的SVG图标渲染效果。\n" +
                "主要改进：\n" +
                "1. 精确计算SVG边界框\n" +
                "2. 最佳缩放比例保持宽高比\n" +
                "3. 精确居中对齐\n" +
                "4. 优化的渲染提示设置\n" +
                "5. 避免多次缩放造成的质量损失", 
                "渲染质量说明", 
                javax.swing.JOptionPane.INFORMATION_MESSAGE);
        });
    }
}
