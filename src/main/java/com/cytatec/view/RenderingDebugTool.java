/*
 * A Swing window that edits the `RenderingConfig` instance while the program runs and shows the
 * effect on six 50px fruit icons from `JSVGIconRendererV3`. The slider writes the manual render
 * scale and the checkbox writes the manual-mode flag. Buttons either reload the renderer and
 * report the scale used for a 50px icon, or save the config. Each handler writes straight into the
 * config object, then refreshes a summary label and, where needed, rebuilds the preview grid. The
 * summary combines config values with a cache count parsed from the renderer's info text.
 */
package com.cytatec.view;

import com.cytatec.utils.RenderingConfig;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * SVG渲染参数调试工具
 * 帮助开发者在运行时调整渲染参数
 */
public class RenderingDebugTool extends JFrame {
    /**
     * Obtained once from `getInstance()`; every handler reads and writes this object directly.
     */
    private RenderingConfig config = RenderingConfig.getInstance();
    private JSlider scaleSlider;
    private JLabel scaleLabel;
    private JLabel infoLabel;
    private JPanel previewPanel;
    private JCheckBox useManualCheckBox;
    private JButton saveButton;
    private JButton testButton;
    
    public RenderingDebugTool() {
        // `initializeGUI` must run first, because `updatePreview` and `updateInfo` use
        // `previewPanel` and `infoLabel`, which it creates.
        initializeGUI();
        updatePreview();
    }
    
    private void initializeGUI() {
        setTitle("SVG渲染参数调试工具");
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());
        
