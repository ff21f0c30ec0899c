package com.dravitor.blastclient.ui;

import com.dravitor.blastclient.config.BlastPanelConfiguration;
import com.dravitor.blastclient.model.BlastRequest;
import com.dravitor.blastclient.service.BlastService;
import com.dravitor.blastclient.service.TreeService;
import com.dravitor.blastclient.ui.callback.BlastResultListener;
import com.dravitor.blastclient.ui.panel.BlastParametersPanel;
import com.dravitor.blastclient.ui.panel.ResultsPanel;
import com.dravitor.blastclient.ui.panel.SequenceInputPanel;
import com.dravitor.blastclient.ui.panel.StatusPanel;
import com.dravitor.blastclient.util.LoggerUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;

/**
 * Main BLAST panel component for external integration.
 * Complete BLAST interface including phylogenetic tree selection,
 * sequence input, BLAST parameters, and results display.
 */
public class DraviTorBLASTPanel extends JPanel {
    
    private static final Log logger = LoggerUtil.getLogger(DraviTorBLASTPanel.class);
    
    // Components
    private PhylogeneticTreePanel treePanel;
    private SequenceInputPanel sequencePanel;
    private BlastParametersPanel parametersPanel;
    private ResultsPanel resultsPanel;
    private StatusPanel statusPanel;
    
    // Services
    private final BlastService blastService;
    private final TreeService treeService;
    
    // Configuration
    private final BlastPanelConfiguration config;
    
    // State
    private String selectedSpecies = null;
    /**
     * Set only when the submission worker finishes; while it is null, cancelBlast does nothing.
     */
    private String currentJobId = null;
    /**
     * True from the moment submitBlast starts a worker until a submission failure, a completed
     * cancellation, or clearAll.
     */
    private boolean isBlastRunning = false;
    
    // Event listeners for external integration
    private BlastResultListener resultListener;
    
    /**
     * Creates a new BLAST panel with default configuration.
     * 
     * @param blastService Service for BLAST operations
     * @param treeService Service for phylogenetic tree data
     */
    public DraviTorBLASTPanel(BlastService blastService, TreeService treeService) {
        this(blastService, treeService, new BlastPanelConfiguration());
    }
    
    /**
     * Creates a new BLAST panel with custom configuration.
     * 
     * @param blastService Service for BLAST operations
     * @param treeService Service for phylogenetic tree data
     * @param config Configuration for the panel
     */
    public DraviTorBLASTPanel(BlastService blastService, TreeService treeService, BlastPanelConfiguration config) {
        this.blastService = blastService;
        this.treeService = treeService;
        // A null config falls back to a default configuration, so later code reads config without
        // null checks.
        this.config = config != null ? config : new BlastPanelConfiguration();
        
        // Order matters: the components must exist before layout and event wiring, because both of
        // those skip any component the configuration left null.
        initializeComponents();
        setupLayout();
        setupEventHandlers();
        applyConfiguration();
        
        LoggerUtil.info(logger, "DraviTorBLASTPanel initialized with configuration: " + config);
    }
    
    /**
     * Sets the BLAST result listener for external integration.
     * 
     * @param listener Listener for BLAST results and events
     */
    public void setBlastResultListener(BlastResultListener listener) {
        this.resultListener = listener;
    }
    
    /**
     * Gets the currently selected species.
     * 
     * @return Selected species name, or null if none selected
     */
    public String getSelectedSpecies() {
        return selectedSpecies;
    }
    
    /**
     * Gets the current BLAST request parameters.
     * 
     * @return Current BLAST request, or null if invalid
     */
    public BlastRequest getCurrentBlastRequest() {
        // Checks run with species first, then sequence, and only the first failure is shown; a
        // whitespace-only sequence counts as empty.
        if (selectedSpecies == null) {
            statusPanel.showError("Please select a species from the phylogenetic tree");
            return null;
        }
        
        String sequence = sequencePanel.getSequence();
        if (sequence == null || sequence.trim().isEmpty()) {
            statusPanel.showError("Please enter a sequence to BLAST");
            return null;
        }
        
        // The sequence is passed exactly as entered, without trimming.
        return parametersPanel.createBlastRequest(selectedSpecies, sequence);
    }
    
