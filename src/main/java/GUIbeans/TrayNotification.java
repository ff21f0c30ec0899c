/*
 * Shows a notice as a tray balloon from a temporary blank icon, falling back to a rounded popup
 * when there is no tray or adding or showing the icon fails.
 */
package GUIbeans;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;

import javax.swing.Timer;

import sybeLia.GUItools.PopupNotice;

/**
 * A desktop notice: a tray message where the system has a tray, else a popup notice.
 */
public class TrayNotification {

    public static void displayTray(String title, String message) {
        try {
            if (SystemTray.isSupported()) {
                TrayIcon icon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), title);
                icon.setImageAutoSize(true);
                SystemTray.getSystemTray().add(icon);
                icon.displayMessage(title, message, TrayIcon.MessageType.INFO);
                // A one-shot timer removes the icon after ten seconds, so each notice does not
                // leave a blank icon in the tray.
                Timer remover = new Timer(10000, e -> SystemTray.getSystemTray().remove(icon));
                remover.setRepeats(false);
                remover.start();
                return;
            }
        } catch (Exception ex) {
            System.err.println("Tray message failed: " + ex);
        }
        PopupNotice.showRoundedPopup("<html><b>" + title + "</b><br/>" + message + "</html>", 8000);
    }
}
