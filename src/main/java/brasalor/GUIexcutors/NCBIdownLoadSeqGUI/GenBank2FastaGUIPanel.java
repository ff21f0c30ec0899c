/*
 * Builds a Swing panel that converts a GenBank record to FASTA. The input comes either from a file
 * path or from text typed into a text area, and the result goes either to a chosen file or back
 * into an output text area. The constructor first calls initComponents to create and lay out every
 * widget with English defaults. It then replaces the labels with text from a locale resource
 * bundle, wires drag-and-drop and popup menus, and adds the button listeners. The Start listener
 * runs on a new thread: it resolves an input file, hands it and an output file to genBank2Fasta,
 * calls process, and reports the outcome in a dialog.
 */
package brasalor.GUIexcutors.NCBIdownLoadSeqGUI;

import brasalor.GUIexcutors.TBtools;
import brasalor.bioIO.GBff.genBank2Fasta;

import java.awt.Font;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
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
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import sybeLia.GUItools.DragDropFileDirPathListener;
import sybeLia.GUItools.DragDropFileEnterListener;
import sybeLia.GUItools.DragDropFilePathAndTextPreviewDialogListener;
import sybeLia.GUItools.MyPopupMenu;

/**
 * Two tabbed panes, one for input and one for output, sit above and below the Start button, and
 * the tab selected in each decides which branch the Start listener takes.
 */
public class GenBank2FastaGUIPanel extends JPanel {

