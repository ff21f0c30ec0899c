/*
 * Builds the application's main frame: a terminal chooser and launch button at the top, the
 * variable table in the middle, and add, save and reload buttons with a status line at the bottom.
 * The constructor order matters: managers first, then the widgets that read them, then a
 * configuration load that replaces the EnvironmentManager and hands it to the panel, and only then
 * the listeners, so building and loading trigger no handlers. Each action reports through the
 * status label, and failures also open an error dialog. Closing the window saves the configuration
 * and exits the JVM, unless saving fails and the user chooses to stay.
 */
package envmanager.gui;

import envmanager.core.ConfigurationManager;
import envmanager.core.EnvironmentManager;
import envmanager.core.TerminalLauncher;
import envmanager.model.EnvironmentVariable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * Main application window for the Environment Variable Manager.
 * Provides the primary interface for managing environment variables and launching terminals.
 */
public class MainWindow extends JFrame {
    
    // Core components
    private EnvironmentManager environmentManager;
    /**
     * Reads and writes the saved variable set; loadConfiguration replaces the environmentManager
     * field with the instance it returns.
     */
    private ConfigurationManager configManager;
    /**
     * Holds the chosen terminal type, which the combo box reads at startup and sets on each
     * change.
     */
    private TerminalLauncher terminalLauncher;
    
    // GUI components
    private EnvironmentPanel environmentPanel;
    private JComboBox<TerminalLauncher.TerminalType> terminalTypeCombo;
    private JButton launchButton;
    private JButton addVariableButton;
    private JButton saveConfigButton;
    private JButton loadConfigButton;
    /**
     * One status line that every action overwrites; only the latest message stays.
     */
    private JLabel statusLabel;
    private JLabel terminalInfoLabel;
    
    /**
     * Constructor - initializes the main window and all components.
     */
    public MainWindow() {
        // Listeners are attached last, after the load, so filling the combo box and loading the
        // configuration fire none of them.
        initializeManagers();
        initializeGUI();
        loadConfiguration();
        setupEventHandlers();
    }
    
    /**
     * Initialize the core manager components.
     */
    private void initializeManagers() {
        environmentManager = new EnvironmentManager();
        configManager = new ConfigurationManager();
        terminalLauncher = new TerminalLauncher();
    }
    
    /**
     * Initialize the GUI components and layout.
     */
    private void initializeGUI() {
        setTitle("Environment Variable Manager");
        // Closing is left to the windowClosing listener, so the frame stays open until
        // onWindowClosing decides to exit.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setLayout(new BorderLayout());
        
        // Create top panel with terminal controls
        createTopPanel();
        
        // Create center panel with environment variables table
        createCenterPanel();
        
        // Create bottom panel with action buttons and status
        createBottomPanel();
        
        // Set window size and position
        setSize(800, 600);
        // A null reference component centres the window on the screen.
        setLocationRelativeTo(null); // Center on screen
        setMinimumSize(new Dimension(600, 400));
    }
    
    /**
     * Create the top panel containing terminal selection and launch controls.
     */
    private void createTopPanel() {
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        
        // Terminal selection panel
        JPanel terminalPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        terminalPanel.setBorder(new TitledBorder("Terminal Selection"));
        
        terminalPanel.add(new JLabel("Terminal Type:"));
        
        terminalTypeCombo = new JComboBox<>();
        // The combo box is filled and its selection set before setupEventHandlers adds the
        // listener, so neither step fires it.
        for (TerminalLauncher.TerminalType type : terminalLauncher.getAvailableTerminalTypes()) {
            terminalTypeCombo.addItem(type);
        }
        terminalTypeCombo.setSelectedItem(terminalLauncher.getSelectedTerminal());
        terminalPanel.add(terminalTypeCombo);
        
        // Add terminal info label
        terminalInfoLabel = new JLabel(terminalLauncher.getTerminalInfo());
        // An italic font sets the terminal description apart from the controls beside it.
        terminalInfoLabel.setFont(terminalInfoLabel.getFont().deriveFont(Font.ITALIC));
        terminalPanel.add(terminalInfoLabel);
        
        topPanel.add(terminalPanel, BorderLayout.CENTER);
        
        // Launch button panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        launchButton = new JButton("Launch Terminal");
        launchButton.setFont(launchButton.getFont().deriveFont(Font.BOLD));
        launchButton.setBackground(new Color(0, 150, 0));
        launchButton.setForeground(Color.WHITE);
        // Opacity lets the button paint the green background behind its white text.
        launchButton.setOpaque(true);
        buttonPanel.add(launchButton);
        
        topPanel.add(buttonPanel, BorderLayout.EAST);
        
        add(topPanel, BorderLayout.NORTH);
    }
    
