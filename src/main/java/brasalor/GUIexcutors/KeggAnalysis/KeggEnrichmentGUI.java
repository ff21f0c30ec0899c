/*
 * Collects the inputs for a KEGG enrichment run and then starts it: a query-to-K-number annotation
 * file, a selection set of query IDs, a backend, and an output directory. The backend is either a
 * preset type inside a cache directory or a custom file, and two cards let the user switch between
 * them. Start works on its own thread. It writes the selection set to a temporary file and
 * resolves the backend file through resolveKegRef. If needed it downloads or MD5-checks the cached
 * backend through KeggBackEndProvider, then hands everything to runAnalysisWithKegRef, which
 * drives KeggEnrichment. initComponents must run before any other constructor step, because every
 * widget field is null until it does.
 */
package brasalor.GUIexcutors.KeggAnalysis;

import brasalor.GUIexcutors.TBtools;
import brasalor.bioDoer.Kegg.AdvancedForEnrichment.KeggEnrichment;
import brasalor.bioDoer.Kegg.AdvancedForEnrichment.UpdateKeggMap;
import brasalor.bioDoer.Kegg.KeggBackEndConstants;
import brasalor.bioDoer.Kegg.KeggBackEndProvider;

import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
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

import sybeLia.GUItools.DragDropFileDirPathListener;
import sybeLia.GUItools.DragDropFileEnterListener;
import sybeLia.GUItools.DragDropFilePathListener;
import sybeLia.GUItools.MyPopupMenu;

/**
 * Swing panel that owns all widget state; the listeners and helper methods read their inputs from
 * its fields when they fire, not when they are registered.
 */
public class KeggEnrichmentGUI extends javax.swing.JPanel{

	/**
	 * Starting folder shared by all five file choosers. The output chooser stores the chosen
	 * directory itself, while the other choosers store the parent of the chosen file or folder.
	 */
	private String curDir=".";
	private UpdateKeggMap updateKeggMap=new UpdateKeggMap();
	/** Card layout: preset vs custom backend. */
	private static final String CARD_PRESET = "Preset";
	/**
	 * Both card constants are also the items of backendModeComboBox and the names of the cards in
	 * backendCardPanel, so they must stay equal to the literals used in initComponents; otherwise
	 * show() finds no card and isPreset is always false.
	 */
	private static final String CARD_CUSTOM = "Custom";
    /**
     * Builds the widgets first, then overwrites their texts from the locale bundle and wires
     * drag-and-drop, the choosers, the default-backend bootstrap and Start.
     */
    public KeggEnrichmentGUI(){
    	super();
    	initComponents();
		Locale locale=TBtools.locale;
		// getString throws MissingResourceException for an absent key, so every key used below
		// must exist in the bundle for the current locale, or the panel cannot be constructed.
		ResourceBundle rb = ResourceBundle.getBundle( 
				"biocjava/i18n/KeggEnrichmentGUI", locale);
		inputQuerySetTextArea.setText(rb.getString("KeggEnrichmentGUI.this.inputQuerySetTextArea"));
		jLabel1.setText(rb.getString("jLabel1"));
		jPanel3.setBorder(BorderFactory.createTitledBorder(rb.getString("jPanel3")));
		inputQuery2KnumFileTextField.setText(rb.getString("inputQuery2KnumFileTextField"));
		inputQuery2KnumButton.setText(rb.getString("inputQuery2KnumButton"));
		jPanel5.setBorder(BorderFactory.createTitledBorder(rb.getString("jPanel5")));
		inputQuerySetButton.setText(rb.getString("inputQuerySetButton"));
		inputQuerySetTextArea.setText(rb.getString("inputQuerySetTextArea"));
		StartButton.setText(rb.getString("StartButton"));
		jPanel4.setBorder(BorderFactory.createTitledBorder(rb.getString("jPanel4")));
		presetCacheDirTextField.setText(rb.getString("presetCacheDirTextField"));
		inputBackendButton.setText(rb.getString("inputBackendButton"));
		downloadFromNorvavoButton.setText(rb.getString("downloadFromNorvavoButton"));
		customBackendTextField.setText(rb.getString("customBackendTextField"));
		customBackendButton.setText(rb.getString("customBackendButton"));
		jPanel9.setBorder(BorderFactory.createTitledBorder(rb.getString("jPanel9")));
		OutEnrichmentFilePathTextField.setText(rb.getString("OutEnrichmentFilePathTextField"));
		OutEnrichmentButton.setText(rb.getString("OutEnrichmentButton"));
		StartButton.setBackground(TBtools.blueColor);

		// Backend type list and mode switching
		backendTypeComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(KeggBackEndConstants.BACKEND_TYPES));
		// Any mode other than exactly "Preset" shows the custom card, so a renamed item silently
		// falls through to Custom.
		backendModeComboBox.addActionListener(e -> {
			String mode = (String) backendModeComboBox.getSelectedItem();
			if (CARD_PRESET.equals(mode)) {
				((java.awt.CardLayout) backendCardPanel.getLayout()).show(backendCardPanel, CARD_PRESET);
			} else {
				((java.awt.CardLayout) backendCardPanel.getLayout()).show(backendCardPanel, CARD_CUSTOM);
			}
		});
		((java.awt.CardLayout) backendCardPanel.getLayout()).show(backendCardPanel, CARD_PRESET);
		// Component.setDropTarget rebinds the DropTarget to the receiving field, so drops land on
		// the field even though the constructor is given the panel. File fields use a file-path
		// listener, and directory fields use a directory-path listener.
		inputQuery2KnumFileTextField.setDropTarget(new java.awt.dnd.DropTarget(this,
				DnDConstants.ACTION_LINK, new DragDropFilePathListener(inputQuery2KnumFileTextField), true));
		inputQuery2KnumFileTextField.setDragEnabled(true);

