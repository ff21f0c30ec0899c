/*
 * A Swing panel that collects query and database sequences, an output destination and BLAT
 * parameters, then runs BLAT through BlatExecutor on a worker thread. The constructor builds the
 * widgets, applies localized text and wires the start button to runBlatInBackground. That method
 * reads the input files and wraps headerless sequence text as FASTA through normalizeToFasta. It
 * then copies each filled-in field into the executor, turns the mode choice into -t/-q flags
 * placed before the free-text options, and reports the outcome in a dialog. The less common
 * settings live in a modal dialog that initComponents creates once and every click of the options
 * button shows again.
 */
package brasalor.GUIexcutors.Blast;

import GUIbeans.FileAndPasteInputPanel;
import GUIbeans.FileAndPasteOutputPanel;

import brasalor.GUIexcutors.TBtools;
import brasalor.bioDoer.BLAT.BlatExecutor;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.zenriria.blat.api.BlatRunException;
import org.zenriria.blat.api.BlatRunResult;

public class BlatGUIPanel extends JPanel {
    private static final Logger LOG = Logger.getLogger(BlatGUIPanel.class.getName());
    /**
     * Built once in initComponents and only shown or hidden afterwards, so values typed into its
     * fields stay in place between openings and are read at run time.
     */
    private JDialog otherOptionsDialog;
    /**
     * Its text is passed to the executor verbatim, after the mode flags, as extra command-line
     * options.
     */
    private JTextArea otherOptionsTextArea;
    
    private FileAndPasteInputPanel queryInputPanel;
    private FileAndPasteInputPanel databaseInputPanel;
    private FileAndPasteOutputPanel outputPanel;
    
    /**
     * An empty text field means the matching executor setter is not called, so the executor keeps
     * whatever value it already has.
     */
    private JTextField minScoreTextField;
    private JTextField minIdentityTextField;
    private JComboBox<String> outFormatComboBox;
    
    /**
     * These five fields start empty, so BLAT's tiling and gap settings are only sent when the user
     * types a value in the options dialog.
     */
    private JTextField tileSizeTextField;
    private JTextField stepSizeTextField;
    private JTextField minMatchTextField;
    private JTextField maxGapTextField;
    private JTextField maxIntronTextField;
    
    /**
     * runBlatInBackground maps entries by index (0 to 7), not by text, so reordering or inserting
     * entries changes which flags are sent.
     */
    private JComboBox<String> modeComboBox;
    /**
     * Its label comes only from applyI18n, so it shows no text when the resource bundle cannot be
     * loaded.
     */
    private JCheckBox noHeadCheckBox;
    private JButton startButton;
    
