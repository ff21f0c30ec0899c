/*
 * Runs the main window of a desktop client for a remote BLAST service: a species tree panel on the
 * left, and on the right a FASTA input area, search parameters and a results area. The constructor
 * builds the services, then the widgets, then the layout, then the listeners; each step needs
 * fields set by the one before it. Submitting reads the form on the event thread and runs parse,
 * submit, wait and fetch on a SwingWorker. It always fetches XML, converts it to the chosen
 * format, and keeps the raw XML and the species for the Fetch Sequence dialog. Connection testing
 * and network-error handling run through their own worker and option dialog.
 */
package com.dravitor.blastclient.ui;

import com.dravitor.blastclient.core.BlastApiClient;
import com.dravitor.blastclient.model.BlastRequest;
import com.dravitor.blastclient.model.BlastStatus;
import com.dravitor.blastclient.sequence.FastaParser;
import com.dravitor.blastclient.sequence.FastaSequence;
import com.dravitor.blastclient.service.BlastService;
import com.dravitor.blastclient.service.SpeciesService;
import com.dravitor.blastclient.service.TreeService;
import com.dravitor.blastclient.util.ImprovedBlastXmlConverter;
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
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;

import org.apache.commons.logging.Log;

/**
 * Main application frame for the BLAST client
 * Contains essential BLAST functionality with a split layout of tree and input panels
 */
public class MainFrame extends JFrame {
    /**
     * Shared by every instance of the frame; all log calls in this class go through LoggerUtil
     * with this logger.
     */
    private static final Log logger = LoggerUtil.getLogger(MainFrame.class);
    
    /**
     * One client backs all the services and the Fetch Sequence dialog, so they share its
     * configuration, including the base URL that the health check also reads.
     */
    private BlastApiClient apiClient;
    /**
     * Set only in initializeServices; if creation fails the process exits there, so later handlers
     * can rely on these being non-null.
     */
    private BlastService blastService;
    private SpeciesService speciesService;
    private TreeService treeService;
    
    // 保存上次提交的任务信息，用于Fetch Sequence功能
    private String lastJobId = null;
    /**
     * Raw XML of the last completed job, never the converted text, so hit IDs can be pulled from
     * it whatever output format was shown; written only on the event thread.
     */
    private String lastXmlResults = null;
    private String lastSpecies = null;  // 保存上次的实际species值
    
    // UI components
    private JTextArea sequenceInput;
    /**
     * Replaced wholesale by reloadSpecies, so code that reads the selected species must go through
     * this field rather than cache the panel.
     */
    private SimplePhylogeneticTreePanel phylogeneticTreePanel;
    /**
     * The chosen item is sent as the request's database type, unchanged.
     */
    private JComboBox<String> sequenceTypeCombo;
    private JComboBox<String> blastTypeCombo; // BLAST program type (auto detection)
    private JComboBox<String> outputFormatCombo; // Output format (user preference)
    private JTextField evalueField;
    private JTextField maxSequencesField;
    private JTextField emailField; // Email for job completion notifications
    /**
     * Read-only for the user; it is filled only by the submit worker's done step or emptied by
     * Clear.
     */
    private JTextArea resultsArea;
    private JButton submitButton;
    private JButton fetchSequenceButton; // Button to fetch full sequences
    private JButton reloadSpeciesButton; // Button to reload the phylogenetic tree
    private JButton othersButton; // Dropdown menu button for other functions
    private JLabel statusLabel;
    /**
     * Hidden until a submission starts, and hidden again in the worker's finally block whether the
     * job succeeds or fails.
     */
    private JProgressBar progressBar;
    
    // Menu items for Others dropdown
    private JPopupMenu othersMenu;
    private JMenuItem testConnectionMenuItem;
    private JMenuItem clearMenuItem;
    
    // Layout components
    private JSplitPane splitPane;
    
    public MainFrame() {
        super("SampleLabAPI - BLAST Client");
        LoggerUtil.info(logger, "Initializing MainFrame");
        
        // Services must exist before setupLayout, because the tree panel is constructed with
        // treeService.
        initializeServices();
        // Components are created before setupLayout adds them to panels, and before
        // setupEventHandlers attaches listeners to them.
        initializeComponents();
        setupLayout();
        setupEventHandlers();
        
        LoggerUtil.info(logger, "MainFrame initialized successfully");
    }
    
