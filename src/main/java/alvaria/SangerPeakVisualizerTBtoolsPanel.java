/*
 * Builds a Swing panel that places a MultiTrackVisualizerGUIPanel between a titled header holding
 * read-only usage text and an empty right-aligned bottom strip, then applies one font to the whole
 * component tree. The constructor lays out the children first and styles them second, because the
 * font pass only reaches components that already exist. Static getters supply a title, description
 * and category, and main shows the panel in a standalone window.
 */
package alvaria;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Sanger Peak Visualizer 的TBtools风格面板封装
 */
public class SangerPeakVisualizerTBtoolsPanel extends JPanel {
    
    /**
     * Created in initComponents and placed in the center region, which takes all space the header
     * and bottom strip leave.
     */
    private MultiTrackVisualizerGUIPanel visualizerPanel;
    
    /**
     * 构造函数
     */
    public SangerPeakVisualizerTBtoolsPanel() {
        initComponents();
        // Must follow initComponents: setFontRecursively walks only the children present at this
        // moment, so any component added later keeps its own font.
        setupTBtoolsStyle();
    }
    
    /**
     * 初始化组件
     */
    private void initComponents() {
        setLayout(new BorderLayout(10, 10));
        setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        
        // 创建标题面板
        JPanel headerPanel = createHeaderPanel();
        
        // 创建主要视图面板
        visualizerPanel = new MultiTrackVisualizerGUIPanel();
        
        // 创建底部面板
        JPanel bottomPanel = createBottomPanel();
        
        // 添加到主面板
        add(headerPanel, BorderLayout.NORTH);
        add(visualizerPanel, BorderLayout.CENTER);
        add(bottomPanel, BorderLayout.SOUTH);
    }
    
    /**
     * 创建标题面板
     */
    private JPanel createHeaderPanel() {
        JPanel header = new JPanel(new BorderLayout());
        header.setBorder(BorderFactory.createTitledBorder("Sanger Sequencing Multi-Track Peak Visualizer"));
        
        // 功能介绍
        JTextArea descriptionArea = new JTextArea();
        descriptionArea.setEditable(false);
        // Transparent and read-only, so the text area reads as part of the header while remaining
        // scrollable.
        descriptionArea.setOpaque(false);
        // This font is later replaced by the panel-wide font from setupTBtoolsStyle, which reaches
        // the text area through the scroll pane and its viewport.
        descriptionArea.setFont(descriptionArea.getFont().deriveFont(Font.PLAIN, 12f));
        descriptionArea.setText(
            "功能介绍：\n" +
            "• 支持多个AB1 Sanger测序文件的峰图可视化\n" +
            "• 基于参考序列进行多序列比对\n" +
            "• 支持Gap区域正确处理和trace线条断开显示\n" +
            "• 实时参数调整：颜色、字体、轨道尺寸等\n" +
            "• 导出SVG高质量矢量图形\n\n" +
            "使用方法：\n" +
            "1. 选择参考序列文件（FASTA格式）\n" +
            "2. 添加一个或多个AB1测序文件\n" +
            "3. 调整可视化参数（可选）\n" +
            "4. 点击\"刷新预览\"生成可视化\n" +
            "5. 导出图片到指定位置"
        );
        
        JScrollPane scrollPane = new JScrollPane(descriptionArea);
        // Fixes the header's preferred height at 120 pixels, so longer text scrolls inside the
        // header instead of taking space from the center region.
        scrollPane.setPreferredSize(new Dimension(600, 120));
        scrollPane.setBorder(BorderFactory.createEtchedBorder());
        
        header.add(scrollPane, BorderLayout.CENTER);
        
        return header;
    }
    
    /**
     * 创建底部面板
     */
    private JPanel createBottomPanel() {
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        
        // Returned with no children, so the south region shows nothing.
        return bottom;
    }
    
    /**
     * 设置TBtools风格
     */
    private void setupTBtoolsStyle() {
        // 设置主面板的背景色和字体
        setBackground(Color.WHITE);
        
        // 设置字体
        Font defaultFont = new Font("Microsoft YaHei", Font.PLAIN, 12);
        // If the named font family is not installed, Java falls back to its default logical font.
        // Only this panel gets the white background; children keep their own.
        setFont(defaultFont);
        
        // 递归设置所有子组件的字体
        setFontRecursively(this, defaultFont);
    }
    
    /**
     * 递归设置组件字体
     */
    private void setFontRecursively(Container container, Font font) {
        // Sets the font on every descendant depth-first; Swing components are all Containers, so
        // the walk descends into scroll panes, viewports and nested panels alike.
        for (Component comp : container.getComponents()) {
            comp.setFont(font);
            if (comp instanceof Container) {
                setFontRecursively((Container) comp, font);
            }
        }
    }
    
    /**
     * 获取面板标题
     */
    public static String getPanelTitle() {
        // The three static getters return fixed strings and need no instance, so callers can read
        // them without building the panel.
        return "Sanger Peak Visualizer";
    }
    
    /**
     * 获取面板描述
     */
    public static String getPanelDescription() {
        return "Multi-track Sanger sequencing peak visualization with alignment";
    }
    
    /**
     * 获取面板类型
     */
    public static String getPanelCategory() {
        return "Sequence Analysis";
    }
    
    /**
     * 主方法用于独立测试
     */
    public static void main(String[] args) {
        // Builds the window on the event dispatch thread, where Swing components are meant to be
        // created.
        SwingUtilities.invokeLater(() -> {
            try {
                // 设置外观
                for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                    // The Windows look and feel is only installed on Windows. Elsewhere the loop
                    // finds no match and the default stays. A host window that opens this one
                    // keeps its own look and feel.
                    if ("Windows".equals(info.getName()) && java.awt.Frame.getFrames().length == 0) {
                        UIManager.setLookAndFeel(info.getClassName());
                        break;
                    }
                }
            } catch (Exception e) {
                // 忽略外观设置错误
            }
            
            // 创建测试窗口
            JFrame frame = new JFrame("Sanger Peak Visualizer - TBtools Integration");
            // Releases only this window instead of exiting the JVM, so closing it does not end a
            // process that hosts other windows.
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setSize(1200, 800);
            // Passing null centers the 1200 by 800 frame on the screen.
            frame.setLocationRelativeTo(null);
            
            // 添加面板
            SangerPeakVisualizerTBtoolsPanel panel = new SangerPeakVisualizerTBtoolsPanel();
            frame.add(panel);
            
            frame.setVisible(true);
        });
    }
}
