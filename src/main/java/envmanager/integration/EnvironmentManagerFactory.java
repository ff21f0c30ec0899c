package envmanager.integration;

import envmanager.core.TerminalLauncher;

import java.awt.Dimension;
import java.io.File;

/**
 * Factory class for creating Environment Manager panels with different configurations
 */
public class EnvironmentManagerFactory {
    
    /**
     * Creates a standard Environment Manager panel with configuration auto-loading enabled
     * Use for general purpose applications
     */
    public static EnvironmentManagerPanel createStandard() {
        return new EnvironmentManagerPanel(true);
    }
    
    /**
     * Creates an Environment Manager panel specifically configured for TBtools
     * This is the recommended method for TBtools integration
     */
    public static EnvironmentManagerPanel createForTBtools(String tbtoolsHome) {
        // Loading is off here so the TBtools variables are added first and the saved configuration
        // is read afterwards. When a file exists, no variables are added (each one would be saved
        // over it at once) and loadSavedConfiguration replaces the panel's EnvironmentManager
        // with the loaded one.
        EnvironmentManagerPanel panel = new EnvironmentManagerPanel(false); // Don't auto-load initially
        
        // Set up TBtools-specific configuration
        setupTBtoolsEnvironment(panel, tbtoolsHome);
        
        // Load configuration after setup
        panel.loadSavedConfiguration();
        
        return panel;
    }
    
    /**
     * Creates a clean Environment Manager panel for TBtools with NO automatic variables
     * All variables will be loaded from the saved configuration file (settings.properties)
     */
    public static TBtoolsEnvironmentManagerPanel createCleanForTBtools() {
        // Loading on, so content comes from settings.properties, or from the panel's defaults when
        // no file exists.
        return new TBtoolsEnvironmentManagerPanel(true); // Enable config loading, variables from settings.properties
    }
    
    /**
     * Creates a completely empty Environment Manager panel for TBtools
     * Use this if you want to guarantee no saved configuration is loaded
     */
    public static TBtoolsEnvironmentManagerPanel createEmptyForTBtools() {
        // Loading off, so no saved configuration is read at construction.
        return new TBtoolsEnvironmentManagerPanel(false); // Don't load any configuration
    }
    
    /**
     * Creates a compact Environment Manager panel suitable for smaller spaces
     */
    public static EnvironmentManagerPanel createCompact() {
        return new EnvironmentManagerPanel(true);
    }
    
    /**
     * Creates a panel with a specific terminal type
     */
    public static EnvironmentManagerPanel createWithTerminal(TerminalLauncher.TerminalType terminalType) {
        EnvironmentManagerPanel panel = new EnvironmentManagerPanel(true);
        // Applied after construction and overrides the launcher's initial selection.
        panel.setTerminalType(terminalType);
        return panel;
    }
    
    /**
     * Sets up environment variables specifically for TBtools
     */
    private static void setupTBtoolsEnvironment(EnvironmentManagerPanel panel, String tbtoolsHome) {
        // Use provided path or detect current directory
        if (tbtoolsHome == null || tbtoolsHome.trim().isEmpty()) {
            // Null or blank input, e.g. "  ", falls back to the JVM working directory.
            tbtoolsHome = System.getProperty("user.dir");
        }
        
        // Adding a variable saves the configuration at once, so a saved one is left alone here
        // for loadSavedConfiguration to read.
        if (!panel.hasConfiguration()) {
            // TBtools environment variables
            panel.addEnvironmentVariable("TBTOOLS_HOME", tbtoolsHome, true, false);
        
            // Java home integration
            String javaHome = System.getProperty("java.home");
            // java.home is the installation directory of the runtime running this code.
            if (javaHome != null) {
                panel.addEnvironmentVariable("JAVA_HOME", javaHome, true, false);
            }
        
            // PATH integration (prepend TBtools bin directory)
            File binDir = new File(tbtoolsHome, "bin");
            // The bin entry is added, enabled and prepended, only when that directory exists.
            if (binDir.exists() && binDir.isDirectory()) {
                panel.addEnvironmentVariable("PATH", binDir.getAbsolutePath(), true, true);
            }
        
            // Add common tool directories that exist, disabled by default
            addToolPathIfExists(panel, "C:\\Program Files\\TBtools\\bin");
            addToolPathIfExists(panel, "/usr/local/bin");
            addToolPathIfExists(panel, "/opt/homebrew/bin");
        }
        
        // Terminal preference based on OS
        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            panel.setTerminalType(TerminalLauncher.TerminalType.POWERSHELL);
        } else {
            panel.setTerminalType(TerminalLauncher.TerminalType.DEFAULT);
        }
    }
    
    /**
     * Helper method to add PATH variable if directory exists
     */
    private static void addToolPathIfExists(EnvironmentManagerPanel panel, String path) {
        File dir = new File(path);
        if (dir.exists() && dir.isDirectory()) {
            panel.addEnvironmentVariable("PATH", path, false, true);
        }
    }
    
    /**
     * Creates a panel with specific size recommendations
     */
    public static EnvironmentManagerPanel createWithSize(int width, int height) {
        EnvironmentManagerPanel panel = new EnvironmentManagerPanel(true);
        panel.setPreferredSize(new java.awt.Dimension(width, height));
        return panel;
    }
    
    /**
     * Predefined size configurations for different use cases
     */
    public static class RecommendedSizes {
        /**
         * These are not applied automatically. Pass one to createWithSize, e.g.
         * createWithSize(COMPACT.width, COMPACT.height).
         */
        public static final java.awt.Dimension FULL_TAB = new java.awt.Dimension(800, 600);
        public static final java.awt.Dimension SIDE_PANEL = new java.awt.Dimension(300, 400);
        public static final java.awt.Dimension BOTTOM_PANEL = new java.awt.Dimension(600, 200);
        public static final java.awt.Dimension COMPACT = new java.awt.Dimension(400, 300);
    }
}
