/*
 * Builds a Swing form that collects a GO OBO file, a background file mapping query ids to GO ids,
 * a selection set of query ids and an output location, then runs a GO term enrichment on a
 * separate thread. The constructor first lays out the components, then replaces their texts from a
 * locale resource bundle, wires file choosers and drag-and-drop listeners that write paths into
 * the text fields, and registers the Start handler. The text fields act as the form's shared
 * state: choosers, drop listeners and the OBO provider callbacks write into them, and the Start
 * thread reads them back. The GO_Slim choice decides whether the default enrichment class or the
 * slim variant does the run.
 */
package brasalor.GUIexcutors.GoAnanlysis;

import brasalor.GUIexcutors.FastaExtractor.FastaExtractorGUIPanel;
import brasalor.GUIexcutors.TBtools;
import brasalor.bioIO.GeneOntology.EnrichMent.GOTermEnrichment;
import brasalor.bioIO.GeneOntology.EnrichMent.GOTermEnrichmentGOslim;
import brasalor.bioIO.GeneOntology.obo.GoOboProvider;

import java.awt.Desktop;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import sybeLia.CopyFileUtil;
import sybeLia.GUItools.DragDropFileDirPathListener;
import sybeLia.GUItools.DragDropFileEnterListener;
import sybeLia.GUItools.DragDropFilePathListener;
import sybeLia.GUItools.MyPopupMenu;

public class GoEnrichMentGUIPanel extends javax.swing.JPanel {

    /**
     * Starting folder shared by all four file choosers; each approved choice overwrites it with
     * the selected path, so the next chooser opens from there.
     */
    private String curDir = ".";
    /**
     * Entries for the GO_Slim combo box. Only the exact string "default" selects the plain
     * enrichment; any other entry is passed unchanged to the slim variant as its slim name.
     * Because DefaultComboBoxModel selects the first item of its array, "default" is preselected.
     */
    private final String[] go_slim_OpionArr = {"default", "goslim_aspergillus", "goslim_candida", "goslim_chembl", "goslim_generic", "goslim_goa", "goslim_metagenomics", "goslim_pir", "goslim_plant", "goslim_pombe", "goslim_synapse", "goslim_virus", "goslim_yeast"};

    public GoEnrichMentGUIPanel() {
        // Must run first, because every component field used below is only assigned inside
        // initComponents.
        initComponents();
        // Clean mode starts on. It is read only in the "default" branch of the Start handler; the
        // slim branch never looks at it.
        cleanModeCheckBox.setSelected(true);
        Locale locale = TBtools.locale;
        //load locale from resourceBundle
        ResourceBundle rb = ResourceBundle.getBundle("biocjava/i18n/GoEnrichMentGUIPanel", locale);
        inputQuerySetTextArea.setText(rb.getString("GoEnrichMentGUIPanel.this.inputQuerySetTextArea"));
        jPanel4.setBorder(BorderFactory.createTitledBorder(rb.getString("jPanel4")));
        inputOboFileTextField.setText(rb.getString("inputOboFileTextField"));
        inputOboButton.setText(rb.getString("inputOboButton"));
        jLabel4.setText(rb.getString("jLabel4"));
        downloadLatestOboButton.setText(rb.getString("downloadLatestOboButton"));
        jLabel3.setText(rb.getString("jLabel3"));
        jPanel3.setBorder(BorderFactory.createTitledBorder(rb.getString("jPanel3")));
        inputQuery2GoFileTextField.setText(rb.getString("inputQuery2GoFileTextField"));
        inputQuery2GoButton.setText(rb.getString("inputQuery2GoButton"));
        jPanel12.setBorder(BorderFactory.createTitledBorder(rb.getString("jPanel12")));
        OutPutDirTextField.setText(rb.getString("OutPutDirTextField"));
        OutputDirButton.setText(rb.getString("OutputDirButton"));
        StartButton.setText(rb.getString("StartButton"));
        jPanel5.setBorder(BorderFactory.createTitledBorder(rb.getString("jPanel5")));
        inputQuerySetButton.setText(rb.getString("inputQuerySetButton"));
        inputQuerySetTextArea.setText(rb.getString("inputQuerySetTextArea"));
        // Tints the Start button so it stands out from the plain "...." and Set buttons.
        StartButton.setBackground(TBtools.blueColor);

        // The combo box is created without a model in initComponents, so its choices only appear
        // once this model is set.
        GO_slim_ComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(go_slim_OpionArr));