		presetCacheDirTextField.setDropTarget(new java.awt.dnd.DropTarget(this,
				DnDConstants.ACTION_LINK, new DragDropFileDirPathListener(presetCacheDirTextField), true));
		presetCacheDirTextField.setDragEnabled(true);

		customBackendTextField.setDropTarget(new java.awt.dnd.DropTarget(this,
				DnDConstants.ACTION_LINK, new DragDropFilePathListener(customBackendTextField), true));
		customBackendTextField.setDragEnabled(true);

		// The selection-set text area gets its own listener type instead of a path listener.
		inputQuerySetTextArea.setDropTarget(new java.awt.dnd.DropTarget(this,
				DnDConstants.ACTION_LINK, new DragDropFileEnterListener(inputQuerySetTextArea), true));
		inputQuerySetTextArea.setDragEnabled(true);
		
		OutEnrichmentFilePathTextField.setDropTarget(new java.awt.dnd.DropTarget(this,
				DnDConstants.ACTION_LINK, new DragDropFileDirPathListener(OutEnrichmentFilePathTextField), true));
		OutEnrichmentFilePathTextField.setDragEnabled(true);
		// Output chooser accepts directories only. Cancelling or closing the dialog returns early
		// and leaves both the field and curDir unchanged.
		OutEnrichmentButton.addActionListener(new java.awt.event.ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				JFileChooser jfc=new JFileChooser();
				jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				jfc.setCurrentDirectory(new java.io.File(curDir));
				if (jfc.showOpenDialog(KeggEnrichmentGUI.this) != JFileChooser.APPROVE_OPTION) return;
				File sel=jfc.getSelectedFile();
				if(sel!=null)
				{
					
					curDir=sel.getPath();
					OutEnrichmentFilePathTextField.setText(sel.getAbsolutePath());
				}				
			}
		});
		// Ensure the default backend (Plants) in the kegg_backend cache directory
		try {
			// Bootstraps the Plants backend in the per-user kegg_backend folder. If that folder
			// cannot be created, nothing is called and the preset field keeps its placeholder
			// text.
			File cacheDir = new File(TBtools.USERHOME(), "kegg_backend");
			if (cacheDir.isDirectory() || cacheDir.mkdirs()) {
				// The success callback points the preset field at the cache folder and selects
				// Plants. The empty Runnable means no further action is taken here.
				KeggBackEndProvider.ensureBackendAndThen(cacheDir, "Plants", this,
					path -> {
						presetCacheDirTextField.setText(cacheDir.getAbsolutePath());
						backendTypeComboBox.setSelectedItem("Plants");
					},
					() -> {}
				);
			}
		} catch (Exception ignored) { }

		inputQuery2KnumButton.addActionListener(new java.awt.event.ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				JFileChooser jfc=new JFileChooser();
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				jfc.setCurrentDirectory(new java.io.File(curDir));
				if (jfc.showOpenDialog(KeggEnrichmentGUI.this) != JFileChooser.APPROVE_OPTION) return;
				File sel=jfc.getSelectedFile();
				if(sel!=null)
				{
					curDir=sel.getParent();
					KeggEnrichmentGUI.this.inputQuery2KnumFileTextField.setText(sel.getAbsolutePath());
				}			
			}
		});
		// The preset cache directory can be any folder. resolveKegRef later looks inside it for
		// the file that matches the selected type.
		inputBackendButton.addActionListener(new java.awt.event.ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				JFileChooser jfc=new JFileChooser();
				jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				jfc.setCurrentDirectory(new java.io.File(curDir));
				if (jfc.showOpenDialog(KeggEnrichmentGUI.this) != JFileChooser.APPROVE_OPTION) return;
				File sel=jfc.getSelectedFile();
				if(sel!=null)
				{
					curDir=sel.getParent();
					KeggEnrichmentGUI.this.presetCacheDirTextField.setText(sel.getAbsolutePath());
				}			
			}
		});
			// Downloads the selected type into the fixed per-user cache folder, whatever folder
			// the preset field currently shows; with no type selected the click does nothing.
			downloadFromNorvavoButton.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Object sel = KeggEnrichmentGUI.this.backendTypeComboBox.getSelectedItem();
					String type = sel == null ? null : sel.toString();
					if (type == null) {
						return;
					}
					try {
						File cacheDir = new File(TBtools.USERHOME(), "kegg_backend");
						if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
							JOptionPane.showMessageDialog(KeggEnrichmentGUI.this, "Cannot create cache directory.");
							return;
						}
						// Only after a successful download does the field switch to the cache
						// folder, and the combo box is reset to the same type, so a later Start
						// resolves against the fresh file.
						KeggBackEndProvider.downloadLatestBackendAndThen(
							cacheDir,
							type,
							KeggEnrichmentGUI.this,
							path -> {
								KeggEnrichmentGUI.this.presetCacheDirTextField.setText(cacheDir.getAbsolutePath());
								KeggEnrichmentGUI.this.backendTypeComboBox.setSelectedItem(type);
							},
							() -> {}
						);
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(KeggEnrichmentGUI.this, "TBtools home directory not available.");
					}
				}
			});
			// Custom mode takes a single backend file, not a directory; resolveKegRef rejects
			// anything that is not an existing file.
			customBackendButton.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					JFileChooser jfc = new JFileChooser();
					jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
					jfc.setCurrentDirectory(new java.io.File(curDir));
					if (jfc.showOpenDialog(KeggEnrichmentGUI.this) != JFileChooser.APPROVE_OPTION) return;
					File sel = jfc.getSelectedFile();
					if (sel != null) {
						curDir = sel.getParent();
						customBackendTextField.setText(sel.getAbsolutePath());
					}
				}
			});
			
		

			// Replaces the text area with the file's content line by line, so a file with CRLF
			// endings ends up with plain "\n" separators and a trailing newline.
			inputQuerySetButton.addActionListener(new java.awt.event.ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				
				BufferedReader br=null;
				try {
					JFileChooser jfc=new JFileChooser();
					jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
					jfc.setCurrentDirectory(new java.io.File(curDir));
					if (jfc.showOpenDialog(KeggEnrichmentGUI.this) != JFileChooser.APPROVE_OPTION) return;
					File sel=jfc.getSelectedFile();
					if(sel!=null)
					{
						curDir=sel.getParent();
						br=new BufferedReader(new FileReader(sel));
						KeggEnrichmentGUI.this.inputQuerySetTextArea.setText("");
						String inline=null;
						while((inline=br.readLine())!=null)
						{
							KeggEnrichmentGUI.this.inputQuerySetTextArea.append(inline+"\n");
						}
						// The reader is also closed in finally, which covers the exception path;
						// closing an already closed BufferedReader has no effect.
						br.close();
					}	
						
				} catch (FileNotFoundException ex) {
					Logger.getLogger(KeggEnrichmentGUI.class.getName()).log(Level.SEVERE, null, ex);
				} catch (IOException ex) {
					Logger.getLogger(KeggEnrichmentGUI.class.getName()).log(Level.SEVERE, null, ex);
				}
				finally{
					try {
						if(br!=null)br.close();
					} catch (IOException ex) {
						Logger.getLogger(KeggEnrichmentGUI.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
			}
		});
		
		StartButton.addActionListener(new java.awt.event.ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// A separate thread keeps the file work and the enrichment run off the event
				// thread that delivered the click.
				Thread startThread = new Thread() {
					public void run() {
						try {
							// Disabled before any check. The early-return branches below re-enable
							// it themselves, and the analysis path re-enables it in the finally of
							// runAnalysisWithKegRef.
							StartButton.setEnabled(false);
							// Text shorter than three characters after trimming is refused. For
							// example "ab\n" trims to length 2 and is rejected. The thrown
							// exception reaches the generic catch, which logs it, shows a second
							// failure dialog and re-enables Start.
							if (inputQuerySetTextArea.getText().trim().length() < 3) {
								javax.swing.JOptionPane.showMessageDialog(null, "Please Set Valid SelectionSet (One QueryId per line)");
								throw new Exception("Please Set Valid SelectionSet (One QueryId per line)");
							}
							// A successful run deletes this file explicitly; on every other path
							// deleteOnExit removes it when the JVM ends.
							File selectionSetTempFile = File.createTempFile("TBtools", ".enrich.temp");
							selectionSetTempFile.deleteOnExit();
							BufferedWriter idbw = new BufferedWriter(new FileWriter(selectionSetTempFile));
							// The trailing newline ensures the last ID ends with a line break even
							// if the text area did not end with one.
							idbw.write(KeggEnrichmentGUI.this.inputQuerySetTextArea.getText() + "\n");
							idbw.close();
							String selectionSetFilePath = selectionSetTempFile.getAbsolutePath();

							// Resolve backend: Preset (cache dir + type) or Custom (file path)
							String backendPathOrDir;
							String type;
							// Mode is read from the combo box, not from the visible card, although
							// the listener keeps the two in step.
							boolean isPreset = CARD_PRESET.equals(backendModeComboBox.getSelectedItem());
							if (isPreset) {
								backendPathOrDir = presetCacheDirTextField.getText().trim();
								Object typeObj = backendTypeComboBox.getSelectedItem();
								// A null selection becomes an empty string, so resolveKegRef and
								// isPredefinedType receive a non-null type.
								type = typeObj != null ? typeObj.toString() : "";
							} else {
								backendPathOrDir = customBackendTextField.getText().trim();
								// The literal "Custom" is the marker resolveKegRef uses to treat
								// the path as a single file.
								type = "Custom";
							}
							String kegRef = resolveKegRef(backendPathOrDir, type);
							if (kegRef == null) {
								if (isPreset) {
									File cacheDir = new File(TBtools.USERHOME(), "kegg_backend");
									// The download offer is made only in Preset mode and only when
									// the field holds exactly the absolute path of the default
									// cache folder. Any other folder goes straight to the
									// invalid-backend message.
									if (cacheDir.isDirectory() && backendPathOrDir.equals(cacheDir.getAbsolutePath())) {
										int choice = JOptionPane.showConfirmDialog(KeggEnrichmentGUI.this,
											"This backend type is not downloaded yet. Download it to use, or switch to Custom mode to use your own file.",
											"Backend not downloaded",
											JOptionPane.YES_NO_CANCEL_OPTION);
										// Cancel or closing the dialog aborts without an error,
										// and Start becomes usable again.
										if (choice == JOptionPane.CANCEL_OPTION || choice == JOptionPane.CLOSED_OPTION) {
											StartButton.setEnabled(true);
											return;
										} else if (choice == JOptionPane.NO_OPTION) {
											// No switches the user to Custom mode so they can pick
											// their own file, then aborts this run.
											backendModeComboBox.setSelectedItem(CARD_CUSTOM);
											((java.awt.CardLayout) backendCardPanel.getLayout()).show(backendCardPanel, CARD_CUSTOM);
											StartButton.setEnabled(true);
											return;
										} else {
											// Yes downloads or verifies the type and then runs the
											// analysis through runAnalysisAfterEnsure, which reads
											// the fields only when it executes.
											KeggBackEndProvider.ensureBackendAndThen(cacheDir, type, KeggEnrichmentGUI.this,
												path -> {},
												runAnalysisAfterEnsure(selectionSetFilePath));
											return;
										}
									}
								}
								// Reached when the preset folder is not the default one, or when
								// in Custom mode the path is not an existing file. The exception
								// then triggers the generic failure dialog as well.
								JOptionPane.showMessageDialog(null, "Please set valid Backend file or directory and select the correct type.");
								throw new Exception("Invalid backend");
							}
							File cacheDir = new File(TBtools.USERHOME(), "kegg_backend");
							// type is assigned in two branches, so it is not effectively final.
							// This copy is what lets the lambda capture it.
							String typeFinal = type;
							Runnable runAnalysis = () -> runAnalysisWithKegRef(selectionSetFilePath, backendPathOrDir, typeFinal);
							// Only predefined types in the default cache folder are checked
							// against their MD5. Custom files and user-chosen folders run
							// unchecked.
							boolean needMd5Confirm = KeggBackEndConstants.isPredefinedType(type) && cacheDir.isDirectory()
								&& backendPathOrDir.equals(cacheDir.getAbsolutePath());
							if (needMd5Confirm) {
								File backendFile = KeggBackEndProvider.getBackendFileInCacheDir(cacheDir, type);
								// A missing file or a failed MD5 check sends the run through
								// ensureBackendAndThen, which receives runAnalysis as a callback.
								// A verified file runs directly on this worker thread.
								if (backendFile == null || !backendFile.isFile()
									|| !KeggBackEndProvider.verifyBackendWithMd5(backendFile)) {
									KeggBackEndProvider.ensureBackendAndThen(cacheDir, type, KeggEnrichmentGUI.this,
										path -> {},
										runAnalysis);
									return;
								}
							}
							runAnalysis.run();
						} catch (IOException ex) {
							Logger.getLogger(KeggEnrichmentGUI.class.getName()).log(Level.SEVERE, null, ex);
							StartButton.setEnabled(true);
						} catch (Exception ex) {
							Logger.getLogger(KeggEnrichmentGUI.class.getName()).log(Level.SEVERE, null, ex);
							JOptionPane.showMessageDialog(null, "Sorry, Kegg Enrichment failed.");
							StartButton.setEnabled(true);
						}
					}
				};
				startThread.start();
			}
		});

		MyPopupMenu.installToTextComponent(inputQuery2KnumFileTextField);
		MyPopupMenu.installToTextComponent(presetCacheDirTextField);
		MyPopupMenu.installToTextComponent(customBackendTextField);
		MyPopupMenu.installToTextComponent(inputQuerySetTextArea);
		MyPopupMenu.installToTextComponent(OutEnrichmentFilePathTextField);

    }

	/**
	 * Looks up the bundle again with the current locale; ResourceBundle caches loaded bundles, so
	 * repeated calls do not reread the file.
	 */
	private ResourceBundle getRb() {
		Locale locale = TBtools.locale;
		return ResourceBundle.getBundle("biocjava/i18n/KeggEnrichmentGUI", locale);
	}

	/** Resolve KEG file path from backend input (file or directory). Returns null if invalid. */
	private String resolveKegRef(String backendPathOrDir, String type) {
		if (backendPathOrDir == null || backendPathOrDir.isEmpty()) {
			return null;
		}
		if ("Custom".equals(type)) {
			java.io.File f = new java.io.File(backendPathOrDir);
			return f.isFile() ? f.getAbsolutePath() : null;
		}
		if (KeggBackEndConstants.isPredefinedType(type)) {
			java.io.File dir = new java.io.File(backendPathOrDir);
			if (!dir.isDirectory()) {
				return null;
			}
			File backendFile = KeggBackEndProvider.getBackendFileInCacheDir(dir, type);
			return (backendFile != null && backendFile.isFile()) ? backendFile.getAbsolutePath() : null;
		}
		return null;
	}

	/** Run after backend has just been ensured. */
	private Runnable runAnalysisAfterEnsure(String selectionSetFilePath) {
		return () -> runAnalysisWithKegRef(selectionSetFilePath,
			presetCacheDirTextField.getText().trim(),
			backendTypeComboBox.getSelectedItem() != null ? backendTypeComboBox.getSelectedItem().toString() : "");
	}

	/** Run KEGG enrichment with the given backend and show completion dialog. */
	private void runAnalysisWithKegRef(String selectionSetFilePath, String backendPathOrDir, String typeFinal) {
		try {
			String kRef = resolveKegRef(backendPathOrDir, typeFinal);
			if (kRef == null) {
				JOptionPane.showMessageDialog(KeggEnrichmentGUI.this, "Please set valid Backend file or directory.");
				return;
			}
			// The annotation path is used untrimmed, so leading or trailing spaces make the isFile
			// check fail.
			String annoBack = KeggEnrichmentGUI.this.inputQuery2KnumFileTextField.getText();
			if (!new File(annoBack).isFile()) {
				JOptionPane.showMessageDialog(KeggEnrichmentGUI.this, "Please set valid annotation (query2Knum) file.");
				return;
			}
			String outFile = KeggEnrichmentGUI.this.OutEnrichmentFilePathTextField.getText().trim();
			// Refuses the output field while it still holds either the localized placeholder or
			// the literal default text.
			String outPlaceholder = getRb().getString("OutEnrichmentFilePathTextField");
			if (outFile.isEmpty() || outFile.equals(outPlaceholder) || outFile.equals("Drag the output Diretory here")) {
				JOptionPane.showMessageDialog(KeggEnrichmentGUI.this, "Please Set valid output Dir");
				return;
			}
			java.io.File tmpOut = new java.io.File(outFile);
			// A directory gets a fixed file name appended. For example "/data/out" becomes
			// "/data/out/TBtools.KEGG.enrichment.result.xls". Any other value is used as the
			// output file path itself.
			if (tmpOut.isDirectory()) {
				outFile = outFile + File.separator + "TBtools.KEGG.enrichment.result.xls";
			}
			// All four inputs are set before initializedBackground, and conductEnrichment is
			// called only after the background is initialized.
			KeggEnrichment ke = new KeggEnrichment();
			ke.setAnnotation(annoBack);
			ke.setInRefenceKeg(kRef);
			ke.setSelectIdsFile(selectionSetFilePath);
			ke.setOutFile(outFile);
			ke.initializedBackground();
			ke.conductEnrichment();
			JOptionPane.showMessageDialog(KeggEnrichmentGUI.this, "Congratulation!!! Kegg Enrichment Analysis Finished.");
			try {
				// Opens the folder that contains the result; failure to open it is only logged and
				// does not turn the run into a failure.
				File outDir = new File(outFile).getParentFile();
				if (outDir != null && outDir.isDirectory()) {
					Desktop.getDesktop().open(outDir);
				}
			} catch (IOException ex) {
				Logger.getLogger(KeggEnrichmentGUI.class.getName()).log(Level.SEVERE, null, ex);
			}
			// The temp file is deleted only after a successful run; after an error it stays until
			// JVM exit.
			new File(selectionSetFilePath).delete();
		} catch (Exception ex) {
			Logger.getLogger(KeggEnrichmentGUI.class.getName()).log(Level.SEVERE, null, ex);
			JOptionPane.showMessageDialog(KeggEnrichmentGUI.this, "Sorry, Kegg Enrichment failed.");
		} finally {
			StartButton.setEnabled(true);
		}
	}
	/**
	 * Builds six stacked rows: title, backend mode with its two cards, annotation file, selection
	 * set, output folder and Start. Only the selection-set row has vertical weight, so it takes
	 * all extra height when the panel grows.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
        jLabel1 = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        inputQuery2KnumFileTextField = new javax.swing.JTextField();
        inputQuery2KnumButton = new javax.swing.JButton();
        jPanel5 = new javax.swing.JPanel();
        inputQuerySetButton = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        inputQuerySetTextArea = new javax.swing.JTextArea();
        StartButton = new javax.swing.JButton();
        jPanel4 = new javax.swing.JPanel();
        // These items must match CARD_PRESET and CARD_CUSTOM, and the first item becomes the
        // initial selection.
        backendModeComboBox = new javax.swing.JComboBox<>(new String[]{"Preset", "Custom"});
        backendCardPanel = new javax.swing.JPanel();
        presetPanel = new javax.swing.JPanel();
        backendTypeComboBox = new javax.swing.JComboBox<>();
        downloadFromNorvavoButton = new javax.swing.JButton();
        presetCacheDirTextField = new javax.swing.JTextField();
        inputBackendButton = new javax.swing.JButton();
        customPanel = new javax.swing.JPanel();
        customBackendTextField = new javax.swing.JTextField();
        customBackendButton = new javax.swing.JButton();
        jPanel9 = new javax.swing.JPanel();
        OutEnrichmentFilePathTextField = new javax.swing.JTextField();
        OutEnrichmentButton = new javax.swing.JButton();

        setPreferredSize(new java.awt.Dimension(772, 465));
        // Title font is the default label font made bold and enlarged by nine points.
        jLabel1.setFont(jLabel1.getFont().deriveFont(jLabel1.getFont().getStyle() | java.awt.Font.BOLD, jLabel1.getFont().getSize() + 9));
        jLabel1.setText("KEGG Enrichment Analysis");

        jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder("Set BackGround file (queryID\\tKnumSepByComma)"));
        inputQuery2KnumFileTextField.setText("Drag query2Knum file here");
        inputQuery2KnumButton.setText("....");
        jPanel3.setLayout(new GridBagLayout());
        GridBagConstraints gbc3 = new GridBagConstraints();
        gbc3.insets = new Insets(5, 5, 5, 5);
        gbc3.anchor = GridBagConstraints.BASELINE_LEADING;
        gbc3.fill = GridBagConstraints.HORIZONTAL;
        gbc3.weightx = 1.0;
        jPanel3.add(inputQuery2KnumFileTextField, gbc3);
        // Resetting the weight lets the chooser button keep its preferred width while the text
        // field stretches.
        gbc3.weightx = 0.0;
        jPanel3.add(inputQuery2KnumButton, gbc3);

        jPanel5.setBorder(javax.swing.BorderFactory.createTitledBorder("Set Selection Set (one queryId per Line)"));
        inputQuerySetButton.setText("....");
        inputQuerySetTextArea.setColumns(20);
        inputQuerySetTextArea.setRows(5);
        inputQuerySetTextArea.setText("Drag the query Set File here");
        jScrollPane1.setViewportView(inputQuerySetTextArea);
        jPanel5.setLayout(new GridBagLayout());
        GridBagConstraints gbc5 = new GridBagConstraints();
        gbc5.insets = new Insets(5, 5, 5, 5);
        gbc5.anchor = GridBagConstraints.NORTHWEST;
        gbc5.fill = GridBagConstraints.BOTH;
        gbc5.weightx = 1.0;
        gbc5.weighty = 1.0;
        jPanel5.add(jScrollPane1, gbc5);
        gbc5.weightx = 0.0;
        gbc5.weighty = 0.0;
        jPanel5.add(inputQuerySetButton, gbc5);

        StartButton.setText("Start");
        jPanel4.setBorder(javax.swing.BorderFactory.createTitledBorder("Set KEGG Backend (Preset from Norvavo or Custom file path)"));
        backendModeComboBox.setToolTipText("Preset: use cached backends from Norvavo; Custom: set your own backend file");
        backendTypeComboBox.setToolTipText("Select predefined background type");
        downloadFromNorvavoButton.setText("Download selected backend from Norvavo");
        presetCacheDirTextField.setText("Cache directory for preset backends");
        inputBackendButton.setText("....");
        customBackendTextField.setText("Drag or choose a KEGG backend file");
        customBackendButton.setText("....");

        presetPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbcPreset = new GridBagConstraints();
        gbcPreset.insets = new Insets(5, 5, 5, 5);
        gbcPreset.anchor = GridBagConstraints.BASELINE_LEADING;
        gbcPreset.fill = GridBagConstraints.HORIZONTAL;
        gbcPreset.weightx = 1.0;
        gbcPreset.gridx = 0;
        gbcPreset.gridy = 0;
        presetPanel.add(backendTypeComboBox, gbcPreset);
        gbcPreset.weightx = 0.0;
        gbcPreset.gridx = 1;
        presetPanel.add(downloadFromNorvavoButton, gbcPreset);
        gbcPreset.gridy = 1;
        gbcPreset.gridx = 0;
        gbcPreset.weightx = 1.0;
        presetPanel.add(presetCacheDirTextField, gbcPreset);
        gbcPreset.weightx = 0.0;
        gbcPreset.gridx = 1;
        presetPanel.add(inputBackendButton, gbcPreset);

        customPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbcCustom = new GridBagConstraints();
        gbcCustom.insets = new Insets(5, 5, 5, 5);
        gbcCustom.anchor = GridBagConstraints.BASELINE_LEADING;
        gbcCustom.fill = GridBagConstraints.HORIZONTAL;
        gbcCustom.weightx = 1.0;
        gbcCustom.gridx = 0;
        gbcCustom.gridy = 0;
        customPanel.add(customBackendTextField, gbcCustom);
        gbcCustom.weightx = 0.0;
        gbcCustom.gridx = 1;
        customPanel.add(customBackendButton, gbcCustom);

        backendCardPanel.setLayout(new java.awt.CardLayout());
        // These card names must match CARD_PRESET and CARD_CUSTOM, because show() looks cards up
        // by name.
        backendCardPanel.add(presetPanel, "Preset");
        backendCardPanel.add(customPanel, "Custom");

        jPanel4.setLayout(new GridBagLayout());
        GridBagConstraints gbc4 = new GridBagConstraints();
        gbc4.insets = new Insets(5, 5, 5, 5);
        gbc4.anchor = GridBagConstraints.BASELINE_LEADING;
        gbc4.fill = GridBagConstraints.HORIZONTAL;
        gbc4.weightx = 0.0;
        gbc4.gridx = 0;
        gbc4.gridy = 0;
        jPanel4.add(new javax.swing.JLabel("Mode:"), gbc4);
        gbc4.gridx = 1;
        gbc4.weightx = 1.0;
        jPanel4.add(backendModeComboBox, gbc4);
        gbc4.gridy = 1;
        gbc4.gridx = 0;
        // REMAINDER makes the card panel span both columns under the Mode label and combo box.
        gbc4.gridwidth = GridBagConstraints.REMAINDER;
        gbc4.weightx = 1.0;
        jPanel4.add(backendCardPanel, gbc4);

        jPanel9.setBorder(javax.swing.BorderFactory.createTitledBorder("Set Output Directory"));
        OutEnrichmentFilePathTextField.setText("Drag the output Directory here");
        OutEnrichmentButton.setText("....");
        jPanel9.setLayout(new GridBagLayout());
        GridBagConstraints gbc9 = new GridBagConstraints();
        gbc9.insets = new Insets(5, 5, 5, 5);
        gbc9.anchor = GridBagConstraints.BASELINE_LEADING;
        gbc9.fill = GridBagConstraints.HORIZONTAL;
        gbc9.weightx = 1.0;
        jPanel9.add(OutEnrichmentFilePathTextField, gbc9);
        gbc9.weightx = 0.0;
        jPanel9.add(OutEnrichmentButton, gbc9);

        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(18, 0, 8, 0);
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        add(jLabel1, gbc);
        gbc.gridy = 1;
        gbc.insets = new Insets(0, 10, 5, 10);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.gridwidth = 1;
        add(jPanel4, gbc);
        gbc.gridy = 2;
        add(jPanel3, gbc);
        gbc.gridy = 3;
        gbc.fill = GridBagConstraints.BOTH;
        // weighty 1.0 here is reset to 0.0 for the next row, so only the selection set grows
        // vertically.
        gbc.weighty = 1.0;
        add(jPanel5, gbc);
        gbc.gridy = 4;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weighty = 0.0;
        add(jPanel9, gbc);
        gbc.gridy = 5;
        gbc.insets = new Insets(0, 10, 10, 10);
        add(StartButton, gbc);
    }//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton OutEnrichmentButton;
    private javax.swing.JTextField OutEnrichmentFilePathTextField;
    /**
     * Disabled for the duration of a run; both the worker thread and runAnalysisWithKegRef restore
     * it.
     */
    private javax.swing.JButton StartButton;
    private javax.swing.JComboBox<String> backendModeComboBox;
    /**
     * Uses a CardLayout whose cards are named "Preset" and "Custom"; the mode listener and Start
     * both cast its layout to CardLayout.
     */
    private javax.swing.JPanel backendCardPanel;
    private javax.swing.JPanel presetPanel;
    private javax.swing.JPanel customPanel;
    /**
     * Holds a folder path in Preset mode; resolveKegRef combines it with the selected type to find
     * the backend file.
     */
    private javax.swing.JTextField presetCacheDirTextField;
    /**
     * Holds a single backend file path, used only when the mode is Custom.
     */
    private javax.swing.JTextField customBackendTextField;
    private javax.swing.JButton customBackendButton;
    /**
     * Filled from KeggBackEndConstants.BACKEND_TYPES in the constructor; its item text is passed
     * as the type to the provider and to resolveKegRef.
     */
    private javax.swing.JComboBox<String> backendTypeComboBox;
    private javax.swing.JButton downloadFromNorvavoButton;
    private javax.swing.JButton inputBackendButton;
    private javax.swing.JButton inputQuery2KnumButton;
    private javax.swing.JTextField inputQuery2KnumFileTextField;
    private javax.swing.JButton inputQuerySetButton;
    /**
     * Holds the selection set, one query ID per line; Start copies its whole text into a temporary
     * file.
     */
    private javax.swing.JTextArea inputQuerySetTextArea;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel9;
    private javax.swing.JScrollPane jScrollPane1;
    // End of variables declaration//GEN-END:variables


}
