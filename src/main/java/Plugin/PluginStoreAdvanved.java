/*
 * process builds a panel with a single-selection list of plugin folder names and four buttons.
 * refresh re-reads the subdirectories of curTBtools.pluginDir into the shared list model, at build
 * time, after an install or removal, and on Refresh. setCurTBtools must be called before process,
 * since process, refresh and every button use curTBtools. The folder name shown in the list is
 * passed unchanged to the main window's open and remove calls.
 */
package Plugin;

import brasalor.GUIexcutors.TBtools;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * The internal plugin store: the plugins installed in the plugin folder, with buttons to install
 * one from a .zip/.plugin/.jar file, to open the selected one and to remove it. All three act
 * through the main window.
 */
public class PluginStoreAdvanved {

    /**
     * Main window that performs install, open and remove; null until setCurTBtools.
     */
    private TBtools curTBtools;

    public void setCurTBtools(TBtools curTBtools) {
        this.curTBtools = curTBtools;
    }

    public JPanel process() throws IOException {
        DefaultListModel<String> model = new DefaultListModel<>();
        JList<String> pluginList = new JList<>(model);
        pluginList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        refresh(model);

        JButton installButton = new JButton("Install...");
        JButton openButton = new JButton("Open");
        JButton removeButton = new JButton("Remove");
        JButton refreshButton = new JButton("Refresh");
        installButton.addActionListener(e -> {
            JFileChooser jfc = new JFileChooser();
            // Cancelling the dialog leaves everything unchanged.
            if (jfc.showOpenDialog(curTBtools) == JFileChooser.APPROVE_OPTION) {
                try {
                    curTBtools.installPlugin(jfc.getSelectedFile());
                } catch (IOException ex) {
                    // A failed install is only logged, and the list is refreshed anyway.
                    Logger.getLogger(PluginStoreAdvanved.class.getName()).log(Level.SEVERE, null, ex);
                }
                refresh(model);
            }
        });
        openButton.addActionListener(e -> {
            // Open and Remove do nothing when no entry is selected.
            if (pluginList.getSelectedValue() != null) {
                curTBtools.openPluginDirectly(pluginList.getSelectedValue());
            }
        });
        removeButton.addActionListener(e -> {
            if (pluginList.getSelectedValue() != null) {
                curTBtools.removePlugin(pluginList.getSelectedValue());
                refresh(model);
            }
        });
        refreshButton.addActionListener(e -> refresh(model));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(installButton);
        buttons.add(openButton);
        buttons.add(removeButton);
        buttons.add(refreshButton);
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        panel.add(new JLabel("Installed plugins (" + curTBtools.pluginDir.getAbsolutePath() + ")"), BorderLayout.NORTH);
        panel.add(new JScrollPane(pluginList), BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    private void refresh(DefaultListModel<String> model) {
        model.clear();
        // Only directories are listed; listFiles returns null when the folder is missing or
        // unreadable, leaving the list empty.
        File[] dirs = curTBtools.pluginDir.listFiles(File::isDirectory);
        if (dirs != null) {
            // Sorted by path name, so the order is stable between refreshes.
            Arrays.sort(dirs);
            for (File dir : dirs) {
                model.addElement(dir.getName());
            }
        }
    }
}
