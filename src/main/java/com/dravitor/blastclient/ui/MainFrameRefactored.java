/*
 * Builds the Swing main window around a single BLAST panel that comes from
 * DraviTorBLASTPanelFactory and shows it in the centre of a BorderLayout with a menu bar and a
 * fixed status bar. One listener instance receives the panel's submit, complete, fail, status and
 * cancel callbacks; it logs every event, but only failures reach the user as a dialog, because
 * showStatusMessage ignores every non-error message type. The View menu swaps the centre panel for
 * a freshly built factory variant, reattaching the same listener each time, so blastPanel always
 * holds whichever panel is currently shown. main creates and shows the frame on the Swing event
 * thread.
 */
package com.dravitor.blastclient.ui;

import com.dravitor.blastclient.model.BlastResponse;
import com.dravitor.blastclient.ui.callback.BlastResultListener;
import com.dravitor.blastclient.ui.factory.DraviTorBLASTPanelFactory;
import com.dravitor.blastclient.util.LoggerUtil;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;

/**
    * Refactored Main Frame using the encapsulated DraviTorBLASTPanel
    */
public class MainFrameRefactored extends JFrame {
    private static final Log logger = LoggerUtil.getLogger(MainFrameRefactored.class);

    /**
     * Replaced on every View switch; getBlastPanel returns whichever panel is current at the time
     * of the call.
     */
    private DraviTorBLASTPanel blastPanel;

    // UI 回调接口实现
    private final BlastResultListener blastResultListener = new BlastResultListener() {

        @Override
        public void onBlastSubmitted(String jobId) {
            LoggerUtil.info(logger, "BLAST submitted with job ID: " + jobId);
            // The INFORMATION type means showStatusMessage shows nothing, so a submission is
            // visible only in the log.
            showStatusMessage("BLAST submitted successfully! Job ID: " + jobId, JOptionPane.INFORMATION_MESSAGE);
        }

        @Override
        public void onBlastCompleted(BlastResponse response) {
            LoggerUtil.info(logger, "BLAST completed successfully");
            showStatusMessage("BLAST completed! Status: " + response.getMessage(), JOptionPane.INFORMATION_MESSAGE);
        }

        @Override
        public void onBlastFailed(String jobId, String errorMessage, Exception exception) {
            LoggerUtil.error(logger, "BLAST failed: " + errorMessage, exception);
            // This is the only callback whose message reaches the user, because ERROR_MESSAGE is
            // the one type showStatusMessage displays.
            showStatusMessage("BLAST failed: " + errorMessage, JOptionPane.ERROR_MESSAGE);
        }

        @Override
        public void onBlastStatusUpdate(String jobId, String status, int progress) {
            // Progress updates are logged only and never passed to showStatusMessage.
            LoggerUtil.info(logger, "BLAST status update: " + status + " (" + progress + "%)");
        }

        @Override
        public void onBlastCancelled(String jobId) {
            LoggerUtil.info(logger, "BLAST cancelled: " + jobId);
            showStatusMessage("BLAST job cancelled", JOptionPane.WARNING_MESSAGE);
        }
    };

    /**
        * Constructor using encapsulated panel
        */
    public MainFrameRefactored() {
        super("DraviTorAPI - BLAST Client (Refactored)");
        // The setup steps must run in this order: setupLayout adds blastPanel to the frame, and
        // that field is only assigned in initializeComponents.
        LoggerUtil.info(logger, "Initializing Refactored MainFrame");

        // Initialize UI components
        initializeComponents();

        // Set up layout
        setupLayout();

        // Set up event handlers
        setupEventHandlers();

        LoggerUtil.info(logger, "Refactored MainFrame initialized successfully");
    }

