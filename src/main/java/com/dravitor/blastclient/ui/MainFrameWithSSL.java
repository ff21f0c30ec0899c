/*
 * Builds a Swing window where a user enters a sequence, picks a species, an E-value and a result
 * limit, and sees a text report in a results pane. The constructor must run three steps in order:
 * create the API client and services, then build the panels, then start loading species. The input
 * panel reads the client's SSL strategy, and the species loader writes to the combo box and status
 * label that the panels create. Species loading and each run happen on SwingWorker background
 * threads, and their done() methods update the components on the event dispatch thread.
 */
package com.dravitor.blastclient.ui;

import com.dravitor.blastclient.core.BlastApiClient;
import com.dravitor.blastclient.service.BlastService;
import com.dravitor.blastclient.service.SpeciesService;
import com.dravitor.blastclient.util.LoggerUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;

/**
 * 支持自签名证书的BLAST客户端主界面
 * 使用BlastApiClient.createWithSelfSignedSupport()创建客户端
 */
public class MainFrameWithSSL extends JFrame {
    /**
     * One shared logger for the class, used both by instance methods and by the static main
     * method.
     */
    private static final Log logger = LoggerUtil.getLogger(MainFrameWithSSL.class);
    
    // UI Components
    private JTextArea sequenceInput;
    /**
     * These components are built in the create*Panel methods and later read or updated by
     * loadAvailableSpecies, clearForm and runBlast, so those panels must be built before any of
     * those methods runs.
     */
    private JComboBox<String> speciesComboBox;
    private JSpinner eValueSpinner;
    private JSpinner maxResultsSpinner;
    private JTextArea resultsArea;
    private JButton blastButton;
    private JButton clearButton;
    private JLabel statusLabel;
    private JProgressBar progressBar;
    
    // Services - 使用SSL支持的客户端
    private BlastApiClient apiClient;
    private SpeciesService speciesService;
    private BlastService blastService;
    
    /**
     * Services must come first because createInputPanel calls apiClient.getCurrentSSLStrategy(),
     * and the UI must exist before loadAvailableSpecies sets the status label.
     */
    public MainFrameWithSSL() {
        initializeServicesWithSSL();
        initializeUI();
        loadAvailableSpecies();
    }
    
