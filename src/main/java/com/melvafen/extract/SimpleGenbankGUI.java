/*
 * Builds a Swing window for setting up and launching a GenBank-based phylogenetic analysis, then
 * reports the run's progress in a log and a progress bar. The constructor lays out the INPUT,
 * OUTPUT and START panels, wires the listeners, then resets the fields; that order matters because
 * the listeners and the reset use components created during layout. Each edit of the input path
 * runs validateInput, which syncs the file/directory radio with the path and enables Start only
 * when InputHandler accepts the path and no worker is running. startAnalysis reads the widgets on
 * the event thread and runs a new GUIAnalysisRunner inside a SwingWorker. The runner reports back
 * through an AnalysisProgressListener whose callbacks move all UI updates onto the event thread
 * with invokeLater.
 */
package com.melvafen.extract;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * GenBank 系统发育分析 GUI - TBtools 风格三段式设计
 */
public class SimpleGenbankGUI extends JFrame {
    
    // INPUT 区域组件
    private JTextField inputPathField;
    private JButton inputBrowseButton;
    /**
     * Shows the outcome of validateInput as gray (empty), green with InputHandler's description
     * (valid) or red (invalid).
     */
    private JLabel inputStatusLabel;
    /**
     * Decides the chooser mode in browseInput, but validateInput overrides the selection whenever
     * the typed or dropped path exists on disk.
     */
    private JRadioButton singleFileRadio;
    private JRadioButton directoryRadio;
    private JRadioButton proteinModeRadio;
    private JRadioButton cdsModeRadio;
    /**
     * Holds Double values (50 to 100, step 5); startAnalysis casts its value to Double, so any
     * value set on it must stay a Double.
     */
    private JSpinner presenceThresholdSpinner;
    /**
     * Holds Integer values from 1 to 5; startAnalysis casts its value to Integer.
     */
    private JSpinner maxCopiesSpinner;
    
    // OUTPUT 区域组件  
    private JTextField outputPathField;
    private JButton outputBrowseButton;
    
    // START 区域组件
    private JButton startButton;
    private JButton resetButton;
    /**
     * Enabled only between startAnalysis and one of the listener's completion, error or cancel
     * callbacks.
     */
    private JButton cancelButton;
    private JProgressBar progressBar;
    /**
     * Every line written by logMessage gets a timestamp; resetToDefaults replaces the whole
     * content with the banner.
     */
    private JTextArea logArea;
    
    // 分析运行器
    private GUIAnalysisRunner analysisRunner;
    /**
     * Null until the first run; "null or done" is the test validateInput and resetToDefaults use
     * to mean no analysis is in flight.
     */
    private SwingWorker<Void, String> analysisWorker;
    
    /**
     * The order is required: listeners and resetToDefaults dereference fields that initializeGUI
     * creates, and the reset's setText calls fire the input listener, which leaves Start disabled.
     */
    public SimpleGenbankGUI() {
        initializeGUI();
        setupEventListeners();
        resetToDefaults();
    }
    
    private void initializeGUI() {
        setTitle("GenBank Phylogenetic Analysis - TBtools IOS Design");
        // Closing disposes only this frame instead of calling System.exit.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());
        
        // 创建三段式主面板 (INPUT-OUTPUT-START)
        JPanel mainPanel = new JPanel(new BorderLayout());
        
        // 上排：INPUT 和 OUTPUT 区域
        JPanel topPanel = new JPanel(new GridLayout(1, 2, 10, 0));
        topPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        
        // INPUT 区域 - 用户输入区
        topPanel.add(createInputPanel());
        
        // OUTPUT 区域 - 结果展示区  
        topPanel.add(createOutputPanel());
        
        // In NORTH the INPUT/OUTPUT row keeps its preferred height, while the START panel in
        // CENTER takes all extra space when the window is resized.
        mainPanel.add(topPanel, BorderLayout.NORTH);
        
        // START 区域 - 操作区
        mainPanel.add(createStartPanel(), BorderLayout.CENTER);
        
        add(mainPanel, BorderLayout.CENTER);
        
        // 状态栏
        JLabel statusLabel = new JLabel("Ready for GenBank phylogenetic analysis");
        statusLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        add(statusLabel, BorderLayout.SOUTH);
        
        // Fixed initial size instead of pack(); centering must follow it so the frame is
        // positioned by its final size.
        setSize(900, 600);
        setLocationRelativeTo(null);
        setResizable(true);
    }
    
