/*
 * Debug window for tuning icon rendering: the top panel edits the manual scale settings in
 * RenderingConfig and the static settings of JSVGIconRendererV4 (algorithm, sharpening, multi-step
 * scaling), and the centre panel shows six 64px fruit icons rendered with the current values. Each
 * control writes its value straight to config or the renderer, then calls updateInfo to refresh
 * the summary label and, in most cases, updatePreview to rebuild the icons. The class caches no
 * settings of its own, so the widgets, config and the renderer hold all the state.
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
import javax.swing.JComboBox;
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
 * V4高级渲染调试工具
 * 支持多种缩放算法和高级渲染功能
 */
public class AdvancedRenderingDebugTool extends JFrame {
    /**
     * Config that the scale controls write to and the info label and dialogs read from.
     */
    private RenderingConfig config = RenderingConfig.getInstance();
    private JSlider scaleSlider;
    private JLabel scaleLabel;
    private JLabel infoLabel;
    private JPanel previewPanel;
    private JCheckBox useManualCheckBox;
    private JComboBox<JSVGIconRendererV4.ScalingAlgorithm> algorithmComboBox;
    private JCheckBox sharpeningCheckBox;
    private JCheckBox multiStepCheckBox;
    private JButton applyButton;
    private JButton saveButton;
    
    /**
     * initializeGUI must run first, because updatePreview fills previewPanel, which exists only
     * after initializeGUI has built it.
     */
    public AdvancedRenderingDebugTool() {
        initializeGUI();
        updatePreview();
    }
    
    private void initializeGUI() {
        setTitle("V4高级SVG渲染调试工具");
        // Closing disposes only this window instead of ending the process.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());
        
        // 控制面板
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new GridBagLayout());
        controlPanel.setBorder(BorderFactory.createTitledBorder("高级渲染参数控制"));
        
        // One constraints object is reused for every cell and its fields persist between add
        // calls, so each row resets gridx, gridy and gridwidth itself; the grid spans columns 0 to
        // 3.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        
        // 第一行：倍数设置
        gbc.gridx = 0; gbc.gridy = 0;
        controlPanel.add(new JLabel("渲染倍数:"), gbc);
        
        // The slider works in hundredths: 100 to 500 means 1.0x to 5.0x, and the start value is
        // the configured scale times 100, truncated, so 2.555 starts at 255. A configured scale
        // outside 1.0 to 5.0 makes the JSlider constructor throw IllegalArgumentException.
        scaleSlider = new JSlider(100, 500, (int)(config.getManualRenderScale() * 100));
        scaleSlider.setMajorTickSpacing(50);
        scaleSlider.setMinorTickSpacing(25);
        scaleSlider.setPaintTicks(true);
        scaleSlider.setPaintLabels(true);
        scaleSlider.addChangeListener(e -> updateScale());
        gbc.gridx = 1; gbc.gridwidth = 2;
        controlPanel.add(scaleSlider, gbc);
        
        scaleLabel = new JLabel(String.format("%.1fx", config.getManualRenderScale()));
        // gridwidth goes back to 1 because the slider cell left it at 2.
        gbc.gridx = 3; gbc.gridwidth = 1;
        controlPanel.add(scaleLabel, gbc);
        
        // 第二行：手动模式开关
        useManualCheckBox = new JCheckBox("使用手动倍数", config.isUseManualScale());
        useManualCheckBox.addActionListener(e -> toggleManualScale());
        gbc.gridx = 0; gbc.gridy = 1; gbc.gridwidth = 2;
        controlPanel.add(useManualCheckBox, gbc);
        
        // 第三行：缩放算法选择
        gbc.gridx = 0; gbc.gridy = 2; gbc.gridwidth = 1;
        controlPanel.add(new JLabel("缩放算法:"), gbc);
        
        algorithmComboBox = new JComboBox<>(JSVGIconRendererV4.ScalingAlgorithm.values());
        algorithmComboBox.setSelectedItem(JSVGIconRendererV4.getScalingAlgorithm());
        // The listener is added after setSelectedItem, so preselecting the current algorithm does
        // not fire updateAlgorithm, which would call updatePreview while previewPanel is still
        // null.
        algorithmComboBox.addActionListener(e -> updateAlgorithm());
        gbc.gridx = 1; gbc.gridwidth = 2;
        controlPanel.add(algorithmComboBox, gbc);
        
        // 第四行：高级功能开关
        sharpeningCheckBox = new JCheckBox("启用锐化滤镜", JSVGIconRendererV4.isEnableSharpening());
        sharpeningCheckBox.addActionListener(e -> updateSharpening());
        gbc.gridx = 0; gbc.gridy = 3; gbc.gridwidth = 2;
        controlPanel.add(sharpeningCheckBox, gbc);
        