    /**
     * Submits a BLAST job with current settings.
     * 
     * @return true if job submission successful, false otherwise
     */
    public boolean submitBlast() {
        // Only one job at a time; the flag is already set when the worker starts, so a second
        // click during the submission delay is refused here.
        if (isBlastRunning) {
            statusPanel.showWarning("BLAST job already in progress");
            return false;
        }
        
        BlastRequest request = getCurrentBlastRequest();
        if (request == null) {
            return false;
        }
        
        try {
            // Show loading state
            statusPanel.showLoading("Submitting BLAST job...", null);
            // Set before the worker starts so overlapping submits are refused. It is reset in the
            // catch below or in the worker's done() if submission fails.
            setBlastRunning(true);
            
            // Submission is simulated on a background worker
            simulateBlastSubmission(request);
            
            return true;
            
        } catch (Exception e) {
            // Only exceptions raised while starting the worker land here; failures inside the
            // background task are reported from done().
            statusPanel.showError("Failed to submit BLAST: " + e.getMessage());
            setBlastRunning(false);
            LoggerUtil.error(logger, "BLAST submission failed", e);
            return false;
        }
    }
    
    /**
     * Cancels the currently running BLAST job.
     */
    public void cancelBlast() {
        // A job id exists only after the submission worker has finished, so cancelling during the
        // one-second submission delay is a no-op.
        if (!isBlastRunning || currentJobId == null) {
            return;
        }
        
        try {
            statusPanel.showLoading("Cancelling BLAST job...", currentJobId);
            
            // Cancellation is simulated on a background worker
            simulateBlastCancellation(currentJobId);
            
        } catch (Exception e) {
            statusPanel.showError("Failed to cancel BLAST: " + e.getMessage());
            LoggerUtil.error(logger, "BLAST cancellation failed", e);
        }
    }
    
    /**
     * Clears all inputs and results.
     */
    public void clearAll() {
        sequencePanel.clearSequence();
        parametersPanel.resetToDefaults();
        resultsPanel.clearResults();
        statusPanel.showReady();
        
        selectedSpecies = null;
        currentJobId = null;
        isBlastRunning = false;
    }
    
    /**
     * Resets the panel to default state.
     */
    public void reset() {
        clearAll();
        // This is the only difference from clearAll: the tree's own selection is cleared as well.
        treePanel.clearSelection();
        
        LoggerUtil.info(logger, "Panel reset to default state");
    }
    
    // Private methods
    
    private void initializeComponents() {
        // Initialize with configuration
        if (config.isShowTreePanel()) {
            treePanel = new PhylogeneticTreePanel(treeService);
        }
        
        if (config.isShowSequenceInput()) {
            sequencePanel = new SequenceInputPanel(config);
        }
        
        if (config.isShowParametersPanel()) {
            parametersPanel = new BlastParametersPanel(config);
        }
        
        if (config.isShowResultsPanel()) {
            resultsPanel = new ResultsPanel(config);
        }
        
        if (config.isShowStatusPanel()) {
            statusPanel = new StatusPanel(config);
        }
    }
    
