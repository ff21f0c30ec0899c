/*
 * Builds a Swing form that gathers a reference FASTA and a list of AB1 files, along with base
 * colours, sizes and display switches, and hands them to UnifiedMultiTrackVisualizer to render and
 * export a multi-track trace plot. The reference can come from a file chooser, from a drag and
 * drop onto the path field, or from pasted text that createTempFastaFile cleans and writes to a
 * temporary file. refreshPreview reads every setting on the event thread into a new visualizer,
 * then loads files and renders on a SwingWorker. It shows the result and stores that visualizer
 * only when the render succeeds. exportImage works from that stored visualizer, so export is off
 * until a preview has succeeded. The File list ab1Files and the display model ab1FilesModel are
 * always added to, removed from and cleared together, so their indexes stay aligned.
 */
package alvaria;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import gartero.OtherTools.JIGUtils;
import gartero.engine.JIGSubPanel;

/**
 * 多序列峰图可视化GUI界面 (Panel版本)
 * 基于UnifiedMultiTrackVisualizer的图形用户界面，适用于主程序集成
 * 
 * 功能特性：
 * 1. 参考序列文件选择
 * 2. 多个AB1文件管理
 * 3. ATGC字母颜色配置
 * 4. 字体和尺寸参数调整
 * 5. 预览和导出功能
 */
public class MultiTrackVisualizerGUIPanel extends JPanel {
    
    // 核心组件
    private UnifiedMultiTrackVisualizer visualizer;
    
    // UI组件
    private JTextField referenceFileField;
    private JButton referenceFileButton;
    /**
     * Holds only file names for display. Its index i always names the same file as ab1Files index
     * i, which removeSelectedAb1Files relies on when it removes by index.
     */
    private DefaultListModel<String> ab1FilesModel;
    private JList<String> ab1FilesList;
    private JButton addAb1Button;
    private JButton removeAb1Button;
    private JButton clearAb1Button;
    
    // 颜色配置
    private JButton colorAButton;
    /**
     * The four colour buttons hold no colour field. The colour a button shows as its background is
     * what applyCurrentParameters passes to the visualizer.
     */
    private JButton colorTButton;
    private JButton colorGButton;
    private JButton colorCButton;
    
    // 参数配置
    private JSpinner fontSizeSpinner;
    private JSpinner trackHeightSpinner;
    private JSpinner baseWidthSpinner;
    private JCheckBox showTopBasesCheckBox;
    private JCheckBox showBottomBasesCheckBox;
    private JCheckBox showLegendCheckBox;
    private JCheckBox showAxesCheckBox;
    private JCheckBox showRulerCheckBox;
    private JCheckBox showGapsCheckBox;
    
    // 可视化范围控制
    private JSpinner regionStartSpinner;
    /**
     * The two region spinners feed generateRegionalVisualization only when global view is cleared.
     * Otherwise they are still read but their values are not used.
     */
    private JSpinner regionEndSpinner;
    private JCheckBox globalViewCheckBox;
    
    // 控制按钮
    private JButton refreshButton;
    /**
     * Stays disabled until a preview succeeds, because exportImage needs the visualizer that the
     * successful preview stored.
     */
    private JButton exportButton;
    private JButton resetButton;
    /**
     * Single status line. Every progress, error and confirmation message goes through
     * updateStatus, so a new message replaces the last one.
     */
    private JLabel statusLabel;
    
    // 数据
    private File referenceFile;
    /**
     * Full File objects, kept in the same order as ab1FilesModel. File.equals compares paths,
     * which is how adding and dropping skip duplicates.
     */
    private java.util.List<File> ab1Files;
    /**
     * Starting folder for every file chooser. It starts as the working directory and moves to the
     * folder of the last file chosen through a dialog.
     */
    private String currentDir = ".";
    
    /**
     * The order matters here. initComponents creates every field that setupEventHandlers and
     * setupDefaultValues dereference, so calling them first would throw NullPointerException.
     */
    public MultiTrackVisualizerGUIPanel() {
        this.ab1Files = new ArrayList<>();
        
        initComponents();
        setupEventHandlers();
        setupDefaultValues();
        // Runs last and walks the finished component tree. It also overwrites the white text that
        // createButtonPanel gives the refresh button.
        setAllButtonTextBlack();
    }
    
    private void initComponents() {
        setLayout(new BorderLayout(10, 10));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        // 左侧面板 - 文件选择
        JPanel leftPanel = createInputPanel();
        
        // 右侧面板 - 参数配置
        JPanel rightPanel = createControlPanel();
        
        // 底部面板 - 状态
        JPanel bottomPanel = createStatusPanel();
        
        // BorderLayout gives WEST only its preferred width (300) and lets CENTER take the
        // remaining space.
        add(leftPanel, BorderLayout.WEST);
        add(rightPanel, BorderLayout.CENTER);
        add(bottomPanel, BorderLayout.SOUTH);
    }
    
    private JPanel createInputPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // The 300x600 preferred size sets the width of the WEST region. BoxLayout stacks the three
        // titled sub-panels top to bottom, with glue taking the extra height.
        panel.setPreferredSize(new Dimension(300, 600));
        
