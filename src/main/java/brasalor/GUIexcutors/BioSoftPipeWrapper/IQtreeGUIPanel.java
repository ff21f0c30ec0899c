/*
 * Sets up a tree-building form: FileJobPanel supplies the input and output-prefix rows, and the
 * constructor adds option rows and registers job as the start action. When a run starts, job
 * copies every control's current value into a new QuickRunIQtree, so later edits don't change a
 * job already made. It returns a Job that calls build.
 */
package brasalor.GUIexcutors.BioSoftPipeWrapper;

import GUIbeans.FileJobPanel;

import brasalor.bioIO.BioSoftPipeServer.QuickRunIQtree;

import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Maximum-likelihood tree of an alignment with IQ-TREE ({@link QuickRunIQtree}, "iqtree" from the
 * bin folder next to the jar); the tree is written to &lt;prefix&gt;.treefile.
 */
public class IQtreeGUIPanel extends FileJobPanel {

    final JTextField modelField = new JTextField("Auto", 20);
    /**
     * Default 1000 replicates, range 1 to 1000000, step 100.
     */
    final JSpinner bootstrapSpinner = new JSpinner(new SpinnerNumberModel(1000, 1, 1000000, 100));
    final JCheckBox ultraFastBox = new JCheckBox("Ultrafast bootstrap", true);
    final JCheckBox freeRateBox = new JCheckBox("FreeRate heterogeneity (+R)", false);
    final JCheckBox ascertainmentBox = new JCheckBox("Ascertainment bias correction (+ASC)", false);
    /**
     * 0 is the automatic thread choice named in its row label.
     */
    final JSpinner threadSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 1024, 1));
    final JCheckBox redoBox = new JCheckBox("Redo (overwrite earlier results)", true);

    public IQtreeGUIPanel() {
        super("Input alignment:", "Output prefix:", false);
        form.addRow("Model (Auto: ModelFinder):", modelField);
        form.addRow("Bootstrap replicates:", bootstrapSpinner);
        form.addRow("", ultraFastBox);
        form.addRow("", freeRateBox);
        form.addRow("", ascertainmentBox);
        form.addRow("Threads (0: AUTO):", threadSpinner);
        form.addRow("", redoBox);
        addStart("Please set the input file and the output.", this::job);
    }

    private Job job(File in, File out) {
        QuickRunIQtree iqtree = new QuickRunIQtree();
        iqtree.setInFile(in);
        iqtree.setOutPrefix(out);
        iqtree.setModel(modelField.getText());
        // The spinner models have int bounds, so their values are Integer and the casts hold.
        iqtree.setBootStrapNum((Integer) bootstrapSpinner.getValue());
        iqtree.setUltraFastBS(ultraFastBox.isSelected());
        iqtree.setFreeRate(freeRateBox.isSelected());
        iqtree.setAscertainmentBias(ascertainmentBox.isSelected());
        iqtree.setNumberOfThread((Integer) threadSpinner.getValue());
        iqtree.setRedo(redoBox.isSelected());
        // build runs only when the returned Job is run, not when job is called.
        return () -> iqtree.build();
    }
}
