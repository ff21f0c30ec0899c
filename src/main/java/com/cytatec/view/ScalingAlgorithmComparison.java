/*
 * Opens a window comparing fruit types 1 and 2, each rendered at 64px by `JSVGIconRendererV4`
 * under four settings: bilinear, bicubic, bicubic with sharpening, and bicubic with sharpening and
 * multi-step scaling. The renderer keeps these settings in static state. So, for each fruit, the
 * constructor records the current algorithm and both flags, sets all three explicitly before each
 * `createFruitIcon` call, and restores the recorded values afterward. The resulting icons fill a
 * grid below a header row, one row per fruit, in the order they are added.
 */
package com.cytatec.view;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * 缩放算法对比工具
 * 比较不同算法的效果
 */
public class ScalingAlgorithmComparison extends JFrame {
    
    public static void main(String[] args) {
        // The constructor creates and renders the icons, so running it inside `invokeLater` keeps
        // all of that work on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            new ScalingAlgorithmComparison().setVisible(true);
        });
    }
    
    public ScalingAlgorithmComparison() {
        setTitle("SVG缩放算法效果对比 - V4渲染器");
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());
        
        // 顶部信息面板
        JPanel infoPanel = new JPanel();
        infoPanel.setBorder(BorderFactory.createTitledBorder("对比说明"));
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
        infoPanel.add(new JLabel("每种算法配置: 3.0x渲染倍数 → 64px最终尺寸"));
        infoPanel.add(new JLabel("观察重点: 边缘清晰度、细节保持、整体质量"));
        infoPanel.add(new JLabel("推荐顺序: 双三次+锐化+多级 > 双三次+锐化 > 双线性"));
        
        // 对比网格面板
        JPanel gridPanel = new JPanel();
        // `GridLayout` fills cells row by row: four headers, then four icons per fruit, making
        // exactly 12 cells. Because the row count is fixed at 3, the layout derives the column
        // count from the component total. A third fruit (16 cells) would therefore produce 6
        // columns and misalign the rows, so the row count must grow with `fruitFiles`.
        gridPanel.setLayout(new GridLayout(3, 4, 10, 10));
        gridPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        // 添加标题
        gridPanel.add(new JLabel("双线性", SwingConstants.CENTER));
        gridPanel.add(new JLabel("双三次", SwingConstants.CENTER));
        gridPanel.add(new JLabel("双三次+锐化", SwingConstants.CENTER));
        gridPanel.add(new JLabel("双三次+锐化+多级", SwingConstants.CENTER));
        
        // 测试苹果和葡萄
        String[] fruitFiles = {"apple.svg", "grapes.svg"};
        String[] fruitNames = {"苹果", "葡萄"};
        
        for (int i = 0; i < fruitFiles.length; i++) {
            int fruitType = i + 1;
            
            // 保存原始设置
            JSVGIconRendererV4.ScalingAlgorithm originalAlgo = 
                JSVGIconRendererV4.getScalingAlgorithm();
            boolean originalSharpening = JSVGIconRendererV4.isEnableSharpening();
            boolean originalMultiStep = JSVGIconRendererV4.isEnableMultiStepScaling();
            
            // 1. 双线性
            JSVGIconRendererV4.setScalingAlgorithm(
                JSVGIconRendererV4.ScalingAlgorithm.BILINEAR);
            JSVGIconRendererV4.setEnableSharpening(false);
            JSVGIconRendererV4.setEnableMultiStepScaling(false);
            ImageIcon bilinearIcon = JSVGIconRendererV4.createFruitIcon(fruitType, 64);
            gridPanel.add(createPreviewLabel(bilinearIcon, fruitNames[i] + " - 双线性"));
            
            // 2. 双三次
            JSVGIconRendererV4.setScalingAlgorithm(
                JSVGIconRendererV4.ScalingAlgorithm.BICUBIC);
            JSVGIconRendererV4.setEnableSharpening(false);
            JSVGIconRendererV4.setEnableMultiStepScaling(false);
            ImageIcon bicubicIcon = JSVGIconRendererV4.createFruitIcon(fruitType, 64);
            gridPanel.add(createPreviewLabel(bicubicIcon, fruitNames[i] + " - 双三次"));
            
            // 3. 双三次+锐化
            JSVGIconRendererV4.setScalingAlgorithm(
                JSVGIconRendererV4.ScalingAlgorithm.BICUBIC);
            JSVGIconRendererV4.setEnableSharpening(true);
            JSVGIconRendererV4.setEnableMultiStepScaling(false);
            ImageIcon bicubicSharpIcon = JSVGIconRendererV4.createFruitIcon(fruitType, 64);
            gridPanel.add(createPreviewLabel(bicubicSharpIcon, fruitNames[i] + " - 双三次+锐化"));
            
            // 4. 双三次+锐化+多级（最佳）
            JSVGIconRendererV4.setScalingAlgorithm(
                JSVGIconRendererV4.ScalingAlgorithm.BICUBIC);
            JSVGIconRendererV4.setEnableSharpening(true);
            JSVGIconRendererV4.setEnableMultiStepScaling(true);
            ImageIcon bestIcon = JSVGIconRendererV4.createFruitIcon(fruitType, 64);
            gridPanel.add(createPreviewLabel(bestIcon, fruitNames[i] + " - 双三次+锐化+多级"));
            
            // 恢复原始设置
            JSVGIconRendererV4.setScalingAlgorithm(originalAlgo);
            JSVGIconRendererV4.setEnableSharpening(originalSharpening);
            JSVGIconRendererV4.setEnableMultiStepScaling(originalMultiStep);
        }
        
        // 底部说明面板
        JPanel helpPanel = new JPanel();
        helpPanel.setBorder(BorderFactory.createTitledBorder("算法特点对比"));
        // One row for each of the four algorithm notes.
        helpPanel.setLayout(new GridLayout(4, 1));
        helpPanel.add(new JLabel("• 双线性: 速度快，质量一般，边缘可能模糊"));
        helpPanel.add(new JLabel("• 双三次: 速度中等，质量好，边缘更平滑"));
        helpPanel.add(new JLabel("• +锐化: 增强边缘清晰度，防止过度平滑"));
        helpPanel.add(new JLabel("• +多级: 大倍数缩放时保持更好质量，但更慢"));
        
        add(infoPanel, BorderLayout.NORTH);
        add(gridPanel, BorderLayout.CENTER);
        add(helpPanel, BorderLayout.SOUTH);
        
        pack();
        setLocationRelativeTo(null);
    }
    
    private JLabel createPreviewLabel(ImageIcon icon, String title) {
        JLabel label = new JLabel(title);
        label.setIcon(icon);
        label.setHorizontalTextPosition(SwingConstants.CENTER);
        label.setVerticalTextPosition(SwingConstants.BOTTOM);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setBorder(BorderFactory.createLoweredBevelBorder());
        // A fixed 100x100 preferred size per label makes every grid cell the same size regardless
        // of title length.
        label.setPreferredSize(new Dimension(100, 100));
        return label;
    }
}