        // 控制面板
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new GridBagLayout());
        controlPanel.setBorder(BorderFactory.createTitledBorder("渲染参数控制"));
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.gridx = 0;
        gbc.gridy = 0;
        
        // 渲染倍数标签
        JLabel scaleLabelHeader = new JLabel("渲染倍数:");
        controlPanel.add(scaleLabelHeader, gbc);
        
        // 渲染倍数滑块
        scaleSlider = new JSlider(100, 500, (int)(config.getManualRenderScale() * 100));
        scaleSlider.setMajorTickSpacing(50);
        scaleSlider.setMinorTickSpacing(25);
        scaleSlider.setPaintTicks(true);
        scaleSlider.setPaintLabels(true);
        // Change events fire repeatedly while dragging, so each intermediate value is written to
        // the config and may trigger a full preview rebuild.
        scaleSlider.addChangeListener(e -> updateScale());
        // The same constraints object is reused for every add, so `gridwidth` and `gridx` carry
        // over and are reset explicitly before each later component.
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        controlPanel.add(scaleSlider, gbc);
        
        // 倍数值显示
        scaleLabel = new JLabel(String.format("%.1fx", config.getManualRenderScale()));
        gbc.gridx = 3;
        gbc.gridwidth = 1;
        controlPanel.add(scaleLabel, gbc);
        
        // 手动模式复选框
        useManualCheckBox = new JCheckBox("使用手动倍数", config.isUseManualScale());
        useManualCheckBox.addActionListener(e -> toggleManualScale());
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 2;
        controlPanel.add(useManualCheckBox, gbc);
        
        // 测试按钮
        testButton = new JButton("应用并测试");
        testButton.addActionListener(e -> applyAndTest());
        gbc.gridx = 2;
        gbc.gridwidth = 1;
        controlPanel.add(testButton, gbc);
        
        // 保存按钮
        saveButton = new JButton("保存配置");
        saveButton.addActionListener(e -> saveConfig());
        gbc.gridx = 3;
        controlPanel.add(saveButton, gbc);
        
        // 信息标签（第2行）
        infoLabel = new JLabel(getConfigInfo());
        infoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        gbc.gridx = 0;
        gbc.gridy = 2;
        // The info label spans all four columns on its own row.
        gbc.gridwidth = 4;
        controlPanel.add(infoLabel, gbc);
        
        // 预览面板
        previewPanel = new JPanel();
        // Two rows of three cells hold exactly the six preview labels.
        previewPanel.setLayout(new GridLayout(2, 3, 10, 10));
        previewPanel.setBorder(BorderFactory.createTitledBorder("实时预览 (50px图标)"));
        previewPanel.setPreferredSize(new Dimension(400, 200));
        
        // 添加到主窗口
        add(controlPanel, BorderLayout.NORTH);
        add(new JScrollPane(previewPanel), BorderLayout.CENTER);
        
        // 说明面板
        JPanel helpPanel = new JPanel();
        helpPanel.setLayout(new BoxLayout(helpPanel, BoxLayout.Y_AXIS));
        helpPanel.setBorder(BorderFactory.createTitledBorder("使用说明"));
        helpPanel.add(new JLabel("• 调整渲染倍数滑块，观察预览效果"));
        helpPanel.add(new JLabel("• 勾选'使用手动倍数'禁用自动检测"));
        helpPanel.add(new JLabel("• 找到合适参数后点击'保存配置'"));
        helpPanel.add(new JLabel("• 生产环境中建议使用2.0x以上倍数"));
        helpPanel.add(new JLabel("• 配置文件: svg_rendering.properties"));
        
        add(helpPanel, BorderLayout.SOUTH);
        
        pack();
        setLocationRelativeTo(null);
    }
    
    private void updateScale() {
        // Converts back from hundredths; for example, a slider value of 230 becomes 2.3 and is
        // shown as "2.3x".
        double scale = scaleSlider.getValue() / 100.0;
        scaleLabel.setText(String.format("%.1fx", scale));
        config.setManualRenderScale(scale);
        updateInfo();
        
        // 自动更新预览
        if (useManualCheckBox.isSelected()) {
            updatePreview();
        }
    }
    
    private void toggleManualScale() {
        boolean useManual = useManualCheckBox.isSelected();
        config.setUseManualScale(useManual);
        // The slider stays editable only while manual mode is on.
        scaleSlider.setEnabled(useManual);
        updateInfo();
        updatePreview();
    }
    
    private void applyAndTest() {
        // 重新加载渲染器配置
        JSVGIconRendererV3.reloadConfig();
        
        // 更新预览
        updatePreview();
        updateInfo();
        
        // 显示测试结果
        double renderScale = config.getRenderScale(50);
        int renderSize = config.getRenderSize(50);
        
        JOptionPane.showMessageDialog(this,
            String.format("参数已应用！\n\n当前配置：\n渲染倍数: %.1fx\n50px图标渲染尺寸: %dpx\n\n请观察预览区域的图标清晰度。",
                renderScale, renderSize),
            "测试结果",
            JOptionPane.INFORMATION_MESSAGE);
    }
    
    private void saveConfig() {
        config.saveConfig();
        updateInfo();
        
        JOptionPane.showMessageDialog(this,
            "配置已保存到 svg_rendering.properties 文件！\n\n" +
            "生产环境部署时请将此文件一同部署，\n" +
            "程序启动时会自动加载这些配置。",
            "保存成功",
            JOptionPane.INFORMATION_MESSAGE);
    }
    
    private void updatePreview() {
        // Clearing first makes repeated calls replace the six labels instead of appending more.
        previewPanel.removeAll();
        
        String[] fruitFiles = {"apple.svg", "banana.svg", "grapes.svg", 
                              "orange.svg", "strawberry.svg", "kiwi.svg"};
        String[] fruitNames = {"苹果", "香蕉", "葡萄", "橙子", "草莓", "猕猴桃"};
        
        // `fruitFiles` only supplies the loop count; each label pairs `fruitNames[i]` with
        // renderer type i+1, so both arrays must keep the same length.
        for (int i = 0; i < fruitFiles.length; i++) {
            // 使用标准尺寸50px显示预览
            ImageIcon icon = JSVGIconRendererV3.createFruitIcon(i + 1, 50);
            JLabel label = new JLabel(fruitNames[i]);
            label.setIcon(icon);
            label.setHorizontalTextPosition(SwingConstants.CENTER);
            label.setVerticalTextPosition(SwingConstants.BOTTOM);
            label.setHorizontalAlignment(SwingConstants.CENTER);
            label.setBorder(BorderFactory.createLoweredBevelBorder());
            previewPanel.add(label);
        }
        
        // After children change in a visible container, `revalidate` redoes the layout and
        // `repaint` redraws the new icons.
        previewPanel.revalidate();
        previewPanel.repaint();
    }
    
    private void updateInfo() {
        infoLabel.setText(getConfigInfo());
    }
    
    private String getConfigInfo() {
        double scale = config.getRenderScale(50);
        int renderSize = config.getRenderSize(50);
        
        // 从渲染器的配置信息中解析缓存大小
        String info = JSVGIconRendererV3.getConfigInfo();
        int cacheSize = 0;
        try {
            // 解析缓存项数量
            if (info.contains("缓存项: ")) {
                String[] parts = info.split("缓存项: ");
                if (parts.length > 1) {
                    cacheSize = Integer.parseInt(parts[1].trim());
                }
            }
        } catch (Exception e) {
            // 忽略解析错误
        }
        
        // For example, scale 2.0, render size 100, manual mode on and 12 cached items produce "当前:
        // 2.0x渲染 | 50px→100px | 手动模式: 开 | 缓存: 12项".
        return String.format("当前: %.1fx渲染 | 50px→%dpx | 手动模式: %s | 缓存: %d项",
            scale, renderSize,
            config.isUseManualScale() ? "开" : "关",
            cacheSize);
    }
    
    /**
     * 独立运行测试工具
     */
    public static void main(String[] args) {
        // The frame is built on the event dispatch thread. The look and feel is set before the
        // components are created so they pick it up, and if it fails the default look and feel
        // remains.
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                // 忽略
            }
            new RenderingDebugTool().setVisible(true);
        });
    }
}
