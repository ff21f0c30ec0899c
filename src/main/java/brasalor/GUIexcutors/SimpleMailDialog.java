/*
 * Builds a modal dialog for writing a message with a recipient, subject, body and a list of
 * attachment paths, and sends it through EmailSenderWithAttachments without blocking the event
 * thread. Attachments reach the list model in two ways: from a multi-select file chooser, or by
 * dropping files onto the list. Both keep only regular files and store their absolute paths as
 * strings. Send runs doSend, which checks the recipient and the configuration, checks each stored
 * path again, disables Send, shows a non-modal progress window and starts a SwingWorker. The
 * worker's done callback closes the progress window, re-enables Send, and then either reports
 * success and disposes the dialog or shows the error.
 */
package brasalor.GUIexcutors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import simplemail.EmailSenderWithAttachments;

/**
 * Simple mail dialog (SMTP): To, Subject, Body, Attachments (drag &amp; drop or Add file).
 * Uses config mailUser, mailPassword; optional mailSmtpHost, mailSmtpPort (default smtp.qq.com/587).
 */
public class SimpleMailDialog extends JDialog {

    /**
     * The Contact Support button puts this address into the To field, but only when that field is
     * blank.
     */
    private static final String CONTACT_CJ_EMAIL = "feedback@mail.example";

    private final JTextField toField;
    private final JTextField subjectField;
    private final JTextArea bodyArea;
    /**
     * Holds absolute path strings, not File objects; doSend turns them back into files and drops
     * any that are no longer regular files.
     */
    private final DefaultListModel<String> attachmentListModel;
    private final JList<String> attachmentList;
    /**
     * Kept as a field so that doSend and the worker's done callback can disable it during a send
     * and re-enable it afterwards, which stops a second send from starting while one is running.
     */
    private final JButton sendBtn;

