/*
 * Builds a Swing form whose fields and check boxes become command-line arguments for
 * BraleVikApp.run. The conversion runs in a SwingWorker so the window stays responsive. The Browse
 * buttons fill text fields through JFileChooser, and picking the input also proposes an output
 * folder. The Convert button stays disabled while a conversion runs; done re-enables it and logs
 * success or the failure message.
 */
package com.bralevik;

import GUIbeans.FormPanel;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Window for converting a Word document to HTML with the options of BraleVikApp: title, embedded
 * images, WeChat version, copyable version and opening the result.
 */
public class BraleVikGUI extends JFrame {
    private final JTextField inputField = new JTextField(36);
    private final JTextField outputField = new JTextField(36);
    private final JTextField titleField = new JTextField(36);
    private final JCheckBox dataUrlsBox = new JCheckBox("Embed images as data URLs", true);
    private final JCheckBox wechatBox = new JCheckBox("WeChat-optimized version");
    private final JCheckBox copyableBox = new JCheckBox("WeChat-copyable version (inline styles)");
    private final JCheckBox openBox = new JCheckBox("Open the HTML file after conversion");
    private final JTextArea logArea = new JTextArea(8, 50);
    private final JButton convertButton = new JButton("Convert");

    public BraleVikGUI() {
        super("Word to HTML (WeChat)");
        // Closing disposes only this window and does not call System.exit.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        FormPanel form = new FormPanel();
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JButton inputButton = new JButton("Browse...");
        inputButton.addActionListener(e -> chooseInput());
        JButton outputButton = new JButton("Browse...");
        // The output chooser accepts folders only and uses no extension filter.
        outputButton.addActionListener(e -> choose(outputField, JFileChooser.DIRECTORIES_ONLY, null));
        form.addRow("Word document (.docx):", inputField, inputButton);
        form.addRow("Output folder:", outputField, outputButton);
        form.addRow("Title (optional):", titleField);
        JPanel options = new JPanel(new GridLayout(0, 1));
        options.add(dataUrlsBox);
        options.add(wechatBox);
        options.add(copyableBox);
        options.add(openBox);
        form.addRow("", options);

        logArea.setEditable(false);
        convertButton.addActionListener(e -> startConversion());
        JPanel buttons = new JPanel();
        buttons.add(convertButton);

        add(form, BorderLayout.NORTH);
        add(new JScrollPane(logArea), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        // pack sizes the window to its contents, and setLocationRelativeTo(null) then centres it
        // on the screen.
        pack();
        setLocationRelativeTo(null);
    }


    private void chooseInput() {
        // The output folder is filled only when a file was approved and the output field is still
        // empty. Picking C:\docs\a.docx gives C:\docs\output, while a folder typed earlier is
        // kept.
        if (choose(inputField, JFileChooser.FILES_ONLY, new FileNameExtensionFilter("Word documents (*.docx)", "docx"))
                && outputField.getText().trim().isEmpty()) {
            outputField.setText(new File(new File(inputField.getText()).getParentFile(), "output").getPath());
        }
    }

    private boolean choose(JTextField field, int mode, FileNameExtensionFilter filter) {
        // The dialog opens at the path already in the field.
        JFileChooser chooser = new JFileChooser(field.getText());
        chooser.setFileSelectionMode(mode);
        if (filter != null) {
            chooser.setFileFilter(filter);
        }
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return false;
        }
        field.setText(chooser.getSelectedFile().getAbsolutePath());
        return true;
    }

    private void startConversion() {
        File input = new File(inputField.getText().trim());
        // The check runs on the event thread before anything starts. The extension is compared in
        // lower case, so "A.DOCX" is accepted.
        if (!input.isFile() || !input.getName().toLowerCase().endsWith(".docx")) {
            logArea.append("Please choose an existing .docx file.\n");
            return;
        }
        String outputText = outputField.getText().trim();
        // Uses the same default as chooseInput, so an empty field still means an "output" folder
        // next to the input.
        File outputDir = outputText.isEmpty() ? new File(input.getParentFile(), "output") : new File(outputText);
        // The options of the command line, which writes every version from one parse of the document.
        List<String> args = new ArrayList<>(List.of(input.getAbsolutePath(), "-o", outputDir.getPath()));
        // The title is passed only when it is not blank, and it is passed trimmed.
        if (!titleField.getText().trim().isEmpty()) {
            args.add("-t");
            args.add(titleField.getText().trim());
        }
        // Embedding is on by default, so only an unchecked box adds a flag.
        if (!dataUrlsBox.isSelected()) {
            args.add("--no-data-urls");
        }
        if (wechatBox.isSelected()) {
            args.add("--wechat");
        }
        if (copyableBox.isSelected()) {
            args.add("--copyable");
        }
        if (openBox.isSelected()) {
            args.add("--open");
        }
        // Disabling the button keeps a second conversion from starting while one is running.
        convertButton.setEnabled(false);
        logArea.append("Converting " + input.getName() + "...\n");

        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Runs on a worker thread, so the Swing components must not be touched here. args
                // was completed before the worker started.
                new BraleVikApp().run(args.toArray(new String[0]));
                return null;
            }

            @Override
            protected void done() {
                // done runs on the event dispatch thread, so writing to logArea here is allowed.
                // get rethrows a failure of doInBackground wrapped in an ExecutionException.
                try {
                    get();
                    logArea.append("Done: HTML written to " + outputDir.getAbsolutePath() + "\n");
                } catch (Exception e) {
                    // Unwrapping shows the application's own message. Other exceptions without a
                    // cause are reported as they are.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    logArea.append("Conversion failed: " + cause.getMessage() + "\n");
                }
                // Reached after both success and failure, because the catch block does not return.
                convertButton.setEnabled(true);
            }
        }.execute();
    }
}
