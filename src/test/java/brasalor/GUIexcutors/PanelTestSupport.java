package brasalor.GUIexcutors;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives the panels in tests: reads their private fields, runs code on the event thread and
 * answers the message and confirm dialogs they open.
 */
public final class PanelTestSupport {

    /** The port of the RPC service that the main window starts. */
    public static int rpcPort;

    private PanelTestSupport() {
    }

    /**
     * The main window, opened once for all tests (needs a display: run under Xvfb) in a fresh home
     * folder whose config has a non-numeric UI scale and the RPC service switched on.
     */
    public static synchronized TBtools mainWindow() throws Exception {
        if (!TBtools.hasInstance()) {
            Path home = Files.createTempDirectory("home");
            System.setProperty("user.home", home.toString());
            TBtools.config = null;
            try (ServerSocket s = new ServerSocket(0)) {
                rpcPort = s.getLocalPort();
            }
            Path configDir = Files.createDirectories(home.resolve(".TBtools"));
            Files.write(configDir.resolve("TBtools.config"), Arrays.asList("HomeDir:" + configDir, "uiScale:abc",
                    "rpcEnabled:true", "rpcPort:" + rpcPort, "rpcBindAddress:127.0.0.1"));
            TBtools.open();
        }
        return TBtools.getInstance();
    }

