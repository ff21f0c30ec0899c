/*
 * A Swing panel that converts a gene-to-GO annotation file into an annotation file for BiNGO. The
 * user picks an input file and an output folder, either with file choosers or by drag and drop,
 * and presses Start. Start reads both fields on a background thread and can first pass through
 * GoOboProvider to copy go-basic.obo into the output folder. It then runs FormatGOannotation2BinGO
 * to write GOanotationForBinGO.txt. The widgets are built in initComponents, which has to run
 * before the constructor localizes and wires them. curDir is shared by the two choosers, and
 * StartButton's enabled state and label show whether a run is in progress.
 */
package brasalor.GUIexcutors.GoAnanlysis;

import brasalor.GUIexcutors.TBtools;
import brasalor.bioIO.GeneOntology.EnrichMent.FormatGOannotation2BinGO;
import brasalor.bioIO.GeneOntology.obo.GoOboProvider;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import sybeLia.GUItools.DragDropFileDirPathListener;
import sybeLia.GUItools.DragDropFilePathListener;
import sybeLia.GUItools.MyPopupMenu;

/**
 * The panel does its work only through its own listeners, which the constructor installs; callers
 * just construct it and add it to a window.
 */
public class PrepareGOannotationForBinGOGUI  extends JPanel{
	
	    /**
	     * Start folder shared by both file choosers, beginning at the process working directory.
	     * The input chooser sets it to the chosen file's parent and the output chooser to the
	     * chosen folder, so each dialog opens where the last one ended.
	     */
	    private String curDir = ".";
	/**
	 * Creates new form
	 */
	public PrepareGOannotationForBinGOGUI() {
		// Every widget field is null until initComponents assigns it, so it must come first or the
		// setText calls below throw NullPointerException.
		initComponents();
		Locale locale = TBtools.locale;
		// The bundle is looked up for TBtools.locale, and each getString below overwrites the
		// English default set in initComponents; a missing key throws MissingResourceException and
		// the panel is not built.
		ResourceBundle rb = ResourceBundle.getBundle("biocjava/i18n/PrepareGOannotationForBinGOGUI", locale);
		jLabel1.setText(rb.getString("jLabel1"));
                StartButton.setText(rb.getString("StartButton"));
                jPanel3.setBorder(BorderFactory.createTitledBorder(rb.getString("jPanel3")));
                // The input field starts with the localized hint, which stays there as its text
                // until a path replaces it.
                inputQuery2GoFileTextField.setText(rb.getString("inputQuery2GoFileTextField"));
                inputQuery2GoButton.setText(rb.getString("inputQuery2GoButton"));
                jPanel1.setBorder(BorderFactory.createTitledBorder(rb.getString("jPanel1")));
                ExampleTextArea1.setText(rb.getString("ExampleTextArea1"));
                downOboFileCheckBox.setText(rb.getString("downOboFileCheckBox"));
                jPanel12.setBorder(BorderFactory.createTitledBorder(rb.getString("jPanel12")));
                OutPutDirTextField.setText(rb.getString("OutPutDirTextField"));
                OutputDirButton.setText(rb.getString("OutputDirButton"));
		
		StartButton.setBackground(TBtools.blueColor);
                 // The box is ticked by default, so Start takes the obo branch unless the user
                 // clears it.
                 downOboFileCheckBox.setSelected(true);
                 ExampleTextArea1.setEditable(false);
		MyPopupMenu.installToTextComponent(ExampleTextArea1);
                MyPopupMenu.installToTextComponent(inputQuery2GoFileTextField);
                MyPopupMenu.installToTextComponent(OutPutDirTextField);
                // The listener writes a dropped file's path into the field; only link drops are
                // accepted, and the final true makes the target active at once.
                inputQuery2GoFileTextField.setDropTarget(new DropTarget(this, DnDConstants.ACTION_LINK, new DragDropFilePathListener (inputQuery2GoFileTextField), true));
                inputQuery2GoFileTextField.setDragEnabled(true);
                // The directory variant of the listener is used here, so this field is filled with
                // the path of a dropped folder.
                OutPutDirTextField.setDropTarget(new DropTarget(this, DnDConstants.ACTION_LINK, new DragDropFileDirPathListener(OutPutDirTextField), true));
                OutPutDirTextField.setDragEnabled(true);
                inputQuery2GoButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                       JFileChooser jfc=new JFileChooser();
                       jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                       jfc.setCurrentDirectory(new File(curDir));
                       // Cancelling or closing the dialog returns here and leaves both the field
                       // and curDir unchanged.
                       if (jfc.showOpenDialog(PrepareGOannotationForBinGOGUI.this) != JFileChooser.APPROVE_OPTION) {
                           return;
                       }
                       File sel = jfc.getSelectedFile();
                     if(sel!=null){
                     // Only the parent is kept; for example, choosing /data/go/annot.txt sets
                     // curDir to /data/go.
                     curDir =sel.getParent();
                    inputQuery2GoFileTextField.setText(sel.getAbsolutePath());
                     }
                       
                    }
                });

                 OutputDirButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                       JFileChooser jfc=new JFileChooser();
                       jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                       jfc.setCurrentDirectory(new File(curDir));
                       if (jfc.showOpenDialog(PrepareGOannotationForBinGOGUI.this) != JFileChooser.APPROVE_OPTION) {
                           return;
                       }
                       File sel = jfc.getSelectedFile();
                     if(sel!=null){
                     // The chosen folder itself is kept; for example, choosing /data/out makes
                     // both choosers open in /data/out next time.
                     curDir =sel.getAbsolutePath();
                    OutPutDirTextField.setText(sel.getAbsolutePath());
                     }
                    }
                });
		
		StartButton.addActionListener(new ActionListener() {
                    @Override
		public void actionPerformed(ActionEvent e) {
			// The work runs on a separate thread so that formatting, and any obo download, does
			// not block the Swing event thread while the panel is shown.
			// The button is disabled for the whole run so that a second click cannot start a
			// parallel run writing to the same output files.
			StartButton.setEnabled(false);
			new Thread() {
                                 @Override
				public void run() {
                                    try {
					// The label switches to Run while the work goes on, and every path below sets
					// it back to Start.
					StartButton.setText("Run");
                                        // Both paths are read once when the run starts and are
                                        // used exactly as typed, so edits made during the run have
                                        // no effect on it.
                                        String inAnnotation=inputQuery2GoFileTextField.getText();
                                        String outDir=OutPutDirTextField.getText();
                                        
                                        // Formatting and the button reset are bundled here so both
                                        // branches below share one end step; this Runnable is
                                        // either run on this worker thread or handed to
                                        // GoOboProvider.
                                        Runnable  runFormatAndFinish=()->{
					
						try {
							FormatGOannotation2BinGO fg2BinGO = new FormatGOannotation2BinGO();
							fg2BinGO.setInGOannotationFile(inAnnotation);
							// The output name is fixed; for example, outDir /data/out gives
							// /data/out/GOanotationForBinGO.txt.
							fg2BinGO.setOutBinGOannotationFile(outDir+File.separator+"GOanotationForBinGO.txt"); 
							fg2BinGO.process();
							// This is reached only if process() returns normally. An IOException
							// skips the dialog; it is logged and a failure message is shown
							// instead.
							JOptionPane.showMessageDialog(null,"Congratulation! Preparation Done.\n U can use them as input in BiNGO now.");
						} catch (IOException ex) {
							Logger.getLogger(PrepareGOannotationForBinGOGUI.class.getName()).log(Level.SEVERE, null, ex);
							JOptionPane.showMessageDialog(PrepareGOannotationForBinGOGUI.this, "Failed to prepare GO annotation: " + ex.getMessage());
						} finally {
							// The finally restores the button after success, after an IOException
							// and after any unchecked exception from process(), so the panel is
							// never left disabled by this step.
							StartButton.setEnabled(true);
    							StartButton.setText("Start");
						}
                                        };
					
					// The branch is chosen once per run, from the box's state when the worker
					// reads it.
					if (downOboFileCheckBox.isSelected()) {
						try {
                                                        // The user's home folder and this panel are passed
                                                        // to GoOboProvider with two callbacks: the lambda
                                                        // that takes the obo file's path, and
                                                        // runFormatAndFinish.
                                                        File homeDir = TBtools.USERHOME();
							// copy the obo file into the output directory, then run the formatting
							GoOboProvider.ensureOboAndThen(homeDir, PrepareGOannotationForBinGOGUI.this, (String path) -> {
								try {
									// REPLACE_EXISTING lets a rerun into the same folder overwrite
									// an earlier go-basic.obo instead of failing with
									// FileAlreadyExistsException; the target is, for example,
									// /data/out/go-basic.obo.
									Files.copy(Path.of(path), Path.of(outDir, "go-basic.obo"), StandardCopyOption.REPLACE_EXISTING);
								} catch (IOException ex) {
									// A failed copy is logged and shown but not rethrown, so the
									// failure does not escape this lambda to the caller.
									Logger.getLogger(PrepareGOannotationForBinGOGUI.class.getName()).log(Level.SEVERE, null, ex);
									JOptionPane.showMessageDialog(PrepareGOannotationForBinGOGUI.this, "Failed to copy go-basic.obo to output directory.");
                                                                    
								}
							}, runFormatAndFinish);
						} catch (Exception ex) {
							// If ensureOboAndThen throws, the failure is only logged and
							// formatting runs directly without the obo step, so the annotation
							// file is still produced.
							Logger.getLogger(PrepareGOannotationForBinGOGUI.class.getName()).log(Level.SEVERE, null, ex);
							runFormatAndFinish.run();
						}
					} else {
						runFormatAndFinish.run();
                                         }
                                    } catch (Exception ex) {
						// This catch handles failures thrown outside runFormatAndFinish's own
						// catch, such as from the fallback run above. The button is reset here
						// because that Runnable's finally may never have been reached.
						Logger.getLogger(PrepareGOannotationForBinGOGUI.class.getName()).log(Level.SEVERE, null, ex);
						JOptionPane.showMessageDialog(PrepareGOannotationForBinGOGUI.this, "Failed to prepare GO annotation: " + ex.getMessage());
						StartButton.setEnabled(true);
						StartButton.setText("Start");
                                        }
					
				}
			}.start();
		}
	});
		
	}


        /**
         * Creates every widget and arranges them with nested GroupLayouts. It only sets default
         * texts and sizes; the button listeners are added afterwards in the constructor.
         */
        private void initComponents() {

                jLabel1 = new JLabel();
                StartButton = new JButton();
                jPanel3 = new JPanel();
                inputQuery2GoFileTextField = new JTextField();
                inputQuery2GoButton = new JButton();
                jPanel1 = new JPanel();
                jScrollPane1 = new JScrollPane();
                ExampleTextArea1 = new JTextArea();
                downOboFileCheckBox = new JCheckBox();
                jPanel12 = new JPanel();
                OutPutDirTextField = new JTextField();
                OutputDirButton = new JButton();

                // Preferred size of the whole panel in pixels, 772 wide and 465 high.
                setPreferredSize(new Dimension(772, 465));

                // Bold is OR'ed into the current style, so italic would be kept, and the size
                // grows by 9 points; for example, 12 becomes 21.
                jLabel1.setFont(jLabel1.getFont().deriveFont(jLabel1.getFont().getStyle() | Font.BOLD, jLabel1.getFont().getSize()+9));
                jLabel1.setText("Prepare GO Annotation For BiNGO");

                StartButton.setText("Start");

                jPanel3.setBorder(BorderFactory.createTitledBorder("Set BackGround file "));

                inputQuery2GoFileTextField.setText("Drag GO annotation file here, Format as 'Example Input File' above.");
                // Pressing Enter in the field calls an empty handler, so it has no effect.
                inputQuery2GoFileTextField.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                inputQuery2GoFileTextFieldActionPerformed(evt);
                        }
                });

                inputQuery2GoButton.setText("....");

                // The text field takes all remaining width, and the chooser button is fixed at 71
                // pixels.
                GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
                jPanel3.setLayout(jPanel3Layout);
                jPanel3Layout.setHorizontalGroup(
                        jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel3Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(inputQuery2GoFileTextField)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(inputQuery2GoButton, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap())
                );
                jPanel3Layout.setVerticalGroup(
                        jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel3Layout.createSequentialGroup()
                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(inputQuery2GoFileTextField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(inputQuery2GoButton))
                                .addContainerGap(-1, Short.MAX_VALUE))
                );

                jPanel1.setBorder(BorderFactory.createTitledBorder("Example Input File ( Flexible !!!)"));

                ExampleTextArea1.setColumns(20);
                ExampleTextArea1.setRows(5);
                // The read-only sample shows a gene ID, a tab, then GO IDs. IDs can be joined by
                // commas or placed in further tab columns, the same gene can appear on several
                // lines, and one line also carries plain number columns.
                ExampleTextArea1.setText("Unigene_9207\tGO:0009507,GO:0019252,GO:0008150,GO:0000023\nUnigene_9209\tGO:0000166\nUnigene_9209\tGO:0003676\nUnigene_9200,Unigene_9200\tGO:0003674\nUnigene_9203\tGO:0016787\tGO:0005975\tGO:0008152\nUnigene_9203\tGO:0004553,GO:0016798\nUnigene_9202\tGO:0008150\nUnigene_45193\t3747\t16149\tGO:0005737\tGO:0006415\nUnigene_45194\tGO:0003747\nUnigene_45194\tGO:0016149,GO:0005737\nUnigene_45194\tGO:0006415");
                jScrollPane1.setViewportView(ExampleTextArea1);

                GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
                jPanel1.setLayout(jPanel1Layout);
                jPanel1Layout.setHorizontalGroup(
                        jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jScrollPane1)
                                .addContainerGap())
                );
                // The sample's scroll pane starts at 186 pixels high and may grow without limit.
                jPanel1Layout.setVerticalGroup(
                        jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 186, Short.MAX_VALUE)
                                .addContainerGap())
                );

                downOboFileCheckBox.setText("Select this to download the lastest go-basic.obo file if u need it");

                jPanel12.setBorder(BorderFactory.createTitledBorder("Set Output Directory"));

                OutPutDirTextField.setText("Drag the output Diretory here");
                OutPutDirTextField.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                                OutPutDirTextFieldActionPerformed(evt);
                        }
                });

                OutputDirButton.setText("....");

                GroupLayout jPanel12Layout = new GroupLayout(jPanel12);
                jPanel12.setLayout(jPanel12Layout);
                // Same arrangement as the input row, with the chooser button fixed at 70 pixels.
                jPanel12Layout.setHorizontalGroup(
                        jPanel12Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel12Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(OutPutDirTextField)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(OutputDirButton, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap())
                );
                jPanel12Layout.setVerticalGroup(
                        jPanel12Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel12Layout.createSequentialGroup()
                                .addGroup(jPanel12Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(OutPutDirTextField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(OutputDirButton))
                                .addContainerGap(-1, Short.MAX_VALUE))
                );

                GroupLayout layout = new GroupLayout(this);
                this.setLayout(layout);
                // Horizontally, the title is pushed right with a fixed 169-pixel gap, the checkbox
                // is indented 164 pixels, and the three panels and Start button fill the width.
                layout.setHorizontalGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap(-1, Short.MAX_VALUE)
                                .addComponent(jLabel1)
                                .addGap(169, 169, 169))
                        .addGroup(layout.createSequentialGroup()
                                .addGap(164, 164, 164)
                                .addComponent(downOboFileCheckBox)
                                .addContainerGap(187, Short.MAX_VALUE))
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jPanel12, GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE)
                                .addContainerGap())
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(StartButton, GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE)
                                        .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE)
                                        .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE))
                                .addContainerGap())
                );
                // Top to bottom: title, sample, checkbox, input row, output row, Start. Only the
                // sample panel and Start button have an unbounded maximum, so they take any extra
                // height, while the checkbox stays 14 pixels high.
                layout.setVerticalGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(21, 21, 21)
                                .addComponent(jLabel1)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(downOboFileCheckBox, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jPanel12, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(StartButton, GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE)
                                .addContainerGap())
                );
        }
                                           

	/**
	 * Both text-field handlers are empty, so the listeners wired to them in initComponents do
	 * nothing.
	 */
	private void inputQuery2GoFileTextFieldActionPerformed(ActionEvent evt) {
	}                                                      

	private void OutPutDirTextFieldActionPerformed(ActionEvent evt) {
	}                                                     
         // Variables declaration - do not modify                     
	private JTextArea ExampleTextArea1;
	/**
	 * Widget fields are assigned only in initComponents and are reached directly by the
	 * constructor and the listeners.
	 */
	private JTextField OutPutDirTextField;
	private JButton OutputDirButton;
	private JButton StartButton;
	private JCheckBox downOboFileCheckBox;
	private JButton inputQuery2GoButton;
	private JTextField inputQuery2GoFileTextField;
	private JLabel jLabel1;
	private JPanel jPanel1;
	private JPanel jPanel12;
	private JPanel jPanel3;
	private JScrollPane jScrollPane1;
	
    
               
        
}
