/*
 * Checks the main window and every menu item, with one shared window for the whole class. A Swing
 * timer disposes modal dialogs so that a click never stays blocked, and a handler on the TBtools
 * logger collects SEVERE records. Each item is clicked on the event thread. The test then compares
 * tabs, windows and collected records against snapshots taken before the click, and removes
 * whatever the click added before the next item. Failures are gathered and reported together at
 * the end.
 */
package brasalor.GUIexcutors;

import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Opens the main window (needs a display: run under Xvfb) in a fresh home folder whose config has
 * a non-numeric UI scale and the RPC service switched on, then walks the menus and clicks every
 * item. Modal dialogs (dependency report, file choosers, messages) are closed by a timer.
 */
class MainWindowTest {

    static TBtools frame;
    static Timer dismisser;
    /**
     * Written by publish on whatever thread logs and read by the menu test, so both lock the list;
     * each click looks only at records added after its snapshot.
     */
    static final List<LogRecord> severe = new ArrayList<>();
    static final Handler recorder = new Handler() {
        @Override
        public void publish(LogRecord r) {
            if (r.getLevel().intValue() >= Level.SEVERE.intValue()) {
                synchronized (severe) {
                    severe.add(r);
                }
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeAll
    static void openMainWindow() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Runs every 200 ms on the event thread; a modal dialog shown by a menu action would
            // otherwise keep invokeAndWait(item::doClick) from returning.
            dismisser = new Timer(200, e -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && ((JDialog) w).isModal() && w.isShowing()) {
                        w.dispose();
                    }
                }
            });
            dismisser.start();
        });
        Logger.getLogger(TBtools.class.getName()).addHandler(recorder);
        // The remote BLAST item's client asks a closed port of this machine, not its fixed server.
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("dravitor.blast.baseUrl", "http://127.0.0.1:" + s.getLocalPort() + "/api");
        }
        // Opened after the handler and the property are in place, so records logged while the
        // window starts are collected too.
        frame = PanelTestSupport.mainWindow();
    }

    @AfterAll
    static void close() throws Exception {
        System.clearProperty("dravitor.blast.baseUrl");
        // Everything but the main window is disposed; PanelTestSupport.mainWindow reuses that one
        // instance across test classes.
        SwingUtilities.invokeAndWait(() -> {
            dismisser.stop();
            for (Window w : Window.getWindows()) {
                if (w != frame) {
                    w.dispose();
                }
            }
        });
    }

    @Test
    void windowShowsWithAboutTabAndRpcService() throws Exception {
        assertTrue(frame.isShowing());
        assertTrue(frame.getTitle().endsWith(TBtools.curVersionNo));
        assertInstanceOf(AboutPanel.class, frame.jtp.getComponentAt(0));
        // The connection succeeds only if the RPC service listens on the port that
        // PanelTestSupport picked and wrote into the config.
        try (Socket s = new Socket("127.0.0.1", PanelTestSupport.rpcPort)) {
            assertTrue(s.isConnected());
        }
    }

    @Test
    void everyMenuItemWithItsTargetInTheTreeOpens() throws Exception {
        ResourceBundle rb = ResourceBundle.getBundle("biocjava/i18n/TBtools");
        // these two end this program or start a second one
        Set<String> skipped = Set.of(rb.getString("exitTBtoolsMenu"), rb.getString("setLanguage"));
        List<JMenuItem> items = PanelTestSupport.menuItems();
        // More than 150 items shows the breadth-first walk reached the submenus.
        assertTrue(items.size() > 150, "menu items: " + items.size());
        List<String> failures = new ArrayList<>();
        int opened = 0;
        for (JMenuItem item : items) {
            String label = item.getText();
            if (skipped.contains(label)) {
                continue;
            }
            String panelClass = PanelTestSupport.panelClassOf(item);
            // Items with no panel class count as in the tree; items whose class cannot be loaded
            // are still clicked, but neither a missing tab nor a SEVERE record counts against
            // them.
            boolean inTree = panelClass == null || isLoadable(panelClass);
            // Snapshots taken before the click, so the checks and the clean-up below touch only
            // what this item added.
            Set<Window> windowsBefore = new HashSet<>(Arrays.asList(Window.getWindows()));
            int tabsBefore = frame.jtp.getTabCount();
            int logsBefore = severe.size();
            try {
                SwingUtilities.invokeAndWait(item::doClick);
                // An empty task queued after the click, so work the click posted to the event
                // queue has run before the checks.
                SwingUtilities.invokeAndWait(() -> {
                });
            } catch (InvocationTargetException ex) {
                failures.add(label + ": " + ex.getCause());
            }
            if (panelClass != null && inTree) {
                // A panel item must add exactly one tab and leave it selected, with a panel of the
                // named class in it.
                if (frame.jtp.getTabCount() != tabsBefore + 1
                        || !frame.jtp.getSelectedComponent().getClass().getName().equals(panelClass)) {
                    failures.add(label + ": no tab for " + panelClass);
                } else {
                    opened++;
                }
            }
            synchronized (severe) {
                for (LogRecord r : severe.subList(logsBefore, severe.size())) {
                    if (inTree) {
                        failures.add(label + ": logged " + r.getThrown());
                    }
                }
            }
            // Removes the tabs past the earlier count and disposes the new windows, so the next
            // item starts from the same state.
            SwingUtilities.invokeAndWait(() -> {
                while (frame.jtp.getTabCount() > tabsBefore) {
                    frame.jtp.removeTabAt(frame.jtp.getTabCount() - 1);
                }
                for (Window w : Window.getWindows()) {
                    if (!windowsBefore.contains(w) && w != frame) {
                        w.dispose();
                    }
                }
            });
        }
        assertTrue(opened >= 16, "panels opened: " + opened);
        if (!failures.isEmpty()) {
            fail(String.join("\n", failures));
        }
    }

    private static boolean isLoadable(String className) {
        try {
            // With initialize false, static initializers do not run; a LinkageError such as
            // NoClassDefFoundError means the class cannot be linked and is treated as absent.
            Class.forName(className, false, MainWindowTest.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ex) {
            return false;
        }
    }
}
