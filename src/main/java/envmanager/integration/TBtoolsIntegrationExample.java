package envmanager.integration;

import envmanager.core.TerminalLauncher;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Example demonstrating how to integrate the Environment Manager into TBtools.
 * This provides a complete working example showing the integration process.
 */
public class TBtoolsIntegrationExample {
    
    public static void main(String[] args) {
        // The GUI is created on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(() -> {
            createAndShowGUI();
        });
    }
    
    private static void createAndShowGUI() {
        try {
            // The look and feel is set before any component exists so all of them use it. On
            // failure, the trace is printed and the default look and feel stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        JFrame frame = new JFrame("TBtools - Environment Manager Integration Example");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(800, 600);
        // With a null argument, the frame is centred on screen; this comes after setSize so
        // centring uses the final size.
        frame.setLocationRelativeTo(null);
        
        // Example: TBtools main interface with tabbed panels
        JTabbedPane tabbedPane = new JTabbedPane();
        
        // Add placeholder TBtools panels
        tabbedPane.addTab("Sequence Analysis", createDummyPanel("Sequence Analysis Tools"));
        tabbedPane.addTab("Phylogenetics", createDummyPanel("Phylogenetic Analysis"));
        
        // Add the Environment Manager panel
        EnvironmentManagerPanel envPanel = new EnvironmentManagerPanel(true);
        tabbedPane.addTab("Environment Manager", envPanel);
        
        // Add more placeholder TBtools panels
        tabbedPane.addTab("Settings", createDummyPanel("TBtools Settings"));
        
        frame.add(tabbedPane);
        frame.setVisible(true);
        
        // Demonstrate API usage after a short delay
        demonstrateAPI(envPanel);
    }
    
    private static JPanel createDummyPanel(String title) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JLabel(title + " - Content would go here", SwingConstants.CENTER), 
                 BorderLayout.CENTER);
        panel.setBorder(BorderFactory.createTitledBorder(title));
        return panel;
    }
    
    private static void demonstrateAPI(EnvironmentManagerPanel envPanel) {
        // A Swing Timer runs its action on the event dispatch thread after 2000 ms, so the panel
        // can be changed directly there.
        Timer timer = new Timer(2000, e -> {
            // Add an example environment variable
            envPanel.addEnvironmentVariable("TBTOOLS_MODE", "ADVANCED", true, false);
            
            System.out.println("Added TBTOOLS_MODE variable programmatically");
            System.out.println("Current enabled variables: " + envPanel.getEnabledVariableCount());
            System.out.println("Has configuration: " + envPanel.hasConfiguration());
            
            ((Timer) e.getSource()).stop();
        });
        timer.start();
    }
    
    /**
     * Example of how to integrate into TBtools main window.
     * This shows the minimal code needed to add the environment manager to TBtools.
     */
    public static EnvironmentManagerPanel createEnvironmentManagerForTBtools() {
        // Create the panel with auto-loading enabled
        EnvironmentManagerPanel envPanel = new EnvironmentManagerPanel(true);
        
        // Optional: Set some useful default variables for TBtools
        envPanel.addEnvironmentVariable("TBTOOLS_HOME", System.getProperty("user.dir"), true, false);
        // user.dir is the JVM's working directory, and java.home is the runtime running this code.
        envPanel.addEnvironmentVariable("JAVA_HOME", System.getProperty("java.home"), true, false);
        
        // Optional: Configure terminal preference
        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            envPanel.setTerminalType(TerminalLauncher.TerminalType.POWERSHELL);
        }
        
        return envPanel;
    }
}
