package com.dravitor.blastclient.ui;

import com.dravitor.blastclient.config.BlastPanelConfiguration;
import com.dravitor.blastclient.exception.BlastApiException;
import com.dravitor.blastclient.model.BlastRequest;
import com.dravitor.blastclient.model.BlastResponse;
import com.dravitor.blastclient.model.BlastStatus;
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
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;

/**
 * Main BLAST panel component for external integration.
 * Complete BLAST interface including phylogenetic tree selection,
 * sequence input, BLAST parameters, and results display.
 */
public class DraviTorBLASTPanel extends JPanel {
    
    private static final Log logger = LoggerUtil.getLogger(DraviTorBLASTPanel.class);
    
    // Polling as in the standalone client: every 5 seconds, for at most 5 minutes
    private static final long POLL_INTERVAL_MS = 5000L;
    private static final long JOB_TIMEOUT_MS = 300000L;
    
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
     * Set once the server has accepted the job; while it is null, cancelBlast does nothing.
     */
    private String currentJobId = null;
    /**
     * True from the moment submitBlast starts a worker until the job ends (results, failure or
     * cancellation) or clearAll.
     */
    private boolean isBlastRunning = false;
    /**
     * The worker that submits, polls and fetches the results of the current job.
     */
    private SwingWorker<String, BlastStatus> blastWorker;
    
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
        
