package envmanager.integration;

import envmanager.core.ConfigurationManager;
import envmanager.core.EnvironmentManager;
import envmanager.core.TerminalLauncher;
import envmanager.gui.AddVariableDialog;
import envmanager.gui.EnvironmentPanel;
import envmanager.model.EnvironmentVariable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Main integration component for the Environment Manager
 * This is the main class that TBtools will use to integrate Environment Manager functionality
 */
public class EnvironmentManagerPanel extends JPanel {
    
    // Core components
    private EnvironmentManager environmentManager;
    private ConfigurationManager configManager;
    private TerminalLauncher terminalLauncher;
    
    // UI components
    private EnvironmentPanel environmentPanel;
    private JComboBox<TerminalLauncher.TerminalType> terminalTypeCombo;
    private JButton launchButton;
    private JButton addVariableButton;
    private JLabel statusLabel;
    
    /**
     * Default constructor for easy integration
     */
    public EnvironmentManagerPanel() {
        // The no-argument form loads the saved configuration.
        this(true); // Auto-load configuration by default
    }
    
    /**
     * Constructor with configuration auto-loading option
     */
    public EnvironmentManagerPanel(boolean loadConfiguration) {
        // Must run before loadSavedConfiguration, which updates launchButton, addVariableButton
        // and statusLabel.
        initializeComponents();
        if (loadConfiguration) {
            loadSavedConfiguration();
        }
    }
    
    private void initializeComponents() {
        // Initialize core components
        environmentManager = new EnvironmentManager();
        configManager = new ConfigurationManager();
        terminalLauncher = new TerminalLauncher();
        
        // Set up UI
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder("Environment Manager"));
        
        // Create top panel with terminal selection and actions
        JPanel topPanel = createTopPanel();
        add(topPanel, BorderLayout.NORTH);
        
        // Create main environment panel
        environmentPanel = new EnvironmentPanel(environmentManager);
        add(new JScrollPane(environmentPanel), BorderLayout.CENTER);
        
        // Create bottom status panel
        JPanel bottomPanel = createBottomPanel();
        add(bottomPanel, BorderLayout.SOUTH);
        
        // Set up event listeners
        setupEventListeners();
        