    /**
     * INPUT 区域构建 - 用户输入区 
     */
    private JPanel createInputPanel() {
        // Stacks input type, path, validation status, analysis mode and gene-selection parameters
        // in one GridBag column.
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(createTitledBorder("📁 INPUT - GenBank Files"));
        
        JPanel content = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        
        // 行1: 输入类型选择
        JPanel typePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        singleFileRadio = new JRadioButton("Single File", true);
        directoryRadio = new JRadioButton("Directory");
        // The ButtonGroup keeps the two radios mutually exclusive, so selecting one elsewhere
        // deselects the other.
        ButtonGroup typeGroup = new ButtonGroup();
        typeGroup.add(singleFileRadio);
        typeGroup.add(directoryRadio);
        typePanel.add(singleFileRadio);
        typePanel.add(directoryRadio);
        
        // 行2: 路径输入和浏览按钮
        JPanel pathPanel = new JPanel(new BorderLayout(5, 0));
        inputPathField = new JTextField();
        inputPathField.setToolTipText("Drag and drop GenBank files or directories here, or use Browse button");
        inputBrowseButton = new JButton("Browse...");
        pathPanel.add(inputPathField, BorderLayout.CENTER);
        pathPanel.add(inputBrowseButton, BorderLayout.EAST);
        
        // 添加拖拽支持
        setupDragAndDrop(inputPathField, true);
        
        // 行3: 输入验证状态
        inputStatusLabel = new JLabel("No input selected");
        inputStatusLabel.setForeground(Color.GRAY);
        
        // 行4: 模式选择
        JPanel modePanel = new JPanel();
        modePanel.setBorder(createTitledBorder("Analysis Mode"));
        proteinModeRadio = new JRadioButton("Protein (cpREV)", true);
        cdsModeRadio = new JRadioButton("CDS (GTR+F+I+G4)");
        ButtonGroup modeGroup = new ButtonGroup();
        modeGroup.add(proteinModeRadio);
        modeGroup.add(cdsModeRadio);
        modePanel.setLayout(new BoxLayout(modePanel, BoxLayout.Y_AXIS));
        modePanel.add(proteinModeRadio);
        modePanel.add(cdsModeRadio);
        
        // 行5: 参数设置
        JPanel paramsPanel = new JPanel(new GridLayout(2, 2, 5, 5));
        paramsPanel.setBorder(createTitledBorder("Gene Selection"));
        paramsPanel.add(new JLabel("Presence (%):"));
        // Initial 100.0, minimum 50.0, maximum 100.0, step 5.0: for example, two down-clicks from
        // the default give 90.0.
        presenceThresholdSpinner = new JSpinner(new SpinnerNumberModel(100.0, 50.0, 100.0, 5.0));
        paramsPanel.add(presenceThresholdSpinner);
        paramsPanel.add(new JLabel("Max Copies:"));
        // Initial 1, range 1 to 5, step 1.
        maxCopiesSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 5, 1));
        paramsPanel.add(maxCopiesSpinner);
        
        // 组装布局
        gbc.gridx = 0; gbc.gridy = 0; gbc.fill = GridBagConstraints.HORIZONTAL;
        content.add(new JLabel("Input Type:"), gbc);
        
        gbc.gridy++; content.add(typePanel, gbc);
        gbc.gridy++; content.add(new JLabel("Path:"), gbc);
        gbc.gridy++; content.add(pathPanel, gbc);
        gbc.gridy++; content.add(inputStatusLabel, gbc);
        // Only the mode and parameter panels get weighty, 0.5 each, so they split spare height
        // evenly while the rows above keep their preferred height.
        gbc.gridy++; gbc.fill = GridBagConstraints.BOTH; gbc.weighty = 0.5;
        content.add(modePanel, gbc);
        gbc.gridy++; gbc.weighty = 0.5;
        content.add(paramsPanel, gbc);
        
        panel.add(content, BorderLayout.CENTER);
        return panel;
    }
    
    /**
     * OUTPUT 区域构建 - 结果展示区
     */
    private JPanel createOutputPanel() {
        // Holds the output directory field plus a static list of the kinds of files a run
        // produces.
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(createTitledBorder("💾 OUTPUT - Results"));
        
        JPanel content = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        
        // 输出目录选择
        JPanel pathPanel = new JPanel(new BorderLayout(5, 0));
        outputPathField = new JTextField();
        outputPathField.setToolTipText("Drag and drop output directory here, or use Browse button");
        outputBrowseButton = new JButton("Browse...");
        pathPanel.add(outputPathField, BorderLayout.CENTER);
        pathPanel.add(outputBrowseButton, BorderLayout.EAST);
        
        // 添加拖拽支持
        setupDragAndDrop(outputPathField, false);
        
        // 分析结果预览
        JPanel resultsPanel = new JPanel();
        resultsPanel.setBorder(createTitledBorder("Generated Files"));
        // Fixed descriptive text; nothing updates it after a run.
        JTextArea resultsPreview = new JTextArea(8, 25);
        resultsPreview.setEditable(false);
        // Copies the frame's background so the read-only area reads as a label rather than an
        // input.
        resultsPreview.setBackground(getBackground());
        resultsPreview.setText("📊 Gene count matrix (.csv)\n" +
                              "🧬 FASTA sequence files\n" +
                              "🌳 Phylogenetic tree (.treefile)\n" +
                              "📋 Alignment files (.fasta)\n" +
                              "📈 Analysis report (.txt)\n" +
                              "🔬 Bootstrap support values\n" +
                              "📐 Model selection results\n" +
                              "🎯 Concatenated supermatrix");
        // resultsPanel keeps JPanel's default FlowLayout, so the scroll pane stays at its 8-row by
        // 25-column preferred size.
        resultsPanel.add(new JScrollPane(resultsPreview));
        
        // 组装布局
        gbc.gridx = 0; gbc.gridy = 0; gbc.fill = GridBagConstraints.HORIZONTAL;
        content.add(new JLabel("Output Directory:"), gbc);
        
        gbc.gridy++; content.add(pathPanel, gbc);
        // weighty 1.0 gives all spare height in this column to the results row.
        gbc.gridy++; gbc.fill = GridBagConstraints.BOTH; gbc.weighty = 1.0;
        content.add(resultsPanel, gbc);
        
        panel.add(content, BorderLayout.CENTER);
        return panel;
    }
    
    /**
     * START 区域构建 - 操作区
     */
    private JPanel createStartPanel() {
        // Puts the buttons and the progress bar at the top and the scrolling log in the center, so
        // only the log grows with the window.
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(createTitledBorder("🚀 START - Analysis Control"));
        
        // 按钮面板
        JPanel buttonPanel = new JPanel(new FlowLayout());
        startButton = new JButton("Start Analysis");
        startButton.setPreferredSize(new Dimension(120, 35));
        startButton.setBackground(new Color(46, 125, 50));
        startButton.setForeground(Color.WHITE);
        
        cancelButton = new JButton("Cancel");
        cancelButton.setPreferredSize(new Dimension(80, 35));
        cancelButton.setBackground(new Color(198, 40, 40));
        cancelButton.setForeground(Color.WHITE);
        // Starts disabled; startAnalysis enables it and the listener callbacks disable it again.
        cancelButton.setEnabled(false);
        
        resetButton = new JButton("Reset");
        resetButton.setPreferredSize(new Dimension(80, 35));
        
        buttonPanel.add(startButton);
        buttonPanel.add(Box.createHorizontalStrut(10));
        buttonPanel.add(cancelButton);
        buttonPanel.add(Box.createHorizontalStrut(10));
        buttonPanel.add(resetButton);
        
        // 进度条和状态
        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        progressBar.setString("Ready");
        
        JPanel statusPanel = new JPanel(new BorderLayout());
        statusPanel.add(new JLabel("Progress: "), BorderLayout.WEST);
        statusPanel.add(progressBar, BorderLayout.CENTER);
        
        // 日志区域
        logArea = new JTextArea(15, 60);
        logArea.setEditable(false);
        logArea.setFont(new Font("Monospaced", Font.PLAIN, 11));
        logArea.setBackground(Color.BLACK);
        logArea.setForeground(Color.GREEN);
        // This banner is the same one resetToDefaults writes, and the constructor's reset call
        // replaces it right away.
        logArea.setText("=== GenBank Phylogenetic Analysis Log ===\n" +
                       "Ready to start analysis...\n\n" +
                       "TBtools IOS Design Pattern:\n" +
                       "📁 INPUT:  Select GenBank files and configure analysis\n" +
                       "💾 OUTPUT: Choose destination and review file types\n" +
                       "🚀 START:  Execute analysis and monitor progress\n\n" +
                       "Drag & Drop: Drop files/folders directly into text fields\n" +
                       "Auto-detect: System automatically detects file vs directory\n");
        JScrollPane logScrollPane = new JScrollPane(logArea);
        // Keeping the vertical bar always visible stops the layout from shifting when the log
        // first overflows.
        logScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        
        // 组装面板
        JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.add(buttonPanel, BorderLayout.NORTH);
        // Adds a 5-pixel gap between the button row and the progress row.
        northPanel.add(Box.createVerticalStrut(5), BorderLayout.CENTER);
        northPanel.add(statusPanel, BorderLayout.SOUTH);
        
        panel.add(northPanel, BorderLayout.NORTH);
        panel.add(logScrollPane, BorderLayout.CENTER);
        
        return panel;
    }
    
    /**
     * Shared by every titled section, so all of them get the same etched line and bold 12-point
     * title.
     */
    private TitledBorder createTitledBorder(String title) {
        TitledBorder border = BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), title);
        border.setTitleFont(new Font("SansSerif", Font.BOLD, 12));
        return border;
    }
    
    /**
     * Must run after initializeGUI because it dereferences the buttons, radios and text fields
     * built there.
     */
    private void setupEventListeners() {
        // INPUT 区域事件
        inputBrowseButton.addActionListener(e -> browseInput());
        outputBrowseButton.addActionListener(e -> browseOutput());
        
        // 输入路径变化时自动验证
        inputPathField.getDocument().addDocumentListener(new DocumentListener() {
            // All three document events revalidate, so typing, pasting, browsing, dropping and
            // reset all refresh the status label and the Start button.
            public void insertUpdate(DocumentEvent e) { validateInput(); }
            public void removeUpdate(DocumentEvent e) { validateInput(); }
            public void changedUpdate(DocumentEvent e) { validateInput(); }
        });
        
        // 模式切换
        proteinModeRadio.addActionListener(e -> updateMode());
        // Switching modes only logs; startAnalysis reads the radio's state again when a run
        // begins.
        cdsModeRadio.addActionListener(e -> updateMode());
        
        // START 区域事件
        startButton.addActionListener(e -> startAnalysis());
        cancelButton.addActionListener(e -> cancelAnalysis());
        // Reset leaves a running analysis untouched; see resetToDefaults.
        resetButton.addActionListener(e -> resetToDefaults());
    }
    
    /**
     * Opens a file chooser limited to .gb/.gbk/.gbf files, or a directory chooser, depending on
     * the current input-type radio.
     */
    private void browseInput() {
        JFileChooser chooser = new JFileChooser();
        if (singleFileRadio.isSelected()) {
            chooser.setDialogTitle("Select GenBank File");
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            // Extension filter for the chooser; the user can still switch the chooser to all
            // files.
            chooser.setFileFilter(new FileNameExtensionFilter(
                "GenBank files (*.gb, *.gbk, *.gbf)", "gb", "gbk", "gbf"));
        } else {
            chooser.setDialogTitle("Select Directory with GenBank Files");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
        
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // setText fires the document listener, so validateInput runs without an explicit call
            // here.
            inputPathField.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }
    
    /**
     * Output accepts only directories; the chosen path is not validated here.
     */
    private void browseOutput() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select Output Directory");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            outputPathField.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }
    
    /**
     * Runs on every input-field change and decides whether Start is enabled.
     */
    private void validateInput() {
        String path = inputPathField.getText().trim();
        
        // An empty or whitespace-only path resets the status and disables Start, without calling
        // InputHandler.
        if (path.isEmpty()) {
            inputStatusLabel.setText("No input selected");
            inputStatusLabel.setForeground(Color.GRAY);
            startButton.setEnabled(false);
            return;
        }
        
        // 自动设置输入类型
        java.io.File file = new java.io.File(path);
        // Only an existing path changes the radio; a path that doesn't exist leaves the current
        // selection as it is.
        if (file.exists()) {
            if (file.isFile()) {
                singleFileRadio.setSelected(true);
                directoryRadio.setSelected(false);
            } else if (file.isDirectory()) {
                singleFileRadio.setSelected(false);
                directoryRadio.setSelected(true);
            }
        }
        
        // InputHandler alone decides validity; the radio sync above has no effect on this result.
        boolean isValid = InputHandler.validateInput(path);
        if (isValid) {
            String description = InputHandler.describeInput(path);
            inputStatusLabel.setText("✓ " + description);
            inputStatusLabel.setForeground(new Color(46, 125, 50));
            // Even with valid input, Start stays disabled while a worker is still running, so
            // editing the path mid-run cannot start a second analysis.
            startButton.setEnabled(analysisWorker == null || analysisWorker.isDone());
        } else {
            inputStatusLabel.setText("✗ Invalid input");
            inputStatusLabel.setForeground(Color.RED);
            startButton.setEnabled(false);
        }
    }
    
    /**
     * Only logs the chosen substitution model; no analysis state changes here.
     */
    private void updateMode() {
        if (proteinModeRadio.isSelected()) {
            logMessage("Mode: Protein sequences with cpREV substitution model");
        } else {
            logMessage("Mode: CDS nucleotides with GTR+F+I+G4 substitution model");
        }
    }
    
    /**
     * Reads all parameters on the event thread, switches the buttons to the running state, builds
     * the listener, and hands the work to a SwingWorker.
     */
    private void startAnalysis() {
        String inputPath = inputPathField.getText().trim();
        String outputPath = outputPathField.getText().trim();
        
        // Start is normally disabled for empty input, but this guard covers a call made anyway.
        if (inputPath.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select input GenBank file(s)", 
                                        "Input Required", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // An empty output field becomes the relative name phylogeny_results_ followed by the
        // current millisecond clock value.
        if (outputPath.isEmpty()) {
            // 自动生成输出路径
            outputPath = "phylogeny_results_" + System.currentTimeMillis();
            // Written back so the user sees the generated name; the output field has no listener,
            // so nothing else reacts.
            outputPathField.setText(outputPath);
        }
        
        // 获取分析参数
        com.melvafen.extract.GUIAnalysisRunner.AnalysisMode mode = proteinModeRadio.isSelected() 
            ? com.melvafen.extract.GUIAnalysisRunner.AnalysisMode.PROTEIN
            : com.melvafen.extract.GUIAnalysisRunner.AnalysisMode.CDS;
        // Valid only because the spinner model and resetToDefaults store Double values.
        double presenceThreshold = (Double) presenceThresholdSpinner.getValue();
        int maxCopies = (Integer) maxCopiesSpinner.getValue();
        
        // Make these final for lambda usage
        final String finalInputPath = inputPath;
        // outputPath may be reassigned above, so it is not effectively final and needs this copy
        // for the worker's anonymous class.
        final String finalOutputPath = outputPath;
        
        // 禁用开始按钮，启用取消按钮
        startButton.setEnabled(false);
        // From here until a callback fires, the button states show a run in progress.
        cancelButton.setEnabled(true);
        
        progressBar.setValue(0);
        progressBar.setString("Starting analysis...");
        
        logMessage("=== Starting Real Phylogenetic Analysis ===");
        logMessage("Input: " + finalInputPath);
        logMessage("Output: " + finalOutputPath);
        // Logs the enum constant name in lower case, such as "protein" or "cds".
        logMessage("Mode: " + mode.toString().toLowerCase());
        logMessage("Presence threshold: " + presenceThreshold + "%");
        logMessage("Max copies: " + maxCopies);
        logMessage("");
        
        // 创建进度监听器
        AnalysisProgressListener listener = new AnalysisProgressListener() {
            // Each callback posts its work with invokeLater, so it can be called from the
            // background thread running the analysis. For example, 40 and "Aligning" show "40% -
            // Aligning" on the bar and log the status alone.
            @Override
            public void onProgress(int percentage, String status) {
                SwingUtilities.invokeLater(() -> {
                    progressBar.setValue(percentage);
                    progressBar.setString(percentage + "% - " + status);
                    logMessage(status);
                });
            }
            
            @Override
            public void onComplete(String resultsPath) {
                SwingUtilities.invokeLater(() -> {
                    // Forces the bar to 100 whatever the last progress value was.
                    progressBar.setValue(100);
                    progressBar.setString("Analysis completed!");
                    logMessage("");
                    logMessage("✓ Analysis completed successfully!");
                    logMessage("Results saved to: " + resultsPath);
                    logMessage("");
                    // The file list is fixed text and is not read from the results directory.
                    logMessage("Generated files:");
                    logMessage("- Gene count matrix");
                    logMessage("- FASTA sequence files");  
                    logMessage("- Phylogenetic tree");
                    logMessage("- Analysis report");
                    
                    // Start is re-enabled without rerunning validateInput on the current path.
                    startButton.setEnabled(true);
                    cancelButton.setEnabled(false);
                    
                    // 显示完成对话框
                    int choice = JOptionPane.showConfirmDialog(SimpleGenbankGUI.this,
                        "Analysis completed successfully!\n\nResults saved to: " + resultsPath + "\n\nWould you like to open the results folder?",
                        "Analysis Complete", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
                        
                    // Opening the folder can fail when the desktop is unsupported or the path is
                    // missing; the failure is logged and no dialog is shown.
                    if (choice == JOptionPane.YES_OPTION) {
                        try {
                            java.awt.Desktop.getDesktop().open(new java.io.File(resultsPath));
                        } catch (Exception ex) {
                            logMessage("Could not open results folder: " + ex.getMessage());
                        }
                    }
                });
            }
            
            @Override
            public void onError(String error, Exception e) {
                SwingUtilities.invokeLater(() -> {
                    progressBar.setString("Analysis failed");
                    logMessage("");
                    logMessage("✗ Analysis failed: " + error);
                    if (e != null) {
                        logMessage("Error details: " + e.getMessage());
                    }
                    
                    startButton.setEnabled(true);
                    cancelButton.setEnabled(false);
                    
                    JOptionPane.showMessageDialog(SimpleGenbankGUI.this,
                        "Analysis failed: " + error + "\n\nPlease check the log for more details.",
                        "Analysis Failed", JOptionPane.ERROR_MESSAGE);
                });
            }
            
            @Override
            public void onCancelled() {
                SwingUtilities.invokeLater(() -> {
                    progressBar.setString("Analysis cancelled");
                    logMessage("");
                    logMessage("✗ Analysis cancelled by user");
                    
                    startButton.setEnabled(true);
                    cancelButton.setEnabled(false);
                });
            }
        };
        
        // 创建分析运行器
        analysisRunner = new GUIAnalysisRunner(listener);
        
        // 在后台线程运行分析
        analysisWorker = new SwingWorker<Void, String>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Runs on a SwingWorker background thread, so none of the GUI code here blocks
                // while the analysis runs.
                analysisRunner.runAnalysis(mode, finalInputPath, finalOutputPath, presenceThreshold, maxCopies);
                return null;
            }
        };
        
        // execute() returns at once; the run's outcome reaches the UI only through the listener
        // callbacks.
        analysisWorker.execute();
    }
    
    /**
     * Asks the runner to stop first, then cancels the worker with interruption; the buttons are
     * reset only when the listener's onCancelled or another callback arrives.
     */
    private void cancelAnalysis() {
        if (analysisRunner != null) {
            analysisRunner.cancelAnalysis();
        }
        if (analysisWorker != null && !analysisWorker.isDone()) {
            analysisWorker.cancel(true);
        }
    }
    
    /**
     * Clears all inputs to their defaults; the setText("") calls fire the document listener, which
     * disables Start.
     */
    private void resetToDefaults() {
        inputPathField.setText("");
        outputPathField.setText("");
        singleFileRadio.setSelected(true);
        proteinModeRadio.setSelected(true);
        // Must stay a Double literal: an Integer stored here would make the Double cast in
        // startAnalysis throw ClassCastException.
        presenceThresholdSpinner.setValue(100.0);
        maxCopiesSpinner.setValue(1);
        
        inputStatusLabel.setText("No input selected");
        inputStatusLabel.setForeground(Color.GRAY);
        
        logArea.setText("=== GenBank Phylogenetic Analysis Log ===\n" +
                       "Ready to start analysis...\n\n" +
                       "TBtools IOS Design Pattern:\n" +
                       "📁 INPUT:  Select GenBank files and configure analysis\n" +
                       "💾 OUTPUT: Choose destination and review file types\n" +
                       "🚀 START:  Execute analysis and monitor progress\n\n" +
                       "Drag & Drop: Drop files/folders directly into text fields\n" +
                       "Auto-detect: System automatically detects file vs directory\n");
        
        startButton.setEnabled(false);
        // A run still in flight keeps Cancel usable, because reset does not stop the worker.
        cancelButton.setEnabled(analysisWorker != null && !analysisWorker.isDone());
        progressBar.setValue(0);
        progressBar.setString("Ready");
    }
    
    /**
     * Touches Swing components, so it must run on the event thread; the callbacks here reach it
     * through invokeLater, and drops and button actions are already on that thread.
     */
    private void logMessage(String message) {
        String timestamp = new SimpleDateFormat("HH:mm:ss").format(new Date());
        logArea.append("[" + timestamp + "] " + message + "\n");
        // Moving the caret to the end scrolls the log so the newest line stays visible.
        logArea.setCaretPosition(logArea.getDocument().getLength());
    }
    
    /**
     * 设置文本框的拖拽支持
     */
    private void setupDragAndDrop(JTextField textField, boolean isInput) {
        // Replaces the field's default DropTarget, so drops are handled only by this code and not
        // as text insertion.
        textField.setDropTarget(new DropTarget() {
            @Override
            public synchronized void drop(DropTargetDropEvent evt) {
                // 放下后恢复原始背景色
                textField.setBackground(Color.WHITE);
                boolean completed = false;
                try {
                    // The drop must be accepted before getTransferData can be read.
                    evt.acceptDrop(DnDConstants.ACTION_COPY);
                    // javaFileListFlavor yields a List of File; a drag without a file list throws
                    // here, and the catch below reports the drop as failed.
                    List<File> droppedFiles = (List<File>) evt.getTransferable()
                        .getTransferData(DataFlavor.javaFileListFlavor);
                    // Completion is reported before the files are checked; the flag stops the
                    // catch block from calling dropComplete a second time.
                    evt.dropComplete(true);
                    completed = true;
                    
                    // Only the first of several dropped items is used; the rest are ignored.
                    if (droppedFiles.size() > 0) {
                        File droppedFile = droppedFiles.get(0);
                        String filePath = droppedFile.getAbsolutePath();
                        
                        if (isInput) {
                            // INPUT 区域：允许文件和文件夹
                            if (droppedFile.isFile()) {
                                // Lower-casing makes the extension check case-insensitive:
                                // "Seq.GBK" becomes "seq.gbk" and passes the ".gbk" test.
                                String fileName = droppedFile.getName().toLowerCase();
                                if (fileName.endsWith(".gb") || fileName.endsWith(".gbk") || fileName.endsWith(".gbf")) {
                                    textField.setText(filePath);
                                    logMessage("Dropped GenBank file: " + droppedFile.getName());
                                } else {
                                    logMessage("Error: Not a GenBank file (.gb/.gbk/.gbf): " + droppedFile.getName());
                                    JOptionPane.showMessageDialog(SimpleGenbankGUI.this, 
                                        "Please drop a GenBank file (.gb, .gbk, .gbf) or directory containing GenBank files.",
                                        "Invalid File Type", JOptionPane.WARNING_MESSAGE);
                                    // Returning here leaves the field and the current validation
                                    // as they were.
                                    return;
                                }
                            } else if (droppedFile.isDirectory()) {
                                textField.setText(filePath);
                                logMessage("Dropped directory: " + droppedFile.getName());
                            } else {
                                logMessage("Error: Invalid file type dropped");
                                return;
                            }
                            
                            // 触发输入验证
                            validateInput();
                        } else {
                            // OUTPUT 区域：只允许文件夹
                            if (droppedFile.isDirectory()) {
                                textField.setText(filePath);
                                logMessage("Dropped output directory: " + droppedFile.getName());
                            } else {
                                // 如果拖入的不是文件夹，使用其父目录
                                String parentDir = droppedFile.getParent();
                                // getParent returns null when the path has no parent component, so
                                // nothing is set in that case.
                                if (parentDir != null) {
                                    textField.setText(parentDir);
                                    logMessage("Using parent directory: " + new File(parentDir).getName());
                                } else {
                                    logMessage("Error: Could not determine output directory");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Only an exception thrown before dropComplete(true) reports the drop as
                    // failed.
                    if (!completed) {
                        evt.dropComplete(false);
                    }
                    logMessage("Error processing dropped file: " + e.getMessage());
                    e.printStackTrace();
                }
            }
            
            @Override
            public synchronized void dragEnter(DropTargetDragEvent dtde) {
                // 视觉反馈：拖拽进入时改变背景色
                textField.setBackground(new Color(230, 255, 230));
            }
            
            @Override
            public synchronized void dragExit(DropTargetEvent dte) {
                // 恢复原始背景色
                textField.setBackground(Color.WHITE);
            }
        });
    }
    
    /**
     * The frame is created and shown on the event dispatch thread, as Swing requires.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            new SimpleGenbankGUI().setVisible(true);
        });
    }
}
