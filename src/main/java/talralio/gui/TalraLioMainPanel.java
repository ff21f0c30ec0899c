/*
 * Swing panel over a folder-based genome hub. The path field drives refreshSpecies, which rebuilds
 * the species list from sub-folders; a new selection triggers refreshExperiments, which rebuilds
 * the table from that species' metadata JSON files. Adding a species writes its properties file
 * and re-scans; importing opens a dialog, then re-reads the table.
 */
package talralio.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import talralio.model.SpeciesInfo;

/**
 * Simple genome hub: every sub-folder of the hub folder is a species (name and version in its
 * species.properties); the table lists the expression experiments saved in the selected species'
 * expression folder, and "Import Expression Data" adds one through ExpressionImportDialog.
 */
public class TalraLioMainPanel extends JPanel {
    private static final String SPECIES_FILE = "species.properties";

    /**
     * Defaults to the .talralio folder in the user's home; hubDir re-reads the trimmed text on
     * each use, so a typed path takes effect at the next Refresh.
     */
    private final JTextField hubField = new JTextField(
        new File(System.getProperty("user.home"), ".talralio").getAbsolutePath(), 40);
    private final DefaultListModel<SpeciesInfo> speciesModel = new DefaultListModel<>();
    private final JList<SpeciesInfo> speciesList = new JList<>(speciesModel);
    /**
     * Read-only model; rows are only added by refreshExperiments after it clears the model.
     */
    private final DefaultTableModel experimentModel = new DefaultTableModel(
        new String[]{"Experiment ID", "Title", "Type", "Samples", "Matrices"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    public TalraLioMainPanel() {
        setLayout(new BorderLayout(5, 5));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("Hub folder:"));
        top.add(hubField);
        JButton chooseButton = new JButton("Choose...");
        chooseButton.addActionListener(e -> chooseHubFolder());
        top.add(chooseButton);
        JButton refreshButton = new JButton("Refresh");
        refreshButton.addActionListener(e -> refreshSpecies());
        top.add(refreshButton);
        add(top, BorderLayout.NORTH);

        speciesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Only the final selection event reloads, so dragging over the list doesn't re-read
        // folders for each item passed.
        speciesList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) refreshExperiments();
        });
        JScrollPane speciesScroll = new JScrollPane(speciesList);
        speciesScroll.setBorder(BorderFactory.createTitledBorder("Species"));
        speciesScroll.setPreferredSize(new Dimension(220, 400));
        JScrollPane experimentScroll = new JScrollPane(new JTable(experimentModel));
        experimentScroll.setBorder(BorderFactory.createTitledBorder("Expression experiments"));
        add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, speciesScroll, experimentScroll), BorderLayout.CENTER);

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton addSpeciesButton = new JButton("Add Species...");
        addSpeciesButton.addActionListener(e -> addSpecies());
        bottom.add(addSpeciesButton);
        JButton importButton = new JButton("Import Expression Data...");
        importButton.addActionListener(e -> importExpression());
        bottom.add(importButton);
        add(bottom, BorderLayout.SOUTH);

        // The first scan fills the list and, by selecting the first species, fills the table
        // through the selection listener.
        refreshSpecies();
    }

    private File hubDir() {
        return new File(hubField.getText().trim());
    }

    private void chooseHubFolder() {
        JFileChooser chooser = new JFileChooser(hubDir());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            hubField.setText(chooser.getSelectedFile().getAbsolutePath());
            refreshSpecies();
        }
    }

    private void refreshSpecies() {
        speciesModel.clear();
        // listFiles returns null when the path is not a readable directory, e.g. a mistyped hub
        // field, and the list then stays empty.
        File[] dirs = hubDir().listFiles(File::isDirectory);
        if (dirs == null) return;
        Arrays.sort(dirs);
        for (File dir : dirs) {
            Properties p = new Properties();
            File file = new File(dir, SPECIES_FILE);
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    p.load(in);
                } catch (IOException e) {
                    // unreadable: fall back to the folder name
                }
            }
            // When species.properties is absent as well, the defaults apply: the folder name as
            // name and an empty version.
            speciesModel.addElement(new SpeciesInfo(p.getProperty("name", dir.getName()),
                p.getProperty("version", ""), dir));
        }
        if (!speciesModel.isEmpty()) {
            speciesList.setSelectedIndex(0);
        }
    }

    private void refreshExperiments() {
        experimentModel.setRowCount(0);
        SpeciesInfo species = speciesList.getSelectedValue();
        // With no selection, files stays null and the method returns after clearing the table; a
        // missing expression folder does the same.
        File[] files = species == null ? null
            : species.getExpressionDir().listFiles((d, n) -> n.endsWith(".metadata.json"));
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
                JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                // Samples and Matrices show array lengths, 0 when the key is absent. JSON that
                // isn't an object, or a samples key that isn't an array, throws and ends in the
                // catch.
                experimentModel.addRow(new Object[]{text(o, "experimentId"), text(o, "title"),
                    text(o, "experimentType"), o.has("samples") ? o.getAsJsonArray("samples").size() : 0,
                    o.has("matrices") ? o.getAsJsonArray("matrices").size() : 0});
            } catch (Exception e) {
                // A failure still adds a row naming the file, so a bad metadata file shows up
                // instead of vanishing from the table.
                experimentModel.addRow(new Object[]{f.getName(), "(unreadable: " + e.getMessage() + ")", "", "", ""});
            }
        }
    }

    /**
     * An absent key and JSON null both give an empty cell; an object value makes getAsString
     * throw, which the caller turns into an unreadable row.
     */
    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private void addSpecies() {
        String name = JOptionPane.showInputDialog(this, "Species name:", "Add Species", JOptionPane.PLAIN_MESSAGE);
        // Cancel returns null, and a blank name also stops here before anything is written; a
        // cancelled version prompt only leaves the version empty.
        if (name == null || name.trim().isEmpty()) return;
        String version = JOptionPane.showInputDialog(this, "Genome version:", "Add Species", JOptionPane.PLAIN_MESSAGE);
        // Each run of characters other than letters, digits, dot, underscore and hyphen becomes
        // one underscore, e.g. "Oryza sativa / japonica" gives Oryza_sativa_japonica; the stored
        // name keeps the original text.
        File dir = new File(hubDir(), name.trim().replaceAll("[^A-Za-z0-9._-]+", "_"));
        Properties p = new Properties();
        p.setProperty("name", name.trim());
        p.setProperty("version", version == null ? "" : version.trim());
        // The result is ignored; if the folder can't be made, opening the properties file fails
        // and the error dialog reports it.
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, SPECIES_FILE))) {
            p.store(out, "species of the genome hub");
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Cannot create species folder:\n" + e.getMessage(),
                "Add Species", JOptionPane.ERROR_MESSAGE);
            return;
        }
        refreshSpecies();
    }

    private void importExpression() {
        SpeciesInfo species = speciesList.getSelectedValue();
        if (species == null) {
            JOptionPane.showMessageDialog(this, "Select a species first.", "Import", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The dialog is owned by this panel's window; the table is rebuilt from disk once
        // setVisible returns.
        new ExpressionImportDialog(SwingUtilities.getWindowAncestor(this), species).setVisible(true);
        refreshExperiments();
    }
}
