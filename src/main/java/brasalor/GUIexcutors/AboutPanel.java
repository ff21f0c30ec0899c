/*
 * Builds the first tab: a header in NORTH with the name, the version and the running Java version,
 * and two link buttons, and in CENTER a scrollable quick-access area. The constructor leaves quick
 * access empty. refreshQuickAccess fills it, rebuilding it from scratch on each call, and must be
 * called to show any buttons. Every button acts through mainFrame, the TBtools window passed in.
 */
package brasalor.GUIexcutors;

import brasalor.GUIexcutors.misc.WrapLayout;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The first tab of the main window: program name and version, links, and the quick-access
 * buttons for the fixed and the most used tools.
 */
public class AboutPanel extends JPanel {

    public TBtools mainFrame;
    /**
     * WrapLayout lets the buttons wrap into rows to the panel width inside the scroll pane.
     */
    private final JPanel quickAccessPanel = new JPanel(new WrapLayout(FlowLayout.LEFT, 6, 6));

    public AboutPanel(TBtools mainFrame) {
        this.mainFrame = mainFrame;
        setLayout(new BorderLayout(10, 10));
        setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        JPanel head = new JPanel();
        head.setLayout(new BoxLayout(head, BoxLayout.Y_AXIS));
        JLabel name = new JLabel("BrasaLor");
        name.setFont(name.getFont().deriveFont(Font.BOLD, 28f));
        head.add(name);
        head.add(new JLabel("Version " + TBtools.curVersionNo + "   (Java " + System.getProperty("java.version") + ")"));
        JPanel links = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 6));
        JButton supportButton = new JButton("Support site");
        // The page opens through the main window's BrowseLinks, with a tab title.
        supportButton.addActionListener(e -> this.mainFrame.BrowseLinks("https://www.supportsite.example/index", "Support"));
        JButton feedbackButton = new JButton("Send feedback");
        feedbackButton.addActionListener(e -> {
            try {
                // Opens the default mail client; a desktop without that support throws
                // UnsupportedOperationException, which is logged like the other failures.
                Desktop.getDesktop().mail(new URI("mailto:feedback@mail.example"));
            } catch (IOException | URISyntaxException | UnsupportedOperationException ex) {
                Logger.getLogger(AboutPanel.class.getName()).log(Level.WARNING, null, ex);
            }
        });
        links.add(supportButton);
        links.add(feedbackButton);
        // In the Y_AXIS BoxLayout, matching left alignment keeps the name and the link row flush
        // at the left edge.
        links.setAlignmentX(LEFT_ALIGNMENT);
        name.setAlignmentX(LEFT_ALIGNMENT);
        head.add(links);
        add(head, BorderLayout.NORTH);

        quickAccessPanel.setBorder(BorderFactory.createTitledBorder("Quick Access"));
        add(new JScrollPane(quickAccessPanel), BorderLayout.CENTER);
    }

    /**
     * Rebuilds the quick-access buttons: the fixed entries, merged with the most launched tools
     * (with their launch counts) when quick access is enabled in the config.
     */
    public void refreshQuickAccess() {
        quickAccessPanel.removeAll();
        boolean enabled = mainFrame.isQuickAccessEnabled();
        // When enabled, the most launched entries are used, otherwise the fixed ones.
        List<String> entries = enabled ? mainFrame.getFrequentQuickAccessEntries() : mainFrame.getFixedQuickAccessEntries();
        // Before any tool has been launched the frequent list is empty, so the fixed entries are
        // shown instead.
        if (enabled && entries.isEmpty()) {
            entries = mainFrame.getFixedQuickAccessEntries();
        }
        for (String entry : entries) {
            // A count above zero is added to the label, e.g. "Tool (3)"; the action still uses the
            // plain entry name.
            long count = mainFrame.getLaunchCountForDisplayName(entry);
            JButton button = new JButton(count > 0 ? entry + " (" + count + ")" : entry);
            button.addActionListener(e -> mainFrame.openToolByDisplayName(entry));
            quickAccessPanel.add(button);
        }
        if (enabled) {
            JButton clearButton = new JButton("Clear usage statistics");
            clearButton.addActionListener(e -> {
                try {
                    mainFrame.clearUsageStats();
                } catch (IOException ex) {
                    Logger.getLogger(AboutPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
                // Rebuilt even if clearing failed, so the labels match what was stored.
                refreshQuickAccess();
            });
            quickAccessPanel.add(clearButton);
        }
        // revalidate lays out the new buttons after removeAll, and repaint clears the ones
        // removed.
        quickAccessPanel.revalidate();
        quickAccessPanel.repaint();
    }

    /** Applies a downloaded program jar, as the main window's update does. */
    public void update(File newJar) throws IOException, InterruptedException, URISyntaxException {
        mainFrame.update(newJar);
    }
}
