/*
 * A Swing panel that runs eggNOG-mapper locally in DIAMOND mode. The user picks a taxonomic scope,
 * can download or verify its database, chooses a FASTA input, an output prefix and folder, a
 * thread count and an e-value, then starts a run. Start launches a worker thread that checks
 * diamond, ensures the database, validates the inputs, runs EmapperPipeline through a command-line
 * style argument array and can parse the resulting annotations. Every dialog from that thread is
 * queued onto the event thread, and Start stays disabled until the worker ends.
 */
package brasalor.GUIexcutors.BioSoftPipeWrapper;

import GUIbeans.DirectorySelectPanel;
import GUIbeans.FileInputPanel;

import brasalor.GUIexcutors.TBtools;
import brasalor.bioDoer.Eggnog.EggnogDbConstants;
import brasalor.bioDoer.Eggnog.EggnogDbProvider;
import brasalor.bioIO.BioSoftPipeServer.eggnogMapperHelper;

import eggnogmapper.cli.CliArgs;
import eggnogmapper.cli.CliParser;
import eggnogmapper.emapper.EmapperPipeline;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * eggNOG-mapper local wrapper (DIAMOND mode).
 */
public class EggnogMapperGUIPanel extends JPanel {

	/**
	 * The selected scope string is passed to EggnogDbProvider and also names the DIAMOND database
	 * file used at run time.
	 */
	private final JComboBox<String> taxCombo;
	private final FileInputPanel fastaPanel;
	private final JTextField outputPrefixField;
	private final DirectorySelectPanel outputDirPanel;
	private final JSpinner cpuSpinner;
	private final JTextField evalueField;
	private final JButton downloadDbButton;
	/**
	 * Checked only after the pipeline finishes, to decide whether eggnogMapperHelper runs.
	 */
	private final JCheckBox autoParseAfterRunCheck; 
	private final JButton startButton;

