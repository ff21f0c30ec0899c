/*
 * Points user.home at a temporary folder so the panels read and write their settings there, and
 * restores it after each test. One test saves three variables and reads them back through a new
 * panel. One checks that the TBtools factory sees a saved variable, and one opens the main window
 * on a home that has no settings.
 */
package envmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import brasalor.GUIexcutors.PanelTestSupport;
import envmanager.gui.MainWindow;
import envmanager.integration.EnvironmentManagerFactory;
import envmanager.integration.EnvironmentManagerPanel;
import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import javax.swing.JLabel;
import javax.swing.JTable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The "ENV Launch" panel: variables saved to the settings file and shown again after loading; the
 * environment manager window on a fresh home.
 */
class EnvironmentManagerPanelTest {

    @TempDir
    Path home;

    /**
     * Read when the test instance is built, before any test changes the property.
     */
    private final String oldHome = System.getProperty("user.home");

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", oldHome);
    }

    @Test
    void savesAndLoadsVariables() {
        System.setProperty("user.home", home.toString());
        EnvironmentManagerPanel first = new EnvironmentManagerPanel(false);
        // As the checks below show, the third flag decides whether the variable enters the
        // environment, and the fourth makes PATH prepend its value to the inherited one.
        first.addEnvironmentVariable("TOOL_HOME", "/opt/tool", true, false);
        first.addEnvironmentVariable("PATH", "/opt/tool/bin", true, true);
        first.addEnvironmentVariable("OFF_VAR", "x", false, false);
        first.saveConfiguration();

        EnvironmentManagerPanel second = new EnvironmentManagerPanel();
        JTable table = PanelTestSupport.find(second, JTable.class);
        assertEquals(3, table.getRowCount());
        assertEquals("TOOL_HOME", table.getValueAt(0, 1));
        assertEquals(Boolean.TRUE, table.getValueAt(1, 3));
        Map<String, String> env = second.getCurrentEnvironment();
        // OFF_VAR was added disabled, so only two of the three rows reach the environment.
        assertEquals(2, env.size());
        assertEquals("/opt/tool", env.get("TOOL_HOME"));
        // The added part comes first and is joined to the process PATH with the platform's path
        // separator.
        assertEquals("/opt/tool/bin" + File.pathSeparator + System.getenv("PATH"), env.get("PATH"));
    }

    @Test
    void tbtoolsPanelLoadsTheSavedVariables() {
        System.setProperty("user.home", home.toString());
        // There is no saveConfiguration call here, so the later panels find TOOL_HOME only if
        // adding it also stored it.
        new EnvironmentManagerPanel(false).addEnvironmentVariable("TOOL_HOME", "/opt/tool", true, false);

        EnvironmentManagerPanel tbtools = EnvironmentManagerFactory.createForTBtools(home.toString());
        assertEquals("/opt/tool", tbtools.getCurrentEnvironment().get("TOOL_HOME"));
        assertEquals("/opt/tool", new EnvironmentManagerPanel().getCurrentEnvironment().get("TOOL_HOME"));
    }

    @Test
    void windowOpensWithEmptyConfigurationOnFreshHome() throws Exception {
        System.setProperty("user.home", home.toString());
        MainWindow window = PanelTestSupport.create(MainWindow::new);
        JLabel status = PanelTestSupport.field(window, "statusLabel");
        // A fresh home holds no settings, so the window reports zero variables.
        assertEquals("Configuration loaded (0 variables)", status.getText());
        window.dispose();
    }
}
