package brasalor.GUIexcutors.GarteRoToolkit;

import GUIbeans.BackgroundTask;
import GUIbeans.FileInputPanel;
import GUIbeans.FormPanel;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import cysavik.Ab1Reader;
import cysavik.SimpleSangerPeakVisualizer;

/**
 * Sanger trace view: each chosen .ab1 file (one file, or every .ab1 file of a folder) is drawn by
 * {@link SimpleSangerPeakVisualizer} in its own graph window, which also saves it as SVG in the
 * working folder.
 */
public class MultipleAb1ViewerGUIPanel extends JPanel {

    final FileInputPanel ab1Panel = new FileInputPanel();
    final JButton startButton = new JButton("Start");

    public MultipleAb1ViewerGUIPanel() {
        super(new BorderLayout());
        FormPanel form = new FormPanel();
        form.addRow("AB1 file, or folder of .ab1 files:", ab1Panel);
        form.addRow("", startButton);
        add(form, BorderLayout.NORTH);
        startButton.addActionListener(e -> start());
    }

    private void start() {
        File in = ab1Panel.fetchInputFile();
        File[] files = in == null ? null : in.isDirectory() ? in.listFiles((d, n) -> n.toLowerCase().endsWith(".ab1")) : new File[]{in};
        if (files == null || files.length == 0 || !files[0].isFile()) {
            JOptionPane.showMessageDialog(this, "Please set an .ab1 file or a folder of .ab1 files.");
            return;
        }
        Arrays.sort(files);
        BackgroundTask.run(this, startButton, null, () -> {
            for (File ab1 : files) {
                new SimpleSangerPeakVisualizer(Ab1Reader.readAb1File(ab1)).generateVisualization();
            }
            return null;
        }, done -> { });
    }
}