	public EggnogMapperGUIPanel() {
		setLayout(new BorderLayout(8, 8));

		JLabel title = new JLabel("eggNOG-mapper (Local, DIAMOND)", SwingConstants.CENTER);
		// Keeps the current style, adds bold and grows the font by 6 points.
		title.setFont(title.getFont().deriveFont(title.getFont().getStyle() | Font.BOLD, title.getFont().getSize() + 6));

		taxCombo = new JComboBox<String>(EggnogDbConstants.allTaxScopes());
		fastaPanel = new FileInputPanel();
		outputPrefixField = new JTextField("emapper_out");
		outputDirPanel = new DirectorySelectPanel();
		// Defaults to 8 threads, limited to the range 1 to 256.
		cpuSpinner = new JSpinner(new SpinnerNumberModel(8, 1, 256, 1));
		// Parsed with Double.parseDouble at run time. Non-numeric text throws, and the outer
		// handler reports it as "Failed:".
		evalueField = new JTextField("0.001");
		downloadDbButton = new JButton("Download / verify database");
		autoParseAfterRunCheck = new JCheckBox(
				"After run, auto-parse *.emapper.annotations (Helper: description, GO, KEGG, Pfam tables)");
		autoParseAfterRunCheck.setSelected(true);
		startButton = new JButton("Start");
		startButton.setBackground(TBtools.blueColor);

		JPanel refPanel = new JPanel(new GridBagLayout());
		refPanel.setBorder(BorderFactory.createTitledBorder("Reference"));
		GridBagConstraints rc = new GridBagConstraints();
		rc.insets = new Insets(4, 8, 4, 8);
		rc.anchor = GridBagConstraints.WEST;
		rc.fill = GridBagConstraints.HORIZONTAL;
		rc.gridx = 0;
		rc.gridy = 0;
		rc.weightx = 0;
		rc.weighty = 0;
		refPanel.add(new JLabel("Taxonomic scope:"), rc);
		rc.gridx = 1;
		rc.gridwidth = 1;
		rc.weightx = 1;
		refPanel.add(taxCombo, rc);
		rc.gridx = 2;
		rc.weightx = 0;
		refPanel.add(downloadDbButton, rc);

		JPanel runPanel = new JPanel(new GridBagLayout());
		runPanel.setBorder(BorderFactory.createTitledBorder("Run"));
		GridBagConstraints gc = new GridBagConstraints();
		gc.insets = new Insets(4, 8, 4, 8);
		gc.gridx = 0;
		gc.anchor = GridBagConstraints.WEST;

		JPanel fastaWrap = new JPanel(new GridBagLayout());
		fastaWrap.setBorder(BorderFactory.createTitledBorder("Input proteins (FASTA)"));
		GridBagConstraints fc = new GridBagConstraints();
		fc.gridx = 0;
		fc.gridy = 0;
		fc.fill = GridBagConstraints.BOTH;
		fc.weightx = 1;
		fc.weighty = 1;
		fastaWrap.add(fastaPanel, fc);

		JPanel outWrap = new JPanel(new GridBagLayout());
		outWrap.setBorder(BorderFactory.createTitledBorder("Output directory"));
		GridBagConstraints oc = new GridBagConstraints();
		oc.gridx = 0;
		oc.gridy = 0;
		oc.fill = GridBagConstraints.BOTH;
		oc.weightx = 1;
		oc.weighty = 1;
		outWrap.add(outputDirPanel, oc);

		JPanel prefixRow = new JPanel(new GridBagLayout());
		GridBagConstraints pr = new GridBagConstraints();
		pr.insets = new Insets(0, 0, 0, 0);
		pr.gridx = 0;
		pr.gridy = 0;
		pr.anchor = GridBagConstraints.WEST;
		pr.weightx = 0;
		prefixRow.add(new JLabel("Output prefix (-o):"), pr);
		pr.gridx = 1;
		pr.weightx = 1;
		pr.fill = GridBagConstraints.HORIZONTAL;
		prefixRow.add(outputPrefixField, pr);

		JPanel paramRow = new JPanel(new GridBagLayout());
		GridBagConstraints pr2 = new GridBagConstraints();
		pr2.insets = new Insets(0, 0, 0, 8);
		pr2.gridy = 0;
		pr2.anchor = GridBagConstraints.WEST;
		pr2.weightx = 0;
		pr2.gridx = 0;
		paramRow.add(new JLabel("CPU threads:"), pr2);
		pr2.gridx = 1;
		pr2.insets = new Insets(0, 0, 0, 16);
		paramRow.add(cpuSpinner, pr2);
		pr2.gridx = 2;
		pr2.insets = new Insets(0, 0, 0, 8);
		paramRow.add(new JLabel("E-value (seed search):"), pr2);
		pr2.gridx = 3;
		pr2.weightx = 1;
		pr2.fill = GridBagConstraints.HORIZONTAL;
		pr2.insets = new Insets(0, 0, 0, 0);
		paramRow.add(evalueField, pr2);

		gc.gridy = 0;
		// REMAINDER makes each row span the full width, and each gridy++ stacks the next row
		// below. Only the FASTA and output-directory rows get weighty 1, so they absorb extra
		// height while the other rows keep a fixed height.
		gc.gridwidth = GridBagConstraints.REMAINDER;
		gc.weightx = 1;
		gc.weighty = 1;
		gc.fill = GridBagConstraints.BOTH;
		runPanel.add(fastaWrap, gc);
		gc.gridy++;
		gc.weighty = 0;
		gc.fill = GridBagConstraints.HORIZONTAL;
		runPanel.add(prefixRow, gc);
		gc.gridy++;
		gc.weighty = 1;
		gc.fill = GridBagConstraints.BOTH;
		runPanel.add(outWrap, gc);
		gc.gridy++;
		gc.weighty = 0;
		gc.fill = GridBagConstraints.HORIZONTAL;
		runPanel.add(paramRow, gc);
		gc.gridy++;
		gc.weighty = 0;
		gc.fill = GridBagConstraints.HORIZONTAL;
		runPanel.add(autoParseAfterRunCheck, gc);
		gc.gridy++;
		gc.weighty = 0;
		gc.fill = GridBagConstraints.HORIZONTAL;
		runPanel.add(startButton, gc);

		JPanel center = new JPanel(new GridBagLayout());
		GridBagConstraints mc = new GridBagConstraints();
		mc.insets = new Insets(4, 8, 4, 8);
		mc.gridx = 0;
		mc.gridy = 0;
		mc.weightx = 1;
		mc.weighty = 0;
		mc.fill = GridBagConstraints.HORIZONTAL;
		center.add(refPanel, mc);
		mc.gridy++;
		mc.weighty = 1;
		mc.fill = GridBagConstraints.BOTH;
		center.add(runPanel, mc);

		add(title, BorderLayout.NORTH);
		add(center, BorderLayout.CENTER);

		// The listeners are registered last, after every final field has been assigned.
		downloadDbButton.addActionListener(e -> onDownloadDb());
		startButton.addActionListener(e -> onStart());
	}