    private void setupLayout() {
        setLayout(new BorderLayout());
        
        // Create main content area
        JPanel leftPanel = null;
        
        // Left panel - phylogenetic tree (if enabled)
        if (treePanel != null) {
            leftPanel = new JPanel(new BorderLayout());
            leftPanel.add(treePanel, BorderLayout.CENTER);
            // Uses the same width as the divider location below, so the tree opens at the
            // configured width.
            leftPanel.setPreferredSize(new Dimension(config.getTreePanelWidth(), config.getMinimumPanelHeight()));
        }
        
        // Right panel - BLAST interface
        JPanel rightPanel = new JPanel(new BorderLayout());
        
        // Top - Sequence input and parameters
        JPanel topRightPanel = new JPanel(new GridBagLayout());
        // One constraints object is reused, so every field is set again for each row. Row weights
        // of 0.3, 0.2 and 0.5 sum to 1.0, giving a 30/20/50 split of extra height. If a row is
        // absent, the rest share in proportion; without parameters, 0.3 to 0.5 gives 37.5% and
        // 62.5%.
        GridBagConstraints gbc = new GridBagConstraints();
        
        // Sequence input
        if (sequencePanel != null) {
            gbc.gridx = 0; gbc.gridy = 0;
            gbc.weightx = 1.0; gbc.weighty = 0.3;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets = new Insets(5, 5, 5, 5);
            topRightPanel.add(sequencePanel, gbc);
        }
        
        // Parameters panel
        if (parametersPanel != null) {
            gbc.gridx = 0; gbc.gridy = 1;
            gbc.weightx = 1.0; gbc.weighty = 0.2;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets = new Insets(5, 5, 5, 5);
            topRightPanel.add(parametersPanel, gbc);
        }
        
        // Results panel
        if (resultsPanel != null) {
            gbc.gridx = 0; gbc.gridy = 2;
            gbc.weightx = 1.0; gbc.weighty = 0.5;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets = new Insets(5, 5, 5, 5);
            topRightPanel.add(resultsPanel, gbc);
        }
        
        rightPanel.add(topRightPanel, BorderLayout.CENTER);
        
        // Bottom - Status panel
        if (statusPanel != null) {
            rightPanel.add(statusPanel, BorderLayout.SOUTH);
        }
        
        // Add panels to main layout
        if (leftPanel != null) {
            // Split pane with tree on left, BLAST interface on right
            JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel);
            // 25% of any extra width goes to the tree side; widening the window by 400 px adds 100
            // px to the tree.
            splitPane.setResizeWeight(0.25);
            splitPane.setDividerLocation(config.getTreePanelWidth());
            add(splitPane, BorderLayout.CENTER);
        } else {
            // Only BLAST interface (no tree panel)
            add(rightPanel, BorderLayout.CENTER);
        }
        