        // 参考序列文件选择
        JPanel refPanel = new JPanel(new BorderLayout(5, 5));
        refPanel.setBorder(createTitledBorder("参考序列文件 (FASTA)"));
        referenceFileField = new JTextField();
        referenceFileField.setEditable(false);
        referenceFileButton = new JButton("选择文件");
        
        // 创建粘贴序列按钮
        JButton pasteSequenceButton = new JButton("粘贴序列");
        // Matches the height of the file button but uses an 80-pixel width, so findColorButtons,
        // which picks buttons by a 60x30 preferred size, does not count it as a colour button.
        pasteSequenceButton.setPreferredSize(new Dimension(80, referenceFileButton.getPreferredSize().height));
        pasteSequenceButton.addActionListener(e -> pasteReferenceSequence());
        
        // 设置参考序列文件输入框的拖拽支持
        setupReferenceFileDropSupport(referenceFileField);
        
        // 按钮面板
        JPanel refButtonPanel = new JPanel(new GridLayout(1, 2, 5, 0));
        refButtonPanel.add(referenceFileButton);
        refButtonPanel.add(pasteSequenceButton);
        
        refPanel.add(referenceFileField, BorderLayout.CENTER);
        refPanel.add(refButtonPanel, BorderLayout.EAST);
        
        // AB1文件列表
        JPanel ab1Panel = new JPanel(new BorderLayout(5, 5));
        ab1Panel.setBorder(createTitledBorder("AB1测序文件"));
        ab1FilesModel = new DefaultListModel<>();
        ab1FilesList = new JList<>(ab1FilesModel);
        // Multiple-interval selection lets the delete button remove several, even non-adjacent,
        // entries at once.
        ab1FilesList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane ab1ScrollPane = new JScrollPane(ab1FilesList);
        ab1ScrollPane.setPreferredSize(new Dimension(280, 120));
        
        // 设置AB1文件列表的拖拽支持
        setupAb1FilesDropSupport(ab1FilesList);
        
        JPanel ab1ButtonPanel = new JPanel(new GridLayout(1, 3, 5, 5));
        addAb1Button = new JButton("添加");
        removeAb1Button = new JButton("删除");
        clearAb1Button = new JButton("清空");
        ab1ButtonPanel.add(addAb1Button);
        ab1ButtonPanel.add(removeAb1Button);
        ab1ButtonPanel.add(clearAb1Button);
        
        ab1Panel.add(ab1ScrollPane, BorderLayout.CENTER);
        ab1Panel.add(ab1ButtonPanel, BorderLayout.SOUTH);
        
        // 视图范围控制
        JPanel rangePanel = new JPanel(new GridBagLayout());
        rangePanel.setBorder(createTitledBorder("视图范围"));
        GridBagConstraints gbc = new GridBagConstraints();
        
        // Starts checked, and setupDefaultValues disables both region spinners to match.
        globalViewCheckBox = new JCheckBox("全局视图", true);
        gbc.gridx = 0; gbc.gridy = 0; gbc.gridwidth = 2;
        rangePanel.add(globalViewCheckBox, gbc);
        