        if (parametersPanel == null) {
            statusPanel.showError("BLAST parameters are not available");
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
        // click while a job is under way is refused here.
        if (isBlastRunning) {
            statusPanel.showWarning("BLAST job already in progress");
            return false;
        }
        
        // Without the tree panel the species is chosen here from the tree's species list, the
        // last choice preselected; cancelling leaves none, so the request below is refused.
        if (treePanel == null) {
            try {
                selectedSpecies = (String) JOptionPane.showInputDialog(this, "Species to search:", "Select Species",
                        JOptionPane.QUESTION_MESSAGE, null, treeService.getTreeSpeciesList().toArray(), selectedSpecies);
            } catch (BlastApiException e) {
                statusPanel.showError("Failed to load species: " + e.getMessage());
                return false;
            }
        }
        
        BlastRequest request = getCurrentBlastRequest();
        if (request == null) {
            return false;
        }
        
        try {
            // Show loading state
            statusPanel.showLoading("Submitting BLAST job...", null);
            // Set before the worker starts so overlapping submits are refused. It is reset in the
            // catch below or in the worker's done().
            setBlastRunning(true);
            
            // Submission, polling and fetching of results run on a background worker
            runBlastJob(request);
            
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
        // A job id exists only once the server has accepted the job, so cancelling while the
        // submission is under way is a no-op.
        if (!isBlastRunning || currentJobId == null) {
            return;
        }
        
        try {
            statusPanel.showLoading("Cancelling BLAST job...", currentJobId);
            
            stopBlastJob(currentJobId);
            
        } catch (Exception e) {
            statusPanel.showError("Failed to cancel BLAST: " + e.getMessage());
            LoggerUtil.error(logger, "BLAST cancellation failed", e);
        }
    }
    
    /**
     * Clears all inputs and results.
     */
    public void clearAll() {
        if (sequencePanel != null) sequencePanel.clearSequence();
        if (parametersPanel != null) parametersPanel.resetToDefaults();
        if (resultsPanel != null) resultsPanel.clearResults();
        if (statusPanel != null) statusPanel.showReady();
        
        selectedSpecies = null;
        currentJobId = null;
        isBlastRunning = false;
        // A job still running is dropped: its worker stops and its results are not shown.
        if (blastWorker != null) {
            blastWorker.cancel(true);
            blastWorker = null;
        }
    }
    
    /**
     * Resets the panel to default state.
     */
    public void reset() {
        clearAll();
        // This is the only difference from clearAll: the tree's own selection is cleared as well.
        if (treePanel != null) {
            treePanel.clearSelection();
        }
        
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
            // With the tree shown, this listener is the only place selectedSpecies becomes non-null.
            treePanel.setSpeciesSelectionListener(new PhylogeneticTreePanel.SpeciesSelectionListener() {
                @Override
                public void onSpeciesSelected(String speciesName) {
                    selectedSpecies = speciesName;
                    if (statusPanel != null) {
                        statusPanel.setStatus("Selected species: " + speciesName, new Color(0, 128, 0));
                    }
                    
                    LoggerUtil.info(logger, "Species selected: " + speciesName);
                }
                
                @Override
                public void onSelectionCleared() {
                    selectedSpecies = null;
                    if (statusPanel != null) {
                        statusPanel.setStatus("No species selected", Color.GRAY);
                    }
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
    
    /**
     * Submits the job and polls its status like the standalone client, then fetches the results
     * from the server in the chosen output format.
     */
    private void runBlastJob(BlastRequest request) {
        final String format = parametersPanel.getOutputFormat();
        blastWorker = new SwingWorker<String, BlastStatus>() {
            @Override
            protected String doInBackground() throws Exception {
                String jobId = blastService.submitBlastJob(request);
                SwingUtilities.invokeLater(() -> onJobSubmitted(this, jobId));
                
                long endTime = System.currentTimeMillis() + JOB_TIMEOUT_MS;
                BlastStatus status = blastService.getJobStatus(jobId);
                while (!status.isFinished()) {
                    publish(status);
                    if (System.currentTimeMillis() >= endTime) {
                        throw new BlastApiException("Job completion timeout after " + JOB_TIMEOUT_MS + "ms");
                    }
                    // An interrupt from cancelBlast ends the sleep and the worker.
                    Thread.sleep(POLL_INTERVAL_MS);
                    status = blastService.getJobStatus(jobId);
                }
                if (!status.isCompleted()) {
                    throw new BlastApiException("Job failed: " + status.getErrorMessage());
                }
                return blastService.getBlastResults(jobId, format);
            }
            
            @Override
            protected void process(List<BlastStatus> chunks) {
                if (blastWorker != this || isCancelled()) {
                    return;
                }
                BlastStatus status = chunks.get(chunks.size() - 1);
                statusPanel.showLoading("BLAST job " + status.getJobId() + " " + status.getStatus() + "...",
                        status.getJobId());
                if (resultListener != null) {
                    int progress = status.getProgress() != null ? status.getProgress() : 0;
                    resultListener.onBlastStatusUpdate(status.getJobId(), status.getStatus(), progress);
                }
            }
            
            @Override
            protected void done() {
                // done() runs on the event dispatch thread; a worker dropped by clearAll reports
                // nothing.
                if (blastWorker != this) {
                    return;
                }
                String jobId = currentJobId;
                setBlastRunning(false);
                if (isCancelled()) {
                    currentJobId = null;
                    statusPanel.showCompleted("BLAST job cancelled");
                    if (resultListener != null) {
                        resultListener.onBlastCancelled(jobId);
                    }
                    LoggerUtil.info(logger, "BLAST job cancelled: " + jobId);
                    return;
                }
                try {
                    BlastResponse response = new BlastResponse(get(), "BLAST job " + jobId + " completed");
                    if (resultsPanel != null) {
                        resultsPanel.setCurrentFormat(format);
                        resultsPanel.displayResults(response);
                    }
                    statusPanel.showCompleted("BLAST completed successfully");
                    if (resultListener != null) {
                        resultListener.onBlastCompleted(response);
                    }
                    LoggerUtil.info(logger, "BLAST job completed: " + jobId);
                } catch (InterruptedException | ExecutionException e) {
                    Throwable cause = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
                    statusPanel.showError("BLAST failed: " + cause.getMessage());
                    resultsPanel.showError(cause.getMessage());
                    if (resultListener != null) {
                        resultListener.onBlastFailed(jobId, cause.getMessage(),
                                cause instanceof Exception ? (Exception) cause : e);
                    }
                    LoggerUtil.error(logger, "BLAST job failed", cause);
                }
            }
        };
        
        blastWorker.execute();
    }
    
    /**
     * Called on the event dispatch thread once the server has accepted the job; from now on the
     * status panel's Cancel button can stop it.
     */
    private void onJobSubmitted(SwingWorker<String, BlastStatus> worker, String jobId) {
        if (blastWorker != worker || worker.isCancelled()) {
            return;
        }
        currentJobId = jobId;
        statusPanel.showLoading("BLAST job " + jobId + " submitted, waiting for results...", jobId);
        if (resultListener != null) {
            resultListener.onBlastSubmitted(jobId);
        }
        LoggerUtil.info(logger, "BLAST job submitted: " + jobId);
    }
    
    /**
     * The server offers no cancel call, so cancelling stops polling for the job; done() then
     * reports the cancellation.
     */
    private void stopBlastJob(String jobId) {
        LoggerUtil.info(logger, "Stopping BLAST job: " + jobId);
        blastWorker.cancel(true);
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