    /**
     * 初始化服务 - 使用支持自签名证书的客户端
     */
    private void initializeServicesWithSSL() {
        try {
            LoggerUtil.info(logger, "Initializing services with self-signed SSL support");
            
            // 使用支持SSL的createWithSelfSignedSupport方法
            apiClient = BlastApiClient.createWithSelfSignedSupport();
            speciesService = new SpeciesService(apiClient);
            blastService = new BlastService(apiClient);
            
            LoggerUtil.info(logger, "Services initialized successfully with SSL configuration");
        } catch (Exception e) {
            LoggerUtil.error(logger, "Failed to initialize services", e);
            // The frame is not visible yet, so the dialog has no shown parent; the process then
            // ends with status 1 and the constructor never returns.
            JOptionPane.showMessageDialog(this, 
                "Failed to initialize BLAST client: " + e.getMessage(), 
                "Initialization Error", 
                JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }
    
    /**
     * 初始化UI组件
     */
    private void initializeUI() {
        LoggerUtil.info(logger, "Initializing MainFrame UI");
        
        setTitle("Lumen BLAST Client - SSL Enhanced");
        // Closing the window ends the whole JVM, not just this frame.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(1000, 700);
        setLocationRelativeTo(null);
        
        // 创建主面板
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        // 输入面板
        JPanel inputPanel = createInputPanel();
        mainPanel.add(inputPanel, BorderLayout.NORTH);
        
        // 结果面板
        JPanel resultsPanel = createResultsPanel();
        mainPanel.add(resultsPanel, BorderLayout.CENTER);
        
        // 状态面板
        JPanel statusPanel = createStatusPanel();
        mainPanel.add(statusPanel, BorderLayout.SOUTH);
        
        add(mainPanel);
        LoggerUtil.info(logger, "MainFrame UI initialized successfully");
    }
    
    /**
     * 创建输入面板
     */
    private JPanel createInputPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        // One constraints object is reused for every cell; add() stores its own copy, so later
        // edits to gbc do not move components already added. Fields not reset carry over to the
        // next add.
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        
        // 标题
        gbc.gridx = 0; gbc.gridy = 0; gbc.gridwidth = 2;
        JLabel titleLabel = new JLabel("Lumen BLAST Client - SSL Enhanced", SwingConstants.CENTER);
        titleLabel.setFont(new Font("Arial", Font.BOLD, 16));
        panel.add(titleLabel, gbc);
        
        // SSL状态指示
        gbc.gridy = 1;
        // apiClient is non-null here only because the constructor calls initializeServicesWithSSL
        // before initializeUI.
        JLabel sslStatusLabel = new JLabel("🔐 SSL Strategy: " + apiClient.getCurrentSSLStrategy(), SwingConstants.CENTER);
        sslStatusLabel.setForeground(Color.BLUE);
        panel.add(sslStatusLabel, gbc);
        
        // 序列输入
        gbc.gridy = 2; gbc.gridwidth = 1; gbc.anchor = GridBagConstraints.NORTHWEST;
        panel.add(new JLabel("Input Sequence (FASTA format):"), gbc);
        
        // The nonzero weighty lets the sequence area take extra vertical space when the window
        // grows. The next row sets it back to 0.
        gbc.gridx = 1; gbc.gridy = 2; gbc.weightx = 1.0; gbc.weighty = 0.3;
        sequenceInput = new JTextArea(8, 40);
        sequenceInput.setLineWrap(true);
        sequenceInput.setWrapStyleWord(true);
        JScrollPane sequenceScrollPane = new JScrollPane(sequenceInput);
        panel.add(sequenceScrollPane, gbc);
        
        // 物种选择
        gbc.gridx = 0; gbc.gridy = 3; gbc.weightx = 0.0; gbc.weighty = 0.0;
        panel.add(new JLabel("Select Species:"), gbc);
        
        gbc.gridx = 1; gbc.gridy = 3; gbc.weightx = 1.0;
        speciesComboBox = new JComboBox<>();
        speciesComboBox.setToolTipText("Select the target species for BLAST search");
        panel.add(speciesComboBox, gbc);
        
        // 参数面板
        JPanel paramsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        
        paramsPanel.add(new JLabel("E-value:"));
        // The E-value spinner runs from 0.0 to 1.0 in steps of 0.00001 and starts at 0.00001.
        // Because the model is built from doubles, its values are Double, which runBlast relies on
        // when it casts.
        eValueSpinner = new JSpinner(new SpinnerNumberModel(0.00001, 0.0, 1.0, 0.00001));
        // The pattern shows values in scientific form, so the start value 0.00001 is displayed as
        // 1E-5.
        eValueSpinner.setEditor(new JSpinner.NumberEditor(eValueSpinner, "0.#####E0"));
        paramsPanel.add(eValueSpinner);
        
        paramsPanel.add(new JLabel("Max Results:"));
        // Max Results starts at 100 and ranges from 1 to 1000 in steps of 10. Its values are
        // Integer.
        maxResultsSpinner = new JSpinner(new SpinnerNumberModel(100, 1, 1000, 10));
        paramsPanel.add(maxResultsSpinner);
        
        gbc.gridx = 0; gbc.gridy = 4; gbc.gridwidth = 2; gbc.anchor = GridBagConstraints.WEST;
        panel.add(paramsPanel, gbc);
        
        // 按钮面板
        JPanel buttonPanel = new JPanel(new FlowLayout());
        
        blastButton = new JButton("🚀 Run BLAST");
        blastButton.setBackground(new Color(46, 204, 113));
        blastButton.setForeground(Color.WHITE);
        blastButton.setFocusPainted(false);
        blastButton.addActionListener(new BlastButtonListener());
        
        clearButton = new JButton("🗑️ Clear");
        clearButton.addActionListener(e -> clearForm());
        
        buttonPanel.add(blastButton);
        buttonPanel.add(clearButton);
        
        // gridx 0 and gridwidth 2 carry over from the params row, so the button row spans both
        // columns and is centered.
        gbc.gridy = 5; gbc.anchor = GridBagConstraints.CENTER;
        panel.add(buttonPanel, gbc);
        
        return panel;
    }
    
    /**
     * 创建结果面板
     */
    private JPanel createResultsPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder("BLAST Results"));
        