    /** The main window's menu items, breadth first. */
    public static List<JMenuItem> menuItems() throws Exception {
        TBtools frame = mainWindow();
        return onEdt(() -> {
            List<JMenuItem> items = new ArrayList<>();
            Queue<JMenu> menus = new LinkedList<>();
            for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
                if (frame.getJMenuBar().getMenu(i) != null) {
                    menus.add(frame.getJMenuBar().getMenu(i));
                }
            }
            while (!menus.isEmpty()) {
                for (Component c : menus.poll().getMenuComponents()) {
                    if (c instanceof JMenu) {
                        menus.add((JMenu) c);
                    } else if (c instanceof JMenuItem) {
                        items.add((JMenuItem) c);
                    }
                }
            }
            return items;
        });
    }

    /** The panel class a menu item opens, or null for items that open no panel by class name. */
    public static String panelClassOf(JMenuItem item) throws IllegalAccessException {
        for (ActionListener al : item.getActionListeners()) {
            for (Field f : al.getClass().getDeclaredFields()) {
                if (f.getName().equals("val$targetJPanelClassName")) {
                    f.setAccessible(true);
                    return (String) f.get(al);
                }
            }
        }
        return null;
    }

    /** Clicks the main window's menu item that opens this panel class and returns the new tab's panel. */
    @SuppressWarnings("unchecked")
    public static <T> T openFromMenu(String panelClass) throws Exception {
        TBtools frame = mainWindow();
        for (JMenuItem item : menuItems()) {
            if (panelClass.equals(panelClassOf(item))) {
                return create(() -> {
                    item.doClick();
                    return (T) frame.jtp.getSelectedComponent();
                });
            }
        }
        throw new AssertionError("No menu item opens " + panelClass);
    }

    /** Clicks the main window's menu item with this text later on the event thread, as its action may block in a modal dialog. */
    public static void clickMenuItem(String text) throws Exception {
        for (JMenuItem item : menuItems()) {
            if (text.equals(item.getText())) {
                SwingUtilities.invokeLater(item::doClick);
                return;
            }
        }
        throw new AssertionError("No menu item " + text);
    }

    /** Waits up to 30 s for a showing window that passes the test. */
    @SuppressWarnings("unchecked")
    public static <T extends Window> T waitForWindow(Predicate<Window> test) throws Exception {
        for (int i = 0; i < 600; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && test.test(w)) {
                    return (T) w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No such window");
    }

    /** The first component of this type below the container, depth first, or null. */
    public static <T> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) {
                return type.cast(k);
            }
            T t = k instanceof Container ? find((Container) k, type) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** The button with this text below the container. */
    public static AbstractButton button(Container c, String text) {
        for (AbstractButton b : buttons(c)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("No button " + text);
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Puts the path into the text field of a path chooser (GUIbeans.FileInputPanel,
     * FileOutputPanel or DirectorySelectPanel).
     */
    public static void setPath(Object chooser, Path p) throws Exception {
        JTextField f = field(chooser, "textField");
        onEdt(() -> {
            f.setText(p.toString());
            return null;
        });
    }

    /** Puts the path into the path chooser held in the panel's field of this name. */
    public static void setPath(Object panel, String chooser, Path p) throws Exception {
        setPath(field(panel, chooser), p);
    }

    public static <T> T onEdt(Callable<T> c) throws Exception {
        AtomicReference<T> r = new AtomicReference<>();
        AtomicReference<Exception> err = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                r.set(c.call());
            } catch (Exception e) {
                err.set(e);
            }
        });
        if (err.get() != null) {
            throw err.get();
        }
        return r.get();
    }

    /**
     * Creates the panel on the event thread while answering "No" to every dialog its constructor
     * opens (e.g. offers to download a database).
     */
    public static <T> T create(Callable<T> constructor) throws Exception {
        AtomicReference<T> r = new AtomicReference<>();
        AtomicReference<Exception> err = new AtomicReference<>();
        SwingUtilities.invokeLater(() -> {
            try {
                r.set(constructor.call());
            } catch (Exception e) {
                err.set(e);
            }
        });
        long end = System.currentTimeMillis() + 30000;
        while (r.get() == null && err.get() == null && System.currentTimeMillis() < end) {
            answerDialogs("No");
            Thread.sleep(50);
        }
        if (err.get() != null) {
            throw err.get();
        }
        // Dialogs opened later by background checks are answered too.
        for (int i = 0; i < 10; i++) {
            answerDialogs("No");
            Thread.sleep(50);
        }
        return r.get();
    }

    /**
     * Closes dialogs left from earlier runs, clicks the button on the event thread and waits for
     * the next message dialog, which it closes. Confirm dialogs are answered "No". Further message
     * dialogs are then closed until the button is enabled again, i.e. the run is over.
     *
     * @return the message of the first dialog
     */
    public static String clickAndWaitForMessage(AbstractButton button, long timeoutMs) throws Exception {
        for (JDialog d : dialogs()) {
            SwingUtilities.invokeAndWait(d::dispose);
        }
        SwingUtilities.invokeLater(button::doClick);
        String msg = waitForMessage(timeoutMs);
        long end = System.currentTimeMillis() + timeoutMs;
        while (!onEdt(button::isEnabled) && System.currentTimeMillis() < end) {
            closeMessagesFor(200);
        }
        return msg;
    }

    /**
     * Clicks a button whose action disables it while its job runs, answers "No" to every confirm
     * dialog and closes every message dialog until the button is enabled again.
     *
     * @return the messages shown
     */
    public static List<String> clickAndWaitUntilEnabled(AbstractButton button, long timeoutMs) throws Exception {
        SwingUtilities.invokeAndWait(button::doClick);
        List<String> messages = new ArrayList<>();
        long end = System.currentTimeMillis() + timeoutMs;
        while (!onEdt(button::isEnabled)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Still running after " + timeoutMs + " ms");
            }
            answerDialogs("No");
            messages.addAll(closeMessagesFor(100));
        }
        return messages;
    }

    public static String waitForMessage(long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            for (JDialog d : dialogs()) {
                JOptionPane pane = find(d, JOptionPane.class);
                if (pane != null && pane.getOptionType() == JOptionPane.DEFAULT_OPTION && pane.getOptions() == null) {
                    String msg = String.valueOf(pane.getMessage());
                    SwingUtilities.invokeAndWait(d::dispose);
                    return msg;
                }
            }
            answerDialogs("No");
            Thread.sleep(50);
        }
        throw new AssertionError("No message dialog within " + timeoutMs + " ms");
    }

    /**
     * Closes the message dialogs that come up within the time, e.g. a failure to open the output
     * folder on a machine without a desktop.
     */
    public static List<String> closeMessagesFor(long ms) throws Exception {
        List<String> messages = new ArrayList<>();
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                messages.add(waitForMessage(Math.max(1, end - System.currentTimeMillis())));
            } catch (AssertionError e) {
                break;
            }
        }
        return messages;
    }

    /** Presses the button with this text on every showing option dialog. */
    public static void answerDialogs(String buttonText) throws Exception {
        for (JDialog d : dialogs()) {
            JOptionPane pane = find(d, JOptionPane.class);
            if (pane == null || pane.getOptionType() == JOptionPane.DEFAULT_OPTION && pane.getOptions() == null) {
                continue;
            }
            for (AbstractButton b : buttons(d)) {
                if (buttonText.equals(b.getText())) {
                    SwingUtilities.invokeAndWait(b::doClick);
                }
            }
        }
    }

    private static List<JDialog> dialogs() {
        List<JDialog> list = new ArrayList<>();
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                list.add((JDialog) w);
            }
        }
        return list;
    }

    private static List<AbstractButton> buttons(Container c) {
        List<AbstractButton> list = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton) {
                list.add((AbstractButton) k);
            }
            if (k instanceof Container) {
                list.addAll(buttons((Container) k));
            }
        }
        return list;
    }

    /** The y of each SVG text whose whole text matches the label pattern, in drawing order. */
    public static List<Double> textYs(String svg, String label) {
        List<Double> ys = new ArrayList<>();
        Matcher m = Pattern.compile("<text x=\"[^\"]*\" y=\"([^\"]*)\"[^>]*>" + label + "<").matcher(svg);
        while (m.find()) {
            ys.add(Double.parseDouble(m.group(1)));
        }
        return ys;
    }
}
