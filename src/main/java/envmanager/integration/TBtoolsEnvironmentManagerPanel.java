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
 * Compact environment manager panel designed for integration into TBtools or similar applications.
 * This panel provides a simplified interface for managing environment variables.
 */
public class TBtoolsEnvironmentManagerPanel extends JPanel {
    
    /**
     * The panel keeps its own EnvironmentManager, ConfigurationManager and TerminalLauncher.
     * loadConfiguration and clearAllVariables replace environmentManager with a new instance.
     */
    private EnvironmentManager environmentManager;
    private ConfigurationManager configManager;
    private TerminalLauncher terminalLauncher;
    
    // UI Components
    private EnvironmentPanel environmentPanel;
    private JComboBox<TerminalLauncher.TerminalType> terminalTypeCombo;
    private JButton launchButton;
    private JButton addVariableButton;
    private JLabel statusLabel;
    
    /**
     * Creates a new TBtools Environment Manager panel.
     * 
     * @param autoLoadConfig automatically load saved configuration
     */
    public TBtoolsEnvironmentManagerPanel(boolean autoLoadConfig) {
        // Components are built first because loadConfiguration calls updateComponentUI and
        // updateStatus, which use the buttons and the status label.
        initializeComponents();
        if (autoLoadConfig) {
            loadConfiguration();
        }
    }
    
    /**
     * Creates a new TBtools Environment Manager panel and loads saved configuration.
     */
    public TBtoolsEnvironmentManagerPanel() {
        // Same as passing true: saved configuration is loaded at construction.
        this(true);
    }
    
    private void initializeComponents() {
        environmentManager = new EnvironmentManager();
        configManager = new ConfigurationManager();
        // The launcher must exist before createTopPanel, which reads its available and selected
        // terminal types.
        terminalLauncher = new TerminalLauncher();
        
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder("Environment Manager"));
        
        // Create top control panel
        JPanel topPanel = createTopPanel();
        add(topPanel, BorderLayout.NORTH);
        
        // Create main environment variables panel
        environmentPanel = new EnvironmentPanel(environmentManager);
        add(new JScrollPane(environmentPanel), BorderLayout.CENTER);
        
        // Create bottom status panel
        JPanel bottomPanel = createBottomPanel();
        // The bottom panel must be built before setupEventListeners and updateComponentUI, because
        // updateStatus writes to statusLabel.
        add(bottomPanel, BorderLayout.SOUTH);
        