    /**
     * Create the center panel containing the environment variables table.
     */
    private void createCenterPanel() {
        // Built with the manager from initializeManagers; loadConfiguration swaps in the loaded
        // one right after.
        environmentPanel = new EnvironmentPanel(environmentManager);
        
        // Horizontal and vertical scroll bars appear only when the panel outgrows the space.
        JScrollPane scrollPane = new JScrollPane(environmentPanel);
        scrollPane.setBorder(new TitledBorder("Environment Variables"));
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        
        add(scrollPane, BorderLayout.CENTER);
    }
    
    /**
     * Create the bottom panel with control buttons and status information.
     */
    private void createBottomPanel() {
        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        
        // Control buttons panel
        JPanel controlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        
        addVariableButton = new JButton("Add Variable");
        controlPanel.add(addVariableButton);
        
        saveConfigButton = new JButton("Save Config");
        
        loadConfigButton = new JButton("Reload Config");
        
        // A 10-pixel strut separates Add Variable from the two configuration buttons.
        controlPanel.add(Box.createHorizontalStrut(10));
        controlPanel.add(saveConfigButton);
        controlPanel.add(loadConfigButton);
        
        bottomPanel.add(controlPanel, BorderLayout.WEST);
        
        // Status panel
        JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        statusLabel = new JLabel("Ready");
        statusLabel.setFont(statusLabel.getFont().deriveFont(Font.ITALIC));
        statusPanel.add(statusLabel);
        
        bottomPanel.add(statusPanel, BorderLayout.EAST);
        
        add(bottomPanel, BorderLayout.SOUTH);
    }
    
