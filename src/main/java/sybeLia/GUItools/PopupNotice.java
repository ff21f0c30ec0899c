/*
 * Shows a short-lived notice window. The window is built and shown on the Swing event thread, and
 * a one-shot timer disposes it after the given delay.
 */
package sybeLia.GUItools;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A rounded notice near the lower right corner of the screen that closes itself.
 */
public class PopupNotice {

    public static void showRoundedPopup(String html, int millis) {
        SwingUtilities.invokeLater(() -> {
            JWindow window = new JWindow();
            JLabel label = new JLabel(html);
            label.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));
            label.setOpaque(true);
            label.setBackground(new Color(255, 255, 225));
            window.add(label);
            window.pack();
            // Set after pack so the rounded outline matches the packed size; the corners use a
            // 20-pixel arc.
            window.setShape(new RoundRectangle2D.Double(0, 0, window.getWidth(), window.getHeight(), 20, 20));
            Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            // Maximum window bounds leave out taskbars, so the notice sits 20 pixels inside the
            // usable lower-right corner; e.g. a 1920x1040 area and a 200x60 window give (1700,
            // 960).
            window.setLocation(screen.x + screen.width - window.getWidth() - 20, screen.y + screen.height - window.getHeight() - 20);
            window.setAlwaysOnTop(true);
            window.setVisible(true);
            Timer timer = new Timer(millis, e -> window.dispose());
            timer.setRepeats(false);
            timer.start();
        });
    }
}
