/*
 * Builds a Newick species tree from a file of binomial names and a gzipped lineage database. The
 * form collects two input files, two output files and two tree options. start checks all four
 * files, then copies them and both checkbox states into a new BuildTreeFromDualNames. It hands
 * that object's process to BackgroundTask.runJob together with the startButton, the status label
 * and the tree file. Each click builds a fresh builder, so nothing carries over between runs.
 */
package brasalor.GUIexcutors.BioSoftPipeWrapper;

import GUIbeans.BackgroundTask;
import GUIbeans.FileInputPanel;
import GUIbeans.FileOutputPanel;
import GUIbeans.FormPanel;

import brasalor.bioDoer.DualNameToNewickTree.BuildTreeFromDualNames;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Plant species tree from a list of binomial names: each name placed under its genus, family and
 * order by the database ({@link BuildTreeFromDualNames}); the Newick tree and the names it could
 * not place are written, and the tree is shown.
 */
public class PlantPhyloTreeRebuildGUIPanel extends JPanel {

    final FileInputPanel dualNamePanel = new FileInputPanel();
    final FileInputPanel dbPanel = new FileInputPanel();
    final FileOutputPanel treePanel = new FileOutputPanel();
    final FileOutputPanel unplacedPanel = new FileOutputPanel();
    /**
     * On by default; chains of nodes with a single child are collapsed unless the user clears the
     * box.
     */
    final JCheckBox rmIntermediaNodeBox = new JCheckBox("Remove intermediate nodes with one child", true);
    /**
     * Off by default, so nodes get no random labels unless the user asks.
     */
    final JCheckBox randomNodeLabelBox = new JCheckBox("Add random node labels", false);
    final JButton startButton = new JButton("Start");
    /**
     * Starts as one space, not an empty string, so the label keeps its height in the form before
     * any status is shown.
     */
    final JLabel statusLabel = new JLabel(" ");

    public PlantPhyloTreeRebuildGUIPanel() {
        super(new BorderLayout());
        FormPanel form = new FormPanel();
        form.addRow("Species names (one binomial per line):", dualNamePanel);
        form.addRow("Database (gzipped: level, child, parent):", dbPanel);
        form.addRow("Output tree (Newick):", treePanel);
        form.addRow("Output unplaced names:", unplacedPanel);
        form.addRow("", rmIntermediaNodeBox);
        form.addRow("", randomNodeLabelBox);
        form.addRow("", startButton);
        form.addRow("", statusLabel);
        add(form, BorderLayout.NORTH);
        startButton.addActionListener(e -> start());
    }

    private void start() {
        File names = dualNamePanel.fetchInputFile();
        File db = dbPanel.fetchInputFile();
        File tree = treePanel.fetchOutputFile();
        File unplaced = unplacedPanel.fetchOutputFile();
        // The two inputs must be existing regular files; the two outputs only need to be chosen,
        // since they are created by the run.
        if (names == null || !names.isFile() || db == null || !db.isFile() || tree == null || unplaced == null) {
            JOptionPane.showMessageDialog(this, "Please set the species names, the database and both output files.");
            return;
        }
        BuildTreeFromDualNames btfd = new BuildTreeFromDualNames();
        btfd.setInDualNameFile(names);
        btfd.setInDBFile(db);
        btfd.setOutNwkTreeFile(tree);
        btfd.setUnplaceDualNamesFile(unplaced);
        btfd.setRmIntermediaNode(rmIntermediaNodeBox.isSelected());
        btfd.setAddRandomNodeLabel(randomNodeLabelBox.isSelected());
        // The tree file is passed along with the job so runJob can refer to the main output once
        // process finishes.
        BackgroundTask.runJob(this, startButton, statusLabel, btfd::process, tree);
    }
}
