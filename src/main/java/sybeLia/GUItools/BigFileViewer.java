/*
 * Lets the user pick a file and browse it in a window one block at a time through a
 * FileBlockReader. The reader is opened once. It supplies the first block and the block for each
 * spinner change, and stays open until the window is disposed. If the first read fails, the reader
 * is closed and the error is rethrown.
 */
package sybeLia.GUItools;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;

import brasalor.GUIexcutors.BioFileViewer.Editor.FileBlockReader;

/**
 * Previews a file of any size one block at a time, so only the shown block is read.
 */
public class BigFileViewer {

    /**
     * Asks for a file and opens a window showing its first block; the spinner picks the block.
     */
    public void start() throws IOException {
        JFileChooser jfc = new JFileChooser();
        if (jfc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File inFile = jfc.getSelectedFile();
        FileBlockReader reader = new FileBlockReader(inFile);
        String firstBlock;
        try {
            // A file with no blocks shows an empty area instead of asking for block 0.
            firstBlock = reader.getBlockCount() > 0 ? reader.readBlock(0) : "";
        } catch (IOException ex) {
            // No window owns the reader yet, so it is closed here; a failure to close is attached
            // to the read error instead of replacing it.
            try {
                reader.close();
            } catch (IOException closeEx) {
                ex.addSuppressed(closeEx);
            }
            throw ex;
        }
        JTextArea textArea = new JTextArea(firstBlock);
        textArea.setEditable(false);
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        // The spinner counts from 1, and its maximum is kept at 1 or more so the minimum never
        // exceeds it when there are no blocks.
        JSpinner blockSpinner = new JSpinner(new SpinnerNumberModel(1, 1, Math.max(1, reader.getBlockCount()), 1));
        blockSpinner.addChangeListener(e -> {
            try {
                // Turns the 1-based spinner value into the reader's 0-based index; for example,
                // block 3 on screen reads index 2.
                textArea.setText(reader.readBlock((Integer) blockSpinner.getValue() - 1));
                textArea.setCaretPosition(0);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(textArea, ex.getMessage());
            }
        });
        JFrame frame = new JFrame(inFile.getName() + " (" + reader.getBlockCount() + " blocks)");
        JPanel north = new JPanel();
        north.add(new JLabel("Block:"));
        north.add(blockSpinner);
        frame.add(north, BorderLayout.NORTH);
        frame.add(new JScrollPane(textArea), BorderLayout.CENTER);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    System.err.println(ex);
                }
            }
        });
        frame.setSize(900, 600);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