    public BlatGUIPanel() {
        // Must run before applyI18n and before the listener is attached, because both use fields
        // that initComponents creates.
        initComponents();
        applyI18n();
        startButton.setBackground(TBtools.blueColor);
        startButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                runBlatInBackground();
            }
        });
    }



    /**
     * Builds a one-column GridBagLayout in which each section gets its own row by advancing
     * gbc.gridy, then builds the separate options dialog.
     */
    private void initComponents() {
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        
        JLabel titleLabel = new JLabel();
        JPanel dbPanel = new JPanel();
        JPanel queryPanel = new JPanel();
        JPanel outPanel = new JPanel();
        JPanel paramPanel = new JPanel();
        JButton otherOptionsButton = new JButton();

        databaseInputPanel = new FileAndPasteInputPanel();
        queryInputPanel = new FileAndPasteInputPanel();
        outputPanel = new FileAndPasteOutputPanel();
        
        // Defaults shown to the user: minScore 30 and minIdentity 90 percent; clearing a field
        // leaves that setting unset.
        minScoreTextField = new JTextField("30");
        minIdentityTextField = new JTextField("90");
        
        outFormatComboBox = new JComboBox<String>(new String[]{"psl", "pslx", "axt", "maf", "sim4", "wublast", "blast", "blast8", "blast9"});
        // blast9 is the preselected output format, so a run with no changes asks BLAT for that
        // format.
        outFormatComboBox.setSelectedItem("blast9");

        tileSizeTextField = new JTextField();
        stepSizeTextField = new JTextField();
        minMatchTextField = new JTextField();
        maxGapTextField = new JTextField();
        maxIntronTextField = new JTextField();

        modeComboBox = new JComboBox<String>(new String[]{
            "Auto (detect from sequences)",
            "DNA vs DNA",
            "RNA vs DNA (mRNA vs genome)",
            "DNA vs RNA",
            "DNAx vs DNA (translated query)",
            "DNA vs DNAx (translated target)",
            "Protein vs DNA (protein vs genome)",
            "Protein vs Protein"
        });
        noHeadCheckBox = new JCheckBox();
        startButton = new JButton("Start");
        
        titleLabel.setHorizontalAlignment(JLabel.CENTER);
        // Keeps the default font's style, adds bold and raises the size by 6 points, e.g. 12
        // becomes 18.
        titleLabel.setFont(titleLabel.getFont().deriveFont(titleLabel.getFont().getStyle() | Font.BOLD, titleLabel.getFont().getSize() + 6));
        titleLabel.setText("BLAT Runner");
        
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        add(titleLabel, gbc);
        gbc.gridy++;

        queryPanel.setBorder(BorderFactory.createTitledBorder("Set Query (FASTA)"));
        queryPanel.setLayout(new BorderLayout());
        queryPanel.add(queryInputPanel, BorderLayout.CENTER);
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(queryPanel, gbc);
        gbc.gridy++;

        dbPanel.setBorder(BorderFactory.createTitledBorder("Set Database (FASTA/2bit)"));
        dbPanel.setLayout(new BorderLayout());
        dbPanel.add(databaseInputPanel, BorderLayout.CENTER);
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(dbPanel, gbc);
        gbc.gridy++;

        outPanel.setBorder(BorderFactory.createTitledBorder("Set Output (PSL/PSLX/other)"));
        outPanel.setLayout(new BorderLayout());
        outPanel.add(outputPanel, BorderLayout.CENTER);
        // The output section is the only row with nonzero weighty, so it takes all extra vertical
        // space when the window grows.
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        add(outPanel, gbc);
        gbc.gridy++;

        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        paramPanel.setBorder(BorderFactory.createTitledBorder("BLAT Parameters"));
        
        JLabel minScoreLabel = new JLabel("minScore:");
        JLabel minIdentityLabel = new JLabel("minIdentity(%):");
        JLabel outFormatLabel = new JLabel("out format:");
        JLabel modeLabel = new JLabel("Mode:");

        otherOptionsButton.setText("Other Options...");
        otherOptionsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog is modal, so setVisible(true) blocks this handler until the user
                // closes it.
                otherOptionsDialog.setLocationRelativeTo(BlatGUIPanel.this);
                otherOptionsDialog.setVisible(true);
            }
        });

        paramPanel.setLayout(new GridBagLayout());
        GridBagConstraints p = new GridBagConstraints();
        p.insets = new Insets(2, 2, 2, 2);
        p.fill = GridBagConstraints.HORIZONTAL;
        p.gridx = 0; p.gridy = 0;

        p.gridx = 0; p.weightx = 0; paramPanel.add(minScoreLabel, p);
        p.gridx = 1; p.weightx = 1; paramPanel.add(minScoreTextField, p);
        p.gridx = 2; p.weightx = 0; paramPanel.add(minIdentityLabel, p);
        p.gridx = 3; p.weightx = 1; paramPanel.add(minIdentityTextField, p);
        p.gridx = 4; p.weightx = 0; paramPanel.add(outFormatLabel, p);
        p.gridx = 5; p.weightx = 1; paramPanel.add(outFormatComboBox, p);

        p.gridy++;
        // The mode combo box spans columns 1 to 5 so it lines up with the six-column row of fields
        // above.
        p.gridx = 0; p.gridwidth = 1; p.weightx = 0; paramPanel.add(modeLabel, p);
        p.gridx = 1; p.gridwidth = 5; p.weightx = 1; paramPanel.add(modeComboBox, p);
        p.gridy++;
        p.gridx = 0; p.gridwidth = 6; p.weightx = 1; paramPanel.add(otherOptionsButton, p);

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        add(paramPanel, gbc);
        gbc.gridy++;

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;

        startButton.setAlignmentX(0.5f);
        add(startButton, gbc);


        otherOptionsDialog = new JDialog();
        otherOptionsDialog.setModal(true);
        otherOptionsDialog.setTitle("Other BLAT Options");
        otherOptionsTextArea = new JTextArea(8, 40);
        JScrollPane otherScroll = new JScrollPane(otherOptionsTextArea);

        JPanel dlgPanel = new JPanel(new GridBagLayout());
        GridBagConstraints od = new GridBagConstraints();
        od.insets = new Insets(2, 4, 2, 4);
        od.fill = GridBagConstraints.HORIZONTAL;
        od.gridx = 0; od.gridy = 0;

        JLabel tileSizeLabel = new JLabel("tileSize:");
        JLabel stepSizeLabel = new JLabel("stepSize:");
        JLabel minMatchLabel = new JLabel("minMatch:");
        JLabel maxGapLabel = new JLabel("maxGap:");
        JLabel maxIntronLabel = new JLabel("maxIntron:");

        od.gridx = 0; od.weightx = 0; dlgPanel.add(tileSizeLabel, od);
        od.gridx = 1; od.weightx = 0.5; dlgPanel.add(tileSizeTextField, od);
        od.gridx = 2; od.weightx = 0; dlgPanel.add(stepSizeLabel, od);
        od.gridx = 3; od.weightx = 0.5; dlgPanel.add(stepSizeTextField, od);
        od.gridx = 4; od.weightx = 0; dlgPanel.add(minMatchLabel, od);
        od.gridx = 5; od.weightx = 0.5; dlgPanel.add(minMatchTextField, od);

        od.gridy++;
        od.gridx = 0; od.weightx = 0; dlgPanel.add(maxGapLabel, od);
        od.gridx = 1; od.weightx = 0.5; dlgPanel.add(maxGapTextField, od);
        od.gridx = 2; od.weightx = 0; dlgPanel.add(maxIntronLabel, od);
        // maxIntron spans the last three columns so the second row fills the same six-column width
        // as the first.
        od.gridx = 3; od.gridwidth = 3; od.weightx = 1; dlgPanel.add(maxIntronTextField, od);

        od.gridy++;
        od.gridx = 0; od.gridwidth = 6; od.weightx = 1; dlgPanel.add(noHeadCheckBox, od);

        od.gridy++;
        // The free-text area is the only dialog cell with weighty 1, so it takes any extra height
        // when the dialog is resized.
        od.gridx = 0; od.gridwidth = 6; od.weightx = 1; od.fill = GridBagConstraints.BOTH; od.weighty = 1.0;
        dlgPanel.add(otherScroll, od);

        otherOptionsDialog.getContentPane().add(dlgPanel);
        otherOptionsDialog.pack();
    }

    /**
     * Loads the BlatGUIPanel bundle for TBtools.locale and sets only the checkbox text; a missing
     * bundle or key is logged at FINE and otherwise ignored.
     */
    private void applyI18n() {
        try {
            Locale locale = TBtools.locale;
            ResourceBundle rb = ResourceBundle.getBundle("biocjava/i18n/BlatGUIPanel", locale);
            noHeadCheckBox.setText(rb.getString("noHeadCheckBox.text"));
        } catch (Exception ex) {
            LOG.log(Level.FINE, "BlatGUIPanel i18n not fully available", ex);
        }
    }
    


    /**
     * Runs BLAT on a separate thread so the window stays responsive while it works. The start
     * button is disabled on the event thread before that thread starts and stays disabled until
     * the finally block restores it, which blocks a second run from starting.
     */
    private void runBlatInBackground() {
        final JButton btn = startButton;
        btn.setEnabled(false);
        // Saved so the finally block can restore the label after the worker thread ends, whatever
        // the outcome.
        final String originalText = btn.getText();
        btn.setText("Running");
        new Thread() {
            @Override
            public void run() {
                try {
                    File dbFile = databaseInputPanel.fetchInputFile();
                    File queryFile = queryInputPanel.fetchInputFile();

                    // Headerless plain sequence files are replaced by temporary FASTA copies;
                    // files that already have a header, or that normalizeToFasta does not
                    // recognize, pass through unchanged.
                    dbFile = normalizeToFasta(dbFile, "db");
                    queryFile = normalizeToFasta(queryFile, "query");

                    File outFile = outputPanel.fetchOutputFile();

                    BlatExecutor executor = new BlatExecutor();
                    executor.setDatabaseFile(dbFile);
                    executor.setQueryFile(queryFile);
                    executor.setOutputFile(outFile);
                    
                    // A blank field skips the setter; text such as "3O" throws
                    // NumberFormatException, which ends the run before BLAT starts and goes to the
                    // parameter-error handler.
                    String minScoreStr = minScoreTextField.getText().trim();
                    if (!minScoreStr.isEmpty()) {
                        executor.setMinScore(Integer.parseInt(minScoreStr));
                    }
                    String minIdStr = minIdentityTextField.getText().trim();
                    if (!minIdStr.isEmpty()) {
                        executor.setMinIdentity(Double.parseDouble(minIdStr));
                    }
                    executor.setNoHead(noHeadCheckBox.isSelected());
                    String fmt = (String) outFormatComboBox.getSelectedItem();
                    if (fmt != null) {
                        executor.setOutFormat(fmt);
                    }

                    StringBuilder modeOpts = new StringBuilder();
                    // Index 0 turns on auto-detection and adds no flags. Other indices add
                    // explicit flags; for example, index 2 ("RNA vs DNA") yields "-t=dna -q=rna "
                    // and index 7 yields "-prot ". The trailing space keeps these flags apart from
                    // the user's extra options.
                    int modeIndex = modeComboBox.getSelectedIndex();
                    executor.setAutoDetectMode(modeIndex == 0);
                    if (modeIndex == 1) {
                        modeOpts.append("-t=dna -q=dna ");
                    } else if (modeIndex == 2) {
                        modeOpts.append("-t=dna -q=rna ");
                    } else if (modeIndex == 3) {
                        modeOpts.append("-t=rna -q=dna ");
                    } else if (modeIndex == 4) {
                        modeOpts.append("-t=dna -q=dnax ");
                    } else if (modeIndex == 5) {
                        modeOpts.append("-t=dnax -q=dna ");
                    } else if (modeIndex == 6) {
                        modeOpts.append("-t=dnax -q=prot ");
                    } else if (modeIndex == 7) {
                        modeOpts.append("-prot ");
                    }

                    // The same parse rule applies here, so a bad value in any of these fields also
                    // stops the run with the parameter-error dialog.
                    String tileStr = tileSizeTextField.getText().trim();
                    if (!tileStr.isEmpty()) executor.setTileSize(Integer.parseInt(tileStr));
                    String stepStr = stepSizeTextField.getText().trim();
                    if (!stepStr.isEmpty()) executor.setStepSize(Integer.parseInt(stepStr));
                    String minMatchStr = minMatchTextField.getText().trim();
                    if (!minMatchStr.isEmpty()) executor.setMinMatch(Integer.parseInt(minMatchStr));
                    String maxGapStr = maxGapTextField.getText().trim();
                    if (!maxGapStr.isEmpty()) executor.setMaxGap(Integer.parseInt(maxGapStr));
                    String maxIntronStr = maxIntronTextField.getText().trim();
                    if (!maxIntronStr.isEmpty()) executor.setMaxIntron(Integer.parseInt(maxIntronStr));

                    String rawExtra = otherOptionsTextArea.getText();
                    // Mode flags come first and raw text follows; for example, mode 7 with extra
                    // "-fine" gives "-prot -fine".
                    executor.setExtraOptionsRaw(modeOpts.toString() + (rawExtra == null ? "" : rawExtra));

                    long start = System.currentTimeMillis();
                    LOG.info("Starting BLAT run...");
                    BlatRunResult result = executor.run();
                    // Measures only executor.run, not the file normalization or the parameter
                    // parsing above.
                    long elapsed = System.currentTimeMillis() - start;
                    // Refreshes the output panel so it shows the file BLAT just wrote.
                    outputPanel.updateOutput();
                    JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(BlatGUIPanel.this),
                            "BLAT finished in " + elapsed + " ms (exitCode=" + result.getExitCode() + ").");
                } catch (BlatRunException ex) {
                    LOG.log(Level.SEVERE, "BLAT failed", ex);
                    JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(BlatGUIPanel.this),
                            "BLAT failed (exitCode=" + ex.getResult().getExitCode() + "). Please check parameters and input files.",
                            "BLAT Error", JOptionPane.ERROR_MESSAGE);
                } catch (NumberFormatException ex) {
                    LOG.log(Level.WARNING, "Invalid numeric parameter", ex);
                    JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(BlatGUIPanel.this),
                            "Please check numeric parameters (minScore, minIdentity).",
                            "Parameter Error", JOptionPane.ERROR_MESSAGE);
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "Unexpected error while running BLAT", ex);
                    JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(BlatGUIPanel.this),
                            "Unexpected error while running BLAT: " + ex.getMessage(),
                            "BLAT Error", JOptionPane.ERROR_MESSAGE);
                } finally {
                    // Queued on the event thread and run after success or any failure, so the
                    // start button is always re-enabled and relabeled.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            btn.setEnabled(true);
                            btn.setText(originalText);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Decides on the first non-blank line that has a letter or a '>'. A leading '>' means FASTA,
     * and the original is returned. Letters mixed only with spaces or '*' mean raw sequence. Any
     * other character, such as a digit, returns the original at once. A null file or a path that
     * is not a regular file is returned as is.
     */
    private File normalizeToFasta(File inFile, String defaultId) throws IOException {
        if (inFile == null || !inFile.isFile()) return inFile;
        boolean hasHeader = false;
        boolean hasLetters = false;
        try (BufferedReader br = new BufferedReader(new FileReader(inFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Blank lines are skipped, and so are lines with only '*' (no letters), since
                // hasLetters stays false and the loop moves to the next line.
                if (line.isEmpty()) continue;
                if (line.charAt(0) == '>') { hasHeader = true; break; }
                for (int i = 0; i < line.length(); i++) {
                    char c = line.charAt(i);
                    if (Character.isLetter(c)) { hasLetters = true; }
                    else if (!Character.isWhitespace(c) && c != '*') {
                        return inFile;
                    }
                }
                // One line that shows letters is enough evidence, so scanning stops after the
                // first such line.
                if (hasLetters) break;
            }
        }
        // Only headerless files with letters are rewritten; a file that is empty or blank returns
        // unchanged.
        if (!hasHeader && hasLetters) {
            // The copy goes in the input's own directory, or the default temp directory when the
            // path has no parent, and is deleted when the JVM exits.
            File tmpFasta = File.createTempFile("tbtools_blat_" + defaultId + "_", ".fa", inFile.getParentFile());
            tmpFasta.deleteOnExit();
            try (BufferedReader br = new BufferedReader(new FileReader(inFile));
                 BufferedWriter bw = new BufferedWriter(new FileWriter(tmpFasta))) {
                // Writes a single header named after defaultId. For example, a query file with
                // lines "ACGT" and " TTGA " becomes ">query", "ACGT", "TTGA" with the lines
                // trimmed.
                bw.write(">"); bw.write(defaultId); bw.newLine();
                String line;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) continue;
                    // Any later '>' line is dropped, so the whole file becomes one record under
                    // the generated header.
                    if (line.charAt(0) == '>') continue;
                    bw.write(line); bw.newLine();
                }
            }
            return tmpFasta;
        }
        return inFile;
    }
}
