/*
 * Computes MD5 digests for one file or for every file directly inside a folder and lists them as
 * text. start checks that the path exists. It then passes BackgroundTask a supplier that builds
 * one "digest, two spaces, name" line per file, and the finished text goes to resultArea.setText.
 */
package brasalor.GUIexcutors.BioSoftPipeWrapper;

import GUIbeans.BackgroundTask;
import GUIbeans.FileInputPanel;
import GUIbeans.FormPanel;

import brasalor.bioDoer.FileUtils.FileMD5Sum;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * MD5 of a file, or of each file in a folder ({@link FileMD5Sum}), shown as "md5  name" lines as
 * md5sum writes them.
 */
public class md5sumGUIPanel extends JPanel {

    final FileInputPanel inPanel = new FileInputPanel();
    final JButton startButton = new JButton("Start");
    final JTextArea resultArea = new JTextArea(15, 60);

    public md5sumGUIPanel() {
        super(new BorderLayout());
        FormPanel form = new FormPanel();
        form.addRow("File or folder:", inPanel);
        form.addRow("", startButton);
        add(form, BorderLayout.NORTH);
        add(new JScrollPane(resultArea));
        startButton.addActionListener(e -> start());
    }

    private void start() {
        File in = inPanel.fetchInputFile();
        if (in == null || !in.exists()) {
            JOptionPane.showMessageDialog(this, "Please set a file or folder.");
            return;
        }
        BackgroundTask.run(this, startButton, null, () -> {
            // The isFile filter skips subfolders, so a folder is read one level deep; a single
            // file becomes a one-element array.
            File[] files = in.isDirectory() ? in.listFiles(File::isFile) : new File[]{in};
            // File sorts by path, so the listing comes out in a repeatable order rather than the
            // order the file system returns.
            Arrays.sort(files);
            StringBuilder sb = new StringBuilder();
            for (File f : files) {
                // Two spaces between digest and name match the layout md5sum prints, so the text
                // can be compared with its output.
                sb.append(FileMD5Sum.digest(f)).append("  ").append(f.getName()).append('\n');
            }
            return sb.toString();
        }, resultArea::setText);
    }
}
