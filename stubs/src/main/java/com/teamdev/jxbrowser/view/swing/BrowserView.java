// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.view.swing;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/** Shows the current address, with a button that hands it to the desktop browser. */
public final class BrowserView extends JPanel {

    private final Browser browser;
    private final JTextField addressField = new JTextField();

    /**
     * Unlike JxBrowser's BrowserView, which draws the loaded page, this stub draws none: it shows
     * only the address, refreshed after each load, and a button opening it in the desktop browser.
     */
    private BrowserView(Browser browser) {
        super(new BorderLayout());
        this.browser = browser;
        addressField.setEditable(false);
        addressField.setText(browser.url());
        JButton openButton = new JButton("Open in desktop browser");
        openButton.setEnabled(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
        openButton.addActionListener(e -> browse());
        JPanel addressBar = new JPanel(new BorderLayout());
        addressBar.add(addressField, BorderLayout.CENTER);
        addressBar.add(openButton, BorderLayout.EAST);
        add(addressBar, BorderLayout.NORTH);
        add(new JLabel("No embedded browser engine: open this page in the desktop browser.", SwingConstants.CENTER),
                BorderLayout.CENTER);
        browser.navigation().on(LoadFinished.class,
                event -> SwingUtilities.invokeLater(() -> addressField.setText(browser.url())));
    }

    public static BrowserView newInstance(Browser browser) {
        return new BrowserView(browser);
    }

    public Browser getBrowser() {
        return browser;
    }

    private void browse() {
        try {
            Desktop.getDesktop().browse(new URI(browser.url()));
        } catch (Exception ex) {
            Logger.getLogger(BrowserView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
