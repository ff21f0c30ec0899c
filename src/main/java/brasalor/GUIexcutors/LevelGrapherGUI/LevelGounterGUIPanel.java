/*
 * A Swing panel that gathers a GO OBO file, a gene-to-GO table, an output folder and chart
 * options, then counts GO terms at a chosen level. The constructor first builds the widgets in
 * initComponents, then replaces their texts from a locale bundle, tries to fill the OBO path, and
 * wires drag-and-drop, file choosers and the Start button. The curDir field is shared by the three
 * choosers, so each one opens where the last one left off. Start checks the three paths, has
 * LevelCounter write a count table, can have LevelGrapher draw an SVG beside it, and then opens
 * the output folder.
 */
package brasalor.GUIexcutors.LevelGrapherGUI;

import brasalor.GUIexcutors.TBtools;
import brasalor.bioDoer.GeneOntology.Grapher.LevelCounter;
import brasalor.bioDoer.GeneOntology.Grapher.LevelGrapher;
import brasalor.bioIO.GeneOntology.obo.GoOboProvider;

import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import sybeLia.GUItools.DragDropFileDirPathListener;
import sybeLia.GUItools.DragDropFilePathListener;
import sybeLia.GUItools.MyPopupMenu;

public class LevelGounterGUIPanel extends JPanel {

    /**
     * Folder each chooser opens in, starting at the working directory. The two file choosers set
     * it to the chosen file's parent folder; the output chooser sets it to the chosen folder
     * itself.
     */
    private String curDir = ".";

