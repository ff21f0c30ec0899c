/*
 * Provides a two-mode Swing panel that either packs a folder into numbered split archive parts or
 * extracts a .zip or a split part into a folder. A combo box picks which of two cards a CardLayout
 * shows, and each card holds its own inputs and action button. Pressing an action button checks
 * the inputs on the event thread, disables that button and hands the ZipTools2 call to a
 * SwingWorker. The worker's done() re-enables the button and reports the outcome in a dialog. For
 * extraction, the file name's suffix decides between the split-part routine and the plain zip
 * routine.
 */
package brasalor.GUIexcutors.BioSoftPipeWrapper;

import GUIbeans.DirectorySelectPanel;
import GUIbeans.FileInputPanel;

import brasalor.GUIexcutors.TBtools;
import brasalor.bioDoer.FileUtils.ZipTools2;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;

import sybeLia.GUItools.DragDropFilePathListener;

public class ZipSplitArchiveGUIPanel extends javax.swing.JPanel {

    /**
     * Keys under which the two cards are registered in cardPanel; every show() call must use these
     * same strings.
     */
    private static final String CARD_COMPRESS = "compress";
    private static final String CARD_DECOMPRESS = "decompress";

    /**
     * Items shown in the mode combo box; the combo listener compares the selection only against
     * MODE_DECOMPRESS, so any other item falls back to the compress card.
     */
    private static final String MODE_COMPRESS = "Compress";
    private static final String MODE_DECOMPRESS = "Decompress";

    private JComboBox<String> modeComboBox;
    private JPanel cardPanel;
    private CardLayout cardLayout;

    private DirectorySelectPanel sourceDirPanel;
    private JTextField outputBaseField;
    private JButton browseOutputButton;
    private JSpinner mbSpinner;
    private JButton compressButton;

    private FileInputPanel archiveFilePanel;
    private DirectorySelectPanel targetDirPanel;
    private JButton decompressButton;

    /**
     * initLayout creates every component field, so it must run before wireEvents, which attaches
     * listeners to those fields.
     */
    public ZipSplitArchiveGUIPanel() {
        initLayout();
        wireEvents();
    }

    /**
     * Puts a mode row at the top and the card area in the center; the two card builders also
     * assign the input fields used later by the run methods.
     */
    private void initLayout() {
        setLayout(new java.awt.BorderLayout(8, 8));

        modeComboBox = new JComboBox<>(new String[]{MODE_COMPRESS, MODE_DECOMPRESS});

        JPanel top = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(4, 8, 4, 8);
        gc.anchor = GridBagConstraints.WEST;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.weightx = 0;
        gc.weighty = 0;
        gc.fill = GridBagConstraints.NONE;
        top.add(new JLabel("Mode:"), gc);
        gc.gridx = 1;
        // Only the combo column takes extra width, so the Mode label keeps its preferred size.
        gc.weightx = 1;
        gc.weighty = 0;
        gc.fill = GridBagConstraints.HORIZONTAL;
        top.add(modeComboBox, gc);

        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);

        JPanel compressCard = buildCompressCard();
        JPanel decompressCard = buildDecompressCard();

        cardPanel.add(compressCard, CARD_COMPRESS);
        cardPanel.add(decompressCard, CARD_DECOMPRESS);

        add(top, java.awt.BorderLayout.NORTH);
        add(cardPanel, java.awt.BorderLayout.CENTER);

