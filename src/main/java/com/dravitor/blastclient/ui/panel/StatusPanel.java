/*
 * A Swing status bar that shows a colored message on the left and, while a job runs, a progress
 * bar, percentage label and Cancel button on the right. Callers switch it between states through
 * the show methods: showLoading and showProgress record the job ID and reveal the progress
 * widgets, while showReady, showError, showWarning, showCompleted and clearStatus each end in
 * hideProgress, which hides them and forgets the job ID. The stored job ID and the
 * isProgressVisible flag are the state read by the Cancel handler, updateProgress and setEnabled.
 * Whether the bar and percentage appear at all depends on the configuration's progress-details
 * setting.
 */
package com.dravitor.blastclient.ui.panel;

import com.dravitor.blastclient.config.BlastPanelConfiguration;
import com.dravitor.blastclient.util.LoggerUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.apache.commons.logging.Log;

/**
 * 状态面板
 * 显示操作状态、进度信息和用户反馈
 * 支持显示不同类型的状态信息、进度条和操作反馈
 */
public class StatusPanel extends JPanel {
    
    private static final Log logger = LoggerUtil.getLogger(StatusPanel.class);
    
    // UI组件
    private JLabel statusLabel;
    private JProgressBar progressBar;
    private JLabel progressLabel;
    private JButton cancelButton;
    
    // 状态信息
    private boolean isProgressVisible = false;
    /**
     * ID of the job the Cancel button acts on; set by showLoading and showProgress, reset to null
     * by hideProgress, so a click after the job ends does nothing.
     */
    private String currentJobId = null;
    
    // 配置对象
    private final BlastPanelConfiguration config;
    
    // 状态监听器接口
    public interface StatusActionListener {
        void onCancelRequested(String jobId);
    }
    
    /**
     * Stays null until setStatusActionListener is called; with no listener, Cancel clicks are
     * ignored.
     */
    private StatusActionListener actionListener;
    
    /**
     * 构造函数
     */
    public StatusPanel() {
        this(new BlastPanelConfiguration());
    }
    
    /**
     * 构造函数
     * @param config 配置对象
     */
    public StatusPanel(BlastPanelConfiguration config) {
        // A null argument falls back to a default configuration, so the later config calls never
        // see null.
        this.config = config != null ? config : new BlastPanelConfiguration();
        
        // The order matters: setupLayout, setupEventHandlers and applyConfiguration all
        // dereference the components that initializeComponents creates.
        initializeComponents();
        setupLayout();
        setupEventHandlers();
        applyConfiguration();
    }
    
    /**
     * 设置状态操作监听器
     * @param listener 监听器
     */
    public void setStatusActionListener(StatusActionListener listener) {
        this.actionListener = listener;
    }
    
    /**
     * 设置状态消息
     * @param message 状态消息
     */
    public void setStatus(String message) {
        // A null message leaves the previous text in place rather than clearing it; use
        // clearStatus to blank the label.
        if (message != null) {
            statusLabel.setText(message);
            LoggerUtil.debug(logger, "Status updated: " + message);
        }
    }
    
    /**
     * 设置状态消息和颜色
     * @param message 状态消息
     * @param color 文字颜色
     */
    public void setStatus(String message, Color color) {
        // The color is applied even when the message is null and the text stays unchanged.
        setStatus(message);
        statusLabel.setForeground(color);
    }
    
    /**
     * 显示就绪状态
     */
    public void showReady() {
        setStatus("Ready");
        statusLabel.setForeground(new Color(0, 128, 0)); // 绿色
        hideProgress();
    }
    
    /**
     * 显示错误状态
     * @param message 错误消息
     */
    public void showError(String message) {
        setStatus("Error: " + message);
        statusLabel.setForeground(Color.RED);
        hideProgress();
    }
    
    /**
     * 显示警告状态
     * @param message 警告消息
     */
    public void showWarning(String message) {
        setStatus("Warning: " + message);
        statusLabel.setForeground(new Color(255, 140, 0)); // 橙色
        hideProgress();
    }
    
    /**
     * 显示加载状态
     * @param message 加载消息
     * @param jobId Job ID（用于取消操作）
     */
    public void showLoading(String message, String jobId) {
        // May be null, in which case the Cancel button is shown but its handler does nothing.
        this.currentJobId = jobId;
        setStatus(message);
        statusLabel.setForeground(Color.BLUE);
        showProgress();
        progressBar.setIndeterminate(true);
        cancelButton.setVisible(true);
    }
    
    /**
     * 显示加载状态（带进度）
     * @param message 加载消息
     * @param progress 进度值（0-100）
     * @param jobId Job ID（用于取消操作）
     */
    public void showProgress(String message, int progress, String jobId) {
        this.currentJobId = jobId;
        setStatus(message);
        statusLabel.setForeground(Color.BLUE);
        showProgress();
        // Indeterminate mode must be turned off here, since showLoading may have left the bar
        // animating without a value.
        progressBar.setIndeterminate(false);
        // The bar's range is 0 to 100, so a progress of 45 fills it to 45 and the label reads
        // "45%".
        progressBar.setValue(progress);
        progressLabel.setText(progress + "%");
        cancelButton.setVisible(true);
    }
    
    /**
     * 更新进度
     * @param progress 进度值（0-100）
     */
    public void updateProgress(int progress) {
        // Calls made while no progress is shown are dropped, so a late update cannot change the
        // hidden bar.
        if (isProgressVisible) {
            progressBar.setValue(progress);
            progressLabel.setText(progress + "%");
        }
    }
    