	/**
	 * The first callback, which receives a directory, does nothing. The completion callback
	 * re-checks the scope's directory on the event thread and shows a message only when the
	 * database is ready. An exception thrown synchronously from this code is shown under the title
	 * "TBtools home".
	 */
	private void onDownloadDb() {
		String tax = (String) taxCombo.getSelectedItem();
		try {
			File home = TBtools.USERHOME();
			EggnogDbProvider.ensureDatabaseAndThen(home, tax, this, dir -> {
			}, () -> {
				SwingUtilities.invokeLater(() -> {
					File d = EggnogDbProvider.getCategoryDir(home, tax);
					if (EggnogDbProvider.isDatabaseReady(d)) {
						JOptionPane.showMessageDialog(this, "Database ready:\n" + d.getAbsolutePath());
					}
				});
			});
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage(), "TBtools home", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void onStart() {
		// The scope is read before the worker starts, while still on the event thread.
		String tax = (String) taxCombo.getSelectedItem();
		new Thread(() -> {
			try {
				// Every return below still goes through finally, which re-enables the button.
				SwingUtilities.invokeLater(() -> startButton.setEnabled(false));
				if (!diamondAvailable()) {
					SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
							"Cannot run diamond. Install DIAMOND and ensure it is on the system PATH (or run TBtools from an environment where `diamond version` works).",
							"eggNOG-mapper", JOptionPane.WARNING_MESSAGE));
					return;
				}
				File home = TBtools.USERHOME();
				File dataDir = EggnogDbProvider.getCategoryDir(home, tax);
				if (!EggnogDbProvider.isDatabaseReady(dataDir)) {
					// The worker blocks for up to six hours until the provider calls
					// latch::countDown. If the wait times out or no directory is handed to
					// ref::set, dataDir keeps the default scope directory, and readiness is
					// checked again just after.
					CountDownLatch latch = new CountDownLatch(1);
					AtomicReference<File> ref = new AtomicReference<File>();
					EggnogDbProvider.ensureDatabaseAndThen(home, tax, this, ref::set, latch::countDown);
					latch.await(6, TimeUnit.HOURS);
					if (ref.get() != null) {
						dataDir = ref.get();
					}
				}
				if (!EggnogDbProvider.isDatabaseReady(dataDir)) {
					SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
							"Database not available. Download cancelled or failed.", "eggNOG-mapper",
							JOptionPane.ERROR_MESSAGE));
					return;
				}
				File inFile = fastaPanel.fetchInputFile();
				File outDir = outputDirPanel.fetchInputFile();
				String prefix = outputPrefixField.getText().trim();
				if (inFile == null || !inFile.isFile()) {
					SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
							"Please set a valid input FASTA file.", "eggNOG-mapper", JOptionPane.WARNING_MESSAGE));
					return;
				}
				// A missing output directory is created. It counts as invalid only when it is null
				// or mkdirs fails.
				if (outDir == null || (!outDir.isDirectory() && !outDir.mkdirs())) {
					SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
							"Please set a valid output directory.", "eggNOG-mapper", JOptionPane.WARNING_MESSAGE));
					return;
				}
				if (prefix.isEmpty()) {
					SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
							"Please set an output prefix.", "eggNOG-mapper", JOptionPane.WARNING_MESSAGE));
					return;
				}
				int cpu = ((Number) cpuSpinner.getValue()).intValue();
				double evalue = Double.parseDouble(evalueField.getText().trim());
				// The DIAMOND database path is the data directory joined with the scope-specific
				// file name.
				String dmndPath = new File(dataDir, EggnogDbConstants.getDiamondDbFileName(tax)).getAbsolutePath();

				// Numbers are turned into text with String.valueOf, so an e-value of 0.001 becomes
				// "0.001" and 1e-5 becomes "1.0E-5".
				String[] args = new String[] { "-m", "diamond", "-i", inFile.getAbsolutePath(), "-o", prefix,
						"--output_dir", outDir.getAbsolutePath(), "--data_dir", dataDir.getAbsolutePath(), "--dmnd_db",
						dmndPath, "--cpu", String.valueOf(cpu), "--evalue", String.valueOf(evalue), "--override"
				};
				CliArgs cli = CliParser.parse(args);
				EmapperPipeline pipeline = new EmapperPipeline(cli);
				// Runs on the worker thread, so the UI stays responsive while it blocks.
				pipeline.run();
				boolean helperTablesWritten = false;
				if (autoParseAfterRunCheck.isSelected()) {
					// The helper expects prefix + ".emapper.annotations" in the output folder. If
					// the file is missing, a warning is shown but the run is still reported as
					// finished.
					File anno = new File(outDir, prefix + ".emapper.annotations");
					if (!anno.isFile()) {
						SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
								"Could not find expected annotations file:\n" + anno.getAbsolutePath()
										+ "\nYou can disable auto-parse or check output prefix / folder. The mapper run completed.",
								"eggNOG-mapper", JOptionPane.WARNING_MESSAGE));
					} else {
						try {
							eggnogMapperHelper enmr = new eggnogMapperHelper();
							enmr.setInEggNOGMapperAnno(anno);
							enmr.setOutDir(outDir);
							enmr.process();
							helperTablesWritten = true;
						} catch (IOException ioe) {
							SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
									"Auto-parse failed: " + ioe.getMessage(), "eggNOG-mapper",
									JOptionPane.ERROR_MESSAGE));
						}
					}
				}
				// Copied into an effectively final local because helperTablesWritten is reassigned
				// and the lambda below cannot capture it.
				boolean showHelperNote = helperTablesWritten;
				SwingUtilities.invokeLater(() -> {
					String msg = showHelperNote
							? "eggNOG-mapper finished.\nHelper tables were written in the output folder (description, GO, KEGG, Pfam, ...)."
							: "eggNOG-mapper finished.";
					JOptionPane.showMessageDialog(this, msg);
					// A failure to open the folder in the desktop file browser is ignored.
					try {
						if (outDir.isDirectory()) {
							Desktop.getDesktop().open(outDir);
						}
					} catch (Exception ignored) {
					}
				});
			} catch (Exception ex) {
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, "Failed: " + ex.getMessage(),
						"eggNOG-mapper", JOptionPane.ERROR_MESSAGE));
				ex.printStackTrace();
			} finally {
				SwingUtilities.invokeLater(() -> startButton.setEnabled(true));
			}
		}).start();
	}

	/**
	 * Runs "diamond version" with stderr merged into stdout and waits up to 45 seconds. It returns
	 * true only when the process finished with exit code 0. Any exception, such as diamond not
	 * being on PATH, yields false.
	 */
	private static boolean diamondAvailable() {
		try {
			ProcessBuilder pb = new ProcessBuilder("diamond", "version");
			pb.redirectErrorStream(true);
			Process p = pb.start();
			boolean done = p.waitFor(45, TimeUnit.SECONDS);
			return done && p.exitValue() == 0;
		} catch (Exception e) {
			return false;
		}
	}
}
