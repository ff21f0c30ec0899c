package brasalor.GUIexcutors.GarteRoToolkit;

import GUIbeans.FileInputPanel;

import brasalor.bioDoer.GarteRoToolkit.Synteny.HighlightGeneStyle;
import brasalor.bioDoer.GarteRoToolkit.Synteny.MultipleSpeciesSyteny;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;

import gartero.OtherTools.JIGUtils;
import gartero.engine.JIGSubPanel;

/**
 * Multiple synteny plot: genomes as rows of chromosome bars joined at paired genes
 * ({@link MultipleSpeciesSyteny}), shown in a graph window with a save button.
 */
public class MutilpleSynenyVisualizationGUIPanel extends JPanel {

    final FileInputPanel chrLayoutPanel = new FileInputPanel();
    final FileInputPanel genePosPanel = new FileInputPanel();
    final FileInputPanel genePairPanel = new FileInputPanel();
    final FileInputPanel highlightGenePanel = new FileInputPanel();
    final FileInputPanel highlightRegionPanel = new FileInputPanel();
    final JSpinner widthSpinner = new JSpinner(new SpinnerNumberModel(1200, 100, 100000, 100));
    final JSpinner heightSpinner = new JSpinner(new SpinnerNumberModel(600, 100, 100000, 100));
    final JCheckBox showHighlightGeneBox = new JCheckBox("Mark highlighted genes", true);
    final JComboBox<HighlightGeneStyle> styleComboBox = new JComboBox<>(HighlightGeneStyle.values());
    final JButton startButton = new JButton("Start");

    public MutilpleSynenyVisualizationGUIPanel() {
        super(new BorderLayout());
        styleComboBox.setSelectedItem(HighlightGeneStyle.INLINE_BRACKET);
        JPanel form = new JPanel(new GridBagLayout());
        int y = 0;
        addRow(form, y++, "Chromosome layout (Genome: [r,g,b:] chr1 -chr2 ...):", chrLayoutPanel);
        addRow(form, y++, "Gene positions (chr gene start end [showChr showName]):", genePosPanel);
        addRow(form, y++, "Gene pairs (gene1 gene2 [r,g,b]):", genePairPanel);
        addRow(form, y++, "Highlight genes (optional; gene [r,g,b]):", highlightGenePanel);
        addRow(form, y++, "Highlight regions (optional; chr start end [r,g,b]):", highlightRegionPanel);
        addRow(form, y++, "Width:", widthSpinner);
        addRow(form, y++, "Height:", heightSpinner);
        addRow(form, y++, "Highlight gene style:", styleComboBox);
        addRow(form, y++, "", showHighlightGeneBox);
        addRow(form, y, "", startButton);
        add(form, BorderLayout.NORTH);
        startButton.addActionListener(e -> start());
    }

    private static void addRow(JPanel form, int y, String label, Component field) {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 8, 4, 8);
        c.gridy = y;
        c.anchor = GridBagConstraints.WEST;
        form.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = field instanceof JPanel ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        form.add(field, c);
    }

    private void start() {
        File chrLayout = chrLayoutPanel.fetchInputFile();
        File genePos = genePosPanel.fetchInputFile();
        File genePair = genePairPanel.fetchInputFile();
        if (chrLayout == null || !chrLayout.isFile() || genePos == null || !genePos.isFile() || genePair == null || !genePair.isFile()) {
            JOptionPane.showMessageDialog(this, "Please set the chromosome layout, gene position and gene pair files.");
            return;
        }
        MultipleSpeciesSyteny mss = new MultipleSpeciesSyteny();
        mss.setChrLayoutFile(chrLayout);
        mss.setInSimplifiedGff(genePos);
        mss.setGenePairInfoFile(genePair);
        mss.setHighlightGeneListFile(highlightGenePanel.fetchInputFile());
        mss.setHighlightRegionFile(highlightRegionPanel.fetchInputFile());
        mss.setTotalWidth((Integer) widthSpinner.getValue());
        mss.setTotalHeight((Integer) heightSpinner.getValue());
        mss.setShowHighlightGenePos(showHighlightGeneBox.isSelected());
        mss.setHighlightGeneStyle((HighlightGeneStyle) styleComboBox.getSelectedItem());
        startButton.setEnabled(false);
        new SwingWorker<JIGSubPanel, Void>() {
            @Override
            protected JIGSubPanel doInBackground() throws Exception {
                return mss.plot();
            }

            @Override
            protected void done() {
                startButton.setEnabled(true);
                try {
                    JIGUtils.quickShow(get());
                } catch (Exception ex) {
                    Logger.getLogger(MutilpleSynenyVisualizationGUIPanel.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(MutilpleSynenyVisualizationGUIPanel.this, "Error: " + ex.getMessage());
                }
            }
        }.execute();
    }
}