        multiStepCheckBox = new JCheckBox("启用多级缩放", JSVGIconRendererV4.isEnableMultiStepScaling());
        multiStepCheckBox.addActionListener(e -> updateMultiStep());
        gbc.gridx = 2; gbc.gridwidth = 2;
        controlPanel.add(multiStepCheckBox, gbc);
        
        // 第五行：按钮
        applyButton = new JButton("应用并测试");
        applyButton.addActionListener(e -> applyAndTest());
        gbc.gridx = 0; gbc.gridy = 4; gbc.gridwidth = 2;
        controlPanel.add(applyButton, gbc);
        
        saveButton = new JButton("保存配置");
        saveButton.addActionListener(e -> saveConfig());
        gbc.gridx = 2; gbc.gridwidth = 2;
        controlPanel.add(saveButton, gbc);
        
        // 第六行：信息显示
        infoLabel = new JLabel(getConfigInfo());
        infoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        gbc.gridx = 0; gbc.gridy = 5; gbc.gridwidth = 4;
        controlPanel.add(infoLabel, gbc);
        
        // 预览面板
        previewPanel = new JPanel();
        // Two rows of three match the six icons that updatePreview adds.
        previewPanel.setLayout(new GridLayout(2, 3, 10, 10));
        previewPanel.setBorder(BorderFactory.createTitledBorder("V4高级渲染预览 (64px图标)"));
        previewPanel.setPreferredSize(new Dimension(480, 280));
        
        // 添加到窗口
        add(controlPanel, BorderLayout.NORTH);
        // The scroll pane lets the fixed-size preview panel be scrolled when the window is smaller
        // than it.
        add(new JScrollPane(previewPanel), BorderLayout.CENTER);
        
