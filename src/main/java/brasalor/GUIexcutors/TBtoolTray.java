/*
 * Puts an icon in the system tray when the platform supports it and uses it to control a given
 * main frame. A left click toggles the frame between minimized and shown, and a right click opens
 * a Swing menu with open, feedback and exit items. Single and double clicks are told apart by a
 * one-shot timer held in singleClickTimer, which a double click cancels. The menu is shown on a
 * 1x1 window moved near the cursor and hidden again whenever the menu closes. showTrayMessage uses
 * the tray balloon when the icon exists and otherwise falls back to a rounded HTML popup.
 */
package brasalor.GUIexcutors;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import sybeLia.GUItools.PopupNotice;

/**
 * A class to handle the tray of TBtools 
 */
public class TBtoolTray implements MouseListener{

    private Image icon;
    private TrayIcon trayIcon;
    private SystemTray systemTray;
    /** Swing-managed popup menu shown on right-click. */
    private JPopupMenu swingPopup;
    /** 1x1 JWindow used as the popup invoker. */
    private JWindow popupInvokerWindow;
    private javax.swing.JFrame frame;
    /**
     * Preferred height of each menu item; the width constant below is also used in mousePressed to
     * keep the menu from running off the right edge of the screen.
     */
    private static final int MENU_ITEM_HEIGHT = 44;
    private static final int MENU_ITEM_WIDTH = 200;
    /**
     * A fixed estimate, not a measured size, used to lift the menu above the cursor.
     */
    private static final int APPROX_MENU_HEIGHT = 140;
    /** Delay before treating first click as single (ms); if a second click arrives in this time, treat as double. */
    private static final int SINGLE_CLICK_DELAY_MS = 250;