        // Start on the compress card to match the combo box's first item, which is selected by
        // default.
        cardLayout.show(cardPanel, CARD_COMPRESS);
    }

    /**
     * Builds the compress card in five grid rows: the source folder across both columns, the
     * output label, the output field with its browse button, the part size label with its spinner,
     * and the Compress button.
     */
    private JPanel buildCompressCard() {
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(BorderFactory.createTitledBorder("Split compress (folder → .001 / .002 / …)"));

        sourceDirPanel = new DirectorySelectPanel();
        JLabel outLabel = new JLabel("Output base path (no .001 suffix; e.g. D:/bak/mydata):");
        outputBaseField = new JTextField();
        browseOutputButton = new JButton("Browse…");

        JLabel mbLabel = new JLabel("Max part size (MB):");
        // Part size in MB, with a default of 100, a range of 1 to 1000000 and a step of 1.
        mbSpinner = new JSpinner(new SpinnerNumberModel(100, 1, 1000000, 1));

        compressButton = new JButton("Compress");

        // Installs a drop target on the output field that accepts link drops and passes them to
        // DragDropFilePathListener for this field.
        outputBaseField.setDropTarget(new DropTarget(outputBaseField, DnDConstants.ACTION_LINK, new DragDropFilePathListener(outputBaseField), true));
        outputBaseField.setDragEnabled(true);

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 8, 4, 8);



        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.NORTHWEST;
        p.add(sourceDirPanel, c);

        c.gridy = 1;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.NORTHWEST;
        p.add(outLabel, c);

        c.gridy = 2;
        // Narrow back to one column so the browse button can sit beside the field in column 1.
        c.gridwidth = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        p.add(outputBaseField, c);
        c.gridx = 1;

        c.weightx = 0;
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.NORTH;
        p.add(browseOutputButton, c);

        // Return to column 0 for the next row; gridwidth stays 1, so the label and the spinner
        // take separate columns.
        c.gridx = 0;

        c.gridy = 3;
        c.gridwidth = 1;
        c.weightx = 0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.NORTHWEST;
        p.add(mbLabel, c);

        c.gridx = 1;
        c.weightx = 0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.NORTHWEST;
        p.add(mbSpinner, c);

        c.gridx = 0;
        c.gridy = 4;
        c.gridwidth = 2;
        c.weightx = 1.0;
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.NORTHWEST;
        compressButton.setBackground(TBtools.blueColor);
        p.add(compressButton, c);

        return p;
    }

    /**
     * Builds the extract card with the archive chooser, the destination folder chooser and the
     * Extract button stacked in one column.
     */
    private JPanel buildDecompressCard() {
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(BorderFactory.createTitledBorder("Extract to folder (.zip or any split part .001 / .002 / …)"));

        archiveFilePanel = new FileInputPanel();

        targetDirPanel = new DirectorySelectPanel();

        decompressButton = new JButton("Extract");

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 8, 4, 8);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.NORTHWEST;
        p.add(archiveFilePanel, c);

        c.gridy = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.NORTHWEST;
        p.add(targetDirPanel, c);

        c.gridy = 2;
        c.weightx = 1.0;
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.NORTHWEST;
        decompressButton.setBackground(TBtools.blueColor);
        p.add(decompressButton, c);

        return p;
    }

    /**
     * Attaches all listeners; the two action buttons only delegate to runCompress and
     * runDecompress.
     */
    private void wireEvents() {
        modeComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String m = (String) modeComboBox.getSelectedItem();
                if (MODE_DECOMPRESS.equals(m)) {
                    cardLayout.show(cardPanel, CARD_DECOMPRESS);
                } else {
                    cardLayout.show(cardPanel, CARD_COMPRESS);
                }
            }
        });

        browseOutputButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A save dialog is used because the base path names part files that need not exist
                // yet.
                JFileChooser fc = new JFileChooser();
                fc.setDialogTitle("Choose output base path (creates basename.001, basename.002, …)");
                fc.setDialogType(JFileChooser.SAVE_DIALOG);
                String cur = outputBaseField.getText().trim();
                // When the field already holds a path, preselect it and open the chooser in its
                // parent folder if that folder exists; otherwise the chooser opens in its default
                // folder.
                if (!cur.isEmpty()) {
                    File f = new File(cur);
                    fc.setSelectedFile(f);
                    File parent = f.getParentFile();
                    if (parent != null && parent.isDirectory()) {
                        fc.setCurrentDirectory(parent);
                    }
                }
                int r = fc.showSaveDialog(ZipSplitArchiveGUIPanel.this);
                if (r == JFileChooser.APPROVE_OPTION) {
                    File sel = fc.getSelectedFile();
                    if (sel != null) {
                        // Stores the absolute path; runCompress later appends .001 to whatever
                        // this field holds.
                        outputBaseField.setText(sel.getAbsolutePath());
                    }
                }
            }
        });

        compressButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                runCompress();
            }
        });

        decompressButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                runDecompress();
            }
        });
    }

    /**
     * Checks each input on the event thread and returns after a warning at the first failing
     * check, so a worker is only started once every check has passed.
     */
    private void runCompress() {
        try {
            File srcDir = sourceDirPanel.fetchInputFile();
            if (srcDir == null || !srcDir.isDirectory()) {
                JOptionPane.showMessageDialog(this, "Please choose a valid source folder.", "Compress", JOptionPane.WARNING_MESSAGE);
                return;
            }
            String base = outputBaseField.getText().trim();
            if (base.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Please enter the output base path.", "Compress", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Guards the lower bound on its own, independently of the spinner model's minimum.
            int mb = ((Number) mbSpinner.getValue()).intValue();
            if (mb < 1) {
                JOptionPane.showMessageDialog(this, "Max part size must be at least 1 MB.", "Compress", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The multiplication is done in long: the spinner maximum of 1000000 MB gives
            // 1,048,576,000,000 bytes, which would overflow int, while the default 100 MB gives
            // 104,857,600.
            final long maxPartBytes = (long) mb * 1024L * 1024L;
            // Final copies let the anonymous worker read these values off the event thread.
            final String srcPath = srcDir.getAbsolutePath();
            final String outBase = base;

            // Stays disabled until done() runs, so further clicks are ignored while this compress
            // is in progress.
            compressButton.setEnabled(false);
            SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
                @Override
                protected Boolean doInBackground() {
                    // Success is judged afterwards by whether the first part, outBase plus .001,
                    // exists as a regular file, not by anything this call returns.
                    ZipTools2.zipDirectoryToSplitParts(srcPath, outBase, maxPartBytes);
                    File first = new File(outBase + ".001");
                    return first.isFile();
                }

                @Override
                protected void done() {
                    // done() runs on the event thread; the button is re-enabled before get(), so
                    // it comes back even when the work failed.
                    compressButton.setEnabled(true);
                    try {
                        // get() rethrows any exception from doInBackground wrapped in an
                        // ExecutionException, which the catch below logs and shows.
                        Boolean ok = get();
                        if (Boolean.TRUE.equals(ok)) {
                            JOptionPane.showMessageDialog(ZipSplitArchiveGUIPanel.this,
                                    "Split compress finished.", "Compress", JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            JOptionPane.showMessageDialog(ZipSplitArchiveGUIPanel.this,
                                    "Expected part files were not created. Check paths, disk space, and console output.",
                                    "Compress", JOptionPane.WARNING_MESSAGE);
                        }
                    } catch (Exception ex) {
                        Logger.getLogger(ZipSplitArchiveGUIPanel.class.getName()).log(Level.SEVERE, null, ex);
                        JOptionPane.showMessageDialog(ZipSplitArchiveGUIPanel.this,
                                "Error: " + ex.getMessage(), "Compress", JOptionPane.ERROR_MESSAGE);
                    }
                }
            };
            worker.execute();
        } catch (Exception ex) {
            // Covers exceptions raised while reading the inputs or starting the worker, before any
            // background work exists.
            Logger.getLogger(ZipSplitArchiveGUIPanel.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, "Error: " + ex.getMessage(), "Compress", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Mirrors runCompress for extraction: requires an existing archive file and an existing
     * destination folder, then extracts on a SwingWorker.
     */
    private void runDecompress() {
        try {
            File arch = archiveFilePanel.fetchInputFile();
            if (arch == null || !arch.isFile()) {
                JOptionPane.showMessageDialog(this, "Please choose a valid .zip file or split part.", "Extract", JOptionPane.WARNING_MESSAGE);
                return;
            }
            File target = targetDirPanel.fetchInputFile();
            if (target == null || !target.isDirectory()) {
                JOptionPane.showMessageDialog(this, "Please choose a valid destination folder.", "Extract", JOptionPane.WARNING_MESSAGE);
                return;
            }
            final String archPath = arch.getAbsolutePath();
            final String targetPath = target.getAbsolutePath();
            // Decided once from the file name: for example, data.003 selects unzipSplitParts and
            // data.zip selects unzipFile.
            final boolean split = isSplitVolumeFilename(arch.getName());

            decompressButton.setEnabled(false);
            SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() {
                    if (split) {
                        ZipTools2.unzipSplitParts(archPath, targetPath);
                    } else {
                        ZipTools2.unzipFile(archPath, targetPath);
                    }
                    return null;
                }

                @Override
                protected void done() {
                    // Re-enabled first, as in runCompress; success is reported only when get()
                    // returns without throwing.
                    decompressButton.setEnabled(true);
                    try {
                        get();
                        JOptionPane.showMessageDialog(ZipSplitArchiveGUIPanel.this,
                                "Extract finished.", "Extract", JOptionPane.INFORMATION_MESSAGE);
                    } catch (Exception ex) {
                        Logger.getLogger(ZipSplitArchiveGUIPanel.class.getName()).log(Level.SEVERE, null, ex);
                        JOptionPane.showMessageDialog(ZipSplitArchiveGUIPanel.this,
                                "Error: " + ex.getMessage(), "Extract", JOptionPane.ERROR_MESSAGE);
                    }
                }
            };
            worker.execute();
        } catch (Exception ex) {
            Logger.getLogger(ZipSplitArchiveGUIPanel.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, "Error: " + ex.getMessage(), "Extract", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * A name counts as a split part when the text after its last dot is all digits. data.001 and
     * x.12 give true. data.zip, data. (empty suffix), .001 (dot at index 0), null, an empty string
     * and a name without a dot all give false.
     */
    static boolean isSplitVolumeFilename(String filename) {
        if (filename == null || filename.isEmpty()) {
            return false;
        }
        int lastDot = filename.lastIndexOf('.');
        if (lastDot <= 0) {
            return false;
        }
        String suffix = filename.substring(lastDot + 1);
        return suffix.matches("\\d+");
    }
}