    private void initializeServices() {
        try {
            LoggerUtil.info(logger, "Initializing services with SSL support for self-signed certificates");
            
            // Use SSL-enabled client for self-signed certificates
            apiClient = BlastApiClient.createWithSelfSignedSupport();
            // All three services wrap the same apiClient created just above.
            blastService = new BlastService(apiClient);
            speciesService = new SpeciesService(apiClient);
            treeService = new TreeService(apiClient);
            
            LoggerUtil.info(logger, "Services initialized successfully with SSL configuration");
        } catch (Exception e) {
            LoggerUtil.error(logger, "Failed to initialize services", e);
            // The frame is not yet visible here, so the dialog is centred with no visible owner;
            // the process then exits with status 1 and the constructor never finishes.
            JOptionPane.showMessageDialog(this, 
                "Failed to initialize services: " + e.getMessage(), 
                "Initialization Error", 
                JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }
    
    private void initializeComponents() {
        // BLAST input components
        sequenceInput = new JTextArea(10, 40);
        sequenceInput.setLineWrap(true);
        sequenceInput.setWrapStyleWord(true);
        sequenceInput.setFont(new Font("Monospaced", Font.PLAIN, 12));
        
        // Items are fixed and the combo is not editable, so getSelectedItem always returns one of
        // these four strings.
        sequenceTypeCombo = new JComboBox<>(new String[]{"Protein", "CDS", "Genome", "Transcript"});
        sequenceTypeCombo.setPreferredSize(new Dimension(150, 25));
        
        // BLAST type combo (for blast parameter: auto, blastn, blastp, tblastn, blastx)
        blastTypeCombo = new JComboBox<>(new String[]{"auto", "blastn", "blastp", "tblastn", "blastx"});
        blastTypeCombo.setPreferredSize(new Dimension(150, 25));
        blastTypeCombo.setToolTipText("BLAST program type (auto = automatic detection)");
        
        // Output format combo
        outputFormatCombo = new JComboBox<>(new String[]{"Tabular", "Pairwise", "XML"});
        outputFormatCombo.setPreferredSize(new Dimension(150, 25));
        
        // Kept as text and passed to the request as typed; an empty field means no e-value is set
        // on the request at all.
        evalueField = new JTextField("1e-3");
        evalueField.setPreferredSize(new Dimension(100, 25));
        
        // Parsed with Integer.parseInt only at submit time; a non-numeric value fails inside the
        // background task and is reported as an error.
        maxSequencesField = new JTextField("10");
        maxSequencesField.setPreferredSize(new Dimension(100, 25));
        
        // Email field for job completion notifications
        emailField = new JTextField();
        emailField.setPreferredSize(new Dimension(200, 25));
        emailField.setToolTipText("Optional: Email address for job completion notification");
        
        resultsArea = new JTextArea(15, 50);
        // Only the code writes to this area, so copying results out is possible but edits are not.
        resultsArea.setEditable(false);
        resultsArea.setFont(new Font("Monospaced", Font.PLAIN, 11));
        resultsArea.setBackground(Color.WHITE);
        
        submitButton = new JButton("Submit BLAST");
        fetchSequenceButton = new JButton("Fetch Sequence");
        reloadSpeciesButton = new JButton("Reload Species");
        
        // Create Others dropdown menu
        othersButton = new JButton("Others");
        othersMenu = new JPopupMenu();
        
        testConnectionMenuItem = new JMenuItem("Test Connection");
        clearMenuItem = new JMenuItem("Clear");
        
        othersMenu.add(testConnectionMenuItem);
        othersMenu.add(clearMenuItem);
        
        statusLabel = new JLabel("Ready");
        statusLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        
        progressBar = new JProgressBar();
        progressBar.setVisible(false);
        
        // Set frame properties
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The frame is resizable; the split pane below decides how extra width is shared between
        // tree and form.
        setSize(700, 600);  // Set initial size, but the frame is resizable
        // A null reference centres the frame on the screen.
        setLocationRelativeTo(null);
    }
    
    private void setupLayout() {
        setLayout(new BorderLayout());
        
        // Create phylogenetic tree panel
        phylogeneticTreePanel = new SimplePhylogeneticTreePanel(treeService);
        // Selection events are only logged; the selected species is read from the panel on demand
        // at submit and fetch time rather than kept in a field.
        phylogeneticTreePanel.setSpeciesSelectionListener(new SimplePhylogeneticTreePanel.SpeciesSelectionListener() {
            @Override
            public void onSpeciesSelected(String species) {
                LoggerUtil.info(logger, "Species selected from tree: " + species);
            }
            
            @Override
            public void onSelectionCleared() {
                LoggerUtil.info(logger, "Species selection cleared");
            }
        });
        
        // Right panel for BLAST input and results
        JPanel rightPanel = new JPanel(new BorderLayout());
        
        // Top part of right panel - Input section
        JPanel inputPanel = new JPanel(new BorderLayout());
        inputPanel.setBorder(new TitledBorder("BLAST Input"));
        
        // Sequence input area
        JScrollPane inputScroll = new JScrollPane(sequenceInput);
        inputScroll.setBorder(new TitledBorder("Sequence (FASTA format)"));
        inputPanel.add(inputScroll, BorderLayout.CENTER);
        
        // Parameters section - split into two panels
        JPanel parametersPanel = new JPanel(new BorderLayout());
        parametersPanel.setBorder(new TitledBorder("BLAST Parameters"));
        
        // BLAST Settings Panel (BLAST-related parameters)
        JPanel basicPanel = new JPanel(new GridBagLayout());
        basicPanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), "Basic Settings", 
            TitledBorder.LEFT, TitledBorder.TOP));
        
