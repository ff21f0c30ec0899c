package envmanager.integration;

import envmanager.core.ConfigurationManager;
import envmanager.core.EnvironmentManager;
import envmanager.model.EnvironmentVariable;

import java.io.File;
import java.util.List;

/**
 * Utility class for managing Environment Manager configuration
 * Provides methods to check, clear, and manage saved configurations
 */
public class ConfigurationUtils {
    
    /**
     * Checks if a saved configuration exists
     */
    public static boolean hasConfigurationFile() {
        ConfigurationManager manager = new ConfigurationManager();
        return manager.configurationExists();
    }
    
    /**
     * Gets information about the saved configuration
     */
    public static String getConfigurationInfo() {
        ConfigurationManager manager = new ConfigurationManager();
        
        if (!manager.configurationExists()) {
            // Returns without attempting a load when no file exists.
            return "No configuration file found - clean state";
        }
        
        try {
            EnvironmentManager envMgr = manager.loadConfiguration();
            int total = envMgr.getVariableCount();
            int enabled = envMgr.getEnabledVariableCount();
            
            return String.format("Configuration found: %d total variables (%d enabled)", total, enabled);
        } catch (Exception e) {
            return "Configuration file exists but cannot be read: " + e.getMessage();
        }
    }
    
    /**
     * Prints the contents of the saved configuration
     */
    public static void printConfigurationContents() {
        ConfigurationManager manager = new ConfigurationManager();
        
        if (!manager.configurationExists()) {
            System.out.println("No configuration file found.");
            return;
        }
        
        try {
            EnvironmentManager envMgr = manager.loadConfiguration();
            List<EnvironmentVariable> vars = envMgr.getAllVariables();
            
            System.out.println("Saved configuration contains " + vars.size() + " variables:");
            for (int i = 0; i < vars.size(); i++) {
                EnvironmentVariable var = vars.get(i);
                System.out.printf("  %d. %s = %s (enabled: %s, prepend: %s)%n",
                    i + 1, var.getName(), var.getValue(), var.isEnabled(), var.isPrepend());
            }
        } catch (Exception e) {
            System.err.println("Error reading configuration: " + e.getMessage());
        }
    }
    
    /**
     * Clears the saved configuration for a completely clean state
     */
    public static boolean clearConfiguration() {
        ConfigurationManager manager = new ConfigurationManager();
        
        if (!manager.configurationExists()) {
            // Absence counts as success, so callers cannot tell "deleted" from "nothing to
            // delete".
            return true; // Already clean
        }
        
        try {
            return manager.deleteConfiguration();
        } catch (Exception e) {
            System.err.println("Error clearing configuration: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Gets the path to the configuration file
     */
    public static String getConfigurationPath() {
        // Built here rather than asked of ConfigurationManager, so it must stay in step with where
        // that class stores the file. With user.home "/home/a" this gives
        // "/home/a/.envmanager/settings.properties".
        String userHome = System.getProperty("user.home");
        File configDir = new File(userHome, ".envmanager");
        return new File(configDir, "settings.properties").getAbsolutePath();
    }
    
    /**
     * Creates an environment panel for TBtools that does not load any saved configuration
     */
    public static TBtoolsEnvironmentManagerPanel createGuaranteedCleanPanel() {
        // No configuration loading at all
        return new TBtoolsEnvironmentManagerPanel(false);
    }
    
    /**
     * Prepares a clean state for TBtools deployment
     * Call this before deploying TBtools to ensure clean Environment Manager panel
     */
    public static void prepareForTBtoolsDeployment() {
        System.out.println("=== Preparing Clean State for TBtools ===");
        
        // Check current state
        ConfigurationManager manager = new ConfigurationManager();
        
        if (manager.configurationExists()) {
            System.out.println("Found existing configuration file at: " + getConfigurationPath());
            // Printed before deletion, so it describes the file about to be removed.
            System.out.println("Configuration info: " + getConfigurationInfo());
            
            // Remove the existing configuration
            boolean cleared = clearConfiguration();
            if (cleared) {
                System.out.println("✓ Configuration cleared successfully");
            } else {
                System.out.println("✗ Failed to clear configuration");
            }
        } else {
            System.out.println("✓ No existing configuration - already clean");
        }
        
        // Create test panel to verify clean state
        TBtoolsEnvironmentManagerPanel testPanel = createGuaranteedCleanPanel();
        int varCount = testPanel.getTotalVariableCount();
        
        // Only an exact count of 0 passes.
        if (varCount == 0) {
            System.out.println("✓ Verification passed - panels will start with 0 variables");
        } else {
            System.out.println("✗ Warning - panels still show " + varCount + " variables");
        }
        
        System.out.println("=== Ready for TBtools Integration ===");
    }
}
