package GUIbeans;

import java.awt.BorderLayout;
import java.io.File;
import java.util.function.BiFunction;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A tool panel whose job reads an input file and writes an output file or folder: its form has
 * the input and output rows, the rows a subclass adds, the Start button and a status line.
 */
public class FileJobPanel extends JPanel {

    /** Work that writes the output and returns nothing. */
    public interface Job {
        void run() throws Exception;
    }

    protected final FormPanel form = new FormPanel();
    protected final FileInputPanel inPanel = new FileInputPanel();
    protected final PathFieldPanel outPanel;
    protected final JButton startButton = new JButton("Start");
    protected final JLabel statusLabel = new JLabel(" ");

    /** The input file row and the output row: a folder chooser when outFolder is set, else a file chooser. */
    public FileJobPanel(String inLabel, String outLabel, boolean outFolder) {
        super(new BorderLayout());
        outPanel = outFolder ? new DirectorySelectPanel() : new FileOutputPanel();
        form.addRow(inLabel, inPanel);
        form.addRow(outLabel, outPanel);
        add(form, BorderLayout.NORTH);
    }

    /**
     * Adds the Start button and the status line as the last rows. Start shows the message when the
     * input is not an existing file or the output is not set; else it makes the job from the two
     * paths (on the event thread, so it may read the form) and runs it with
     * {@link BackgroundTask#runJob}.
     */
    protected void addStart(String missing, BiFunction<File, File, Job> job) {
        form.addRow("", startButton);
        form.addRow("", statusLabel);
        startButton.addActionListener(e -> {
            File in = inPanel.fetchInputFile();
            File out = outPanel.fetchPath();
            if (in == null || !in.isFile() || out == null) {
                JOptionPane.showMessageDialog(this, missing);
                return;
            }
            BackgroundTask.runJob(this, startButton, statusLabel, job.apply(in, out), out);
        });
    }
}