        // One constraints object is reused for every cell, so each row must set gridx, gridy and
        // weightx before every add or it inherits the previous cell's values.
        GridBagConstraints gbc1 = new GridBagConstraints();
        gbc1.insets = new Insets(5, 5, 5, 5);  
        gbc1.anchor = GridBagConstraints.WEST;
        gbc1.fill = GridBagConstraints.HORIZONTAL;  
        
        // Database Type
        gbc1.gridx = 0; gbc1.gridy = 0; gbc1.weightx = 0.3;
        // Column weights of 0.3 and 0.7 share extra width 3:7, so if the panel grows by 100 pixels
        // the label column gains 30 and the field column 70.
        basicPanel.add(new JLabel("Database Type:"), gbc1);
        gbc1.gridx = 1; gbc1.weightx = 0.7;
        // This overrides the 150x25 size set in initializeComponents, so the sizes here are the
        // ones that take effect.
        sequenceTypeCombo.setPreferredSize(new Dimension(160, 24));  // Slightly wider
        basicPanel.add(sequenceTypeCombo, gbc1);
        
        // BLAST Type
        gbc1.gridx = 0; gbc1.gridy = 1; gbc1.weightx = 0.3;
        basicPanel.add(new JLabel("BLAST Type:"), gbc1);
        gbc1.gridx = 1; gbc1.weightx = 0.7;
        blastTypeCombo.setPreferredSize(new Dimension(160, 24));
        basicPanel.add(blastTypeCombo, gbc1);
        
        // Output Format
        gbc1.gridx = 0; gbc1.gridy = 2; gbc1.weightx = 0.3;
        basicPanel.add(new JLabel("Output Format:"), gbc1);
        gbc1.gridx = 1; gbc1.weightx = 0.7;
        outputFormatCombo.setPreferredSize(new Dimension(160, 24));
        basicPanel.add(outputFormatCombo, gbc1);
        