    /**
     * 隐藏进度条
     */
    public void hideProgress() {
        isProgressVisible = false;
        progressBar.setVisible(false);
        progressLabel.setVisible(false);
        cancelButton.setVisible(false);
        // Forgetting the job ID here is what stops a stale Cancel click from reaching the
        // listener.
        currentJobId = null;
    }
    
    /**
     * 显示进度条
     */
    private void showProgress() {
        // The flag is set even when the configuration hides the bar and label, so updateProgress
        // and setEnabled still treat the job as running; the Cancel button is left to the caller.
        isProgressVisible = true;
        progressBar.setVisible(config.isShowProgressDetails());
        progressLabel.setVisible(config.isShowProgressDetails());
        // Changing component visibility alters the layout, so the panel is laid out and painted
        // again.
        revalidate();
        repaint();
    }
    
    /**
     * 显示完成状态
     * @param message 完成消息
     */
    public void showCompleted(String message) {
        setStatus(message);
        statusLabel.setForeground(new Color(0, 128, 0)); // 绿色
        hideProgress();
    }
    
    /**
     * 清空状态
     */
    public void clearStatus() {
        statusLabel.setText("");
        hideProgress();
    }
    
    /**
     * 获取当前Job ID
     * @return Job ID，如果没有正在进行的操作则返回null
     */
    public String getCurrentJobId() {
        return currentJobId;
    }
    
    /**
     * 检查是否显示进度
     * @return 如果显示进度返回true
     */
    public boolean isProgressVisible() {
        return isProgressVisible;
    }
    
    /**
     * 初始化组件
     */
    private void initializeComponents() {
        // 状态标签
        statusLabel = new JLabel("Ready");
        statusLabel.setFont(statusLabel.getFont().deriveFont(Font.PLAIN, 11f));
        statusLabel.setForeground(new Color(0, 128, 0)); // 绿色
        
        // 进度条
        progressBar = new JProgressBar(0, 100);
        progressBar.setPreferredSize(new Dimension(200, 16));
        progressBar.setStringPainted(false); // 不在进度条上显示文字
        progressBar.setVisible(false);
        
        // 进度标签
        progressLabel = new JLabel("0%");
        progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN, 10f));
        progressLabel.setVisible(false);
        
        // 取消按钮
        cancelButton = new JButton("Cancel");
        cancelButton.setFont(cancelButton.getFont().deriveFont(Font.PLAIN, 10f));
        cancelButton.setVisible(false);
    }
    
    /**
     * 设置布局
     */
    private void setupLayout() {
        // The status label sits in the CENTER region and takes the spare width, while the progress
        // widgets are held at their preferred size in the EAST region.
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createLoweredBevelBorder());
        
        // 主状态区域
        JPanel mainPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        mainPanel.add(statusLabel);
        
        // 进度区域
        JPanel progressPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        progressPanel.add(progressBar);
        progressPanel.add(progressLabel);
        progressPanel.add(cancelButton);
        
        // 组合面板
        JPanel combinedPanel = new JPanel(new BorderLayout());
        combinedPanel.add(mainPanel, BorderLayout.CENTER);
        combinedPanel.add(progressPanel, BorderLayout.EAST);
        
        add(combinedPanel, BorderLayout.CENTER);
    }
    
    /**
     * 设置事件处理器
     */
    private void setupEventHandlers() {
        cancelButton.addActionListener(e -> {
            // Both checks are needed: without a listener there is no one to notify, and without a
            // job ID there is nothing to cancel.
            if (actionListener != null && currentJobId != null) {
                actionListener.onCancelRequested(currentJobId);
                // The progress widgets stay visible; the caller is expected to follow with a
                // completion, error or ready state.
                setStatus("Cancelling...", Color.ORANGE);
            }
        });
    }
    
    /**
     * 应用配置
     */
    private void applyConfiguration() {
        // 应用进度显示配置
        if (!config.isShowProgressDetails()) {
            // Only the bar and percentage are hidden; the Cancel button keeps its own visibility
            // logic.
            progressBar.setVisible(false);
            progressLabel.setVisible(false);
        }
        
        // 应用自定义字体
        if (config.getPreferredFont() != null) {
            // The configured font replaces the defaults from initializeComponents but keeps their
            // sizes, 11 points for the status label and 10 for the others.
            Font customFont = config.getPreferredFont();
            statusLabel.setFont(customFont.deriveFont(Font.PLAIN, 11f));
            progressLabel.setFont(customFont.deriveFont(Font.PLAIN, 10f));
            cancelButton.setFont(customFont.deriveFont(Font.PLAIN, 10f));
        }
        
        // 主题颜色目前尚未应用到组件
        if (config.getThemeColor() != null) {
        }
    }
    
    /**
     * 重写setEnabled以控制组件状态
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Cancel stays disabled while no job is in progress, even when the panel itself is
        // enabled.
        cancelButton.setEnabled(enabled && isProgressVisible);
    }
    
    /**
     * 重写setFont以更新所有组件字体
     */
    @Override
    public void setFont(Font font) {
        super.setFont(font);
        // The null checks are needed because the JPanel constructor can call setFont before these
        // fields are assigned.
        if (statusLabel != null) {
            statusLabel.setFont(font.deriveFont(Font.PLAIN, 11f));
        }
        if (progressLabel != null) {
            progressLabel.setFont(font.deriveFont(Font.PLAIN, 10f));
        }
        if (cancelButton != null) {
            cancelButton.setFont(font.deriveFont(Font.PLAIN, 10f));
        }
    }
}