        // Try to auto-load an already-present GO OBO from the TBtools home directory,
        // so the user need not press "Download the Latest OBO".
        try {
            File homeDir = TBtools.USERHOME();
            // The first lambda takes a path string and puts it into the OBO field; the second does
            // nothing. If anything here throws, the field keeps its placeholder text and the user
            // picks the file by hand.
            GoOboProvider.ensureOboAndThen(homeDir, this,
                    path -> inputOboFileTextField.setText(path),
                    () -> { /* stay silent */ });
        } catch (Exception ignore) {
            // fall back to manual input
        }

        // Uses the same callbacks as the auto-load, so a returned path replaces whatever is in the
        // OBO field. Any exception, whether from finding the home folder or from the download
        // call, produces the same home-directory message.
        downloadLatestOboButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    File homeDir = TBtools.USERHOME();
                    GoOboProvider.downloadLatestOboAndThen(homeDir, GoEnrichMentGUIPanel.this,
                            path -> inputOboFileTextField.setText(path),
                            () -> { });
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(GoEnrichMentGUIPanel.this,
                            "Cannot get TBtools home directory.");
                }
            }
        });

        // Each text component gets its own drop target bound to that component, so a drop only
        // ever changes the component it lands on. The selection-set area uses a different listener
        // class from the single-path fields, and the output field uses a directory variant.
        inputOboFileTextField.setDropTarget(new DropTarget(this, DnDConstants.ACTION_LINK, new DragDropFilePathListener(inputOboFileTextField), true));
        // setDragEnabled turns on Swing's built-in dragging of selected text out of the component.
        inputOboFileTextField.setDragEnabled(true);
        inputQuery2GoFileTextField.setDropTarget(new DropTarget(this, DnDConstants.ACTION_LINK, new DragDropFilePathListener(inputQuery2GoFileTextField), true));
        inputQuery2GoFileTextField.setDragEnabled(true);
        inputQuerySetTextArea.setDropTarget(new DropTarget(this, DnDConstants.ACTION_LINK, new DragDropFileEnterListener(inputQuerySetTextArea), true));
        inputQuerySetTextArea.setDragEnabled(true);
        OutPutDirTextField.setDropTarget(new DropTarget(this, DnDConstants.ACTION_LINK, new DragDropFileDirPathListener(OutPutDirTextField), true));
        OutPutDirTextField.setDragEnabled(true);
        // OBO chooser. Cancelling leaves both the field and curDir unchanged; an approved choice
        // writes the absolute path into the field.
        inputOboButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final JFileChooser jfc = new JFileChooser();
                jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                jfc.setCurrentDirectory(new File(curDir));
                if (jfc.showOpenDialog(GoEnrichMentGUIPanel.this) != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                curDir = jfc.getSelectedFile().getPath();
                inputOboFileTextField.setText(jfc.getSelectedFile().getAbsolutePath());
            }
        });
        // Background-file chooser, following the same cancel and approve rules as the OBO chooser.
        inputQuery2GoButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final JFileChooser jfc = new JFileChooser();
                jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                jfc.setCurrentDirectory(new File(curDir));
                if (jfc.showOpenDialog(GoEnrichMentGUIPanel.this) != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                curDir = jfc.getSelectedFile().getPath();
                inputQuery2GoFileTextField.setText(jfc.getSelectedFile().getAbsolutePath());
            }
        });

        // Directory-only chooser. A path picked here names an existing folder, so the Start
        // handler writes straight into it and never enters prefix mode.
        OutputDirButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final JFileChooser jfc = new JFileChooser();
                jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                jfc.setCurrentDirectory(new File(curDir));
                if (jfc.showOpenDialog(GoEnrichMentGUIPanel.this) != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                curDir = jfc.getSelectedFile().getPath();
                OutPutDirTextField.setText(jfc.getSelectedFile().getAbsolutePath());
            }
        });

        // Loads the chosen file into the selection-set area line by line, ending every line with
        // "\n", so any line endings in the file come out as plain newlines. Read errors are only
        // logged.
        this.inputQuerySetButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                BufferedReader br = null;
                try {
                    final JFileChooser jfc = new JFileChooser();
                    jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    jfc.setCurrentDirectory(new File(curDir));
                    if (jfc.showOpenDialog(GoEnrichMentGUIPanel.this) != JFileChooser.APPROVE_OPTION) {
                        return;
                    }
                    curDir = jfc.getSelectedFile().getPath();
                    br = new BufferedReader(new FileReader(jfc.getSelectedFile()));
                    // Cleared only after the file has opened, so a missing file leaves the
                    // previous text in place; a failure partway through the read leaves only the
                    // lines appended so far.
                    inputQuerySetTextArea.setText("");
                    String inline = null;
                    while ((inline = br.readLine()) != null) {
                        inputQuerySetTextArea.append(inline + "\n");
                    }
                    br.close();
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(FastaExtractorGUIPanel.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(FastaExtractorGUIPanel.class.getName()).log(Level.SEVERE, null, ex);
                } finally {
                    try {
                        if (br != null) {
                            // Covers the paths where the read fails before the close above is
                            // reached, so the reader is closed in every case.
                            br.close();
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(FastaExtractorGUIPanel.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });

        StartButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new thread per click keeps the long enrichment run off the Swing event thread,
                // so the window stays responsive while it works.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The button is disabled while the run lasts and re-enabled in the
                            // finally block, which also runs after any failure or validation
                            // error.
                            StartButton.setEnabled(false);
                            String oboFilePath = inputOboFileTextField.getText();
                            String query2GoFilePath = inputQuery2GoFileTextField.getText();
                            String outDir = OutPutDirTextField.getText();
                            // Text shorter than three characters after trimming is rejected; for
                            // example "ab" fails and "abc" passes. Each check here shows its own
                            // dialog and then throws, so the outer catch also logs the error and
                            // shows the general failure message.
                            if (inputQuerySetTextArea.getText().trim().length() < 3) {
                                JOptionPane.showMessageDialog(null, "Please Set Valid SelectionSet (One QueryId per line)");
                                throw new Exception("Please Set Valid SelectionSet (One QueryId per line)");
                            }
                            //deliver selectionSet to a temp file 
                            //auto delete when exit program
                            File selectionSetTempFile;
                            // The selection set is written to a temp file before the OBO and
                            // background checks, so it is created even when those checks later
                            // fail; deleteOnExit removes it when the JVM exits.
                            selectionSetTempFile = File.createTempFile("TBtools", ".enrich.temp");
                            selectionSetTempFile.deleteOnExit();
                            BufferedWriter idbw = new BufferedWriter(new FileWriter(selectionSetTempFile));
                            // An extra newline is appended after the area's text, so the last id
                            // always ends in a line break even if the area's text does not.
                            idbw.write(inputQuerySetTextArea.getText() + "\n");
                            idbw.close();
                            String selectionSetFilePath = selectionSetTempFile.getAbsolutePath();
                            // An empty prefix means the results go directly into outDir and the
                            // temp file itself is handed to the run.
                            String fixedPrefix = "";
                            if (!(new File(oboFilePath)).exists()) {
                                JOptionPane.showMessageDialog(null, "Please Set Valid go-basic.obo file");
                                throw new Exception("Please Set Valid go-basic.obo file");
                            }
                            if (!(new File(query2GoFilePath)).exists()) {
                                JOptionPane.showMessageDialog(null, "Please Set Valid query2GO file");
                                throw new Exception("Please Set Valid query2GO file");
                            }
                            if (!new File(outDir).isDirectory()) {
                                // Only these two fixed English texts count as "output not set".
                                // Any other text that is not an existing directory is split into a
                                // parent directory and a file name, e.g. "/data/out/run1" gives
                                // outDir "/data/out" and fixedPrefix "run1".
                                if (OutPutDirTextField.getText().equals("Drag the output Diretory here") || OutPutDirTextField.getText().equals("Drag and Drop an Output Directory Here")) {
                                    JOptionPane.showMessageDialog(null, "Please Set valid output Dir");
                                    throw new Exception("Please Set valid output Dir");
                                }
                                fixedPrefix = new File(outDir).getName();
                                outDir = new File(outDir).getParent();
                            }
                            if (!fixedPrefix.isEmpty()) {
                                // In prefix mode the selection set is copied to
                                // "<outDir>/<fixedPrefix>", and that copy is the file handed to
                                // the enrichment run. After a successful run the copy is the file
                                // deleted, so the temp file itself is left to deleteOnExit.
                                CopyFileUtil.copyFile(selectionSetFilePath, outDir + File.separator + fixedPrefix, true);
                                selectionSetFilePath = outDir + File.separator + fixedPrefix;
                            }
                            // Never null here, since the model is filled from a non-empty array
                            // whose first entry starts selected.
                            String goSlim = GO_slim_ComboBox.getSelectedItem().toString();
                            if (goSlim.equals("default")) {
                                System.err.println("Enrichment Analysis in default mode");
                                // Default mode loads the OBO and background files first and only
                                // then runs the selection set against them; clean mode is applied
                                // before loading.
                                GOTermEnrichment curGOEnrich = new GOTermEnrichment();
                                curGOEnrich.setCleanMode(cleanModeCheckBox.isSelected()); //set clean mode 
                                curGOEnrich.prepareForEnrichMent(oboFilePath, query2GoFilePath);
                                curGOEnrich.AutoEnrichMent(new File(selectionSetFilePath), outDir);
                            } else {
                                System.err.println("Slim in " + goSlim);
                                // The slim name is set before the files are loaded, following the
                                // same load-then-run order as the default branch.
                                GOTermEnrichmentGOslim curGOEnrich = new GOTermEnrichmentGOslim();
                                curGOEnrich.setGoSlimSelected(goSlim);
                                curGOEnrich.prepareForEnrichMent(oboFilePath, query2GoFilePath);
                                curGOEnrich.AutoEnrichMent(new File(selectionSetFilePath), outDir);
                            }
                            // showMessageDialog blocks this worker thread until the user closes
                            // it, so the output folder opens and the selection file is deleted
                            // only after that.
                            JOptionPane.showMessageDialog(GoEnrichMentGUIPanel.this, "Congratulation, Conduct EnrichMent Finish...");
                            try {
                                // The field text is read again here instead of outDir; when no
                                // prefix was used the field names the output folder itself.
                                if (new File(OutPutDirTextField.getText()).isDirectory()) {
                                    Desktop.getDesktop().open(new File(OutPutDirTextField.getText()));
                                } else {
                                    // In prefix mode the text names a file, so its parent, the
                                    // same directory as outDir, is opened.
                                    Desktop.getDesktop().open(new File((new File(OutPutDirTextField.getText())).getParent()));
                                }
                            } catch (IOException ex) {
                                // A failure to open the folder is only logged; the run still
                                // counts as a success and the selection file below is still
                                // deleted.
                                Logger.getLogger(GoEnrichMentGUIPanel.class.getName()).log(Level.SEVERE, null, ex);
                            }

                            //delete temp file 
                            (new File(selectionSetFilePath)).delete();

                        } catch (Exception ex) {
                            // Any exception lands here, including the validation exceptions thrown
                            // above. On this path the selection file or its prefix copy is not
                            // deleted by this code.
                            Logger.getLogger(GoEnrichMentGUIPanel.class.getName()).log(Level.SEVERE, null, ex);
                            JOptionPane.showMessageDialog(null, "Sorry, Conduct EnrichMent Fail...");

                        } finally {
                            // Runs on success, on failure and on validation errors alike, so the
                            // button is always usable again once the thread ends.
                            StartButton.setEnabled(true);
                        }
                    }
                }.start();
            }
        });
        // Adds a context menu to each of the four text components whose contents the Start handler
        // reads.
        MyPopupMenu.installToTextComponent(OutPutDirTextField);
        MyPopupMenu.installToTextComponent(inputOboFileTextField);
        MyPopupMenu.installToTextComponent(inputQuery2GoFileTextField);
        MyPopupMenu.installToTextComponent(inputQuerySetTextArea);

    }

    /**
     * Creates the form's components and lays them out.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel4 = new javax.swing.JPanel();
        inputOboFileTextField = new javax.swing.JTextField();
        inputOboButton = new javax.swing.JButton();
        jLabel4 = new javax.swing.JLabel();
        GO_slim_ComboBox = new javax.swing.JComboBox<>();
        cleanModeCheckBox = new javax.swing.JCheckBox();
        downloadLatestOboButton = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        inputQuery2GoFileTextField = new javax.swing.JTextField();
        inputQuery2GoButton = new javax.swing.JButton();
        jPanel12 = new javax.swing.JPanel();
        OutPutDirTextField = new javax.swing.JTextField();
        OutputDirButton = new javax.swing.JButton();
        StartButton = new javax.swing.JButton();
        jPanel5 = new javax.swing.JPanel();
        inputQuerySetButton = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        inputQuerySetTextArea = new javax.swing.JTextArea();

        // These English titles and texts are defaults only; the constructor replaces most of them
        // with bundle strings right after this method returns.
        jPanel4.setBorder(javax.swing.BorderFactory.createTitledBorder("Set go-basis.obo file"));

        inputOboFileTextField.setText("Drag go-basis.obo file here");

        inputOboButton.setText("Set");

        jLabel4.setText("GO_Slim:");

        cleanModeCheckBox.setText("CleanMode");

        downloadLatestOboButton.setText("Download the Latest OBO File");

        // GO-basis block: the obo path row spans the whole panel; on the second row
        // only the combo box takes the extra horizontal space.
        jPanel4.setLayout(new java.awt.GridBagLayout());
        // One constraints object is reused for every add; GridBagLayout copies the constraints on
        // each add, so changing the fields afterwards only affects components added later.
        java.awt.GridBagConstraints gbc4 = new java.awt.GridBagConstraints();
        gbc4.insets = new java.awt.Insets(0, 5, 5, 5);
        gbc4.anchor = java.awt.GridBagConstraints.BASELINE_LEADING;
        gbc4.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // Row 0: obo file path on its own so the path can fill the full row width.
        javax.swing.JPanel oboPathRow = new javax.swing.JPanel(new java.awt.BorderLayout(5, 0));
        oboPathRow.add(inputOboFileTextField, java.awt.BorderLayout.CENTER);
        oboPathRow.add(inputOboButton, java.awt.BorderLayout.EAST);
        // REMAINDER lets the path row span all four columns that row 1 uses, and weightx 1 lets it
        // widen with the panel.
        gbc4.gridx = 0; gbc4.gridy = 0; gbc4.gridwidth = java.awt.GridBagConstraints.REMAINDER; gbc4.weightx = 1;
        jPanel4.add(oboPathRow, gbc4);
        // Row 1: clean-mode checkbox + label + combo + download button.
        gbc4.gridwidth = 1; gbc4.gridy = 1; gbc4.gridx = 0; gbc4.weightx = 0;
        jPanel4.add(cleanModeCheckBox, gbc4);
        gbc4.gridx = 1; jPanel4.add(jLabel4, gbc4);
        gbc4.gridx = 2; gbc4.weightx = 1;
        jPanel4.add(GO_slim_ComboBox, gbc4);
        gbc4.gridx = 3; gbc4.weightx = 0;
        jPanel4.add(downloadLatestOboButton, gbc4);

        // ORing BOLD into the current style keeps any style already set, and the size grows by 9
        // points over the label's default font.
        jLabel3.setFont(jLabel3.getFont().deriveFont(jLabel3.getFont().getStyle() | java.awt.Font.BOLD, jLabel3.getFont().getSize() + 9));
        jLabel3.setText("GO EnrichMent");

        // The doubled backslash puts the two characters \t into the title instead of a real tab,
        // describing the file format: comma-separated query ids, a tab, then comma-separated GO
        // ids.
        jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder("Set BackGround file (queryIdSepByComma\\tGoIdSepByComma)"));

        inputQuery2GoFileTextField.setText("Drag query2Go file here");

        inputQuery2GoButton.setText("....");

        // The text field stretches; the button keeps its natural size.
        jPanel3.setLayout(new java.awt.GridBagLayout());
        // gridx keeps its RELATIVE default, so the button lands in the cell to the right of the
        // text field.
        java.awt.GridBagConstraints gbc3 = new java.awt.GridBagConstraints();
        gbc3.insets = new java.awt.Insets(5, 5, 5, 5);
        gbc3.anchor = java.awt.GridBagConstraints.BASELINE_LEADING;
        gbc3.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbc3.weightx = 1;
        jPanel3.add(inputQuery2GoFileTextField, gbc3);
        gbc3.weightx = 0;
        jPanel3.add(inputQuery2GoButton, gbc3);

        jPanel12.setBorder(javax.swing.BorderFactory.createTitledBorder("Set Output Directory"));

        // This placeholder is one of only two strings the Start handler treats as "output not
        // set". The constructor then replaces it with the bundle text, which must equal one of
        // those two strings for an unset output to be rejected instead of being split into a
        // folder and a prefix.
        OutPutDirTextField.setText("Drag the output Diretory here");

        OutputDirButton.setText("....");

        jPanel12.setLayout(new java.awt.GridBagLayout());
        java.awt.GridBagConstraints gbc12 = new java.awt.GridBagConstraints();
        gbc12.insets = new java.awt.Insets(5, 5, 5, 5);
        gbc12.anchor = java.awt.GridBagConstraints.BASELINE_LEADING;
        gbc12.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbc12.weightx = 1;
        jPanel12.add(OutPutDirTextField, gbc12);
        gbc12.weightx = 0;
        jPanel12.add(OutputDirButton, gbc12);

        StartButton.setText("Start");

        jPanel5.setBorder(javax.swing.BorderFactory.createTitledBorder("Set Selection Set (one queryId per Line)"));

        inputQuerySetButton.setText("....");

        // Twenty columns and five rows set the area's preferred size; the scroll pane supplies
        // scrolling once the text grows beyond that.
        inputQuerySetTextArea.setColumns(20);
        inputQuerySetTextArea.setRows(5);
        inputQuerySetTextArea.setText("Drag the query Set File here");
        jScrollPane1.setViewportView(inputQuerySetTextArea);

        // The text area takes all extra space; the "...." button keeps its natural size.
        jPanel5.setLayout(new java.awt.GridBagLayout());
        java.awt.GridBagConstraints gbc5 = new java.awt.GridBagConstraints();
        gbc5.insets = new java.awt.Insets(5, 5, 5, 5);
        gbc5.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gbc5.fill = java.awt.GridBagConstraints.BOTH;
        gbc5.weightx = 1;
        gbc5.weighty = 1;
        jPanel5.add(jScrollPane1, gbc5);
        gbc5.weightx = 0;
        gbc5.weighty = 0;
        jPanel5.add(inputQuerySetButton, gbc5);

        // Outer form: a single column of title, OBO block, BackGround block, query
        // selection block, output block and start button. Only the query selection
        // row has a vertical weight, so only it grows in height.
        setLayout(new java.awt.GridBagLayout());
        java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();
        gbc.gridx = 0;
        // The title keeps its default fill of NONE and is centred, so it keeps its natural width
        // and gets extra space above and below.
        gbc.insets = new java.awt.Insets(18, 0, 8, 0);
        gbc.anchor = java.awt.GridBagConstraints.CENTER;
        gbc.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gbc.gridy = 0;
        add(jLabel3, gbc);
        // From row 1 on, every block gets side insets and fills the width, so all blocks line up
        // at the same left and right edges.
        gbc.insets = new java.awt.Insets(0, 10, 5, 10);
        gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.gridwidth = 1;
        gbc.gridy = 1;
        add(jPanel4, gbc);
        gbc.gridy = 2;
        add(jPanel3, gbc);
        // The query-set block expands vertically.
        gbc.fill = java.awt.GridBagConstraints.BOTH;
        gbc.weighty = 1;
        gbc.gridy = 3;
        add(jPanel5, gbc);
        gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbc.weighty = 0;
        gbc.gridy = 4;
        add(jPanel12, gbc);
        // Only the Start button gets a bottom inset, leaving a margin under the last row.
        gbc.insets = new java.awt.Insets(0, 10, 10, 10);
        gbc.gridy = 5;
        add(StartButton, gbc);
    }


    /**
     * All component fields are assigned in initComponents. The text fields and combo box also hold
     * the form's state: the Start thread reads them when pressed, not when they change.
     */
    private javax.swing.JComboBox<String> GO_slim_ComboBox;
    private javax.swing.JTextField OutPutDirTextField;
    private javax.swing.JButton OutputDirButton;
    private javax.swing.JButton StartButton;
    private javax.swing.JCheckBox cleanModeCheckBox;
    private javax.swing.JButton downloadLatestOboButton;
    private javax.swing.JButton inputOboButton;
    private javax.swing.JTextField inputOboFileTextField;
    private javax.swing.JButton inputQuery2GoButton;
    private javax.swing.JTextField inputQuery2GoFileTextField;
    private javax.swing.JButton inputQuerySetButton;
    private javax.swing.JTextArea inputQuerySetTextArea;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JPanel jPanel12;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JScrollPane jScrollPane1;
}