        gbc.gridwidth = 1;
        gbc.gridx = 0; gbc.gridy = 1;
        rangePanel.add(new JLabel("起始位置:"), gbc);
        gbc.gridx = 1;
        // SpinnerNumberModel(value, min, max, step) gives a start from 1 to 10000 with a default
        // of 1. The end spinner below uses the same range with a default of 100. The two are not
        // checked against each other here.
        regionStartSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 10000, 1));
        rangePanel.add(regionStartSpinner, gbc);
        
        gbc.gridx = 0; gbc.gridy = 2;
        rangePanel.add(new JLabel("结束位置:"), gbc);
        gbc.gridx = 1;
        regionEndSpinner = new JSpinner(new SpinnerNumberModel(100, 1, 10000, 1));
        rangePanel.add(regionEndSpinner, gbc);
        
        panel.add(refPanel);
        panel.add(Box.createVerticalStrut(10));
        panel.add(ab1Panel);
        panel.add(Box.createVerticalStrut(10));
        panel.add(rangePanel);
        panel.add(Box.createVerticalGlue());
        
        return panel;
    }
    
    private JPanel createControlPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setPreferredSize(new Dimension(280, 600));
        
        // 颜色配置
        JPanel colorPanel = createColorControlPanel();
        
        // 尺寸配置
        JPanel sizePanel = createSizeControlPanel();
        
        // 显示选项
        JPanel optionPanel = createDisplayOptionsPanel();
        
        // 按钮面板
        JPanel buttonPanel = createButtonPanel();
        
        panel.add(colorPanel);
        panel.add(Box.createVerticalStrut(10));
        panel.add(sizePanel);
        panel.add(Box.createVerticalStrut(10));
        panel.add(optionPanel);
        panel.add(Box.createVerticalGlue());
        panel.add(buttonPanel);
        
        return panel;
    }
    
    private JPanel createColorControlPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(createTitledBorder("ATGC颜色配置"));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 2, 2, 2);
        
        // These four defaults are repeated in resetToDefaults, so a change to one list needs the
        // same change in the other.
        colorAButton = createColorButton("A", new Color(0, 102, 255));
        colorTButton = createColorButton("T", new Color(255, 153, 51));
        colorGButton = createColorButton("G", new Color(51, 204, 51));
        colorCButton = createColorButton("C", new Color(255, 51, 0));
        
        gbc.gridx = 0; gbc.gridy = 0;
        panel.add(new JLabel("A:"), gbc);
        gbc.gridx = 1;
        panel.add(colorAButton, gbc);
        
        gbc.gridx = 0; gbc.gridy = 1;
        panel.add(new JLabel("T:"), gbc);
        gbc.gridx = 1;
        panel.add(colorTButton, gbc);
        
        gbc.gridx = 0; gbc.gridy = 2;
        panel.add(new JLabel("G:"), gbc);
        gbc.gridx = 1;
        panel.add(colorGButton, gbc);
        
        gbc.gridx = 0; gbc.gridy = 3;
        panel.add(new JLabel("C:"), gbc);
        gbc.gridx = 1;
        panel.add(colorCButton, gbc);
        
        return panel;
    }
    
    /**
     * Creates a text-less 60x30 button whose opaque background is the colour swatch. The label is
     * used only in the chooser title.
     */
    private JButton createColorButton(String label, Color defaultColor) {
        JButton button = new JButton();
        button.setPreferredSize(new Dimension(60, 30));
        button.setBackground(defaultColor);
        button.setOpaque(true);
        button.setBorderPainted(false);
        button.addActionListener(e -> {
            // The chooser opens on the current colour. Cancel returns null, which leaves the
            // button unchanged and skips the refresh.
            Color newColor = JColorChooser.showDialog(this, "选择" + label + "的颜色", button.getBackground());
            if (newColor != null) {
                button.setBackground(newColor);
                // A new colour starts a full re-render at once when a reference and AB1 files are
                // loaded. Otherwise refreshPreview only posts a prompt in the status line.
                refreshPreview();
            }
        });
        return button;
    }
    
    private JPanel createSizeControlPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(createTitledBorder("尺寸和字体"));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 2, 2, 2);
        
        gbc.gridx = 0; gbc.gridy = 0;
        panel.add(new JLabel("字体大小:"), gbc);
        gbc.gridx = 1;
        // Font size runs from 8 to 32 with a default of 14. Track height below runs from 50 to 300
        // in steps of 10 with a default of 120, and base width from 8 to 32 with a default of 16.
        fontSizeSpinner = new JSpinner(new SpinnerNumberModel(14, 8, 32, 1));
        panel.add(fontSizeSpinner, gbc);
        
        gbc.gridx = 0; gbc.gridy = 1;
        panel.add(new JLabel("轨道高度:"), gbc);
        gbc.gridx = 1;
        trackHeightSpinner = new JSpinner(new SpinnerNumberModel(120, 50, 300, 10));
        panel.add(trackHeightSpinner, gbc);
        
        gbc.gridx = 0; gbc.gridy = 2;
        panel.add(new JLabel("碱基宽度:"), gbc);
        gbc.gridx = 1;
        baseWidthSpinner = new JSpinner(new SpinnerNumberModel(16, 8, 32, 1));
        panel.add(baseWidthSpinner, gbc);
        
        return panel;
    }
    
    private JPanel createDisplayOptionsPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(createTitledBorder("显示选项"));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        
        showTopBasesCheckBox = new JCheckBox("显示顶部碱基");
        // The checked defaults here (bottom bases, axes, ruler, gaps) are the same ones
        // resetToDefaults restores.
        showBottomBasesCheckBox = new JCheckBox("显示底部碱基", true);
        showLegendCheckBox = new JCheckBox("显示图例");
        showAxesCheckBox = new JCheckBox("显示坐标轴", true);
        showRulerCheckBox = new JCheckBox("显示标尺", true);
        showGapsCheckBox = new JCheckBox("显示Gap区域", true);
        
        gbc.gridx = 0; gbc.gridy = 0;
        panel.add(showTopBasesCheckBox, gbc);
        gbc.gridy = 1;
        panel.add(showBottomBasesCheckBox, gbc);
        gbc.gridy = 2;
        panel.add(showLegendCheckBox, gbc);
        gbc.gridy = 3;
        panel.add(showAxesCheckBox, gbc);
        gbc.gridy = 4;
        panel.add(showRulerCheckBox, gbc);
        gbc.gridy = 5;
        panel.add(showGapsCheckBox, gbc);
        
        return panel;
    }
    
    private JPanel createButtonPanel() {
        // Three rows with 5-pixel gaps, so the three buttons get equal heights at the bottom of
        // the control column.
        JPanel panel = new JPanel(new GridLayout(3, 1, 5, 5));
        
        refreshButton = new JButton("刷新预览");
        refreshButton.setBackground(new Color(51, 122, 183));
        // This white text does not last, because the constructor's later setAllButtonTextBlack
        // sets every button in the panel to black.
        refreshButton.setForeground(Color.WHITE);
        refreshButton.setFont(refreshButton.getFont().deriveFont(Font.BOLD));
        
        exportButton = new JButton("导出图片");
        resetButton = new JButton("重置参数");
        
        panel.add(refreshButton);
        panel.add(exportButton);
        panel.add(resetButton);
        
        return panel;
    }
    
    private JPanel createStatusPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        statusLabel = new JLabel("就绪");
        panel.add(statusLabel);
        return panel;
    }
    
    private TitledBorder createTitledBorder(String title) {
        TitledBorder border = BorderFactory.createTitledBorder(title);
        // Keeps the look-and-feel title font family and changes only its style to bold and its
        // size to 12 points.
        border.setTitleFont(border.getTitleFont().deriveFont(Font.BOLD, 12f));
        return border;
    }
    
    private void setupEventHandlers() {
        referenceFileButton.addActionListener(e -> selectReferenceFile());
        addAb1Button.addActionListener(e -> addAb1Files());
        removeAb1Button.addActionListener(e -> removeSelectedAb1Files());
        clearAb1Button.addActionListener(e -> clearAb1Files());
        
        // The region spinners are editable only while global view is cleared. This listener fires
        // on user clicks, not on setSelected calls.
        globalViewCheckBox.addActionListener(e -> {
            boolean enabled = !globalViewCheckBox.isSelected();
            regionStartSpinner.setEnabled(enabled);
            regionEndSpinner.setEnabled(enabled);
        });
        
        // 参数变化监听器
        addChangeListeners();
        
        refreshButton.addActionListener(e -> refreshPreview());
        exportButton.addActionListener(e -> exportImage());
        resetButton.addActionListener(e -> resetToDefaults());
    }
    
    private void addChangeListeners() {
        // 为影响显示的参数添加监听器（目前不做任何处理）
        ChangeListener delayedChangeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
            }
        };
        
        fontSizeSpinner.addChangeListener(delayedChangeListener);
        trackHeightSpinner.addChangeListener(delayedChangeListener);
        baseWidthSpinner.addChangeListener(delayedChangeListener);
        regionStartSpinner.addChangeListener(delayedChangeListener);
        regionEndSpinner.addChangeListener(delayedChangeListener);
        
        // 为复选框添加监听器
        ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        };
        
        showTopBasesCheckBox.addActionListener(actionListener);
        showBottomBasesCheckBox.addActionListener(actionListener);
        showLegendCheckBox.addActionListener(actionListener);
        showAxesCheckBox.addActionListener(actionListener);
        showRulerCheckBox.addActionListener(actionListener);
        showGapsCheckBox.addActionListener(actionListener);
        globalViewCheckBox.addActionListener(actionListener);
        
        // 为颜色按钮添加监听器
        SwingUtilities.invokeLater(() -> {
            addColorButtonListeners();
        });
    }
    
    private void addColorButtonListeners() {
        // Finds the buttons by their 60x30 preferred size rather than through the colour button
        // fields, so any other button given that exact size would also be matched.
        JButton[] colorButtons = findColorButtons();
        for (JButton button : colorButtons) {
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                }
            });
        }
    }
    
    private void setupDefaultValues() {
        // Brings the initial enabled states in line with the checked global-view box and with
        // having no rendered preview yet.
        regionStartSpinner.setEnabled(false);
        regionEndSpinner.setEnabled(false);
        exportButton.setEnabled(false);
    }
    
    private void selectReferenceFile() {
        // Opens in currentDir. Only .fa and .fasta are offered, while a drag and drop also accepts
        // .fas.
        JFileChooser fileChooser = new JFileChooser(currentDir);
        fileChooser.setFileFilter(new FileNameExtensionFilter("FASTA files (*.fa, *.fasta)", "fa", "fasta"));
        
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            referenceFile = fileChooser.getSelectedFile();
            referenceFileField.setText(referenceFile.getAbsolutePath());
            // Later choosers open in the folder of this reference file.
            currentDir = referenceFile.getParent();
            updateStatus("已选择参考序列: " + referenceFile.getName());
        }
    }
    
    /**
     * Adds each chosen .ab1 file to both the File list and the display model, skipping files
     * already present by path.
     */
    private void addAb1Files() {
        JFileChooser fileChooser = new JFileChooser(currentDir);
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setFileFilter(new FileNameExtensionFilter("AB1 files (*.ab1)", "ab1"));
        
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File[] selectedFiles = fileChooser.getSelectedFiles();
            for (File file : selectedFiles) {
                // Checks for duplicates against ab1Files, not against the model, because the model
                // holds only bare names and two folders can contain the same name.
                if (!ab1Files.contains(file)) {
                    ab1Files.add(file);
                    ab1FilesModel.addElement(file.getName());
                }
            }
            currentDir = selectedFiles[0].getParent();
            // The count is the number selected, so picking three files when one is already listed
            // still reports three.
            updateStatus("已添加 " + selectedFiles.length + " 个AB1文件");
        }
    }
    
    private void removeSelectedAb1Files() {
        int[] selectedIndices = ab1FilesList.getSelectedIndices();
        // Removing from the highest index down keeps the lower indexes valid. For selected {1, 3},
        // removing 3 then 1 deletes the right entries, while removing 1 first would shift the old
        // entry 3 to index 2.
        Arrays.sort(selectedIndices);
        
        for (int i = selectedIndices.length - 1; i >= 0; i--) {
            ab1Files.remove(selectedIndices[i]);
            ab1FilesModel.remove(selectedIndices[i]);
        }
        
        updateStatus("已删除 " + selectedIndices.length + " 个AB1文件");
    }
    
    private void clearAb1Files() {
        ab1Files.clear();
        ab1FilesModel.clear();
        updateStatus("已清空所有AB1文件");
    }
    
    private void refreshPreview() {
        // Rendering needs both inputs. With either one missing, nothing is built and the stored
        // visualizer and export state stay as they were.
        if (referenceFile == null || ab1Files.isEmpty()) {
            updateStatus("请选择参考序列文件和AB1文件");
            return;
        }
        
        // Each run builds a fresh visualizer and assigns it to the field once it succeeds. Export
        // then works on the result of the most recent successful run.
        // 创建新的可视化器，并在事件线程上读取当前参数
        UnifiedMultiTrackVisualizer newVisualizer = new UnifiedMultiTrackVisualizer();
        // All Swing reads (colours, spinners, checkboxes) happen here on the event thread, before
        // the worker starts, so the background thread never touches components.
        applyCurrentParameters(newVisualizer);
        
        String referencePath = referenceFile.getAbsolutePath();
        // The worker gets path strings and a new list, so adding or removing AB1 files while it
        // runs does not affect the render in progress.
        List<String> ab1Paths = new ArrayList<>();
        for (File file : ab1Files) {
            ab1Paths.add(file.getAbsolutePath());
        }
        boolean globalView = globalViewCheckBox.isSelected();
        // The spinner models are integer models, so the cast to Integer holds. The values are
        // unboxed now even though the global view ignores them.
        int start = (Integer) regionStartSpinner.getValue();
        int end = (Integer) regionEndSpinner.getValue();
        
        SwingWorker<JIGSubPanel, String> worker = new SwingWorker<JIGSubPanel, String>() {
            @Override
            protected JIGSubPanel doInBackground() throws Exception {
                // publish sends messages to process on the event thread, where they update the
                // status label in order.
                publish("正在生成可视化...");
                
                try {
                    // 设置数据
                    newVisualizer.setReferenceFile(referencePath);
                    newVisualizer.setAb1Files(ab1Paths);
                    
                    // 生成可视化
                    JIGSubPanel result;
                    if (globalView) {
                        result = newVisualizer.generateGlobalVisualization();
                    } else {
                        result = newVisualizer.generateRegionalVisualization(start, end);
                    }
                    
                    publish("可视化生成完成");
                    return result;
                    
                } catch (Exception e) {
                    publish("错误: " + e.getMessage());
                    e.printStackTrace();
                    return null;
                }
            }
            
            @Override
            protected void done() {
                try {
                    // done runs on the event thread, so it can change fields and components
                    // directly. get() can still throw if the worker was interrupted or cancelled,
                    // and the catch below handles that.
                    JIGSubPanel result = get();
                    if (result != null) {
                        visualizer = newVisualizer;
                        // Each successful refresh opens the result through JIGUtils.quickShow and
                        // keeps nothing else in this panel.
                        JIGUtils.quickShow(result);
                        exportButton.setEnabled(true);
                        updateStatus("可视化生成完成，预览窗口已打开");
                    } else {
                        updateStatus("可视化生成失败");
                    }
                } catch (Exception e) {
                    updateStatus("可视化生成失败: " + e.getMessage());
                }
            }
            
            @Override
            protected void process(List<String> chunks) {
                for (String message : chunks) {
                    updateStatus(message);
                }
            }
        };
        
        worker.execute();
    }
    
    /**
     * Copies the current settings onto the given visualizer, in place. refreshPreview calls it on
     * the event thread for each new visualizer.
     */
    private void applyCurrentParameters(UnifiedMultiTrackVisualizer target) {
        // 应用颜色配置
        if (colorAButton != null && colorTButton != null && colorGButton != null && colorCButton != null) {
            target.setColorsForGUI(colorAButton.getBackground(), colorTButton.getBackground(),
                                   colorGButton.getBackground(), colorCButton.getBackground());
        }
        
        // 应用尺寸配置
        int fontSize = (Integer) fontSizeSpinner.getValue();
        // The size values are also printed to standard output.
        target.setBaseFontSize(fontSize);
        System.out.println("GUI参数传递: 字体大小=" + fontSize);
        
        // Spinners hold Integer values, while the visualizer takes doubles for height and width,
        // so 120 becomes 120.0.
        double trackHeight = ((Integer) trackHeightSpinner.getValue()).doubleValue();
        target.setTrackHeight(trackHeight);
        System.out.println("GUI参数传递: 轨道高度=" + trackHeight);
        
        double baseWidth = ((Integer) baseWidthSpinner.getValue()).doubleValue();
        target.setBaseWidth(baseWidth);
        System.out.println("GUI参数传递: 碱基宽度=" + baseWidth);
        
        // 应用显示选项
        target.setShowTopBases(showTopBasesCheckBox.isSelected());
        // Each display switch is passed as its current checked state, with no dependence on the
        // other switches.
        target.setShowBottomBases(showBottomBasesCheckBox.isSelected());
        target.setShowLegend(showLegendCheckBox.isSelected());
        target.setShowAxes(showAxesCheckBox.isSelected());
        target.setShowRuler(showRulerCheckBox.isSelected());
        target.setShowGaps(showGapsCheckBox.isSelected());
    }
    
    /**
     * Collects matches depth-first through the whole panel tree into an array.
     */
    private JButton[] findColorButtons() {
        java.util.List<JButton> buttons = new ArrayList<>();
        findColorButtonsRecursive(this, buttons);
        return buttons.toArray(new JButton[0]);
    }
    
    private void findColorButtonsRecursive(Container container, java.util.List<JButton> buttons) {
        for (Component comp : container.getComponents()) {
            // A JButton is also a Container, but the else-if below means a button's own children
            // are never searched.
            if (comp instanceof JButton) {
                JButton button = (JButton) comp;
                // 检查是否是颜色按钮（通过大小来判断）
                if (button.getPreferredSize().width == 60 && button.getPreferredSize().height == 30) {
                    buttons.add(button);
                }
            } else if (comp instanceof Container) {
                findColorButtonsRecursive((Container) comp, buttons);
            }
        }
    }
    
    /**
     * 设置所有按钮的文字颜色为黑色
     */
    private void setAllButtonTextBlack() {
        // Reaches only buttons in this panel's tree at the time it runs. Buttons made later, such
        // as those in the paste dialog, set their text colour themselves.
        setButtonTextBlackRecursive(this);
    }
    
    /**
     * 递归设置按钮文字颜色为黑色
     */
    private void setButtonTextBlackRecursive(Container container) {
        // Recurses through nested panels and scroll panes. Non-button leaves are containers too,
        // so they are visited but have no children.
        for (Component comp : container.getComponents()) {
            if (comp instanceof JButton) {
                JButton button = (JButton) comp;
                button.setForeground(Color.BLACK);
            } else if (comp instanceof Container) {
                setButtonTextBlackRecursive((Container) comp);
            }
        }
    }
    
    private void exportImage() {
        // visualizer is set only by a successful preview, so without one nothing can be exported.
        if (visualizer == null) {
            updateStatus("没有可导出的图片");
            return;
        }
        
        JFileChooser fileChooser = new JFileChooser(currentDir);
        fileChooser.setFileFilter(new FileNameExtensionFilter("SVG files (*.svg)", "svg"));
        fileChooser.setFileFilter(new FileNameExtensionFilter("PNG files (*.png)", "png"));
        
        if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File outputFile = fileChooser.getSelectedFile();
            // Captured into a local so that a preview finishing during the export, which replaces
            // the field, does not change which visualizer this worker writes from.
            UnifiedMultiTrackVisualizer exportVisualizer = visualizer;
            
            SwingWorker<Void, String> worker = new SwingWorker<Void, String>() {
                @Override
                protected Void doInBackground() throws Exception {
                    publish("正在导出图片...");
                    
                    try {
                        // The format is chosen only by the file name. A name ending in .svg, in
                        // any case, gets SVG, and any other name, including one with no extension
                        // such as "plot", gets PNG.
                        if (outputFile.getName().toLowerCase().endsWith(".svg")) {
                            exportVisualizer.exportToSVG(outputFile.getAbsolutePath());
                        } else {
                            exportVisualizer.exportToPNG(outputFile.getAbsolutePath());
                        }
                        
                        publish("图片已导出到: " + outputFile.getAbsolutePath());
                    } catch (Exception e) {
                        publish("导出失败: " + e.getMessage());
                        e.printStackTrace();
                    }
                    
                    return null;
                }
                
                @Override
                protected void process(List<String> chunks) {
                    for (String message : chunks) {
                        updateStatus(message);
                    }
                }
            };
            
            worker.execute();
        }
    }
    
    /**
     * Restores the values the creation methods start with. It neither re-renders nor clears the
     * stored visualizer, so an export still uses the previous render.
     */
    private void resetToDefaults() {
        if (colorAButton != null && colorTButton != null && colorGButton != null && colorCButton != null) {
            colorAButton.setBackground(new Color(0, 102, 255));
            colorTButton.setBackground(new Color(255, 153, 51));
            colorGButton.setBackground(new Color(51, 204, 51));
            colorCButton.setBackground(new Color(255, 51, 0));
        }
        
        fontSizeSpinner.setValue(14);
        trackHeightSpinner.setValue(120);
        baseWidthSpinner.setValue(16);
        regionStartSpinner.setValue(1);
        regionEndSpinner.setValue(100);
        // setSelected does not fire action listeners, so the region spinners' enabled state is not
        // updated by this call.
        globalViewCheckBox.setSelected(true);
        
        showTopBasesCheckBox.setSelected(false);
        showBottomBasesCheckBox.setSelected(true);
        showLegendCheckBox.setSelected(false);
        showAxesCheckBox.setSelected(true);
        showRulerCheckBox.setSelected(true);
        showGapsCheckBox.setSelected(true);
        
        updateStatus("参数已重置为默认值");
    }
    
    private void updateStatus(String message) {
        // Sets the label directly. Callers reach it from listeners, drop handlers, and the
        // workers' process and done methods.
        statusLabel.setText(message);
    }
    
    /**
     * Set up drag and drop support for reference sequence file field
     */
    private void setupReferenceFileDropSupport(JTextField textField) {
        // Enable drop support
        textField.setDropTarget(new DropTarget() {
            @Override
            public synchronized void drop(DropTargetDropEvent evt) {
                try {
                    // The drop is accepted as a copy before its data is read. Each exit path then
                    // calls dropComplete with true or false.
                    evt.acceptDrop(DnDConstants.ACTION_COPY);
                    // Reads the drop as the platform file list. An unchecked cast is needed, and a
                    // drop without that flavor throws, which falls to the catch below.
                    List<File> droppedFiles = (List<File>) evt.getTransferable()
                        .getTransferData(DataFlavor.javaFileListFlavor);
                    
                    // Only accept one FASTA file as reference
                    for (File file : droppedFiles) {
                        String fileName = file.getName().toLowerCase();
                        // The first FASTA-named file in drop order wins and the rest are ignored.
                        // A dropped reference does not change currentDir.
                        if (fileName.endsWith(".fa") || fileName.endsWith(".fasta") || fileName.endsWith(".fas")) {
                            referenceFile = file;
                            textField.setText(file.getAbsolutePath());
                            updateStatus("已通过拖拽设置参考序列: " + file.getName());
                            evt.dropComplete(true);
                            return;
                        }
                    }
                    
                    // If no valid FASTA file found
                    updateStatus("请拖拽FASTA格式文件 (.fa, .fasta, .fas)");
                    // Reached when no dropped file has a FASTA extension. referenceFile and the
                    // field are then left unchanged.
                    evt.dropComplete(false);
                    
                } catch (Exception ex) {
                    updateStatus("拖拽文件处理失败: " + ex.getMessage());
                    evt.dropComplete(false);
                }
            }
        });
        
        // Add visual feedback
        textField.setBorder(BorderFactory.createTitledBorder("可拖拽FASTA文件到此处"));
    }
    
    /**
     * Set up drag and drop support for AB1 files list
     */
    private void setupAb1FilesDropSupport(JList<String> list) {
        // Enable drop support
        list.setDropTarget(new DropTarget() {
            @Override
            public synchronized void drop(DropTargetDropEvent evt) {
                try {
                    // Accepts the drop, then sorts the dropped files, adding only new .ab1 files
                    // to both lists together.
                    evt.acceptDrop(DnDConstants.ACTION_COPY);
                    List<File> droppedFiles = (List<File>) evt.getTransferable()
                        .getTransferData(DataFlavor.javaFileListFlavor);
                    
                    int addedCount = 0;
                    for (File file : droppedFiles) {
                        String fileName = file.getName().toLowerCase();
                        // The extension check is case-insensitive, so X.AB1 is accepted. Other
                        // files are skipped without a message of their own.
                        if (fileName.endsWith(".ab1")) {
                            if (!ab1Files.contains(file)) {
                                ab1Files.add(file);
                                ab1FilesModel.addElement(file.getName());
                                addedCount++;
                            }
                        }
                    }
                    
                    // The drop succeeds only if at least one file was added. For example, dropping
                    // a file already listed together with a .txt file adds 0 and reports failure.
                    if (addedCount > 0) {
                        updateStatus("已通过拖拽添加 " + addedCount + " 个AB1文件");
                        evt.dropComplete(true);
                    } else {
                        updateStatus("请拖拽AB1格式文件 (.ab1)，或文件已存在");
                        evt.dropComplete(false);
                    }
                    
                } catch (Exception ex) {
                    updateStatus("拖拽文件处理失败: " + ex.getMessage());
                    evt.dropComplete(false);
                }
            }
        });
        
        // Add visual feedback
        list.setBorder(BorderFactory.createTitledBorder("可拖拽AB1文件到此处"));
    }
    
    /**
     * 粘贴参考序列对话框
     */
    private void pasteReferenceSequence() {
        // 创建对话框
        JDialog dialog = new JDialog((Frame) SwingUtilities.getWindowAncestor(MultiTrackVisualizerGUIPanel.this), "粘贴参考序列", true);
        // Modal, so setVisible at the end blocks the caller until the OK or cancel handler
        // disposes the dialog.
        dialog.setSize(600, 400);
        dialog.setLocationRelativeTo(MultiTrackVisualizerGUIPanel.this);
        
        // 创建文本区域
        JTextArea sequenceTextArea = new JTextArea();
        sequenceTextArea.setFont(new Font("Courier New", Font.PLAIN, 12));
        sequenceTextArea.setLineWrap(true);
        sequenceTextArea.setWrapStyleWord(true);
        
        // 添加占位符文本
        String placeholder = "请粘贴FASTA格式序列:\n>Reference_Sequence\nATCGATCGATCG...";
        // The prompt is real text in the area, not a hint that disappears, so the user has to
        // replace or clear it.
        sequenceTextArea.setText(placeholder);
        
        JScrollPane scrollPane = new JScrollPane(sequenceTextArea);
        
        // 按钮面板
        JPanel buttonPanel = new JPanel(new FlowLayout());
        JButton okButton = new JButton("确定");
        JButton cancelButton = new JButton("取消");
        JButton clearButton = new JButton("清空");
        
        // 设置按钮文字为黑色
        okButton.setForeground(Color.BLACK);
        cancelButton.setForeground(Color.BLACK);
        clearButton.setForeground(Color.BLACK);
        
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(clearButton);
        
        // 布局
        dialog.setLayout(new BorderLayout());
        dialog.add(new JLabel("  粘贴或输入FASTA序列（支持多行）："), BorderLayout.NORTH);
        dialog.add(scrollPane, BorderLayout.CENTER);
        dialog.add(buttonPanel, BorderLayout.SOUTH);
        
        // 事件处理
        okButton.addActionListener(e -> {
            // Blank or whitespace-only input is refused and the dialog stays open.
            String sequenceText = sequenceTextArea.getText().trim();
            if (sequenceText.isEmpty()) {
                JOptionPane.showMessageDialog(dialog, "请输入序列内容", "错误", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            try {
                // 创建临时FASTA文件
                File tempFile = createTempFastaFile(sequenceText);
                
                // 设置为参考序列文件
                referenceFile = tempFile;
                // referenceFile now points to the temporary file, while the field shows a label
                // rather than a path.
                referenceFileField.setText("粘贴的序列 (临时文件: " + tempFile.getName() + ")");
                updateStatus("已从粘贴创建参考序列");
                
                // Disposed only on success, so after an I/O error the dialog stays open with the
                // text still there.
                dialog.dispose();
                
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(dialog, "创建序列文件失败: " + ex.getMessage(), "错误", JOptionPane.ERROR_MESSAGE);
            }
        });
        
        cancelButton.addActionListener(e -> dialog.dispose());
        
        clearButton.addActionListener(e -> sequenceTextArea.setText(""));
        
        // 显示对话框
        dialog.setVisible(true);
    }
    
    /**
     * 创建临时FASTA文件
     */
    private File createTempFastaFile(String sequenceText) throws IOException {
        // Creates a uniquely named .fa file in the system temp directory. deleteOnExit removes it
        // at normal JVM shutdown.
        File tempFile = File.createTempFile("reference_seq_", ".fa");
        tempFile.deleteOnExit();
        
        try (FileWriter writer = new FileWriter(tempFile)) {
            // 处理输入的序列
            String sequence = sequenceText.trim();
            
            // 如果不是FASTA格式，添加头部
            if (!sequence.startsWith(">")) {
                // Text with no leading header gets a default one, so the loop below always starts
                // at a header and keeps the lines that follow.
                sequence = ">Reference_Sequence\n" + sequence;
            }
            
            // 清理序列 - 只保留碱基字符
            String[] lines = sequence.split("\n");
            // For example, "acgt-nx\n>s2\nGG" becomes ">Reference_Sequence\nACGTN\n\n>s2\nGG\n".
            // The lines are upper-cased and stripped of everything but A, T, C, G and N, and a
            // blank line is placed before each header after the first.
            StringBuilder cleanedSequence = new StringBuilder();
            boolean headerFound = false;
            
            for (String line : lines) {
                // Trimming also drops a trailing carriage return, so text pasted with Windows line
                // endings splits cleanly on "\n".
                line = line.trim();
                
                if (line.startsWith(">")) {
                    // Puts a blank line before each header except the first, to separate records
                    // in the file.
                    if (cleanedSequence.length() > 0) {
                        cleanedSequence.append("\n");
                    }
                    cleanedSequence.append(line).append("\n");
                    headerFound = true;
                } else if (headerFound && !line.isEmpty()) {
                    // 清理序列行
                    line = line.toUpperCase().replaceAll("[^ATCGN]", "");
                    // Lines that lose every character in cleaning, such as "---", are dropped
                    // rather than written empty.
                    if (!line.isEmpty()) {
                        cleanedSequence.append(line).append("\n");
                    }
                }
            }
            
            // Written in one piece, and try-with-resources closes the writer before the file is
            // returned.
            writer.write(cleanedSequence.toString());
        }
        
        return tempFile;
    }

    /**
     * 主方法，用于独立测试GUI
     */    
    public static void main(String[] args) {
        // Builds the window on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(() -> {
            try {
                for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                    if ("Windows".equals(info.getName()) && java.awt.Frame.getFrames().length == 0) {
                        // The Windows look and feel is used only if installed, and only when no
                        // host window is open. Any failure leaves the default look and feel.
                        UIManager.setLookAndFeel(info.getClassName());
                        break;
                    }
                }
            } catch (Exception e) {
                // 使用默认外观
            }
            
            JFrame frame = new JFrame("多序列比对峰图可视化");
            // Closing disposes only this frame instead of exiting the JVM, so a host program that
            // opened it keeps running.
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            // The panel's constructor builds and wires the whole form, and pack then sizes the
            // frame from its preferred sizes.
            frame.add(new MultiTrackVisualizerGUIPanel());
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