    /**
     * Creates new form LevelGounterGUIPanel
     */
    public LevelGounterGUIPanel() {
        // Must come first, because every widget field is null until initComponents creates it.
        initComponents();
        //initialize all texts of the components based on locale
        java.util.Locale locale = TBtools.locale;
        // ResourceBundle.getString throws MissingResourceException when a key is absent, so every
        // key used below must exist in the bundle for TBtools.locale, or the constructor fails.
        ResourceBundle rb = ResourceBundle.getBundle("biocjava/i18n/LevelGounterGUIPanel", locale);
        StartButton.setText(rb.getString("StartButton"));
        jPanel12.setBorder(BorderFactory.createTitledBorder(rb.getString("jPanel12")));
        // The three path fields start with bundle text rather than a path. Start reads that text
        // as-is, so a field left untouched fails its existence check.
        OutPutDirTextField.setText(rb.getString("OutPutDirTextField"));
        OutputDirButton.setText(rb.getString("OutputDirButton"));
        jPanel1.setBorder(BorderFactory.createTitledBorder(rb.getString("jPanel1")));
        jLabel1.setText(rb.getString("jLabel1"));
        jLabel2.setText(rb.getString("jLabel2"));
        CleanDataCheckBox.setText(rb.getString("CleanDataCheckBox"));
        jLabel5.setText(rb.getString("jLabel5"));
        jLabel6.setText(rb.getString("jLabel6"));
        WidthTextField.setText(rb.getString("WidthTextField"));
        jLabel7.setText(rb.getString("jLabel7"));
        jLabel8.setText(rb.getString("jLabel8"));
        heightTextField.setText(rb.getString("heightTextField"));
        jLabel3.setText(rb.getString("jLabel3"));
        jPanel3.setBorder(BorderFactory.createTitledBorder(rb.getString("jPanel3")));
        inputQuery2GoFileTextField.setText(rb.getString("inputQuery2GoFileTextField"));
        inputQuery2GoButton.setText(rb.getString("inputQuery2GoButton"));
        jPanel4.setBorder(BorderFactory.createTitledBorder(rb.getString("jPanel4")));
        inputOboFileTextField.setText(rb.getString("inputOboFileTextField"));
        inputOboButton.setText(rb.getString("inputOboButton"));
        downloadLatestOboButton.setText(rb.getString("downloadLatestOboButton"));

        StartButton.setBackground(TBtools.blueColor);
        // 获取资源文件路径
        try {
            File homeDir = TBtools.USERHOME();
            // Any exception from the home lookup or this call is swallowed, so the panel still
            // opens and the OBO field keeps its bundle text. The success callback is the only
            // thing here that writes a path into the field.
            GoOboProvider.ensureOboAndThen(
                homeDir,
                this,
                path -> inputOboFileTextField.setText(path),
                () -> {}
            );

        } catch (Exception e) {
        }
        // Fills the field through the same kind of callback as the constructor, but a failure here
        // is shown in a dialog instead of being ignored.
        downloadLatestOboButton.addActionListener(e -> {
            try {
                File homeDir = TBtools.USERHOME();
                GoOboProvider.downloadLatestOboAndThen(
                    homeDir,
                    this,
                    path -> inputOboFileTextField.setText(path),
                    () -> {}
                );
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Cannot get TBtools home directory.");
            }
        });
       // Dropping onto the field is handled by a DragDropFilePathListener that is handed this
       // field. The output field below uses DragDropFileDirPathListener instead.
       inputOboFileTextField.setDropTarget(
    new DropTarget(
        this,
        DnDConstants.ACTION_LINK,
        new DragDropFilePathListener(
            inputOboFileTextField
        ),
        true
    )
);
        // Lets the field's own text also be dragged out.
        inputOboFileTextField.setDragEnabled(true);
        inputQuery2GoFileTextField.setDropTarget(
                new DropTarget(
                        this,
                        DnDConstants.ACTION_LINK,
                        new DragDropFilePathListener(
                                inputQuery2GoFileTextField
                        ),
                        true
                )
        );
        inputQuery2GoFileTextField.setDragEnabled(true);

        OutPutDirTextField.setDropTarget(
                new DropTarget(
                        this,
                        DnDConstants.ACTION_LINK,
                        new DragDropFileDirPathListener(
                                OutPutDirTextField
                        ),
                        true
                )
        );
        OutPutDirTextField.setDragEnabled(true);
        // Shows files only, starting in curDir.
        inputOboButton.addActionListener((ActionEvent e) -> {
            JFileChooser jfc = new JFileChooser();
            jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            // Cancel leaves curDir and the field as they are.
            jfc.setCurrentDirectory(new File(curDir));
            if (jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
            File sel = jfc.getSelectedFile();
            if (sel != null) {
                curDir = sel.getParent();
                inputOboFileTextField.setText(sel.getAbsolutePath());
            }
        });
        // Same flow as the OBO chooser, but it fills the gene-to-GO field. Because curDir is
        // shared, the next chooser opens in this file's folder.
        inputQuery2GoButton.addActionListener(e -> {
            JFileChooser jfc = new JFileChooser();
            jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            jfc.setCurrentDirectory(new File(curDir));
            if (jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
            File sel = jfc.getSelectedFile();
            if (sel != null) {
                curDir = sel.getParent();
                inputQuery2GoFileTextField.setText(sel.getAbsolutePath());
            }
        });

        // Shows directories only. Here curDir becomes the chosen folder itself, not its parent.
        OutputDirButton.addActionListener((ActionEvent e) -> {
            JFileChooser jfc = new JFileChooser();
            jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            jfc.setCurrentDirectory(new File(curDir));
            if (jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
            File sel = jfc.getSelectedFile();
            if (sel != null) {
                curDir = sel.getAbsolutePath();
                OutPutDirTextField.setText(sel.getAbsolutePath());
            }
        });

        // The level starts at 2 and steps by 1 between 1 and 23, so the parse in Start always gets
        // a whole number in that range.
        LevelSpinner.setModel(new javax.swing.SpinnerNumberModel(2, 1, 23, 1));
        // Despite its name, this box decides only whether an SVG chart is drawn after the table,
        // and it starts checked.
        CleanDataCheckBox.setSelected(true);
        StartButton.addActionListener((ActionEvent e) -> {
            // Validation, counting and drawing run on a new thread, so the panel stays responsive
            // while a run is in progress.
            new Thread(() -> {
                try {

                    // Blocks a second run while one is underway. The finally block turns the
                    // button back on after every outcome, including a failed check.
                    StartButton.setEnabled(false);

                    String oboFilePath = inputOboFileTextField.getText();
                    String query2GoFilePath = inputQuery2GoFileTextField.getText();
                    String outDir = OutPutDirTextField.getText();

                    // Each failed check shows its own dialog and then throws. The catch below then
                    // shows its general failure dialog too, so the user sees two messages.
                    if (!new File(oboFilePath).exists()) {
                        JOptionPane.showMessageDialog(null, "Please Set Valid go-basic.obo file");
                        throw new Exception("Please Set Valid go-basic.obo file");
                    }
                    if (!new File(query2GoFilePath).exists()) {
                        JOptionPane.showMessageDialog(null, "Please Set Valid query2GO file");
                        throw new Exception("Please Set Valid query2GO file");
                    }
                    // Uses isDirectory rather than exists, so a path that names a plain file is
                    // rejected.
                    if (!new File(outDir).isDirectory()) {
                        JOptionPane.showMessageDialog(null, "Please Set valid output Dir");
                        throw new Exception("Please Set valid output Dir");
                    }

                    // Goes through toString because the spinner hands back an Object.
                    int level = Integer.parseInt(LevelSpinner.getValue().toString());
                    boolean isDoGrapher = CleanDataCheckBox.isSelected();
                    // Width and height are passed on as raw strings. Nothing here checks that they
                    // are numbers.
                    String width = WidthTextField.getText();
                    String height = heightTextField.getText();

                    // For example, outDir /data/out, query file /x/genes.txt and level 2 give
                    // /data/out/genes.txt.Level2.count.xls. Only the query file's name is kept,
                    // not its folder.
                    String OutTable = outDir + File.separator + new File(query2GoFilePath).getName() + ".Level" + level + ".count.xls";
                    // The output field keeps the directory. The folder opened at the end is
                    // taken from the table path's parent.
                    OutPutDirTextField.setText(outDir);
                    // Both inputs are set on the chained counter before init, and init runs before
                    // any write.
                    LevelCounter levelCounter = new LevelCounter();
                    levelCounter.setGOdb(oboFilePath)
                            .setGene2GoFile(query2GoFilePath)
                            .init();

                    // This table is the only output when the chart box is unchecked, and it is
                    // also the input that LevelGrapher reads.
                    levelCounter.writeGo2GenesFileAtLevel(level, OutTable);

                    if (isDoGrapher) {
                        // The chart sits beside the table, with .svg added to its full name, for
                        // example genes.txt.Level2.count.xls.svg.
                        String outSVGFilePath = OutTable + ".svg";
                        LevelGrapher lg = new LevelGrapher(OutTable, outSVGFilePath);
                        lg.setGraphWidth(width);
                        lg.setGraphHeight(height);
                        lg.makeLevelGraph();
                    }

                    // The dialog is modal, so the folder opens only after it is dismissed. If
                    // opening the folder throws, the catch shows its failure dialog after this
                    // success message.
                    JOptionPane.showMessageDialog(null, "Level Counter Finished...");
                    Desktop.getDesktop().open(new File(OutTable).getParentFile());
                } catch (Exception ex) {
                    // The log record has a null message and carries only the exception. The return
                    // still runs the finally block, so the button is enabled again.
                    Logger.getLogger(LevelGounterGUIPanel.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(null, "Sorry, Conduct EnrichMent Fail...");
                    return;
                } finally {
                    StartButton.setEnabled(true);
                }

            }).start();
        });
        // Adds the shared popup menu to the five text fields only. The spinner and checkbox do not
        // get it.
        MyPopupMenu.installToTextComponent(this.OutPutDirTextField);
        MyPopupMenu.installToTextComponent(this.WidthTextField);
        MyPopupMenu.installToTextComponent(this.heightTextField);
        MyPopupMenu.installToTextComponent(this.inputOboFileTextField);
        MyPopupMenu.installToTextComponent(this.inputQuery2GoFileTextField);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jPanel2 = new javax.swing.JPanel();
        StartButton = new javax.swing.JButton();
        jPanel12 = new javax.swing.JPanel();
        OutPutDirTextField = new javax.swing.JTextField();
        OutputDirButton = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        LevelSpinner = new javax.swing.JSpinner();
        jLabel2 = new javax.swing.JLabel();
        CleanDataCheckBox = new javax.swing.JCheckBox();
        jLabel5 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        WidthTextField = new javax.swing.JTextField();
        jLabel7 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        heightTextField = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        inputQuery2GoFileTextField = new javax.swing.JTextField();
        inputQuery2GoButton = new javax.swing.JButton();
        jPanel4 = new javax.swing.JPanel();
        inputOboFileTextField = new javax.swing.JTextField();
        inputOboButton = new javax.swing.JButton();
        downloadLatestOboButton = new javax.swing.JButton();

        // These default texts are overwritten by the bundle texts once the constructor continues.
        StartButton.setText("Start");

        jPanel12.setBorder(javax.swing.BorderFactory.createTitledBorder("Set Output Directory"));

        OutPutDirTextField.setText("Drag the output Diretory here");

        OutputDirButton.setText("....");

        jPanel12.setLayout(new java.awt.GridBagLayout());

        // One constraints object is reused for both widgets, which works because GridBagLayout
        // copies the constraints on each add. With weightx 1 the field takes the spare width, and
        // resetting it to 0 keeps the button at its preferred size.
        var gbc12 = new java.awt.GridBagConstraints();
        gbc12.insets = new java.awt.Insets(5, 5, 5, 5);
        gbc12.anchor = java.awt.GridBagConstraints.BASELINE_LEADING;
        gbc12.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbc12.weightx = 1.0;
        
        jPanel12.add(OutPutDirTextField, gbc12);
        
        gbc12.weightx = 0.0;
        jPanel12.add(OutputDirButton, gbc12);

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Required Parameters"));

        jLabel1.setText("Which Level?");

        jLabel2.setText("|");

        CleanDataCheckBox.setText("isGraph?");

        jLabel5.setText("|");

        jLabel6.setText("width");

        WidthTextField.setText("1400");

        jLabel7.setText("|");

        jLabel8.setText("height");

        heightTextField.setText("400");

        jPanel1.setLayout(new java.awt.GridBagLayout());

        // This object has no fill or weight, so all ten widgets sit in one row, left to right in
        // the order they are added, each at its preferred size.
        var gbc1 = new java.awt.GridBagConstraints();
        gbc1.insets = new java.awt.Insets(5, 5, 5, 5);
        gbc1.anchor = java.awt.GridBagConstraints.BASELINE_LEADING;
        
        jPanel1.add(jLabel1, gbc1);
        jPanel1.add(LevelSpinner, gbc1);
        jPanel1.add(jLabel2, gbc1);
        jPanel1.add(CleanDataCheckBox, gbc1);
        jPanel1.add(jLabel5, gbc1);
        jPanel1.add(jLabel6, gbc1);
        jPanel1.add(WidthTextField, gbc1);
        jPanel1.add(jLabel7, gbc1);
        jPanel1.add(jLabel8, gbc1);
        jPanel1.add(heightTextField, gbc1);

        // Keeps the label's current style, adds bold, and makes the font 9 points larger than its
        // current size.
        jLabel3.setFont(jLabel3.getFont().deriveFont(jLabel3.getFont().getStyle() | java.awt.Font.BOLD, jLabel3.getFont().getSize()+9));
        jLabel3.setText("GO Level Counter");

        jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder("Set Gene2GO file (queryIdSepByComma\\tGoIdSepByComma)"));

        inputQuery2GoFileTextField.setText("Drag query2Go file here");

        inputQuery2GoButton.setText("....");

        jPanel3.setLayout(new java.awt.GridBagLayout());

        var gbc3 = new java.awt.GridBagConstraints();
        gbc3.insets = new java.awt.Insets(5, 5, 5, 5);
        gbc3.anchor = java.awt.GridBagConstraints.BASELINE_LEADING;
        gbc3.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbc3.weightx = 1.0;
        jPanel3.add(inputQuery2GoFileTextField, gbc3);
        gbc3.weightx = 0.0;
        jPanel3.add(inputQuery2GoButton, gbc3);

        jPanel4.setBorder(javax.swing.BorderFactory.createTitledBorder("Set go-basis.obo file"));

        inputOboFileTextField.setText("Drag go-basis.obo file here");

        inputOboButton.setText("Set");

        downloadLatestOboButton.setText("Download the Latest OBO File");

        jPanel4.setLayout(new java.awt.GridBagLayout());

        var gbc4 = new java.awt.GridBagConstraints();
        gbc4.insets = new java.awt.Insets(0, 5, 5, 5);
        gbc4.anchor = java.awt.GridBagConstraints.BASELINE_LEADING;
        gbc4.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbc4.weightx = 1.0;
        // Row one holds the stretching field, and the button's REMAINDER width ends that row.
        gbc4.gridwidth = 1;
        jPanel4.add(inputOboFileTextField, gbc4);

        gbc4.weightx = 0.0;
        gbc4.gridwidth = GridBagConstraints.REMAINDER;
        jPanel4.add(inputOboButton, gbc4);

// 第二行：下载按钮
        gbc4.gridy = 1;
        gbc4.gridx = 0;
        gbc4.gridwidth = 1;
        jPanel4.add(downloadLatestOboButton, gbc4);

        jPanel2.setLayout(new java.awt.GridBagLayout());

        // The bold title takes row 0, centered and spanning the whole width. Rows 1 to 5 below it,
        // in order, hold the OBO box, the gene-to-GO box, the output box, the options row and the
        // Start button.
        var gbc2 = new java.awt.GridBagConstraints();
        gbc2.gridx = 0;
        gbc2.gridy = 0;
        gbc2.insets = new java.awt.Insets(18, 0, 8, 0);
        gbc2.anchor = java.awt.GridBagConstraints.CENTER;
        gbc2.gridwidth = GridBagConstraints.REMAINDER;
        jPanel2.add(jLabel3, gbc2);

// 第二行：组件占满宽度，水平拉伸
        gbc2.gridy = 1;
        gbc2.insets = new java.awt.Insets(0, 10, 5, 10);
        // From here on, each row stretches to the full width. Only the insets are changed again
        // for the last row.
        gbc2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbc2.weightx = 1.0;
        gbc2.gridwidth = 1;
        jPanel2.add(jPanel4, gbc2);

        gbc2.gridy = 2;
        jPanel2.add(jPanel3, gbc2);

        gbc2.gridy = 3;
        jPanel2.add(jPanel12, gbc2);

        gbc2.gridy = 4;
        jPanel2.add(jPanel1, gbc2);

// 开始按钮
        gbc2.gridy = 5;
        // A larger bottom inset puts a 10-pixel gap under the Start button.
        gbc2.insets = new java.awt.Insets(0, 10, 10, 10);
        jPanel2.add(StartButton, gbc2);
// 外层面板布局
        setLayout(new GridBagLayout());

// 外层面板约束
        var gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new java.awt.Insets(10, 10, 10, 10);
        // Together with both weights of 1, this makes jPanel2 grow to fill the whole panel on
        // resize.
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;

// 将 jPanel2 添加到外层面板
        add(jPanel2, gbc);
    }// </editor-fold>                        

    // Variables declaration
    private javax.swing.JCheckBox CleanDataCheckBox;
    /**
     * Its default model is replaced in the constructor by the range 1 to 23.
     */
    private javax.swing.JSpinner LevelSpinner;
    /**
     * Start reads this text as the output folder and writes it back unchanged before counting.
     */
    private javax.swing.JTextField OutPutDirTextField;
    private javax.swing.JButton OutputDirButton;
    private javax.swing.JButton StartButton;
    private javax.swing.JTextField WidthTextField;
    private javax.swing.JTextField heightTextField;
    private javax.swing.JButton downloadLatestOboButton;
    private javax.swing.JButton inputOboButton;
    /**
     * Filled by the chooser, by a drop, or by the OBO provider callbacks. Start reads it as the
     * OBO path.
     */
    private javax.swing.JTextField inputOboFileTextField;
    private javax.swing.JButton inputQuery2GoButton;
    /**
     * Start reads this text as the gene-to-GO path, and its file name becomes the start of the
     * output table name.
     */
    private javax.swing.JTextField inputQuery2GoFileTextField;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel12;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    // End of variables declaration                   
}