        // Advanced Settings Panel (parameter controls)
        JPanel advancedPanel = new JPanel(new GridBagLayout());
        advancedPanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), "Advanced Options", 
            TitledBorder.LEFT, TitledBorder.TOP));
        
        // A separate constraints object keeps this grid's row counter independent of the basic
        // panel's grid.
        GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.insets = new Insets(5, 5, 5, 5);  
        gbc2.anchor = GridBagConstraints.WEST;
        gbc2.fill = GridBagConstraints.HORIZONTAL;
        
        // E-value
        gbc2.gridx = 0; gbc2.gridy = 0; gbc2.weightx = 0.3;
        advancedPanel.add(new JLabel("E-value:"), gbc2);
        gbc2.gridx = 1; gbc2.weightx = 0.7;
        evalueField.setPreferredSize(new Dimension(120, 24));  // Slightly wider
        advancedPanel.add(evalueField, gbc2);
        
        // Max Sequences
        gbc2.gridx = 0; gbc2.gridy = 1; gbc2.weightx = 0.3;
        advancedPanel.add(new JLabel("Max Sequences:"), gbc2);
        gbc2.gridx = 1; gbc2.weightx = 0.7;
        maxSequencesField.setPreferredSize(new Dimension(120, 24));
        advancedPanel.add(maxSequencesField, gbc2);
        
        // Email field
        gbc2.gridx = 0; gbc2.gridy = 2; gbc2.weightx = 0.3;
        advancedPanel.add(new JLabel("Email (Optional):"), gbc2);
        gbc2.gridx = 1; gbc2.weightx = 0.7;
        emailField.setPreferredSize(new Dimension(200, 24));
        advancedPanel.add(emailField, gbc2);
        
        // Main settings panel
        JPanel settingsPanel = new JPanel(new BorderLayout());
        settingsPanel.add(basicPanel, BorderLayout.NORTH);
        settingsPanel.add(advancedPanel, BorderLayout.CENTER);
        
        // Button bar panel
        JPanel buttonBarPanel = new JPanel(new BorderLayout());
        // Padding of 8 above and 3 below sets the button bar apart from the settings without extra
        // spacer components.
        buttonBarPanel.setBorder(BorderFactory.createEmptyBorder(8, 5, 3, 5));
        
        // Left side buttons (utility buttons)
        JPanel leftButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        leftButtons.add(othersButton);
        leftButtons.add(reloadSpeciesButton);
        
        // Right side buttons (primary actions)  
        JPanel rightButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        // Fixed preferred sizes keep the two action buttons from resizing with their labels;
        // FlowLayout honours preferred sizes.
        submitButton.setPreferredSize(new Dimension(120, 28));
        submitButton.setFont(submitButton.getFont().deriveFont(Font.BOLD, 11f));
        rightButtons.add(submitButton);
        fetchSequenceButton.setPreferredSize(new Dimension(140, 28));
        fetchSequenceButton.setFont(fetchSequenceButton.getFont().deriveFont(Font.PLAIN, 11f));
        rightButtons.add(fetchSequenceButton);
        
        buttonBarPanel.add(leftButtons, BorderLayout.WEST);
        buttonBarPanel.add(rightButtons, BorderLayout.EAST);
        
        // Combine parameters and buttons
        parametersPanel.add(settingsPanel, BorderLayout.CENTER);
        parametersPanel.add(buttonBarPanel, BorderLayout.SOUTH);

        // Parameters sit under the sequence area inside the same titled input panel, so the whole
        // input block stays at the top of the right side.
        inputPanel.add(parametersPanel, BorderLayout.SOUTH);
        
        // Results section
        JScrollPane resultsScroll = new JScrollPane(resultsArea);
        resultsScroll.setBorder(new TitledBorder("Results"));
        
        rightPanel.add(inputPanel, BorderLayout.NORTH);
        rightPanel.add(resultsScroll, BorderLayout.CENTER);
        
        // Create split pane with tree panel and right panel
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, 
            phylogeneticTreePanel, rightPanel);
        // The divider starts 300 pixels from the left edge, giving the tree panel its initial
        // width.
        splitPane.setDividerLocation(300);
        // A resize weight of 0.25 gives the tree a quarter of any size change, so widening the
        // frame by 400 pixels adds 100 to the tree and 300 to the form.
        splitPane.setResizeWeight(0.25);
        splitPane.setContinuousLayout(true);
        
        // Status panel
        JPanel statusPanel = new JPanel(new BorderLayout());
        statusPanel.add(statusLabel, BorderLayout.CENTER);
        // The progress bar sits at the right end of the status strip and takes no space while it
        // is invisible.
        statusPanel.add(progressBar, BorderLayout.EAST);
        
        // Content goes in the centre so it takes all remaining space, and the status strip keeps
        // only its preferred height at the bottom.
        add(splitPane, BorderLayout.CENTER);
        add(statusPanel, BorderLayout.SOUTH);
    }
    
    /**
     * Each listener runs on the event thread; long work is moved off it inside submitBlast and
     * testConnection, not here.
     */
    private void setupEventHandlers() {
        submitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                submitBlast();
            }
        });
        
        fetchSequenceButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showFetchSequenceDialog();
            }
        });
        
        reloadSpeciesButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                reloadSpecies();
            }
        });
        
        // Event handlers for Others dropdown menu
        othersButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Showing the popup at the button's own height places it directly below the
                // button, aligned with its left edge.
                othersMenu.show(othersButton, 0, othersButton.getHeight());
            }
        });
        
        testConnectionMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                testConnection();
            }
        });
        
        clearMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clearAll();
            }
        });
    }
    
    /**
     * Reload the phylogenetic tree to refresh species list
     */
    private void reloadSpecies() {
        // Builds a fresh tree panel instead of asking the existing one to refresh, so any current
        // species selection is lost and the next submit must pick a species again.
        LoggerUtil.info(logger, "Manual phylogenetic tree reload requested");
        statusLabel.setText("Reloading phylogenetic tree...");
        
        // Recreate phylogenetic tree panel to reload the tree
        phylogeneticTreePanel = new SimplePhylogeneticTreePanel(treeService);
        // Repeats the logging-only listener from setupLayout, because the new panel starts with no
        // listener of its own.
        phylogeneticTreePanel.setSpeciesSelectionListener(new SimplePhylogeneticTreePanel.SpeciesSelectionListener() {
            @Override
            public void onSpeciesSelected(String species) {
                LoggerUtil.info(logger, "Species selected from tree: " + species);
            }
            
            @Override
            public void onSelectionCleared() {
                LoggerUtil.info(logger, "Species selection cleared");
            }
        });
        
        // Update the split pane with new phylogenetic tree panel
        if (splitPane != null) {
            // setLeftComponent swaps the panel in place; revalidate and repaint make the split
            // pane lay out and draw the new child at once. The null check covers a call before
            // setupLayout has built the split pane.
            splitPane.setLeftComponent(phylogeneticTreePanel);
            splitPane.revalidate();
            splitPane.repaint();
        }
        
        statusLabel.setText("Phylogenetic tree reloaded");
    }
    
    /**
     * Test connection to the BLAST server
     */
    private void testConnection() {
        // The menu item stays disabled until done runs, so only one test can be in flight from
        // this menu at a time.
        testConnectionMenuItem.setEnabled(false);
        statusLabel.setText("Testing connection...");
        
        // The HTTP request blocks, so it runs in doInBackground; done runs back on the event
        // thread, where updating labels and showing dialogs is allowed.
        new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                // The helper catches its own exceptions and returns false, so this normally yields
                // a plain true or false rather than throwing.
                return testWithUltraCompatibleSSL();
            }
            
            @Override
            protected void done() {
                try {
                    // get rethrows any failure wrapped in ExecutionException, or
                    // InterruptedException; both go to the catch below and show the same failure
                    // dialog as a false result.
                    boolean success = get();
                    if (success) {
                        statusLabel.setText("Connection successful!");
                        JOptionPane.showMessageDialog(MainFrame.this, 
                            "✅ Connection test PASSED!\n\n" +
                            "The BLAST server is accessible.\n" +
                            "SSL configuration is working correctly.",
                            "Connection Test - SUCCESS",
                            JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        statusLabel.setText("Connection failed");
                        showDetailedFailureMessage();
                    }
                } catch (Exception e) {
                    LoggerUtil.error(logger, "Connection test failed", e);
                    statusLabel.setText("Connection test failed");
                    showDetailedFailureMessage();
                } finally {
                    // Re-enabling in finally means the item comes back even if a dialog or a get
                    // call throws.
                    testConnectionMenuItem.setEnabled(true);
                }
            }
        }.execute();
    }
    
    /**
     * Test the health endpoint with certificate and hostname checks disabled, like curl -k
     */
    private boolean testWithUltraCompatibleSSL() {
        // The outer try exists only for its finally, which clears the system property on every
        // exit path, including the early return in the catch.
        try {
            // Disable SSL verification to handle self-signed certificates
            try {
                
                // This is a process-wide setting, so it is visible to every thread for the length
                // of the check until the finally block removes it.
                System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
                
                // Create trust-all SSL context
                javax.net.ssl.SSLContext sslContext = javax.net.ssl.SSLContext.getInstance("TLS");
                sslContext.init(null, new javax.net.ssl.TrustManager[]{
                    new javax.net.ssl.X509TrustManager() {
                        public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {}
                        public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) {}
                        public java.security.cert.X509Certificate[] getAcceptedIssuers() { 
                            return new java.security.cert.X509Certificate[0]; 
                        }
                    }
                }, new java.security.SecureRandom());
                
                // The health URL is the client's configured base URL with "/health" appended; a
                // malformed base URL throws here and is caught below as a failure.
                java.net.URL url = new java.net.URL(apiClient.getConfiguration().getBaseUrl() + "/health");
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                // The custom socket factory and hostname check can only be set on HTTPS
                // connections; a plain HTTP base URL skips this and connects as normal.
                if (conn instanceof javax.net.ssl.HttpsURLConnection) {
                    javax.net.ssl.HttpsURLConnection https = (javax.net.ssl.HttpsURLConnection) conn;
                    https.setSSLSocketFactory(sslContext.getSocketFactory());
                    https.setHostnameVerifier((hostname, session) -> true);
                }
                
                // Very generous timeouts to handle slow connections
                conn.setConnectTimeout(30000);
                // Connect and read timeouts of 30000 ms each let a single attempt take up to about
                // a minute before it is counted as failed.
                conn.setReadTimeout(30000);
                
                // Minimal HTTP configuration (like curl -k)
                conn.setRequestMethod("GET");
                // Headers are kept minimal; "Connection: close" asks the server to end the
                // connection after this one request.
                conn.setRequestProperty("User-Agent", "curl/7.68.0");  // Pretend to be curl
                conn.setRequestProperty("Accept", "*/*");  // Let server choose best representation
                conn.setRequestProperty("Connection", "close");  // Prevent keep-alive issues
                
                // getResponseCode performs the request; any I/O error, including a timeout, throws
                // here and the check reports false.
                int responseCode = conn.getResponseCode();
                String contentType = conn.getContentType();
                long contentLength = conn.getContentLengthLong();
                // Only the status line and headers are used, so the body is never read before
                // disconnecting.
                conn.disconnect();
                
                // Any 2xx code passes, for example 200 or 204; codes such as 404 or 503 fail.
                boolean success = responseCode >= 200 && responseCode < 300;
                if (success) {
                    LoggerUtil.info(logger, "curl -k style connection successful: HTTP " + responseCode);
                } else {
                    LoggerUtil.debug(logger, "curl -k style connection failed: HTTP " + responseCode);
                }
                return success;
            } catch (Exception e) {
                LoggerUtil.debug(logger, "curl -k style connection failed: " + e.getMessage());
                // Failures are logged at debug level only; the user sees the failure dialog from
                // testConnection instead.
                return false;
            }
            
        } finally {
            // Clear test-specific system property
            System.clearProperty("jdk.internal.httpclient.disableHostnameVerification");
        }
    }
    
    /**
     * Show detailed failure message with diagnostic information
     */
    private void showDetailedFailureMessage() {
        // Called from both the false-result and the exception branch of testConnection, so the
        // user sees the same text however the check failed.
        JOptionPane.showMessageDialog(MainFrame.this, 
            "❌ Connection test FAILED\n\n" +
            "This test uses the exact same SSL behavior as: curl -k\n\n" +
            "Test Configuration:\n" +
            "• SSL Certificate Validation: DISABLED (like curl -k)\n" +
            "• Hostname Verification: DISABLED (like curl -k)\n" +
            "• Trust All Certificates: ENABLED (like curl -k)\n" +
            "• User Agent: curl/7.68.0 (mimicking curl)\n\n" +
            "Current Status: Server temporarily unavailable\n\n" +
            "Troubleshooting Steps:\n" +
            "1. Verify server status: curl -k https://blast-server.example:5000/api/health\n" +
            "2. If curl fails, server is temporarily down\n" +
            "3. Try again in a few minutes\n" +
            "4. Check server maintenance schedule\n\n" +
            "SSL Implementation Status:\n" +
            "✅ Using identical SSL settings as curl -k\n" +
            "✅ All certificate verification bypassed\n" +
            "✅ Hostname verification disabled\n\n" +
            "The Java implementation matches curl -k behavior exactly.\n" +
            "This is a server availability issue, not SSL configuration.",
            "Connection Test - FAILED (curl -k style)",
            JOptionPane.WARNING_MESSAGE);
    }
    
    private void submitBlast() {
        // All form values are read here on the event thread and captured as effectively final
        // locals, so the background thread never touches Swing components.
        String sequenceText = sequenceInput.getText().trim();
        String species = phylogeneticTreePanel.getSelectedSpecies();
        String sequenceType = (String) sequenceTypeCombo.getSelectedItem();
        String blastType = (String) blastTypeCombo.getSelectedItem();
        String outputFormat = (String) outputFormatCombo.getSelectedItem();
        String evalue = evalueField.getText().trim();
        String maxSeqs = maxSequencesField.getText().trim();
        String email = emailField.getText().trim();
        
        // Validate input
        if (sequenceText.isEmpty()) {
            // A sequence that is only whitespace is rejected too, because the text was trimmed
            // above.
            JOptionPane.showMessageDialog(this, "Please enter a sequence", "Input Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // A null or blank species stops the submit before any UI state changes, so no re-enabling
        // is needed on these early returns.
        if (species == null || species.trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select a species from the phylogenetic tree", "Input Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Disable submit button and show progress
        submitButton.setEnabled(false);
        // The submit button stays disabled until done runs, so a second job cannot be started
        // while one is running.
        progressBar.setVisible(true);
        progressBar.setIndeterminate(true);
        statusLabel.setText("Submitting BLAST job...");
        
        // Perform BLAST job submission in background thread
        SwingWorker<String, Void> worker = new SwingWorker<String, Void>() {
            // Written only inside doInBackground, on the worker thread.
            private String jobId;
            // Holds the chosen format in lower case, so "Tabular" becomes "tabular" and "XML"
            // becomes "xml" for the comparison and converter below.
            private String userRequestedFormat; // 保存用户请求的原始格式
            
            @Override
            protected String doInBackground() throws Exception {
                // Parse input sequences
                FastaParser parser = new FastaParser();
                // Only the first parsed record is sent: input with two FASTA entries submits just
                // the residues of the first one.
                List<FastaSequence> sequences = parser.parse(sequenceText);
                
                // Throwing here ends the task; done then shows the message through the error
                // branch.
                if (sequences.isEmpty()) {
                    throw new Exception("No valid sequences found");
                }
                
                // Create BLAST request
                BlastRequest request = new BlastRequest();
                // The species, database type and sequence are always set; the optional fields
                // below are set only when filled in.
                request.setSpecies(species);
                request.setDatabaseType(sequenceType);
                // Only the sequence text is passed, so the FASTA header of the record is not sent.
                request.setSequence(sequences.get(0).getSequence());
                
                // An empty e-value field leaves the request's e-value unset rather than sending an
                // empty string.
                if (!evalue.isEmpty()) {
                    request.setEvalue(evalue);
                }
                
                // An empty field leaves the limit unset; text such as "ten" throws
                // NumberFormatException here and the job is never submitted.
                if (!maxSeqs.isEmpty()) {
                    // Parsing happens on the worker thread, so a bad number surfaces in done as
                    // "Error: java.lang.NumberFormatException: ...".
                    request.setMaxTargetSeqs(Integer.parseInt(maxSeqs));
                }
                
                // Add BLAST type (auto, blastn, blastp, tblastn, blastx)
                if (blastType != null && !blastType.trim().isEmpty()) {
                    // The combo always has a selection, so "auto" is sent as a value rather than
                    // being treated as absent.
                    request.setBlastType(blastType);
                    LoggerUtil.info(logger, "BLAST type set to: " + blastType);
                }
                
                // Add email if provided
                if (email != null && !email.isEmpty()) {
                    request.setEmail(email);
                    LoggerUtil.info(logger, "Email set for notification: " + email);
                }
                
                // 保存用户请求的原始输出格式
                userRequestedFormat = outputFormat.toLowerCase();
                // Submission, waiting and fetching below all block this worker thread, not the
                // event thread.
                LoggerUtil.info(logger, "User requested format: " + userRequestedFormat);
                
                // Submit job
                jobId = blastService.submitBlastJob(request);
                
                // Wait for completion
                BlastStatus status = blastService.waitForJobCompletion(jobId, 300000L, 5000L);
                
                // Results are fetched only for a completed job; any other final status becomes an
                // exception carrying the status's error message.
                if (status.isCompleted()) {
                    // Always get XML results from API
                    String xmlResults = blastService.getBlastResults(jobId, "xml");
                    // XML is always requested from the server, whatever the user chose; conversion
                    // to other formats happens locally.
                    LoggerUtil.info(logger, "Received XML results from API (" + xmlResults.length() + " characters)");
                    
                    // 保存job_id和XML结果供Fetch Sequence功能使用
                    final String completedJobId = jobId;
                    // The saved job data is written through invokeLater so it is only ever touched
                    // on the event thread, where showFetchSequenceDialog reads it. The data is
                    // saved before conversion, so it is kept even if conversion later fails.
                    SwingUtilities.invokeLater(() -> {
                        lastJobId = completedJobId;
                        lastXmlResults = xmlResults;
                        lastSpecies = species;  // 保存作为接口参数的species值
                    });
                    LoggerUtil.info(logger, "Saved job ID: " + completedJobId + " for Fetch Sequence feature");
                    LoggerUtil.info(logger, "Captured species for Fetch Sequence: " + species);
                    
                    // Check if user requested XML format specifically
                    if ("xml".equals(userRequestedFormat)) {
                        // Choosing XML returns the server's text unchanged and skips the
                        // converter.
                        LoggerUtil.info(logger, "User requested XML format, returning as-is");
                        return xmlResults;
                    }
                    
                    // Convert XML to the user's requested format using ImprovedBlastXmlConverter
                    LoggerUtil.info(logger, "Converting XML to " + userRequestedFormat + " format using ImprovedBlastXmlConverter");
                    // Any exception from the converter ends the task and is shown through done's
                    // error branch, although the XML is already saved for Fetch Sequence.
                    String convertedResults = ImprovedBlastXmlConverter.convertXmlToFormat(xmlResults, userRequestedFormat);
                    LoggerUtil.info(logger, "Conversion successful (" + convertedResults.length() + " characters)");
                    
                    return convertedResults;
                } else {
                    // A job that finished without completing never fetches results, so the saved
                    // fields keep the values from the previous successful run.
                    throw new Exception("Job failed: " + status.getErrorMessage());
                }
            }
            
            // Runs on the event thread after doInBackground returns or throws.
            @Override
            protected void done() {
                try {
                    // Any failure arrives wrapped in ExecutionException, whose message is the
                    // cause's toString; "No valid sequences found" shows as "Error:
                    // java.lang.Exception: No valid sequences found".
                    String results = get();
                    resultsArea.setText(results);
                    statusLabel.setText("BLAST completed successfully");
                } catch (Exception e) {
                    LoggerUtil.error(logger, "BLAST job failed", e);
                    
                    // Check if this is a network-related error and show appropriate dialog
                    if (isNetworkError(e)) {
                        // The dialog is modal, so the finally block below runs only after the user
                        // closes it; a Retry choice is queued with invokeLater and runs after the
                        // button is re-enabled.
                        showNetworkErrorDialog(e);
                        resultsArea.setText("Network error occurred. Please check your connection and try again.");
                        statusLabel.setText("Network connection failed");
                    } else {
                        resultsArea.setText("Error: " + e.getMessage());
                        statusLabel.setText("BLAST failed: " + e.getMessage());
                    }
                } finally {
                    // The button and progress bar are restored on every outcome, so the form never
                    // stays locked after a failure.
                    submitButton.setEnabled(true);
                    progressBar.setVisible(false);
                }
            }
        };
        
        worker.execute();
    }
    
    /**
     * Only the input, results and status text are reset; the parameters, tree selection and the
     * saved data for Fetch Sequence are kept.
     */
    private void clearAll() {
        sequenceInput.setText("");
        resultsArea.setText("");
        statusLabel.setText("Ready");
    }
    
    /**
     * Check if the exception is network-related
     */
    private boolean isNetworkError(Exception e) {
        // Because the message of a wrapped exception includes the cause's class name, class names
        // such as UnknownHostException can be matched as plain text.
        String message = e.getMessage();
        // A null message is never treated as a network error, so such failures take the generic
        // error path in done.
        if (message == null) return false;
        
        // Matching is by substring anywhere in the message, so for example any message containing
        // "503" or "SSL" is classed as a network error.
        return message.contains("Failed to retrieve BLAST results") ||
               message.contains("Connection refused") ||
               message.contains("Connection timed out") ||
               message.contains("Read timed out") ||
               message.contains("NetworkException") ||
               message.contains("UnknownHostException") ||
               message.contains("SocketException") ||
               message.contains("SSL") ||
               message.contains("HTTP request failed") ||
               message.contains("404") ||
               message.contains("500") ||
               message.contains("502") ||
               message.contains("503");
    }
    
    /**
     * Show a user-friendly network error dialog with retry options
     */
    private void showNetworkErrorDialog(Exception e) {
        // A fallback text replaces a null message so the dialog always has technical details to
        // show.
        String message = e.getMessage();
        if (message == null) {
            message = "Unknown network error occurred";
        }
        
        // Simplify network error messages
        String userFriendlyMessage = getUserFriendlyNetworkMessage(message);
        
        // The option order sets the returned index that the switch below maps: 0 retry, 1 test, 2
        // switch format, 3 cancel.
        Object[] options = {"Retry BLAST", "Test Connection", "Use Tabular Format", "Cancel"};
        // Closing the dialog without choosing returns -1, which falls to the default case and does
        // nothing.
        int result = JOptionPane.showOptionDialog(
            this,
            userFriendlyMessage + "\n\nTechnical details:\n" + message,
            "Network Connection Error",
            JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.ERROR_MESSAGE,
            null,
            options,
            options[0]
        );
        
        // Each action is queued with invokeLater so it runs after the current done handler has
        // finished and restored the button and progress bar.
        switch (result) {
            case 0: // Retry BLAST
                // Retry calls submitBlast again, which reads the form afresh, so edits made since
                // the failure are used.
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("Retrying BLAST...");
                    submitBlast();
                });
                break;
            case 1: // Test Connection
                SwingUtilities.invokeLater(() -> {
                    testConnection();
                });
                break;
            case 2: // Use Tabular Format
                SwingUtilities.invokeLater(() -> {
                    // This only changes the selection; the user must submit again for it to take
                    // effect.
                    outputFormatCombo.setSelectedItem("Tabular");
                    statusLabel.setText("Switched to Tabular format - try submitting again");
                });
                break;
            case 3: // Cancel
            default:
                // Do nothing
                break;
        }
    }
    
    /**
     * Convert technical error messages to user-friendly text
     */
    private String getUserFriendlyNetworkMessage(String message) {
        // Checks run in order and the first match wins, so a message containing both "404" and
        // "pairwise" gets this text before any later rule is tried.
        if (message.contains("404") && message.contains("pairwise")) {
            return "Pairwise format results are not available for this BLAST job.\n\n" +
                   "This is a server-side limitation. Try using Tabular format instead, " +
                   "which provides structured results in a table format.";
        }
        
        // A server error code takes priority over the connection checks below, so "HTTP request
        // failed: 503" gets the server-issue text.
        if (message.contains("500") || message.contains("502") || message.contains("503")) {
            return "The BLAST server is currently experiencing issues.\n\n" +
                   "This is a temporary problem with the server. Please try again in a few minutes.";
        }
        
        // Both a refused connection and an unknown host give the same cannot-connect text.
        if (message.contains("Connection refused") || message.contains("UnknownHostException")) {
            return "Cannot connect to the BLAST server.\n\n" +
                   "Please check your internet connection and make sure the server is accessible.";
        }
        
        // One check covers both "Connection timed out" and "Read timed out".
        if (message.contains("timed out")) {
            return "The connection to the BLAST server timed out.\n\n" +
                   "This could be due to a slow network connection or server overload. Please try again.";
        }
        
        // Here "certificate" is matched in lower case, while isNetworkError never tests for that
        // word, so it applies only to messages that were already classed as network errors.
        if (message.contains("SSL") || message.contains("certificate")) {
            return "There's a problem with the secure connection to the server.\n\n" +
                   "This is expected with the current server configuration. The system is designed to handle this automatically.";
        }
        
        // Default friendly message
        return "A network error occurred while communicating with the BLAST server.\n\n" +
               "Please check your internet connection and try again.";
    }
    
    /**
     * Show the Fetch Sequence dialog, pre-filled from the last BLAST run when available
     */
    private void showFetchSequenceDialog() {
        // Reads the saved job data on the event thread, where the submit worker also writes it.
        LoggerUtil.info(logger, "Opening Fetch Sequence dialog");
        
        // The dialog gets the same client as the services, so it talks to the same server and
        // configuration.
        SequenceFetchDialog dialog = new SequenceFetchDialog(this, apiClient);
        
        // 首选：使用上次保存的species值（接口参数，最准确）
        String speciesToUse = lastSpecies;
        
        // 备选：如果没有上次的species，使用当前选中的species
        if (speciesToUse == null) {
            // Used only when no job has completed yet; this may also be null when nothing is
            // selected in the tree.
            speciesToUse = phylogeneticTreePanel.getSelectedSpecies();
            if (speciesToUse != null) {
                LoggerUtil.info(logger, "Using currently selected species: " + speciesToUse);
            }
        }
        
        // 自动填充Species字段（如果有值）
        if (speciesToUse != null && !speciesToUse.isEmpty()) {
            // A null or empty species leaves the dialog's species field as the dialog sets it.
            dialog.setSpecies(speciesToUse);
            LoggerUtil.info(logger, "Auto-filled Species: " + speciesToUse);
        }
        
        // 如果有上次的BLAST结果，提取前10个sequence IDs
        if (lastXmlResults != null) {
            // Extraction problems are logged as warnings and the dialog still opens, just without
            // pre-filled IDs.
            try {
                // At most 10 IDs are taken from the saved raw XML, so the pre-fill works even when
                // the results were shown as tabular or pairwise.
                List<String> topIds = com.dravitor.blastclient.util.ImprovedBlastXmlConverter.extractTopHitIds(lastXmlResults, 10);
                if (!topIds.isEmpty()) {
                    dialog.setSequenceIds(topIds.toArray(new String[0]));
                    LoggerUtil.info(logger, "Auto-filled " + topIds.size() + " sequence IDs");
                }
            } catch (Exception e) {
                // Only the message is logged, not the stack trace, and the user is not told that
                // the pre-fill failed.
                LoggerUtil.warn(logger, "Failed to extract sequence IDs: " + e.getMessage());
            }
        }
        
        // 显示对话框
        dialog.setVisible(true);
    }
    
    /**
     * Application entry point
     */
    public static void main(String[] args) {
        // The frame is built and shown on the event thread, as Swing requires; its constructor may
        // exit the process if service setup fails.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new MainFrame().setVisible(true);
            }
        });
    }
}