    /**
     * Setup event handlers for all GUI components.
     */
    private void setupEventHandlers() {
        // Terminal type selection
        terminalTypeCombo.addActionListener(e -> {
            // getSelectedItem is null when the box has no items; then the launcher keeps its
            // previous choice.
            TerminalLauncher.TerminalType selected = (TerminalLauncher.TerminalType) terminalTypeCombo.getSelectedItem();
            if (selected != null) {
                terminalLauncher.setSelectedTerminal(selected);
                terminalInfoLabel.setText(terminalLauncher.getTerminalInfo());
            }
        });
        
        // Launch terminal button
        launchButton.addActionListener(e -> {
            // Immediate visual feedback
            launchButton.setEnabled(false);
            // The button shows a busy state until the finally block below restores it.
            launchButton.setText("Launching...");
            
            // Defer the launch on the event dispatch thread so the button state updates first
            SwingUtilities.invokeLater(() -> {
                try {
                    launchTerminal();
                } finally {
                    // Re-enable button
                    launchButton.setEnabled(true);
                    // The finally block restores the button even if an Error escapes
                    // launchTerminal, whose own catch blocks handle only Exception.
                    launchButton.setText("Launch Terminal");
                }
            });
        });
        
        // Add variable button
        addVariableButton.addActionListener(e -> showAddVariableDialog());
        
        // Save configuration button
        saveConfigButton.addActionListener(e -> saveConfiguration());
        
        // Reload configuration button
        loadConfigButton.addActionListener(e -> loadConfiguration());
        
        // Window closing event - save configuration automatically
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // The frame's close operation does nothing by itself, so this call alone decides
                // whether the application ends.
                onWindowClosing();
            }
        });
    }
    
    /**
     * Launch a terminal with the configured environment variables.
     */
    private void launchTerminal() {
        try {
            setStatus("Launching terminal...");
            
            // Build custom environment variables map
            Map<String, String> environment = environmentManager.buildCustomEnvironmentMap();
            
            // Debug output (variable names only, values may hold secrets)
            System.out.println("Launching terminal with " + environment.size() + " custom environment variables:");
            for (Map.Entry<String, String> entry : environment.entrySet()) {
                System.out.println("  " + entry.getKey());
            }
            
            // Logs the display name of the terminal type currently selected in the launcher.
            System.out.println("Terminal type: " + terminalLauncher.getSelectedTerminal().getDisplayName());
            
            // Launch the terminal with custom environment
            Process process = terminalLauncher.launchTerminal(environment);
            
            // A null process or one that has already exited counts as a possible failure; success
            // reports the PID and the enabled count, such as "Terminal launched successfully (PID:
            // 4321, 3 enabled variables)".
            if (process != null && process.isAlive()) {
                setStatus(String.format("Terminal launched successfully (PID: %d, %d enabled variables)", 
                                      process.pid(), environmentManager.getEnabledVariableCount()));
                System.out.println("Terminal process started with PID: " + process.pid());
            } else {
                setStatus("Terminal may have failed to start properly");
                System.out.println("Warning: Terminal process may not be running");
            }
            
        } catch (IOException ex) {
            // IOException is caught before the general Exception branch; both show a dialog, set a
            // short status and print the stack trace to standard error.
            String errorMsg = "Failed to launch terminal: " + ex.getMessage();
            showError(errorMsg, ex);
            setStatus("Failed to launch terminal");
            System.err.println("Terminal launch error: " + ex.getMessage());
            ex.printStackTrace();
        } catch (Exception ex) {
            String errorMsg = "Unexpected error launching terminal: " + ex.getMessage();
            showError(errorMsg, ex);
            setStatus("Unexpected error");
            System.err.println("Unexpected terminal launch error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
    
    /**
     * Show the add variable dialog.
     */
    private void showAddVariableDialog() {
        AddVariableDialog dialog = new AddVariableDialog(this);
        dialog.setVisible(true);
        
        // Nothing is added when the dialog is not confirmed.
        if (dialog.isConfirmed()) {
            EnvironmentVariable newVar = dialog.getEnvironmentVariable();
            environmentManager.addVariable(newVar);
            // Refreshing makes the new row and the updated counts appear at once.
            environmentPanel.refresh();
            setStatus("Variable added: " + newVar.getName());
        }
    }
    
    /**
     * Save the configuration.
     */
    private void saveConfiguration() {
        try {
            setStatus("Saving configuration...");
            // Writes the current manager's variables; on IOException the error dialog carries the
            // exception text and the status line keeps a short note.
            configManager.saveConfiguration(environmentManager);
            setStatus("Configuration saved successfully");
        } catch (IOException ex) {
            showError("Failed to save configuration", ex);
            setStatus("Failed to save configuration");
        }
    }
    
    /**
     * Load the configuration.
     */
    private void loadConfiguration() {
        try {
            setStatus("Loading configuration...");
            // The loaded manager replaces the field and the panel is given the same object, so
            // window and table share one instance; on IOException both keep the previous manager.
            environmentManager = configManager.loadConfiguration();
            environmentPanel.setEnvironmentManager(environmentManager);
            // Needed after setEnvironmentManager, which reloads only the table, so the summary
            // counts update as well.
            environmentPanel.refresh();
            setStatus(String.format("Configuration loaded (%d variables)", 
                                  environmentManager.getVariableCount()));
        } catch (IOException ex) {
            showError("Failed to load configuration", ex);
            setStatus("Failed to load configuration");
        }
    }
    
    /**
     * Handle window closing event - save configuration before exit.
     */
    private void onWindowClosing() {
        try {
            // Saving happens on every close; only a failed save asks the user.
            configManager.saveConfiguration(environmentManager);
        } catch (IOException ex) {
            int choice = JOptionPane.showConfirmDialog(this,
                "Failed to save configuration. Exit anyway?",
                "Save Error",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
            // Answering No or closing the prompt returns and leaves the window open.
            if (choice != JOptionPane.YES_OPTION) {
                return;
            }
        }
        
        // Ends the whole JVM, not just this frame.
        System.exit(0);
    }
    
    /**
     * Set the status message.
     */
    private void setStatus(String message) {
        statusLabel.setText(message);
        // Asks for a repaint so the new text is drawn.
        statusLabel.repaint();
    }
    
    /**
     * Show an error dialog.
     */
    private void showError(String message, Exception ex) {
        // With "Failed to save configuration" and an exception, the dialog shows that text, a
        // blank line, then "Error: " followed by the exception's message; a null exception shows
        // the message alone.
        String fullMessage = message;
        if (ex != null) {
            fullMessage += "\n\nError: " + ex.getMessage();
        }
        JOptionPane.showMessageDialog(this, fullMessage, "Error", JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Get the current environment manager.
     */
    public EnvironmentManager getEnvironmentManager() {
        // Reflects the latest load; an instance obtained before a reload is no longer the one the
        // window and table use.
        return environmentManager;
    }
    
    /**
     * Get the current terminal launcher.
     */
    public TerminalLauncher getTerminalLauncher() {
        return terminalLauncher;
    }
    
    /**
     * Get the environment panel.
     */
    public EnvironmentPanel getEnvironmentPanel() {
        return environmentPanel;
    }
    
    /**
     * Application entry point.
     */
    public static void main(String[] args) {
        // Set look and feel
        try {
            // Set before any component is created so every widget uses the system look and feel;
            // any failure leaves Swing's default in place.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            // Use default look and feel
        }
        
        // Create and show the main window
        SwingUtilities.invokeLater(() -> {
            // The window is built and shown on the event dispatch thread, as Swing components
            // require.
            MainWindow mainWindow = new MainWindow();
            mainWindow.setVisible(true);
        });
    }
}