    /**
     * Holds the timer of a pending single click, or null when none is pending.
     */
    private Timer singleClickTimer;

     
    /**
     * Constructor
     * @param frame the main frame
     */
    public TBtoolTray(javax.swing.JFrame frame) {
        
        this.frame = frame;

        String iconName = "TBtoolsLogo16x16.png";
        String aPath = "Icons/" + iconName;
        // The class loader resolves the path from the classpath root, not from this class's
        // package.
        java.net.URL imgURL = this.getClass().getClassLoader().getResource(aPath);
        icon = new ImageIcon(imgURL).getImage();

        // When the tray is unsupported, trayIcon stays null, hasTray returns false and no menu or
        // listener is built.
        if (SystemTray.isSupported()) {
            try {
                systemTray = SystemTray.getSystemTray();
                String description = "TBtools - Click or right-click to open";
                trayIcon = new TrayIcon(icon, description);
                systemTray.add(trayIcon);

                // Swing popup: larger font and padded items
                Font menuFont = new Font("Dialog", Font.PLAIN, 20);
                // The three items share the same font, preferred size and padding, and a separator
                // sets the exit item apart.
                swingPopup = new JPopupMenu();
                JMenuItem openItem = new JMenuItem("Open window");
                openItem.setFont(menuFont);
                openItem.setPreferredSize(new Dimension(MENU_ITEM_WIDTH, MENU_ITEM_HEIGHT));
                openItem.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 12, 8, 12));
                openItem.addActionListener((ActionEvent e) -> showMainWindow());
                swingPopup.add(openItem);
                JMenuItem feedbackItem = new JMenuItem("Send feedback");
                feedbackItem.setFont(menuFont);
                feedbackItem.setPreferredSize(new Dimension(MENU_ITEM_WIDTH, MENU_ITEM_HEIGHT));
                feedbackItem.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 12, 8, 12));
                feedbackItem.addActionListener((ActionEvent e) -> openMailToCJ());
                swingPopup.add(feedbackItem);
                swingPopup.addSeparator();
                JMenuItem exitItem = new JMenuItem("Exit program");
                exitItem.setFont(menuFont);
                exitItem.setPreferredSize(new Dimension(MENU_ITEM_WIDTH, MENU_ITEM_HEIGHT));
                exitItem.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 12, 8, 12));
                exitItem.addActionListener((ActionEvent e) -> {
                    // Exit goes through the frame's own exitApplication when the frame is a
                    // TBtools instance; for any other non-null frame it ends the JVM directly.
                    if (frame instanceof TBtools) {
                        ((TBtools) frame).exitApplication();
                    } else if (frame != null) {
                        System.exit(0);
                    }
                });
                swingPopup.add(exitItem);

                // 1x1 JWindow as the invoker the Swing popup is shown on.
                popupInvokerWindow = new JWindow();
                popupInvokerWindow.setSize(1, 1);

                swingPopup.addPopupMenuListener(new PopupMenuListener() {
                    @Override public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
                    // Hiding the invoker both when the menu closes and when it is cancelled stops
                    // the 1x1 window from staying on screen after the menu goes away.
                    @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                        popupInvokerWindow.setVisible(false);
                    }
                    @Override public void popupMenuCanceled(PopupMenuEvent e) {
                        popupInvokerWindow.setVisible(false);
                    }
                });

                // add a mouse listener
                trayIcon.addMouseListener(this);

            } catch (AWTException ex) {
                // systemTray.add is the only call here that throws AWTException, so on this path
                // the menu and the mouse listener are never built. Clearing trayIcon makes hasTray
                // false and sends showTrayMessage to the fallback popup.
                trayIcon = null;
                Logger.getLogger(TBtoolTray.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    /**
     * @return true if the system tray is supported and the tray icon was created
     */
    public boolean hasTray() {
        return trayIcon != null;
    }

    /**
     * Shows a notification: system tray if available, otherwise a rounded popup.
     * @param title message title
     * @param message message text
     * @param messageType type (e.g. INFO); if tray is null, type is not used
     */
    public void showTrayMessage(String title, String message, TrayIcon.MessageType messageType) {
        if (trayIcon != null) {
            trayIcon.displayMessage(title != null ? title : "TBtools",
                    message != null ? message : "",
                    messageType);
        } else {
            String t = title != null ? title : "TBtools";
            String m = message != null ? message : "";
            // Title and message are escaped before being wrapped in HTML, and newlines become br
            // tags only after escaping, so those tags survive; for example "a<b\nc" becomes
            // "a&lt;b<br/>c".
            String html = "<html><b>" + escapeHtml(t) + "</b><br/>" + escapeHtml(m).replace("\n", "<br/>") + "</html>";
            PopupNotice.showRoundedPopup(html, 8000);
        }
    }

    private static String escapeHtml(String s) {
        if (s == null) return "";
        // & is replaced first; otherwise the & in each entity made by the later replacements would
        // be escaped again, turning "<" into "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    
    
    @Override
    public void mouseClicked(MouseEvent e) {
        // Only the left button is handled here; the right button opens the menu in mousePressed.
        if (e.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        // The first click of a double click arrives with count 1 and starts the timer. The second
        // arrives with count 2, cancels it and toggles once. For clicks at 0 ms and 150 ms the
        // window therefore toggles once, not twice.
        if (e.getClickCount() >= 2) {
            cancelPendingSingleClick();
            toggleMainWindow();
            return;
        }
        if (e.getClickCount() == 1) {
            scheduleSingleClickToggle();
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        
    }

    @Override
    public void mouseExited(MouseEvent e) {
        
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON3 && swingPopup != null && popupInvokerWindow != null) {
            // Placement uses the pointer's screen position from MouseInfo and the bounds of the
            // default screen only.
            Point cursor = MouseInfo.getPointerInfo().getLocation();
            Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
            int x = cursor.x;
            // With a 1920x1080 screen at the origin and the cursor at (1900, 1060), y becomes 920,
            // and since 1900 + 200 > 1920, x becomes 1700, so the menu opens above and to the left
            // of the cursor.
            int y = cursor.y - APPROX_MENU_HEIGHT;
            if (cursor.x + MENU_ITEM_WIDTH > screen.x + screen.width) {
                x = cursor.x - MENU_ITEM_WIDTH;
            }
            // Near the top edge the menu is clamped to the screen; a cursor y of 50 gives 50 - 140
            // = -90, which becomes 0.
            if (y < screen.y) {
                y = screen.y;
            }
            final int showX = x;
            final int showY = y;
            // The invoker is moved and made visible before show is called, because a popup needs a
            // showing invoker to compute its screen position.
            SwingUtilities.invokeLater(() -> {
                popupInvokerWindow.setLocation(showX, showY);
                popupInvokerWindow.setVisible(true);
                swingPopup.show(popupInvokerWindow, 0, 0);
            });
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        
    }

    /** Start a short timer; if a second click arrives, cancel and handle as double-click instead. */
    private void scheduleSingleClickToggle() {
        // Cancels any earlier timer first, so at most one single-click toggle is pending at a
        // time.
        cancelPendingSingleClick();
        singleClickTimer = new Timer(SINGLE_CLICK_DELAY_MS, evt -> {
            // The Swing timer fires on the event thread; clearing the field afterwards marks that
            // no click is pending.
            toggleMainWindow();
            cancelPendingSingleClick();
        });
        // One-shot: without this the timer would keep toggling the window every 250 ms.
        singleClickTimer.setRepeats(false);
        singleClickTimer.start();
    }

    private void cancelPendingSingleClick() {
        if (singleClickTimer != null) {
            singleClickTimer.stop();
            singleClickTimer = null;
        }
    }

    /** If the main window is showing, minimize it; otherwise show it. */
    private void toggleMainWindow() {
        if (frame == null) return;
        int state = frame.getExtendedState();
        // The ICONIFIED bit is tested with a mask because the extended state can combine flags,
        // such as maximized together with iconified.
        boolean iconified = (state & javax.swing.JFrame.ICONIFIED) == javax.swing.JFrame.ICONIFIED;
        // A frame that is showing and not minimized is minimized; a hidden or minimized frame is
        // shown.
        if (frame.isShowing() && !iconified) {
            minimizeMainWindow();
        } else {
            showMainWindow();
        }
    }

    /** Show and bring main window to front. */
    private void showMainWindow() {
        if (frame == null) return;
        // The frame is made visible, restored to NORMAL (which also clears a maximized state), and
        // only then brought to the front and given focus.
        frame.setVisible(true);
        frame.setExtendedState(javax.swing.JFrame.NORMAL);
        frame.toFront();
        frame.requestFocus();
    }

    /** Minimize main window. */
    private void minimizeMainWindow() {
        if (frame == null) return;
        frame.setExtendedState(javax.swing.JFrame.ICONIFIED);
    }

    /** Open default mail client with the feedback address prefilled. Falls back to browser or message. */
    private void openMailToCJ() {
        // The same mailto URI goes first to the mail action and then to the browse action; each
        // failure is swallowed so the next option is tried.
        URI uri = URI.create("mailto:feedback@mail.example?subject=TBtools%20Feedback");
        boolean opened = false;
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            if (desktop.isSupported(Desktop.Action.MAIL)) {
                try {
                    desktop.mail(uri);
                    opened = true;
                } catch (Exception ignored) {}
            }
            if (!opened && desktop.isSupported(Desktop.Action.BROWSE)) {
                try {
                    desktop.browse(uri);
                    opened = true;
                } catch (Exception ignored) {}
            }
        }
        if (!opened) {
            // A null parent is used because the main frame may be hidden or minimized when this
            // runs from the tray menu.
            JOptionPane.showMessageDialog(null, "Cannot open mail client. Please send feedback to: feedback@mail.example");
        }
    }
    
    
}
