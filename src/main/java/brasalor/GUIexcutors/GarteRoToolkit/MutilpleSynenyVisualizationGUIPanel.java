/*
 * Collects three required files, two optional highlight files and the drawing options. The
 * required files are the chromosome layout, the gene positions and the gene pairs. These are all
 * set on a MultipleSpeciesSyteny, which is plotted through BackgroundTask.run, and the returned
 * graph goes to JIGUtils.quickShow. Every value is read from the components on the event thread
 * before the task starts, so the plot step only uses the configured object. The width and height
 * come from integer spinners with a floor of 100.
 */
package brasalor.GUIexcutors.GarteRoToolkit;

import GUIbeans.BackgroundTask;
import GUIbeans.FileInputPanel;
import GUIbeans.FormPanel;

import brasalor.bioDoer.GarteRoToolkit.Synteny.HighlightGeneStyle;
import brasalor.bioDoer.GarteRoToolkit.Synteny.MultipleSpeciesSyteny;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import gartero.OtherTools.JIGUtils;

/**
 * Multiple synteny plot: genomes as rows of chromosome bars joined at paired genes
 * ({@link MultipleSpeciesSyteny}), shown in a graph window with a save button.
 */
public class MutilpleSynenyVisualizationGUIPanel extends JPanel {

    final FileInputPanel chrLayoutPanel = new FileInputPanel();
    final FileInputPanel genePosPanel = new FileInputPanel();
    final FileInputPanel genePairPanel = new FileInputPanel();
    /**
     * Optional, like highlightRegionPanel. Its file is passed on as the panel returns it, even
     * when no file is set.
     */
    final FileInputPanel highlightGenePanel = new FileInputPanel();
    final FileInputPanel highlightRegionPanel = new FileInputPanel();
    final JSpinner widthSpinner = new JSpinner(new SpinnerNumberModel(1200, 100, 100000, 100));
    final JSpinner heightSpinner = new JSpinner(new SpinnerNumberModel(600, 100, 100000, 100));
    final JCheckBox showHighlightGeneBox = new JCheckBox("Mark highlighted genes", true);
    /**
     * Lists every HighlightGeneStyle constant; the constructor preselects INLINE_BRACKET.
     */
    final JComboBox<HighlightGeneStyle> styleComboBox = new JComboBox<>(HighlightGeneStyle.values());
    final JButton startButton = new JButton("Start");

    public MutilpleSynenyVisualizationGUIPanel() {
        super(new BorderLayout());
        styleComboBox.setSelectedItem(HighlightGeneStyle.INLINE_BRACKET);
        FormPanel form = new FormPanel();
        form.addRow("Chromosome layout (Genome: [r,g,b:] chr1 -chr2 ...):", chrLayoutPanel);
        form.addRow("Gene positions (chr gene start end [showChr showName]):", genePosPanel);
        form.addRow("Gene pairs (gene1 gene2 [r,g,b]):", genePairPanel);
        form.addRow("Highlight genes (optional; gene [r,g,b]):", highlightGenePanel);
        form.addRow("Highlight regions (optional; chr start end [r,g,b]):", highlightRegionPanel);
        form.addRow("Width:", widthSpinner);
        form.addRow("Height:", heightSpinner);
        form.addRow("Highlight gene style:", styleComboBox);
        form.addRow("", showHighlightGeneBox);
        form.addRow("", startButton);
        add(form, BorderLayout.NORTH);
        startButton.addActionListener(e -> start());
    }

    /**
     * All three required files are checked together, and one shared message is shown if any is
     * unset or not a regular file. The message does not say which file failed.
     */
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
        // The optional files are set without a null or existence check.
        mss.setHighlightGeneListFile(highlightGenePanel.fetchInputFile());
        mss.setHighlightRegionFile(highlightRegionPanel.fetchInputFile());
        // The casts match the Integer values that the int-based spinner models hold.
        mss.setTotalWidth((Integer) widthSpinner.getValue());
        mss.setTotalHeight((Integer) heightSpinner.getValue());
        mss.setShowHighlightGenePos(showHighlightGeneBox.isSelected());
        mss.setHighlightGeneStyle((HighlightGeneStyle) styleComboBox.getSelectedItem());
        // The plot call runs inside the task, and its result is handed to quickShow.
        BackgroundTask.run(this, startButton, null, mss::plot, graph -> JIGUtils.quickShow(graph));
    }
}
