package brasalor.GUIexcutors.BioSoftPipeWrapper;

import GUIbeans.BackgroundTask;
import GUIbeans.FileInputPanel;
import GUIbeans.FileOutputPanel;
import GUIbeans.FormPanel;

import java.awt.BorderLayout;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The form of a tool that reads one file and writes one output: the input and output rows, the
 * rows the tool adds for its options, then Start and the status line. Start runs the tool's job
 * off the event thread once both paths are set.
 */
abstract class FileToFileToolPanel extends JPanel {

    final FileInputPanel inPanel = new FileInputPanel();
    final FileOutputPanel outPanel = new FileOutputPanel();
    final JButton startButton = new JButton("Start");
    final JLabel statusLabel = new JLabel(" ");
    final FormPanel form = new FormPanel();

    FileToFileToolPanel(String inLabel, String outLabel) {
        super(new BorderLayout());
        form.addRow(inLabel, inPanel);
        form.addRow(outLabel, outPanel);
        add(form, BorderLayout.NORTH);
        startButton.addActionListener(e -> start());
    }

    /** Adds Start and the status line after the option rows. */
    void addStartRows() {
        form.addRow("", startButton);
        form.addRow("", statusLabel);
    }

    /** Reads the options (on the event thread) and returns the work that writes out from in. */
    abstract Callable<?> job(File in, File out);

    private void start() {
        File in = inPanel.fetchInputFile();
        File out = outPanel.fetchOutputFile();
        if (in == null || !in.isFile() || out == null) {
            JOptionPane.showMessageDialog(this, "Please set the input file and the output.");
            return;
        }
        BackgroundTask.run(this, startButton, statusLabel, job(in, out),
                done -> statusLabel.setText("Finished: " + out.getAbsolutePath()));
    }
}