        setupEventListeners();
        // This sets the initial button labels and status from the manager's current counts.
        updateComponentUI();
    }
    
    private JPanel createTopPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        
        // Terminal type selection
        panel.add(new JLabel("Terminal:"));
        terminalTypeCombo = new JComboBox<>();
        for (TerminalLauncher.TerminalType type : terminalLauncher.getAvailableTerminalTypes()) {
            terminalTypeCombo.addItem(type);
        }
        // This runs before the combo's listener is added, so the initial selection neither calls
        // setSelectedTerminal nor changes the status. If the selected type is not in the list, the
        // combo keeps its first item.
        terminalTypeCombo.setSelectedItem(terminalLauncher.getSelectedTerminal());
        panel.add(terminalTypeCombo);
        
        // Launch button
        launchButton = new JButton("Launch Terminal");
        launchButton.setBackground(new Color(0, 120, 215));
        launchButton.setForeground(Color.WHITE);
        launchButton.setFocusPainted(false);
        panel.add(launchButton);
        
        // Quick add variable button
        addVariableButton = new JButton("Add Variable");
        panel.add(addVariableButton);
        
        return panel;
    }
    
    private JPanel createBottomPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        
        statusLabel = new JLabel("Ready - No variables configured");
        statusLabel.setFont(statusLabel.getFont().deriveFont(Font.PLAIN, 11f));
        statusLabel.setForeground(Color.GRAY);
        panel.add(statusLabel);
        
        return panel;
    }
    
    private void setupEventListeners() {
        // Terminal type selection
        terminalTypeCombo.addActionListener(e -> {
            TerminalLauncher.TerminalType selected = (TerminalLauncher.TerminalType) terminalTypeCombo.getSelectedItem();
            // getSelectedItem returns null when the combo is empty.
            if (selected != null) {
                terminalLauncher.setSelectedTerminal(selected);
                updateStatus("Terminal type: " + selected.getDisplayName());
            }
        });
        
        // Launch terminal button
        launchButton.addActionListener(new LaunchTerminalAction());
        
        // Add variable button
        addVariableButton.addActionListener(e -> showAddVariableDialog());
    }
    
    /**
     * The button and external callers share one code path through the public launchTerminal.
     */
    private class LaunchTerminalAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            launchTerminal();
        }
    }
    
    /**
     * Launches a terminal with the current environment configuration.
     */
    public void launchTerminal() {
        try {
            updateStatus("Launching terminal...");
            
            Map<String, String> env = environmentManager.buildCustomEnvironmentMap();
            
            // An empty map launches nothing; the user gets an information dialog and the status
            // reflects that.
            if (env.isEmpty()) {
                updateStatus("No environment variables configured");
                JOptionPane.showMessageDialog(this,
                    "No environment variables are configured.\n" +
                    "Add some variables first, or launch with system environment.",
                    "No Variables", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            
            Process process = terminalLauncher.launchTerminal(env);
            
            // Example status: PID 4321 with 2 entries gives "Terminal launched (PID: 4321) with 2
            // variables".
            updateStatus(String.format("Terminal launched (PID: %d) with %d variables", 
                process.pid(), env.size()));
            
        } catch (Exception ex) {
            // Any failure, including from building the map, is shown both in the status line and
            // in an error dialog.
            updateStatus("Error: " + ex.getMessage());
            JOptionPane.showMessageDialog(this,
                "Failed to launch terminal:\n" + ex.getMessage(),
                "Launch Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    private void showAddVariableDialog() {
        // The dialog is owned by the ancestor JFrame; any other window type gives no owner.
        java.awt.Window ancestor = SwingUtilities.getWindowAncestor(this);
        AddVariableDialog dialog = new AddVariableDialog(
            ancestor instanceof javax.swing.JFrame ? (javax.swing.JFrame) ancestor : null);
        
        dialog.setVisible(true);
        
        // isConfirmed is read as soon as setVisible returns; nothing is added unless the dialog
        // was confirmed.
        if (dialog.isConfirmed()) {
            EnvironmentVariable var = dialog.getEnvironmentVariable();
            environmentManager.addVariable(var);
            // updateComponentUI writes a "Ready" status, so the "Added variable" message must come
            // after it to be the one left showing.
            updateComponentUI();
            autoSaveConfiguration();
            updateStatus("Added variable: " + var.getName());
        }
    }
    
    private void loadConfiguration() {
        try {
            if (configManager.configurationExists()) {
                // The loaded manager replaces the current one. On an exception, the existing
                // manager is kept and only the status reports the error.
                environmentManager = configManager.loadConfiguration();
                updateComponentUI();
                // This runs after updateComponentUI so it overwrites the "Ready" summary.
                updateStatus("Configuration loaded");
            } else {
                updateStatus("No saved configuration found");
            }
        } catch (Exception ex) {
            updateStatus("Error loading configuration: " + ex.getMessage());
        }
    }
    
    /**
     * Saves the current configuration.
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
     * Unlike saveConfiguration, failures here leave the status line untouched and go only to
     * stderr.
     */
    private void autoSaveConfiguration() {
        try {
            configManager.saveConfiguration(environmentManager);
        } catch (Exception ex) {
            // Auto-save failures are only reported on stderr
            System.err.println("Auto-save failed: " + ex.getMessage());
        }
    }
    
    private void updateComponentUI() {
        // The table follows the current manager, which loading and clearing replace.
        environmentPanel.setEnvironmentManager(environmentManager);
        int varCount = environmentManager.getVariableCount();
        int enabledCount = environmentManager.getEnabledVariableCount();
        
        // Update launch button
        if (enabledCount > 0) {
            launchButton.setText(String.format("Launch Terminal (%d vars)", enabledCount));
            launchButton.setEnabled(true);
        } else {
            launchButton.setText("Launch Terminal (system env)");
            launchButton.setEnabled(true);
        }
        
        // Update add variable button
        if (varCount > 0) {
            addVariableButton.setText(String.format("Add Variable (%d total)", varCount));
        } else {
            addVariableButton.setText("Add Variable");
        }
        
        // Update status
        if (varCount == 0) {
            updateStatus("Ready - No variables configured");
        } else if (enabledCount == 0) {
            updateStatus(String.format("Ready - %d variables configured (all disabled)", varCount));
        } else {
            updateStatus(String.format("Ready - %d enabled of %d total variables", enabledCount, varCount));
        }
    }
    
    private void updateStatus(String message) {
        statusLabel.setText(message);
        // The tooltip repeats the text so a message cut off by the label width can still be read.
        statusLabel.setToolTipText(message);
    }
    
    // Public API methods for external integration
    
    /**
     * Adds a new environment variable programmatically.
     * 
     * @param name Variable name
     * @param value Variable value
     * @param enabled Whether the variable is enabled
     * @param prepend Whether to prepend to existing value
     */
    public void addEnvironmentVariable(String name, String value, boolean enabled, boolean prepend) {
        EnvironmentVariable var = new EnvironmentVariable(name, value, enabled, prepend);
        environmentManager.addVariable(var);
        updateComponentUI();
        autoSaveConfiguration();
    }
    
    /**
     * Gets the current environment configuration as a map.
     * 
     * @return Map of environment variable names to values
     */
    public java.util.Map<String, String> getCurrentEnvironment() {
        // The map is built anew from the current manager on each call.
        return environmentManager.buildCustomEnvironmentMap();
    }
    
    /**
     * Gets the internal environment manager instance.
     * 
     * @return the environment manager
     */
    public EnvironmentManager getEnvironmentManager() {
        // Callers keeping this reference hold the old instance after loadConfiguration or
        // clearAllVariables replaces it.
        return environmentManager;
    }
    
    /**
     * Clears all environment variables.
     */
    public void clearAllVariables() {
        // Clearing swaps in a fresh manager, and the auto-save then stores an empty configuration.
        environmentManager = new EnvironmentManager();
        updateComponentUI();
        autoSaveConfiguration();
        updateStatus("All variables cleared");
    }
    
    /**
     * Gets the number of configured environment variables.
     * 
     * @return total variable count
     */
    public int getTotalVariableCount() {
        return environmentManager.getVariableCount();
    }
    
    /**
     * Gets the number of enabled environment variables.
     * 
     * @return enabled variable count
     */
    public int getEnabledVariableCount() {
        return environmentManager.getEnabledVariableCount();
    }
    
    /**
     * Sets the terminal type to use for launching.
     * 
     * @param type the terminal type
     */
    public void setTerminalType(TerminalLauncher.TerminalType type) {
        // The launcher is also set directly, so it takes the type even when the combo does not
        // list it and keeps its previous selection.
        terminalTypeCombo.setSelectedItem(type);
        terminalLauncher.setSelectedTerminal(type);
    }
}