        resultsArea = new JTextArea();
        resultsArea.setEditable(false);
        resultsArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        resultsArea.setBackground(Color.WHITE);
        
        JScrollPane scrollPane = new JScrollPane(resultsArea);
        scrollPane.setPreferredSize(new Dimension(800, 300));
        
        panel.add(scrollPane, BorderLayout.CENTER);
        return panel;
    }
    
    /**
     * 创建状态面板
     */
    private JPanel createStatusPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        
        statusLabel = new JLabel("Ready - SSL Enhanced with Self-Signed Certificate Support");
        statusLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        // The progress bar stays hidden until runBlast shows it in indeterminate mode and done()
        // hides it again.
        progressBar.setVisible(false);
        
        panel.add(statusLabel, BorderLayout.CENTER);
        panel.add(progressBar, BorderLayout.EAST);
        
        return panel;
    }
    
    /**
     * 加载可用物种
     */
    private void loadAvailableSpecies() {
        LoggerUtil.info(logger, "Loading available species");
        statusLabel.setText("Loading available species...");
        
        // The species list is fetched off the event thread so the window stays responsive while
        // waiting.
        SwingWorker<List<String>, Void> worker = new SwingWorker<List<String>, Void>() {
            @Override
            protected List<String> doInBackground() throws Exception {
                return speciesService.getAvailableSpecies();
            }
            
            @Override
            protected void done() {
                try {
                    // get() rethrows any failure from doInBackground wrapped in an
                    // ExecutionException. A null list fails on toArray with a
                    // NullPointerException. Either case lands in the catch and falls back to the
                    // fixed list.
                    List<String> speciesList = get();
                    String[] species = speciesList.toArray(new String[0]);
                    speciesComboBox.setModel(new DefaultComboBoxModel<>(species));
                    statusLabel.setText("Ready - Species loaded successfully");
                    LoggerUtil.info(logger, "Available species loaded successfully");
                } catch (Exception e) {
                    LoggerUtil.error(logger, "Failed to load species", e);
                    statusLabel.setText("Failed to load species - using offline mode");
                    
                    // 使用默认物种列表
                    speciesComboBox.setModel(new DefaultComboBoxModel<>(new String[]{
                        "Homo sapiens", "Mus musculus", "Arabidopsis thaliana", "Saccharomyces cerevisiae"
                    }));
                }
            }
        };
        worker.execute();
    }
    
    /**
     * 清空表单
     */
    private void clearForm() {
        sequenceInput.setText("");
        // Selecting index 0 on an empty combo box throws, so the reset is skipped until species
        // are loaded.
        if (speciesComboBox.getItemCount() > 0) {
            speciesComboBox.setSelectedIndex(0);
        }
        // These reset values match the initial values given to the two spinner models.
        eValueSpinner.setValue(0.00001);
        maxResultsSpinner.setValue(100);
        resultsArea.setText("");
        statusLabel.setText("Form cleared");
    }
    
    /**
     * Blast按钮监听器
     */
    private class BlastButtonListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            runBlast();
        }
    }
    
    /**
     * 执行BLAST搜索
     */
    private void runBlast() {
        // Trimming means input made only of spaces or newlines is treated as empty and rejected.
        String sequence = sequenceInput.getText().trim();
        if (sequence.isEmpty()) {
            JOptionPane.showMessageDialog(this, 
                "Please enter a sequence for BLAST search.", 
                "Input Required", 
                JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // 验证序列格式
        if (!sequence.startsWith(">")) {
            int option = JOptionPane.showConfirmDialog(this,
                "The sequence doesn't appear to be in FASTA format. Continue anyway?",
                "Format Warning",
                JOptionPane.YES_NO_OPTION);
            if (option != JOptionPane.YES_OPTION) {
                return;
            }
        }
        
        // Values are read on the event thread into local variables, so the worker never touches
        // Swing components. The species is null if the combo box has no items yet.
        String selectedSpecies = (String) speciesComboBox.getSelectedItem();
        double eValue = (Double) eValueSpinner.getValue();
        int maxResults = (Integer) maxResultsSpinner.getValue();
        
        // 禁用按钮，显示进度
        blastButton.setEnabled(false);
        progressBar.setVisible(true);
        progressBar.setIndeterminate(true);
        statusLabel.setText("Running BLAST search...");
        
        // The worker waits two seconds, then builds a text summary from the values captured above.
        SwingWorker<String, Void> worker = new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws Exception {
                // 返回模拟结果
                Thread.sleep(2000);
                
                StringBuilder result = new StringBuilder();
                result.append("BLAST Search Results\n");
                result.append("===================\n\n");
                // Length counts residues only: header lines starting with '>' are removed in
                // multiline mode, then all whitespace is removed. For example, ">q1\nACGT\nAC"
                // becomes "ACGTAC", giving 6.
                result.append("Query sequence length: ").append(sequence.replaceAll("(?m)^>.*$", "").replaceAll("\\s", "").length()).append(" bp\n");
                result.append("Target species: ").append(selectedSpecies).append("\n");
                result.append("E-value threshold: ").append(eValue).append("\n");
                result.append("Maximum results: ").append(maxResults).append("\n\n");
                result.append("Note: This is a placeholder result.\n");
                result.append("Actual BLAST functionality will be implemented\n");
                result.append("when network connectivity to the server is available.\n");
                
                return result.toString();
            }
            
            @Override
            protected void done() {
                // The button and progress bar are restored before get(), so this happens on both
                // the success path and the failure path.
                blastButton.setEnabled(true);
                progressBar.setVisible(false);
                
                try {
                    String result = get();
                    resultsArea.setText(result);
                    statusLabel.setText("BLAST search completed successfully");
                    LoggerUtil.info(logger, "BLAST search completed successfully");
                } catch (Exception e) {
                    LoggerUtil.error(logger, "BLAST search failed", e);
                    // On failure, the message is the ExecutionException's message, which includes
                    // the cause's class name and message.
                    resultsArea.setText("BLAST search failed: " + e.getMessage());
                    statusLabel.setText("BLAST search failed");
                }
            }
        };
        worker.execute();
    }
    
    /**
     * 程序入口点
     */
    public static void main(String[] args) {
        // The look and feel is set before any component is created so every component uses it. If
        // setting it fails, this is only logged and the default look and feel is kept.
        try {
            // 设置系统LookAndFeel
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            LoggerUtil.warn(logger, "Failed to set system look and feel: " + e.getMessage());
        }
        
        // The frame is built and shown on the event dispatch thread. Any exception from
        // construction is reported in an unparented dialog, and the process exits with status 1.
        SwingUtilities.invokeLater(() -> {
            try {
                MainFrameWithSSL frame = new MainFrameWithSSL();
                frame.setVisible(true);
                LoggerUtil.info(logger, "Lumen BLAST Client with SSL support started successfully");
            } catch (Exception e) {
                LoggerUtil.error(logger, "Failed to start application", e);
                JOptionPane.showMessageDialog(null, 
                    "Failed to start application: " + e.getMessage(), 
                    "Startup Error", 
                    JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
        });
    }
}