    /** Creates new form GenBank2FastaGUIPanel */
    public GenBank2FastaGUIPanel() {
        // Must come first, because every statement below uses fields that initComponents assigns;
        // moved later, these lines would throw a NullPointerException.
        initComponents();

        //---set the Language----------------------------------------------------------------------------
        Locale l = TBtools.locale;
        // getBundle throws MissingResourceException if no bundle exists for this base name, and
        // getString throws it for any missing key, so each key used below must exist or the panel
        // cannot be built; rb is final because the Start thread also reads it.
        final ResourceBundle rb = ResourceBundle.getBundle("biocjava/i18n/GenBank2FastaGUIPanel", l);

        SeqOutputTextArea.setText(rb.getString("GenBank2FastaGUIPanel.this.SeqOutputTextArea"));
        jLabel1.setText(rb.getString("jLabel1"));
        FileInputPanel.setBorder(BorderFactory.createTitledBorder(rb.getString("FileInputPanel")));
        InFilePathTextField.setText(rb.getString("InFilePathTextField"));
        SelectInFileButton.setText(rb.getString("SelectInFileButton"));
        // addTab on a component the pane already holds removes the old tab first, so these lines
        // retitle the tabs made in initComponents instead of duplicating them; with tabs [File,
        // Seq], the first call gives [Seq, File] and the second restores [File, Seq].
        InputTabbedPane1.addTab(rb.getString("InputTabbedPane1"), FileInputPanel);
        InputTabbedPane1.addTab(rb.getString("InputTabbedPane1"), SeqInputPanel);

        FileOutputPanel.setBorder(BorderFactory.createTitledBorder(rb.getString("FileOutputPanel")));
        OutputFilePathTextField.setText(rb.getString("OutputFilePathTextField"));
        SelectOutButton.setText(rb.getString("SelectOutButton"));
        // Same retitling as for the input tabs; the order matters because the Start listener
        // compares the selected component with FileOutputPanel.
        OutputFileTabbedPane.addTab(rb.getString("OutputFileTabbedPane"), FileOutputPanel);
        OutputFileTabbedPane.addTab(rb.getString("OutputFileTabbedPane"), SeqOutputPanel);

        StartButton.setText(rb.getString("StartButton"));

        //---change some default setting-------------------------------------------------------------------
        StartButton.setBackground(TBtools.blueColor);

        // Each drop target gets a listener built with the component it writes into: the input
        // field uses DragDropFilePathAndTextPreviewDialogListener, the output field
        // DragDropFileDirPathListener, and both text areas DragDropFileEnterListener.
        InFilePathTextField.setDropTarget(new DropTarget(this, DnDConstants.ACTION_LINK, new DragDropFilePathAndTextPreviewDialogListener(InFilePathTextField), true));
        InFilePathTextField.setDragEnabled(true);
        //
        OutputFilePathTextField.setDropTarget(new DropTarget(this, DnDConstants.ACTION_LINK, new DragDropFileDirPathListener(OutputFilePathTextField), true));
        OutputFilePathTextField.setDragEnabled(true);
        //
        SeqInputTextArea.setDropTarget(new DropTarget(this, DnDConstants.ACTION_LINK, new DragDropFileEnterListener(SeqInputTextArea), true));
        SeqInputTextArea.setDragEnabled(true);
        // A fixed-width font keeps sequence columns lined up.
        SeqInputTextArea.setFont(new Font("Monospaced", Font.PLAIN, 11));
        //
        SeqOutputTextArea.setDropTarget(new DropTarget(this, DnDConstants.ACTION_LINK, new DragDropFileEnterListener(SeqOutputTextArea), true));
        SeqOutputTextArea.setDragEnabled(true);
        SeqOutputTextArea.setFont(new Font("Monospaced", Font.PLAIN, 11));


        //--- Add listeners-----------------------------------------------------------------------------------
        SelectInFileButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser jfc = new JFileChooser();
                jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                // On the first use this is new File("."), the working directory; later curDir
                // holds a file path, and setCurrentDirectory falls back to the parent when given a
                // non-directory, so the chooser reopens in the folder of the last pick.
                jfc.setCurrentDirectory(new File(curDir));

                // Cancel, close or error leaves both the field and curDir unchanged.
                if (jfc.showOpenDialog(GenBank2FastaGUIPanel.this) != JFileChooser.APPROVE_OPTION || jfc.getSelectedFile() == null) {
                    return;
                }
                // curDir is shared with the output chooser, so picking an input file also moves
                // where the output chooser opens, and the other way round.
                curDir = jfc.getSelectedFile().getPath(); //get and record current Directory
                InFilePathTextField.setText(jfc.getSelectedFile().getAbsolutePath());
            }
        });

        SelectOutButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser jfc = new JFileChooser();
                jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                // Same flow as the input chooser, but the picked path fills the output field.
                jfc.setCurrentDirectory(new File(curDir));

                if (jfc.showOpenDialog(GenBank2FastaGUIPanel.this) != JFileChooser.APPROVE_OPTION || jfc.getSelectedFile() == null) {
                    return;
                }
                curDir = jfc.getSelectedFile().getPath(); //get and record current Directory
                OutputFilePathTextField.setText(jfc.getSelectedFile().getAbsolutePath());
            }
        });


        StartButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The conversion runs on a new thread so the listener returns at once; repeat
                // clicks are blocked only by disabling the button below.
                new Thread() {

                    @Override
                    public void run() {
                        try {
                            // The finally block enables the button again on every exit from run,
                            // including the early return after a rejected output path and a caught
                            // IOException.
                            StartButton.setEnabled(false);

                            //get input seq file
                            String inFile = "";
                            // The two objects are compared by reference: the path field is used
                            // only when the File Input tab is in front, and any other selection
                            // takes the text-area branch.
                            if (InputTabbedPane1.getSelectedComponent() == FileInputPanel) {
                                inFile = InFilePathTextField.getText();
                            } else { //Seq Input Tab is selected and using tmp file
                                // The temp name starts with "TBtools." and ends with ".tmpSeq.fa";
                                // deleteOnExit removes it only when the JVM exits, so each
                                // text-mode run leaves one more file on disk until then.
                                File tmpSeqFile = File.createTempFile("TBtools.", ".tmpSeq.fa");
                                tmpSeqFile.deleteOnExit();
                                BufferedWriter bw = new BufferedWriter(new FileWriter(tmpSeqFile));

                                String inputSeq = SeqInputTextArea.getText();
                                // Text that does not begin with '>' gets a header line, so "LOCUS
                                // X..." is written as ">TBtoolsInSeq\nLOCUS X...", while text
                                // already starting with '>' is written unchanged; an empty area
                                // becomes only the header and a newline.
                                if (!inputSeq.startsWith(">")) {
                                    inputSeq = ">TBtoolsInSeq\n" + inputSeq;
                                }
                                bw.write(inputSeq);
                                // Closing flushes the buffered writer; genBank2Fasta opens the
                                // file by path, so without it the file could still be empty or cut
                                // short when processed.
                                bw.close();

                                inFile = tmpSeqFile.getAbsolutePath();
                            }

                            //start convert
                            genBank2Fasta gb2f = new genBank2Fasta();
                            // The input is set once, before the output branch, so both branches
                            // share it; in each branch process runs only after setOutFastaFile.
                            gb2f.setInGenBankFile(new File(inFile));
                            if (OutputFileTabbedPane.getSelectedComponent() == FileOutputPanel) {
                                String outFile = OutputFilePathTextField.getText();
                                // Rejects an empty path, the English or localized placeholder text,
                                // or an existing directory. A path naming a file that does not
                                // exist yet is accepted.
                                if (outFile.isEmpty() || outFile.equals("Drag a File Over here") || outFile.equals(rb.getString("OutputFilePathTextField")) || new File(outFile).isDirectory()) {
                                    JOptionPane.showMessageDialog(null, "Please set a VALID output file or switch to TextArea Output");
                                    // Returning here skips process and the success dialog.
                                    return;
                                }
                                gb2f.setOutFastaFile(new File(outFile));
                                gb2f.process();
                                // Reached only if process returns without throwing; an IOException
                                // goes to the catch, and no dialog appears.
                                JOptionPane.showMessageDialog(null, "Congratulation! Convertion Finished.\n The Output Info was saved in " + new File(outFile).getAbsolutePath());
                            } else { // Output TextArea is selected
                                // genBank2Fasta writes to a file, so text-area output goes through
                                // this temp file, which is read back once process returns.
                                File tmpOutFile = File.createTempFile("TBtools", "tmp");
                                tmpOutFile.deleteOnExit();
                                gb2f.setOutFastaFile(tmpOutFile);
                                gb2f.process();

                                //put result in TextArea
                                SeqOutputTextArea.setText("");
                                // Every line, the last included, is appended with "\r\n", so
                                // output lines "A" and "B" show as "A\r\nB\r\n"; an empty result
                                // leaves the area blank because it was cleared first.
                                BufferedReader br = new BufferedReader(new FileReader(tmpOutFile));
                                String inline = "";
                                while ((inline = br.readLine()) != null) {
                                    SeqOutputTextArea.append(inline + "\r\n");
                                }
                                br.close();
                                JOptionPane.showMessageDialog(null, "Congratulation! Convertion Finished.\nThe Output Info was placed in Output TextArea");
                            }

                        } catch (IOException ex) {
                            // Only IOException is caught, and it is only logged, so the user sees
                            // no message, just the button becoming usable again.
                            Logger.getLogger(GenBank2FastaGUIPanel.class.getName()).log(Level.SEVERE, null, ex);
                        } finally {
                            StartButton.setEnabled(true);
                        }
                    }
                }.start();

            }
        });

        // The same popup menu helper goes on both path fields and both text areas; the buttons and
        // title label get none.
        MyPopupMenu.installToTextComponent(SeqInputTextArea);
        MyPopupMenu.installToTextComponent(InFilePathTextField);
        MyPopupMenu.installToTextComponent(SeqOutputTextArea);
        MyPopupMenu.installToTextComponent(OutputFilePathTextField);

    }
    /**
     * Last file path picked by either chooser; the field initializer runs before the constructor
     * body, so it is already "." when the listeners first read it.
     */
    private String curDir = ".";

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // Creates every widget before any property is set; the English texts given below show only
        // until the constructor replaces them from the bundle.
        buttonGroup1 = new ButtonGroup();
        jLabel1 = new JLabel();
        InputTabbedPane1 = new JTabbedPane();
        FileInputPanel = new JPanel();
        InFilePathTextField = new JTextField();
        SelectInFileButton = new JButton();
        SeqInputPanel = new JPanel();
        jScrollPane1 = new JScrollPane();
        SeqInputTextArea = new JTextArea();
        OutputFileTabbedPane = new JTabbedPane();
        FileOutputPanel = new JPanel();
        OutputFilePathTextField = new JTextField();
        SelectOutButton = new JButton();
        SeqOutputPanel = new JPanel();
        jScrollPane3 = new JScrollPane();
        SeqOutputTextArea = new JTextArea();
        StartButton = new JButton();

        // The title is bold and 9 points larger than the default label font, so a 12-point default
        // becomes 21.
        jLabel1.setFont(jLabel1.getFont().deriveFont(jLabel1.getFont().getStyle() | Font.BOLD, jLabel1.getFont().getSize() + 9));
        jLabel1.setText("GenBank to Fasta");

        FileInputPanel.setBorder(BorderFactory.createTitledBorder("Set Input GenBank File"));

        InFilePathTextField.setText("Drag a GenBank File or Table Over here");

        SelectInFileButton.setText("....");

        // In the file input box the path field stretches from a preferred 596 px, and the browse
        // button stays fixed at 71 by 45 px.
        GroupLayout FileInputPanelLayout = new GroupLayout(FileInputPanel);
        FileInputPanel.setLayout(FileInputPanelLayout);
        FileInputPanelLayout.setHorizontalGroup(
            FileInputPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(FileInputPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(InFilePathTextField, GroupLayout.DEFAULT_SIZE, 596, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(SelectInFileButton, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        FileInputPanelLayout.setVerticalGroup(
            FileInputPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(FileInputPanelLayout.createSequentialGroup()
                .addGap(18, 18, 18)
                .addComponent(SelectInFileButton, GroupLayout.PREFERRED_SIZE, 45, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(26, Short.MAX_VALUE))
            .addGroup(GroupLayout.Alignment.TRAILING, FileInputPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(InFilePathTextField))
        );

        // The localized titles set in the constructor replace these tab titles.
        InputTabbedPane1.addTab("File Input", FileInputPanel);

        SeqInputTextArea.setColumns(20);
        SeqInputTextArea.setRows(5);
        jScrollPane1.setViewportView(SeqInputTextArea);

        GroupLayout SeqInputPanelLayout = new GroupLayout(SeqInputPanel);
        SeqInputPanel.setLayout(SeqInputPanelLayout);
        SeqInputPanelLayout.setHorizontalGroup(
            SeqInputPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 705, Short.MAX_VALUE)
        );
        SeqInputPanelLayout.setVerticalGroup(
            SeqInputPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 119, Short.MAX_VALUE)
        );

        InputTabbedPane1.addTab("Seq Input", SeqInputPanel);

        FileOutputPanel.setBorder(BorderFactory.createTitledBorder("Set Output File"));

        OutputFilePathTextField.setText("Drag a File Over here");

        SelectOutButton.setText("....");

        // Same arrangement as the input box, with a 36 px bottom gap instead of 26.
        GroupLayout FileOutputPanelLayout = new GroupLayout(FileOutputPanel);
        FileOutputPanel.setLayout(FileOutputPanelLayout);
        FileOutputPanelLayout.setHorizontalGroup(
            FileOutputPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(FileOutputPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(OutputFilePathTextField, GroupLayout.DEFAULT_SIZE, 596, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(SelectOutButton, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        FileOutputPanelLayout.setVerticalGroup(
            FileOutputPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(FileOutputPanelLayout.createSequentialGroup()
                .addGap(18, 18, 18)
                .addComponent(SelectOutButton, GroupLayout.PREFERRED_SIZE, 45, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(36, Short.MAX_VALUE))
            .addGroup(GroupLayout.Alignment.TRAILING, FileOutputPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(OutputFilePathTextField))
        );

        OutputFileTabbedPane.addTab("File Output", FileOutputPanel);

        SeqOutputTextArea.setColumns(20);
        SeqOutputTextArea.setRows(5);
        jScrollPane3.setViewportView(SeqOutputTextArea);

        GroupLayout SeqOutputPanelLayout = new GroupLayout(SeqOutputPanel);
        SeqOutputPanel.setLayout(SeqOutputPanelLayout);
        SeqOutputPanelLayout.setHorizontalGroup(
            SeqOutputPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 705, Short.MAX_VALUE)
        );
        SeqOutputPanelLayout.setVerticalGroup(
            SeqOutputPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 114, Short.MAX_VALUE)
        );

        OutputFileTabbedPane.addTab("Output TextArea", SeqOutputPanel);

        // The Start button is bold and 3 points larger than the default button font.
        StartButton.setFont(StartButton.getFont().deriveFont(StartButton.getFont().getStyle() | Font.BOLD, StartButton.getFont().getSize() + 3));
        StartButton.setText("Start");
        // This listener forwards to StartButtonActionPerformed, whose body is empty; the
        // conversion comes from the second listener added in the constructor, and both run on each
        // click.
        StartButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                StartButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The title label is placed by a fixed 264 px gap from the left edge, not centred by the
        // layout, while the two tab panes and the Start button share the full width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(OutputFileTabbedPane, GroupLayout.Alignment.TRAILING)
                    .addComponent(InputTabbedPane1, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addComponent(StartButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addGap(264, 264, 264)
                .addComponent(jLabel1)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Top to bottom: title, input tabs, Start button, output tabs; the input tabs and the
        // Start button grow with the panel height, and 18 px gaps keep the blocks apart.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(InputTabbedPane1, GroupLayout.DEFAULT_SIZE, 148, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addComponent(StartButton, GroupLayout.DEFAULT_SIZE, 68, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addComponent(OutputFileTabbedPane)
                .addContainerGap())
        );
    }// </editor-fold>

    /**
     * Empty handler reached only from the listener in initComponents.
     */
    private void StartButtonActionPerformed(ActionEvent evt) {
    }
    // Variables declaration
    private ButtonGroup buttonGroup1;
    /**
     * Holds the path field and browse button; the Start listener checks the input pane's selection
     * against this panel.
     */
    private JPanel FileInputPanel;
    private JTextField InFilePathTextField;
    private JTabbedPane InputTabbedPane1;
    /**
     * Holds the output path field and its chooser button; when it is the selected output tab, the
     * result is written to the typed path.
     */
    private JPanel FileOutputPanel;
    private JTextField OutputFilePathTextField;
    private JTabbedPane OutputFileTabbedPane;
    private JButton SelectInFileButton;
    private JButton SelectOutButton;
    private JPanel SeqInputPanel;
    /**
     * Text that is converted when the Seq Input tab is selected.
     */
    private JTextArea SeqInputTextArea;
    private JPanel SeqOutputPanel;
    /**
     * Receives the converted lines when its tab is selected; it starts with localized text from
     * the bundle.
     */
    private JTextArea SeqOutputTextArea;
    private JButton StartButton;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane3;
    // End of variables declaration
}