    public SimpleMailDialog(Frame parent) {
        // The true flag makes the dialog modal, so the parent frame takes no input while it is
        // open.
        super(parent, "Send Email (SMTP)", true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        toField = new JTextField(28);
        subjectField = new JTextField(28);
        bodyArea = new JTextArea(6, 28);
        bodyArea.setLineWrap(true);
        bodyArea.setWrapStyleWord(true);

        attachmentListModel = new DefaultListModel<>();
        attachmentList = new JList<>(attachmentListModel);
        attachmentList.setVisibleRowCount(4);
        attachmentList.setToolTipText("Drag files here or use \"Add file...\"");

        JPanel main = new JPanel(new GridBagLayout());
        main.setBorder(new EmptyBorder(12, 12, 12, 12));
        // One constraints object is reused for every cell, so any field changed for a single cell
        // (gridwidth, weighty, fill, anchor) must be set back after that add, or it carries over
        // into the following cells.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.anchor = GridBagConstraints.BASELINE_LEADING;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0;
        main.add(new JLabel("To:"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        main.add(toField, gbc);
        JButton contactCJBtn = new JButton("Contact Support");
        contactCJBtn.addActionListener(e -> {
            String t = toField.getText() == null ? "" : toField.getText().trim();
            // Text is trimmed before the check, so a field holding only spaces counts as empty and
            // is replaced; any other text is left untouched.
            if (t.isEmpty()) {
                toField.setText(CONTACT_CJ_EMAIL);
            }
        });
        gbc.gridx = 2;
        gbc.weightx = 0;
        main.add(contactCJBtn, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 0;
        main.add(new JLabel("Subject:"), gbc);
        gbc.gridx = 1;
        // The subject spans columns 1 and 2 because this row has no button in column 2.
        gbc.gridwidth = 2;
        gbc.weightx = 1;
        main.add(subjectField, gbc);
        gbc.gridwidth = 1;

        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.weightx = 0;
        gbc.weighty = 0;
        main.add(new JLabel("Body:"), gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.weightx = 1;
        gbc.weighty = 1;
        // Only the body row gets weighty 1 and fill BOTH, so extra height from resizing the dialog
        // goes to the body text area; both values are restored right after the add.
        gbc.fill = GridBagConstraints.BOTH;
        main.add(new JScrollPane(bodyArea), gbc);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weighty = 0;
        gbc.gridwidth = 1;

        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.weightx = 0;
        main.add(new JLabel("Attachments:"), gbc);
        JPanel attachPanel = new JPanel(new BorderLayout(6, 0));
        JScrollPane listScroll = new JScrollPane(attachmentList);
        listScroll.setPreferredSize(new Dimension(200, 80));
        attachPanel.add(listScroll, BorderLayout.CENTER);
        JPanel attachButtons = new JPanel();
        attachButtons.setLayout(new BoxLayout(attachButtons, BoxLayout.Y_AXIS));
        JButton addAttach = new JButton("Add file...");
        addAttach.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.setMultiSelectionEnabled(true);
            if (fc.showOpenDialog(SimpleMailDialog.this) == JFileChooser.APPROVE_OPTION) {
                File[] files = fc.getSelectedFiles();
                if (files != null) {
                    for (File f : files) {
                        // Directories and missing paths are skipped. Duplicates are not filtered,
                        // so choosing the same file twice lists it twice and doSend collects it
                        // twice.
                        if (f.isFile()) {
                            attachmentListModel.addElement(f.getAbsolutePath());
                        }
                    }
                }
            }
        });
        attachButtons.add(addAttach);
        attachButtons.add(Box.createVerticalStrut(4));
        JButton removeAttach = new JButton("Remove");
        removeAttach.addActionListener(e -> {
            // getSelectedIndex returns -1 when nothing is selected and the lowest index when
            // several rows are selected, so one click removes at most one entry.
            int i = attachmentList.getSelectedIndex();
            if (i >= 0) {
                attachmentListModel.remove(i);
            }
        });
        attachButtons.add(removeAttach);
        attachPanel.add(attachButtons, BorderLayout.EAST);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        main.add(attachPanel, gbc);
        gbc.gridwidth = 1;

        // Replaces the list's default drop target; a drop is taken only when it offers the
        // file-list flavor, and anything else is rejected.
        attachmentList.setDropTarget(new DropTarget(attachmentList, DnDConstants.ACTION_COPY, new DropTargetAdapter() {
            @Override
            public void drop(DropTargetDropEvent dtde) {
                if (!dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    dtde.rejectDrop();
                    return;
                }
                // The drop must be accepted before the transfer data is read, and dropComplete is
                // then called on both paths so the drag source learns the outcome.
                dtde.acceptDrop(DnDConstants.ACTION_COPY);
                try {
                    @SuppressWarnings("unchecked")
                    List<File> files = (List<File>) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    if (files != null) {
                        for (File f : files) {
                            if (f.isFile()) {
                                attachmentListModel.addElement(f.getAbsolutePath());
                            }
                        }
                    }
                    dtde.dropComplete(true);
                } catch (Exception ex) {
                    // Any failure while reading the files marks the drop as failed; entries added
                    // before the failure stay in the list.
                    dtde.dropComplete(false);
                }
            }
        }));

        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.gridwidth = 3;
        gbc.weightx = 1;
        // The button row spans all three columns and is anchored to the line end, so Cancel and
        // Send sit at the right edge.
        gbc.anchor = GridBagConstraints.LINE_END;
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton cancelBtn = new JButton("Cancel");
        sendBtn = new JButton("Send");
        sendBtn.setBackground(TBtools.blueColor);
        cancelBtn.addActionListener(ev -> dispose());
        sendBtn.addActionListener(ev -> doSend(parent));
        buttons.add(cancelBtn);
        buttons.add(sendBtn);
        main.add(buttons, gbc);

        setContentPane(main);
        // pack sizes the dialog from the preferred sizes (the 28-column fields, the 200x80 list).
        // Centering comes after it so that it uses the final size.
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Checks the recipient first and the configuration second, so an empty To is reported even
     * when mail is not configured. Both checks return before any UI state changes. The recipient
     * is only checked for being non-empty; its format is not checked here.
     */
    private void doSend(Component parent) {
        String to = toField.getText() == null ? "" : toField.getText().trim();
        if (to.isEmpty()) {
            JOptionPane.showMessageDialog(SimpleMailDialog.this, "Please enter recipient (To) address.", "Validation", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (!EmailSenderWithAttachments.isConfigured()) {
            // An information message only; the compose dialog stays open with its fields intact so
            // the user can send again after configuring.
            JOptionPane.showMessageDialog(SimpleMailDialog.this,
                    "SMTP is not configured.\n\nOpen Misc -> Config and set:\n" +
                    "  mailUser = your@email.com\n" +
                    "  mailPassword = your SMTP app password\n" +
                    "  mailSmtpHost = smtp.qq.com (default)\n" +
                    "  mailSmtpPort = 587 (default)\n\n" +
                    "Then save and try again.",
                    "SMTP Not Configured", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        String subject = subjectField.getText() == null ? "" : subjectField.getText().trim();
        // Unlike the subject, the body is not trimmed, so leading and trailing blank lines are
        // sent as typed.
        String body = bodyArea.getText() == null ? "" : bodyArea.getText();
        List<File> files = new ArrayList<>();
        for (int i = 0; i < attachmentListModel.getSize(); i++) {
            String path = attachmentListModel.getElementAt(i);
            File f = new File(path);
            // Each path is checked again because a file can be deleted or moved after it was
            // listed. Paths that fail are dropped without a message instead of failing the send.
            if (f.isFile()) {
                files.add(f);
            }
        }
        sendBtn.setEnabled(false);

        // Non-modal on purpose: a modal setVisible would block here on the event thread, and
        // worker.execute would not run until the window closed. DO_NOTHING_ON_CLOSE means only
        // done() can close it.
        JDialog progressDialog = new JDialog(SimpleMailDialog.this, "Sending...", false);
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        JLabel statusLabel = new JLabel("Sending email...");
        JPanel progressPanel = new JPanel(new BorderLayout(8, 8));
        progressPanel.setBorder(new EmptyBorder(12, 12, 12, 12));
        progressPanel.add(statusLabel, BorderLayout.NORTH);
        progressPanel.add(progressBar, BorderLayout.CENTER);
        progressDialog.getContentPane().add(progressPanel);
        progressDialog.pack();
        progressDialog.setLocationRelativeTo(SimpleMailDialog.this);
        progressDialog.setResizable(false);
        progressDialog.setVisible(true);

        final String toFinal = to;
        final String subjectFinal = subject;
        final String bodyFinal = body;
        // An empty attachment list is passed to sendMail as null rather than as an empty list.
        final List<File> filesFinal = files.isEmpty() ? null : files;

        SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
            // Set only when sendMail throws MessagingException; it stays null when the send
            // succeeds or another exception ends the task.
            private String errorMessage;

            @Override
            protected Boolean doInBackground() throws Exception {
                // Only MessagingException becomes a false result with a message. Any other
                // exception leaves doInBackground and comes back from get() in done as an
                // ExecutionException.
                try {
                    EmailSenderWithAttachments.sendMail(toFinal, subjectFinal, bodyFinal, filesFinal);
                    return true;
                } catch (MessagingException e) {
                    errorMessage = e.getMessage();
                    return false;
                }
            }

            @Override
            protected void done() {
                // done runs on the event thread, so Swing components may be touched here. The
                // progress window closes and Send is re-enabled before any message appears, so a
                // failed send can be retried at once.
                progressDialog.setVisible(false);
                progressDialog.dispose();
                sendBtn.setEnabled(true);
                try {
                    if (Boolean.TRUE.equals(get())) {
                        JOptionPane.showMessageDialog(SimpleMailDialog.this, "Email sent successfully.");
                        // The compose dialog is disposed only on success; after a failure all
                        // fields and attachments stay for another try.
                        dispose();
                    } else {
                        JOptionPane.showMessageDialog(SimpleMailDialog.this,
                                "Send failed: " + (errorMessage != null ? errorMessage : "Unknown error"),
                                "Error", JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception e) {
                    // get() wraps an exception thrown by the task in an ExecutionException, so the
                    // cause's message is shown when there is one.
                    JOptionPane.showMessageDialog(SimpleMailDialog.this,
                            "Send failed: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()),
                            "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        // Schedules doInBackground on a worker thread and returns at once, leaving the event
        // thread free to paint the progress window.
        worker.execute();
    }
}