        // 底部信息
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.Y_AXIS));
        bottomPanel.setBorder(BorderFactory.createTitledBorder("V4高级功能说明"));
        bottomPanel.add(new JLabel("• 缩放算法: 双三次(推荐) > 双线性 > 最近邻"));
        bottomPanel.add(new JLabel("• 锐化滤镜: 增强边缘清晰度，防止模糊"));
        bottomPanel.add(new JLabel("• 多级缩放: 逐步缩放保持质量，适合大倍数"));
        bottomPanel.add(new JLabel("• 最佳组合: 双三次 + 锐化 + 多级缩放"));
        bottomPanel.add(new JLabel("• 性能考虑: 功能越多渲染越慢，需要平衡"));
        
        add(bottomPanel, BorderLayout.SOUTH);
        
        // pack sizes the window from the preferred sizes of all three panels, so it must follow
        // the add calls; centring then uses that size.
        pack();
        setLocationRelativeTo(null);
    }
    
    private void updateScale() {
        // Turns slider hundredths back into a factor: 250 gives 2.5, shown as "2.5x"; 275 gives
        // 2.75, shown as "2.8x" because the label keeps one decimal.
        double scale = scaleSlider.getValue() / 100.0;
        scaleLabel.setText(String.format("%.1fx", scale));
        config.setManualRenderScale(scale);
        updateInfo();
        
        // 如果启用了手动模式，立即更新预览
        if (useManualCheckBox.isSelected()) {
            updatePreview();
        }
    }
    
    private void toggleManualScale() {
        boolean enabled = useManualCheckBox.isSelected();
        config.setUseManualScale(enabled);
        // The slider is enabled only while manual mode is on; the preview is rebuilt both when
        // switching on and when switching off.
        scaleSlider.setEnabled(enabled);
        updateInfo();
        updatePreview();
    }
    
    private void updateAlgorithm() {
        JSVGIconRendererV4.ScalingAlgorithm algorithm = 
            (JSVGIconRendererV4.ScalingAlgorithm) algorithmComboBox.getSelectedItem();
        // The algorithm goes through a static setter of JSVGIconRendererV4 rather than into
        // config.
        JSVGIconRendererV4.setScalingAlgorithm(algorithm);
        updateInfo();
        updatePreview();
    }
    
    private void updateSharpening() {
        boolean enabled = sharpeningCheckBox.isSelected();
        JSVGIconRendererV4.setEnableSharpening(enabled);
        updateInfo();
        updatePreview();
    }
    
    private void updateMultiStep() {
        boolean enabled = multiStepCheckBox.isSelected();
        JSVGIconRendererV4.setEnableMultiStepScaling(enabled);
        updateInfo();
        updatePreview();
    }
    
    private void applyAndTest() {
        // 重新加载配置
        JSVGIconRendererV4.reloadConfig();
        
        // 更新预览
        updatePreview();
        
        // 显示当前配置
        updateInfo();
        
        // 显示测试消息
        double renderScale = config.getRenderScale(64);
        // These values are read after reloadConfig, updatePreview and updateInfo, so the dialog
        // reports the state after the reload; 64 is the icon size the preview uses.
        int renderSize = config.getRenderSize(64);
        String algorithmName = JSVGIconRendererV4.getScalingAlgorithm().getName();
        boolean enableSharpening = JSVGIconRendererV4.isEnableSharpening();
        boolean enableMultiStepScaling = JSVGIconRendererV4.isEnableMultiStepScaling();
        
        JOptionPane.showMessageDialog(this, 
            String.format("V4高级参数已应用！\n\n" +
                         "当前配置：\n" +
                         "渲染倍数: %.1fx\n" +
                         "64px图标渲染尺寸: %dpx\n" +
                         "缩放算法: %s\n" +
                         "锐化滤镜: %s\n" +
                         "多级缩放: %s\n\n" +
                         "请观察预览区域的图标清晰度。", 
                         renderScale, renderSize, algorithmName, 
                         enableSharpening ? "启用" : "禁用",
                         enableMultiStepScaling ? "启用" : "禁用"),
            "V4测试结果",
            JOptionPane.INFORMATION_MESSAGE);
    }
    
    private void saveConfig() {
        // Only config is saved here; the algorithm, sharpening and multi-step values held by
        // JSVGIconRendererV4 are not passed to this call.
        config.saveConfig();
        updateInfo();
        JOptionPane.showMessageDialog(this, 
            "V4渲染配置已保存！\n\n" +
            "保存内容包括：\n" +
            "• 渲染倍数设置\n" +
            "• 手动模式状态\n\n" +
            "注意：缩放算法、锐化和多级缩放设置\n" +
            "需要在代码中设置默认值。\n\n" +
            "生产环境部署时请将配置文件一同部署。",
            "V4保存成功",
            JOptionPane.INFORMATION_MESSAGE);
    }
    
    private void updatePreview() {
        // Every label is removed and rebuilt on each call, so the panel never holds more than six
        // entries.
        previewPanel.removeAll();
        
        // The loop count comes from this array's length, six, which must match fruitNames and the
        // six cells of the 2x3 grid.
        String[] fruitFiles = {"apple.svg", "banana.svg", "grapes.svg", "orange.svg", "strawberry.svg", "kiwi.svg"};
        String[] fruitNames = {"苹果", "香蕉", "葡萄", "橙子", "草莓", "猕猴桃"};
        
        for (int i = 0; i < fruitFiles.length; i++) {
            // 使用V4渲染器创建图标
            ImageIcon icon = JSVGIconRendererV4.createFruitIcon(i + 1, 64);
            JLabel label = new JLabel(fruitNames[i]);
            label.setIcon(icon);
            label.setHorizontalTextPosition(SwingConstants.CENTER);
            label.setVerticalTextPosition(SwingConstants.BOTTOM);
            label.setHorizontalAlignment(SwingConstants.CENTER);
            label.setBorder(BorderFactory.createLoweredBevelBorder());
            previewPanel.add(label);
        }
        
        // revalidate lays out the newly added labels and repaint clears the removed ones; without
        // them, changes made after the window is shown may not appear.
        previewPanel.revalidate();
        previewPanel.repaint();
    }
    
    private void updateInfo() {
        infoLabel.setText(getConfigInfo());
    }
    
    private String getConfigInfo() {
        double renderScale = config.getRenderScale(64);
        int renderSize = config.getRenderSize(64);
        String v4Info = JSVGIconRendererV4.getConfigInfo();
        
        // HTML lets the JLabel show two centred lines split at the br tag: the scale summary, then
        // the renderer's own info text. If config reports a scale of 2.0 and a size of 128, the
        // first line reads "当前: 2.0x渲染 | 64px→128px".
        return String.format("<html><center>当前: %.1fx渲染 | 64px→%dpx | 手动模式: %s<br>%s</center></html>", 
                           renderScale, renderSize,
                           config.isUseManualScale() ? "开" : "关",
                           v4Info);
    }
    
    public static void main(String[] args) {
        // The window is built on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(() -> {
            try {
                // The look and feel is set before the window is constructed so its components pick
                // it up; if this fails, the default look and feel stays in use.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                // 使用默认外观
            }
            new AdvancedRenderingDebugTool().setVisible(true);
        });
    }
}