        // Control buttons (always at top)
        JPanel controlPanel = createControlPanel();
        // The control bar is added regardless of which panels the configuration enables.
        add(controlPanel, BorderLayout.NORTH);
    }
    
    private JPanel createControlPanel() {
        JPanel controlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        
        JButton submitButton = new JButton("Submit BLAST");
        submitButton.setToolTipText("Submit BLAST job with current parameters");
        
        JButton clearButton = new JButton("Clear All");
        clearButton.setToolTipText("Clear all inputs and results");
        
        JButton resetButton = new JButton("Reset");
        resetButton.setToolTipText("Reset panel to default state");
        
        controlPanel.add(submitButton);
        controlPanel.add(clearButton);
        controlPanel.add(resetButton);
        
        // Add action listeners
        submitButton.addActionListener(e -> submitBlast());
        clearButton.addActionListener(e -> clearAll());
        resetButton.addActionListener(e -> reset());
        
        return controlPanel;
    }
    
    private void setupEventHandlers() {
        // Species selection from tree panel
        if (treePanel != null) {
            // This listener is the only place selectedSpecies becomes non-null.
            treePanel.setSpeciesSelectionListener(new PhylogeneticTreePanel.SpeciesSelectionListener() {
                @Override
                public void onSpeciesSelected(String speciesName) {
                    selectedSpecies = speciesName;
                    statusPanel.setStatus("Selected species: " + speciesName, new Color(0, 128, 0));
                    
                    LoggerUtil.info(logger, "Species selected: " + speciesName);
                }
                
                @Override
                public void onSelectionCleared() {
                    selectedSpecies = null;
                    statusPanel.setStatus("No species selected", Color.GRAY);
                }
            });
        }
        
        // Sequence input validation
        if (sequencePanel != null) {
            sequencePanel.setSequenceInputListener(new SequenceInputPanel.SequenceInputListener() {
                @Override
                public void onSequenceChanged(String sequence) {
                }
                
                @Override
                public void onSequenceValidated(boolean isValid, String message) {
                    // Only invalid input is reported; a valid result leaves the current status
                    // untouched.
                    if (!isValid) {
                        statusPanel.showWarning("Sequence: " + message);
                    }
                }
            });
        }
        
        // Parameter changes
        if (parametersPanel != null) {
            parametersPanel.setParameterChangeListener(new BlastParametersPanel.ParameterChangeListener() {
                @Override
                public void onParameterChanged(String parameterName, Object value) {
                    // Parameter changes are logged but don't trigger specific actions
                    LoggerUtil.debug(logger, "Parameter changed: " + parameterName + " = " + value);
                }
                
                @Override
                public void onParametersValidated(boolean isValid, String message) {
                    if (!isValid) {
                        statusPanel.showWarning("Parameters: " + message);
                    }
                }
            });
        }
        
        // Results actions
        if (resultsPanel != null) {
            resultsPanel.setResultsActionListener(new ResultsPanel.ResultsActionListener() {
                @Override
                public void onExportRequested(String format) {
                    LoggerUtil.info(logger, "Export requested in format: " + format);
                }
                
                @Override
                public void onCopyRequested(String content) {
                    LoggerUtil.info(logger, "Copy requested, content length: " + content.length());
                }
            });
        }
        
        // Status panel actions
        if (statusPanel != null) {
            statusPanel.setStatusActionListener(new StatusPanel.StatusActionListener() {
                @Override
                public void onCancelRequested(String jobId) {
                    // The jobId argument is not used; cancelBlast works from currentJobId.
                    cancelBlast();
                }
            });
        }
    }
    
    private void applyConfiguration() {
        // Apply configuration settings to components
        if (config.getPreferredFont() != null) {
            // The font is set on this container only and is not passed to the child panels here.
            setFont(config.getPreferredFont());
        }
        
        if (config.getThemeColor() != null) {
            // Theme colors are not applied to components
        }
        
        // Set initial status
        if (statusPanel != null) {
            statusPanel.showReady();
        }
    }
    
    private void setBlastRunning(boolean running) {
        isBlastRunning = running;
    }
    
    private void simulateBlastSubmission(BlastRequest request) {
        // Simulate BLAST submission with background thread
        SwingWorker<String, Void> worker = new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws Exception {
                // Simulate job submission delay
                Thread.sleep(1000);
                
                // Return mock job ID
                return "JOB_" + System.currentTimeMillis();
            }
            
            @Override
            protected void done() {
                // done() runs on the event dispatch thread, so it may update Swing components and
                // the fields that the buttons also change.
                try {
                    // get() rethrows any failure from doInBackground, wrapped, into the catch
                    // below. On success the running flag stays true until a cancellation or
                    // clearAll.
                    currentJobId = get();
                    statusPanel.showCompleted("BLAST job submitted successfully");
                    
                    // Notify listener
                    if (resultListener != null) {
                        resultListener.onBlastSubmitted(currentJobId);
                    }
                    
                    LoggerUtil.info(logger, "BLAST job submitted: " + currentJobId);
                    
                } catch (Exception e) {
                    statusPanel.showError("Failed to submit BLAST job");
                    setBlastRunning(false);
                    LoggerUtil.error(logger, "BLAST submission simulation failed", e);
                }
            }
        };
        
        worker.execute();
    }
    
    private void simulateBlastCancellation(String jobId) {
        // Simulate job cancellation
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Half-second delay before the cancellation is reported as complete.
                Thread.sleep(500);
                return null;
            }
            
            @Override
            protected void done() {
                statusPanel.showCompleted("BLAST job cancelled");
                // Clearing the flag and the job id here is what lets submitBlast accept a new job.
                setBlastRunning(false);
                currentJobId = null;
                
                // Notify listener
                if (resultListener != null) {
                    // Reports the job id captured when cancellation began, since currentJobId is
                    // already null at this point.
                    resultListener.onBlastCancelled(jobId);
                }
                
                LoggerUtil.info(logger, "BLAST job cancelled: " + jobId);
            }
        };
        
        worker.execute();
    }
    
    /**
     * Enables or disables the panel and its input, result and tree components.
     * 
     * @param enabled true to enable, false to disable
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Swing's setEnabled does not cascade to children, so each child panel is set here. The
        // status panel and the control buttons keep their current state.
        super.setEnabled(enabled);
        
        if (sequencePanel != null) sequencePanel.setEnabled(enabled);
        if (parametersPanel != null) parametersPanel.setEnabled(enabled);
        if (resultsPanel != null) resultsPanel.setEnabled(enabled);
        if (treePanel != null) treePanel.setEnabled(enabled);
    }
}
