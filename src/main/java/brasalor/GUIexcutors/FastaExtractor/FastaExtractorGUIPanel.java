/*
 * Extracts the FASTA records named in a pasted ID list and writes them to the chosen output. It
 * then reports how many were found and which IDs were missed. The click handler checks the inputs
 * on the event thread and copies the ID text. It then starts a new thread, which writes the IDs to
 * a temporary file and runs AmazingFastaExtractorService on it. That thread sends results and
 * errors back to the event thread through SwingUtilities.invokeLater. The Start button stays
 * disabled from the click until the worker ends or the start fails.
 */
package brasalor.GUIexcutors.FastaExtractor;

import GUIbeans.FileAndPasteInputPanel;
import GUIbeans.FileAndPasteOutputPanel;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Extracts FASTA records by ID: a FASTA file or pasted records, one ID per line, and the output
 * file or text area. IDs are compared with the header up to its first white space.
 */
public class FastaExtractorGUIPanel extends JPanel {

    private final FileAndPasteInputPanel fastaPanel = new FileAndPasteInputPanel();
    private final JTextArea idTextArea = new JTextArea(8, 30);
    private final FileAndPasteOutputPanel outputPanel = new FileAndPasteOutputPanel();
    private final JButton startButton = new JButton("Start");

    public FastaExtractorGUIPanel() {
        super(new BorderLayout(8, 8));
        fastaPanel.setBorder(BorderFactory.createTitledBorder("Input FASTA"));
        JScrollPane idScroll = new JScrollPane(idTextArea);
        idScroll.setBorder(BorderFactory.createTitledBorder("IDs (one per line)"));
        outputPanel.setBorder(BorderFactory.createTitledBorder("Output"));
        JPanel center = new JPanel(new GridLayout(1, 3, 8, 8));
        center.add(fastaPanel);
        center.add(idScroll);
        center.add(outputPanel);
        add(center, BorderLayout.CENTER);
        add(startButton, BorderLayout.SOUTH);
        startButton.addActionListener(e -> extract());
    }

    /**
     * The started flag decides who re-enables the button. This method does it when it returns
     * early or throws before the thread starts; once the thread runs, the worker's finally block
     * does it.
     */
    private void extract() {
        startButton.setEnabled(false);
        boolean started = false;
        try {
            File inFasta = fastaPanel.fetchInputFile();
            File outFile = outputPanel.fetchOutputFile();
            if (inFasta == null || !inFasta.isFile() || outFile == null) {
                JOptionPane.showMessageDialog(this, "Please set the input FASTA and the output.");
                return;
            }
            // Read here on the event thread, where Swing components are meant to be touched; the
            // worker only uses this copied string.
            String ids = idTextArea.getText();
            new Thread(() -> {
                try {
                    // The service takes the IDs as a file. deleteOnExit still removes the
                    // temporary file if process throws before the explicit delete below.
                    File idList = File.createTempFile("TBtools", ".ids");
                    idList.deleteOnExit();
                    Files.write(idList.toPath(), ids.getBytes(StandardCharsets.UTF_8));
                    AmazingFastaExtractorService.ProcessResult r = new AmazingFastaExtractorService()
                            .process(inFasta, idList, outFile, new AmazingFastaExtractorOptions());
                    idList.delete();
                    // The output refresh and the dialog run on the event thread. The missed IDs
                    // are added only when getMissedCount is above zero. For example, 3 extracted
                    // and 1 missed gives "Extracted 3 sequence(s)." followed by a "Not found:"
                    // line with that ID.
                    SwingUtilities.invokeLater(() -> {
                        try {
                            outputPanel.updateOutput();
                            JOptionPane.showMessageDialog(this, "Extracted " + r.getExtractedCount() + " sequence(s)."
                                    + (r.getMissedCount() > 0 ? "\nNot found: " + String.join(", ", r.getMissedIds()) : ""));
                        } catch (Exception ex) {
                            JOptionPane.showMessageDialog(this, "Failed: " + ex.getMessage());
                        }
                    });
                } catch (Exception ex) {
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, "Failed: " + ex.getMessage()));
                } finally {
                    // Queued after the result or error runnable, so the button returns only after
                    // that message has been queued, whether the run succeeded or failed.
                    SwingUtilities.invokeLater(() -> startButton.setEnabled(true));
                }
            }).start();
            started = true;
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Failed: " + ex.getMessage());
        } finally {
            // Only when no worker was started, because a running worker re-enables the button
            // itself.
            if (!started) {
                startButton.setEnabled(true);
            }
        }
    }
}