    /**
        * Initialize UI components using factory
        */
    private void initializeComponents() {
        // If creating the panel fails, the error is logged and shown in a modal dialog; the
        // process exits with status 1 after the user dismisses it, so the frame is never laid out
        // with a null panel.
        try {
            // Create panel using factory
            blastPanel = DraviTorBLASTPanelFactory.createDefaultPanel();

            // Set up callback handler
            blastPanel.setBlastResultListener(blastResultListener);

            // Set frame properties
            setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            setSize(1000, 700);
            // Passing null centres the window on the screen; this must come after setSize because
            // centring uses the current size.
            setLocationRelativeTo(null);

        } catch (Exception e) {
            LoggerUtil.error(logger, "Failed to initialize components", e);
            JOptionPane.showMessageDialog(this,
                    "Failed to initialize BLAST panel: " + e.getMessage(),
                    "Initialization Error",
                    JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }

    /**
        * Set up the main layout
        */
    private void setupLayout() {
        // The panel goes in CENTER so that switchPanel can later replace it in the same slot while
        // the status bar stays in SOUTH.
        setLayout(new BorderLayout());

        // Add the encapsulated panel
        add(blastPanel, BorderLayout.CENTER);

        // Add menu bar
        setupMenuBar();

        // Add status bar
        add(createStatusBar(), BorderLayout.SOUTH);
    }

    /**
        * Set up menu bar
        */
    private void setupMenuBar() {
        JMenuBar menuBar = new JMenuBar();

        // File menu
        JMenu fileMenu = new JMenu("File");
        JMenuItem exitItem = new JMenuItem("Exit");
        // Ends the JVM with status 0, the same outcome as closing the window under EXIT_ON_CLOSE.
        exitItem.addActionListener(e -> System.exit(0));
        fileMenu.add(exitItem);

        // View menu with different panel configurations
        JMenu viewMenu = new JMenu("View");
        JMenuItem defaultViewItem = new JMenuItem("Default Layout");
        JMenuItem tbtoolsViewItem = new JMenuItem("TBtools Layout");
        JMenuItem minimalViewItem = new JMenuItem("Minimal Layout");
        JMenuItem fullFeaturedViewItem = new JMenuItem("Full Featured Layout");

        // Each click calls the factory again and hands the result to switchPanel, even if the
        // chosen layout is already showing.
        defaultViewItem.addActionListener(e -> switchToDefaultLayout());
        tbtoolsViewItem.addActionListener(e -> switchToTBtoolsLayout());
        minimalViewItem.addActionListener(e -> switchToMinimalLayout());
        fullFeaturedViewItem.addActionListener(e -> switchToFullFeaturedLayout());

        viewMenu.add(defaultViewItem);
        viewMenu.add(tbtoolsViewItem);
        viewMenu.add(minimalViewItem);
        viewMenu.add(fullFeaturedViewItem);

        // Help menu
        JMenu helpMenu = new JMenu("Help");
        JMenuItem aboutItem = new JMenuItem("About");
        aboutItem.addActionListener(e -> showAboutDialog());
        helpMenu.add(aboutItem);

        menuBar.add(fileMenu);
        menuBar.add(viewMenu);
        menuBar.add(helpMenu);

        setJMenuBar(menuBar);
    }

    /**
        * Create status bar
        */
    private JPanel createStatusBar() {
        // Both labels are local and no reference to them is kept, so nothing in this class changes
        // the status bar text after construction.
        JPanel statusBar = new JPanel(new BorderLayout());
        statusBar.setBorder(BorderFactory.createLoweredBevelBorder());

        JLabel statusLabel = new JLabel("Ready - Using Refactored DraviTorBLASTPanel");
        statusLabel.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));

        // Add some additional info
        JLabel infoLabel = new JLabel("All BLAST functionality encapsulated in single component");
        infoLabel.setHorizontalAlignment(JLabel.RIGHT);
        infoLabel.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));

        statusBar.add(statusLabel, BorderLayout.WEST);
        statusBar.add(infoLabel, BorderLayout.EAST);

        return statusBar;
    }

    /**
        * Set up event handlers
        */
    private void setupEventHandlers() {
        // The callback wiring happens in initializeComponents and switchPanel; this method only
        // writes a log line.
        LoggerUtil.info(logger, "Event handlers configured");
    }

    /**
        * Switch to default layout
        */
    private void switchToDefaultLayout() {
        switchPanel(DraviTorBLASTPanelFactory.createDefaultPanel(), "Default Layout");
    }

    /**
        * Switch to TBtools layout
        */
    private void switchToTBtoolsLayout() {
        switchPanel(DraviTorBLASTPanelFactory.createTBtoolsPanel(), "TBtools Layout");
    }

    /**
        * Switch to minimal layout
        */
    private void switchToMinimalLayout() {
        switchPanel(DraviTorBLASTPanelFactory.createMinimalPanel(), "Minimal Layout");
    }

    /**
        * Switch to full featured layout
        */
    private void switchToFullFeaturedLayout() {
        switchPanel(DraviTorBLASTPanelFactory.createFullFeaturedPanel(), "Full Featured Layout");
    }

    /**
        * Switch panel configuration
        */
    private void switchPanel(DraviTorBLASTPanel newPanel, String layoutName) {
        // Remove old panel
        remove(blastPanel);

        // Set up new panel
        newPanel.setBlastResultListener(blastResultListener);
        // The listener is attached before the new panel becomes current, so callbacks it raises
        // always reach this frame.
        blastPanel = newPanel;

        // Add new panel
        add(blastPanel, BorderLayout.CENTER);

        // Refresh UI
        revalidate();
        // Components added after the frame is visible are not laid out automatically; revalidate
        // recomputes the layout and repaint redraws the area of the removed panel.
        repaint();

        LoggerUtil.info(logger, "Switched to " + layoutName);
        // INFORMATION type, so the switch is only logged and no dialog appears.
        showStatusMessage("Switched to " + layoutName, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
        * Show status message using JOptionPane; only error messages are displayed
        */
    private void showStatusMessage(String message, int messageType) {
        // Every other message type is ignored here, so callers passing INFORMATION or WARNING get
        // no visible effect.
        if (messageType == JOptionPane.ERROR_MESSAGE) {
            JOptionPane.showMessageDialog(this, message, "Error", messageType);
        }
    }

    /**
        * Show about dialog
        */
    private void showAboutDialog() {
        // The closing delimiter sits on the last content line, so the text block's common
        // indentation is stripped and the dialog lines start flush left.
        String aboutText = """
                DraviTorAPI BLAST Client (Refactored)

                This version uses the new DraviTorBLASTPanel component
                which encapsulates all BLAST functionality in a single,
                reusable JPanel component.

                Features:
                • Modular, configurable UI components
                • Easy integration with TBtools
                • Simplified architecture with factory pattern
                • All original functionality preserved

                Author: Sample Developer (Refactored)""";

        JOptionPane.showMessageDialog(this, aboutText, "About", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
        * Get the encapsulated panel for external integration
        */
    public DraviTorBLASTPanel getBlastPanel() {
        // A reference taken before a View switch points to a panel that has been removed from the
        // frame.
        return blastPanel;
    }

    /**
        * Main entry point
        */
    public static void main(String[] args) {
        // The frame is built on the event dispatch thread; the look and feel is set first so the
        // new components pick it up, and if that fails only a warning is logged and the default
        // look stays.
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                Log log = LoggerUtil.getLogger(MainFrameRefactored.class);
                LoggerUtil.warn(log, "Could not set system look and feel: " + e.getMessage());
            }

            MainFrameRefactored frame = new MainFrameRefactored();
            frame.setVisible(true);

            Log log = LoggerUtil.getLogger(MainFrameRefactored.class);
            LoggerUtil.info(log, "Refactored MainFrame started successfully");
        });
    }
}