        // This is JComponent.updateUI, which reapplies the look-and-feel delegate. The button
        // counts are refreshed only by updateComponentUI.
        updateUI();
    }
    
    private JPanel createTopPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        
        // Terminal type selection
        panel.add(new JLabel("Terminal:"));
        terminalTypeCombo = new JComboBox<>();
        for (TerminalLauncher.TerminalType type : terminalLauncher.getAvailableTerminalTypes()) {
            terminalTypeCombo.addItem(type);
        }
        // The initial selection is set before setupEventListeners attaches the combo listener, so
        // it does not trigger a status update.
        terminalTypeCombo.setSelectedItem(terminalLauncher.getSelectedTerminal());
        panel.add(terminalTypeCombo);
        
        // Launch button
        launchButton = new JButton("Launch Terminal");
        launchButton.setBackground(new Color(0, 120, 215));
        launchButton.setForeground(Color.WHITE);
        launchButton.setFocusPainted(false);
        panel.add(launchButton);
        
        // Add variable button
        addVariableButton = new JButton("Add Variable");
        panel.add(addVariableButton);
        
        return panel;
    }
    
    private JPanel createBottomPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        
        statusLabel = new JLabel("Ready");
        statusLabel.setFont(statusLabel.getFont().deriveFont(Font.PLAIN, 11f));
        statusLabel.setForeground(Color.GRAY);
        panel.add(statusLabel);
        
        return panel;
    }
    
    private void setupEventListeners() {
        // Terminal type change
        terminalTypeCombo.addActionListener(e -> {
            TerminalLauncher.TerminalType selected = (TerminalLauncher.TerminalType) terminalTypeCombo.getSelectedItem();
            // getSelectedItem returns null when nothing is selected.
            if (selected != null) {
                terminalLauncher.setSelectedTerminal(selected);
                updateStatus("Terminal type: " + selected.getDisplayName());
            }
        });
        
        // Launch terminal
        launchButton.addActionListener(new LaunchTerminalAction());
        
        // Add variable
        addVariableButton.addActionListener(e -> showAddVariableDialog());
    }
    
    /**
     * Action for launching terminal with current environment variables
     */
    private class LaunchTerminalAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            launchTerminal();
        }
    }
    
    /**
     * Launches a terminal with current environment variables
     */
    public void launchTerminal() {
        try {
            updateStatus("Launching terminal...");
            
            // Build environment map with custom variables
            Map<String, String> env = environmentManager.buildCustomEnvironmentMap();
            
            // Launch terminal
            Process process = terminalLauncher.launchTerminal(env);
            
            // The count is the number of map entries returned by buildCustomEnvironmentMap.
            updateStatus(String.format("Terminal launched (PID: %d) with %d variables", 
                process.pid(), env.size()));
                
        } catch (Exception ex) {
            updateStatus("Error: " + ex.getMessage());
            showErrorDialog("Failed to launch terminal", ex);
        }
    }
    
    /**
     * Shows the add variable dialog
     */
    private void showAddVariableDialog() {
        // The dialog is owned by the ancestor JFrame; any other window type gives no owner.
        Window ancestor = SwingUtilities.getWindowAncestor(this);
        AddVariableDialog dialog = new AddVariableDialog(ancestor instanceof JFrame ? (JFrame) ancestor : null);
        dialog.setVisible(true);
        
        if (dialog.isConfirmed()) {
            EnvironmentVariable var = dialog.getEnvironmentVariable();
            environmentManager.addVariable(var);
            // Buttons are refreshed before saving, so the counts update even if the save fails.
            updateComponentUI();
            autoSaveConfiguration();
            updateStatus("Added variable: " + var.getName());
        }
    }
    
    /**
     * Loads saved configuration automatically
     */
    public void loadSavedConfiguration() {
        try {
            if (configManager.configurationExists()) {
                // Replaces the manager instance. References taken earlier through
                // getEnvironmentManager keep the old object.
                environmentManager = configManager.loadConfiguration();
                updateComponentUI();
                updateStatus("Configuration loaded");
            } else {
                // Create default configuration for TBtools
                addDefaultTBtoolsVariable();
                updateComponentUI();
                updateStatus("Default configuration created");
            }
        } catch (Exception ex) {
            // Load errors only reach the status label, with no dialog.
            updateStatus("Error loading configuration: " + ex.getMessage());
        }
    }
    
    /**
     * Saves current configuration
     */
    public void saveConfiguration() {
        try {
            configManager.saveConfiguration(environmentManager);
            updateStatus("Configuration saved");
        } catch (Exception ex) {
            updateStatus("Error saving configuration: " + ex.getMessage());
        }
    }
    
    /**
     * Auto-save configuration (called automatically when changes are made)
     */
    private void autoSaveConfiguration() {
        try {
            configManager.saveConfiguration(environmentManager);
        } catch (Exception ex) {
            // Auto-save failures are not critical, but log them
            System.err.println("Auto-save failed: " + ex.getMessage());
        }
    }
    
    /**
     * Adds default TBtools configuration
     */
    private void addDefaultTBtoolsVariable() {
        // Add a placeholder example that users can customize
        EnvironmentVariable tbtools = new EnvironmentVariable("PATH", "C:\\Program Files\\TBtools\\bin", true, true);
        environmentManager.addVariable(tbtools);
    }
    
    /**
     * Updates the UI components
     */
    private void updateComponentUI() {
        // The table follows the current manager, which loading and clearing replace.
        environmentPanel.setEnvironmentManager(environmentManager);
        int varCount = environmentManager.getVariableCount();
        int enabledCount = environmentManager.getEnabledVariableCount();
        
        launchButton.setText(String.format("Launch Terminal (%d vars)", enabledCount));
        // Launching is disabled while no variable is enabled.
        launchButton.setEnabled(enabledCount > 0);
        
        addVariableButton.setText(String.format("Add Variable (%d total)", varCount));
    }
    
    /**
     * Updates the status label
     */
    private void updateStatus(String message) {
        statusLabel.setText(message);
        // The tooltip shows the full text when the label is too narrow.
        statusLabel.setToolTipText(message); // Show full message on hover
    }
    
    /**
     * Shows error dialog
     */
    private void showErrorDialog(String title, Exception ex) {
        String message = title + ":\n" + ex.getMessage();
        JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
    }
    
    // === Public API Methods for TBtools Integration ===
    
    /**
     * Gets the current environment manager configuration
     */
    public EnvironmentManager getEnvironmentManager() {
        return environmentManager;
    }
    
    /**
     * Gets the terminal launcher
     */
    public TerminalLauncher getTerminalLauncher() {
        return terminalLauncher;
    }
    
    /**
     * Adds an environment variable programmatically
     */
    public void addEnvironmentVariable(String name, String value, boolean enabled, boolean prepend) {
        EnvironmentVariable var = new EnvironmentVariable(name, value, enabled, prepend);
        environmentManager.addVariable(var);
        updateComponentUI();
        autoSaveConfiguration();
    }
    
    /**
     * Sets the terminal type programmatically
     */
    public void setTerminalType(TerminalLauncher.TerminalType type) {
        // For a non-editable JComboBox, a type not in the list is ignored here. The next line sets
        // the launcher regardless. When the type is listed, the combo listener also sets it and
        // updates the status.
        terminalTypeCombo.setSelectedItem(type);
        terminalLauncher.setSelectedTerminal(type);
    }
    
    /**
     * Gets the current environment map for use in other processes
     */
    public Map<String, String> getCurrentEnvironment() {
        // Rebuilt on every call from the current manager.
        return environmentManager.buildCustomEnvironmentMap();
    }
    
    /**
     * Gets the number of enabled environment variables
     */
    public int getEnabledVariableCount() {
        return environmentManager.getEnabledVariableCount();
    }
    
    /**
     * Checks if there's a saved configuration
     */
    public boolean hasConfiguration() {
        return configManager.configurationExists();
    }
}
