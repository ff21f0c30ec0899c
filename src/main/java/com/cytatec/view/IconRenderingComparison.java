/*
 * Opens a side-by-side test of three ways to draw fruit icons, beneath an information panel with
 * the detected UI scale, the recommended render scale and the optimal size for 64 pixels. Each
 * grid row pairs one SVG file with one size and one fruit index. The first column renders by file
 * name through JSVGIconTest.method1_DirectRender, and the other two render by fruit index through
 * JSVGIconRenderer and JSVGIconRendererV2. Display details are printed first, and a note panel at
 * the bottom describes the methods.
 */
package com.cytatec.view;

import com.cytatec.utils.UIScaleDetector;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * SVG图标渲染方法对比测试
 * 展示不同渲染方法的效果差异
 */
public class IconRenderingComparison {
    
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            // 打印系统显示信息
            UIScaleDetector.printSystemDisplayInfo();
            
            // Read once and used both in the window title and in the info panel.
            double uiScale = UIScaleDetector.getUIScale();
            JFrame frame = new JFrame("SVG图标渲染对比 - UI缩放: " + uiScale);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setLayout(new BorderLayout());
            
            // 创建信息面板
            JPanel infoPanel = new JPanel();
            infoPanel.setBorder(BorderFactory.createTitledBorder("系统信息"));
            // Three rows, one for each label added below.
            infoPanel.setLayout(new GridLayout(3, 1));
            infoPanel.add(new JLabel("UI缩放比例: " + uiScale));
            infoPanel.add(new JLabel("建议渲染倍数: " + UIScaleDetector.getRecommendedRenderScale()));
            infoPanel.add(new JLabel("64px图标最佳渲染尺寸: " + UIScaleDetector.getOptimalRenderSize(64) + "px"));
            
            // 创建对比面板
            JPanel compPanel = new JPanel();
            // Four rows hold the header plus one row per test file; the three columns hold the
            // three methods, filled left to right in add order.
            compPanel.setLayout(new GridLayout(4, 3, 10, 10));
            compPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            
            // 添加表头
            compPanel.add(new JLabel("原始方法", JLabel.CENTER));
            compPanel.add(new JLabel("方法3 (精确边界)", JLabel.CENTER));
            compPanel.add(new JLabel("方法4 (UI自适应)", JLabel.CENTER));
            
            // 测试图标
            String[] svgFiles = {"apple.svg", "banana.svg", "grapes.svg"};
            int[] testSizes = {48, 64, 96};
            
            // Position i ties file, size and fruit index together, so i = 1 draws banana.svg at 64
            // pixels as fruit type 2; testSizes must be at least as long as svgFiles and in the
            // same order, because the first method reads the file name while the other two read
            // only the index.
            for (int i = 0; i < svgFiles.length; i++) {
                String file = svgFiles[i];
                int size = testSizes[i];
                int fruitType = i + 1; // 水果类型1-3
                
                // 方法1 (原始直接渲染)
                ImageIcon method1 = JSVGIconTest.method1_DirectRender(file, size);
                JLabel label1 = new JLabel();
                label1.setIcon(method1);
                // The border title carries the size so each row can be compared at equal pixel
                // sizes across the three columns.
                label1.setBorder(BorderFactory.createTitledBorder(size + "px - 原始"));
                label1.setHorizontalAlignment(JLabel.CENTER);
                compPanel.add(label1);
                
                // 方法3 (精确边界框)
                ImageIcon method3 = JSVGIconRenderer.createFruitIcon(fruitType, size);
                JLabel label3 = new JLabel();
                label3.setIcon(method3);
                label3.setBorder(BorderFactory.createTitledBorder(size + "px - 方法3"));
                label3.setHorizontalAlignment(JLabel.CENTER);
                compPanel.add(label3);
                
                // 方法4 (UI自适应)
                ImageIcon method4 = JSVGIconRendererV2.createFruitIcon(fruitType, size);
                JLabel label4 = new JLabel();
                label4.setIcon(method4);
                label4.setBorder(BorderFactory.createTitledBorder(size + "px - 方法4"));
                label4.setHorizontalAlignment(JLabel.CENTER);
                compPanel.add(label4);
            }
            
            // Info goes at the top, the comparison in the middle and the notes at the bottom of
            // the BorderLayout.
            frame.add(infoPanel, BorderLayout.NORTH);
            frame.add(compPanel, BorderLayout.CENTER);
            
            // 创建说明面板
            JPanel notePanel = new JPanel();
            notePanel.setBorder(BorderFactory.createTitledBorder("说明"));
            // A vertical BoxLayout stacks the note lines one under another.
            notePanel.setLayout(new BoxLayout(notePanel, BoxLayout.Y_AXIS));
            notePanel.add(new JLabel("• 原始方法: 直接渲染，无特殊优化"));
            notePanel.add(new JLabel("• 方法3: 精确边界框计算，固定2倍内部渲染"));
            notePanel.add(new JLabel("• 方法4: 自适应UI缩放，动态调整渲染分辨率"));
            notePanel.add(new JLabel("• 在高DPI显示器上，方法4应该提供最佳质量"));
            
            frame.add(notePanel, BorderLayout.SOUTH);
            
            // pack sizes the frame to its panels before it is centred and shown.
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
