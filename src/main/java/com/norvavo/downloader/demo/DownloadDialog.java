/*
 * Builds a non-modal Swing form that collects a share reference, optional file name and id, a
 * download mode and an output path, then runs NorvavoDownloadUtils.norvavoDownload on a
 * SwingWorker thread. The listener's callbacks arrive off the event thread and repost their UI
 * updates with invokeLater, while done() runs on the event thread and shows the final status.
 * Start is disabled for the length of a run and enabled again in done(), so one dialog runs at
 * most one download at a time.
 */
package com.norvavo.downloader.demo;

import GUIbeans.FormPanel;

import com.norvavo.downloader.DownloadProgressListener;
import com.norvavo.downloader.NorvavoDownloadUtils;
import com.norvavo.downloader.NorvavoDownloadUtils.DownloadMode;
import com.norvavo.downloader.NorvavoDownloadUtils.DownloadStatus;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Dialog for downloading one file from a share: share link or id, file name, optional file id,
 * mode and output path (a file, or an existing folder to save under the share's file name).
 */
public class DownloadDialog extends JDialog {
	private final JTextField shareField = new JTextField(32);
	private final JTextField nameField = new JTextField(32);
	private final JTextField fileIdField = new JTextField(32);
	private final JComboBox<DownloadMode> modeBox = new JComboBox<>(DownloadMode.values());
	/**
	 * Prefilled with the home folder, so by default the output is a folder and the file is saved
	 * under the share's file name.
	 */
	private final JTextField outputField = new JTextField(System.getProperty("user.home"), 32);
	private final JProgressBar progressBar = new JProgressBar(0, 100);
	private final JLabel statusLabel = new JLabel("Ready");
	private final JButton startButton = new JButton("Start");

	public DownloadDialog(Frame owner) {
		// The false flag makes the dialog non-modal, so the owner window stays usable during a
		// download.
		super(owner, "Norvavo Download", false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		FormPanel form = new FormPanel();
		form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JButton browseButton = new JButton("Browse...");
		browseButton.addActionListener(e -> chooseOutput());
		form.addRow("Share link or id:", shareField);
		form.addRow("File name:", nameField);
		form.addRow("File id (optional):", fileIdField);
		form.addRow("Mode:", modeBox);
		form.addRow("Save to:", outputField, browseButton);

		JPanel bottom = new JPanel(new BorderLayout(5, 5));
		bottom.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		progressBar.setStringPainted(true);
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(e -> dispose());
		JPanel buttons = new JPanel();
		buttons.add(startButton);
		buttons.add(closeButton);
		bottom.add(statusLabel, BorderLayout.NORTH);
		bottom.add(progressBar, BorderLayout.CENTER);
		bottom.add(buttons, BorderLayout.SOUTH);
		startButton.addActionListener(e -> startDownload());

		add(form, BorderLayout.CENTER);
		add(bottom, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}


	private void chooseOutput() {
		JFileChooser chooser = new JFileChooser(outputField.getText());
		// Allows picking either a target file name or an existing folder, matching the two output
		// forms the dialog accepts.
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			outputField.setText(chooser.getSelectedFile().getAbsolutePath());
		}
	}

	private void startDownload() {
		String share = shareField.getText().trim();
		// Only the share is required; an empty one stops here, before the button is disabled.
		if (share.isEmpty()) {
			statusLabel.setText("Please enter a share link or id.");
			return;
		}
		// Blank fields become null, so the download utility gets null rather than an empty string;
		// a cleared output field also becomes null.
		String name = blankToNull(nameField.getText());
		String fileId = blankToNull(fileIdField.getText());
		String output = blankToNull(outputField.getText());
		DownloadMode mode = (DownloadMode) modeBox.getSelectedItem();
		startButton.setEnabled(false);
		// Indeterminate until onStart reports whether the total size is known.
		progressBar.setIndeterminate(true);
		statusLabel.setText("Connecting...");

		// Progress callbacks come from the worker thread and are posted to the EDT.
		DownloadProgressListener listener = new DownloadProgressListener() {
			@Override
			public void onStart(long totalBytes) {
				SwingUtilities.invokeLater(() -> {
					// A total of 0 or less means the size is unknown, so the bar stays
					// indeterminate and only the byte count text changes.
					progressBar.setIndeterminate(totalBytes <= 0);
					progressBar.setValue(0);
					statusLabel.setText("Downloading...");
				});
			}

			@Override
			public void onProgress(long downloadedBytes, long totalBytes) {
				SwingUtilities.invokeLater(() -> {
					if (totalBytes > 0) {
						// Example: 512 of 2048 bytes gives 512 * 100 / 2048 = 25; min caps the bar
						// at 100 if more bytes arrive than announced.
						progressBar.setValue((int) Math.min(100, downloadedBytes * 100 / totalBytes));
					}
					statusLabel.setText(downloadedBytes + " bytes downloaded");
				});
			}

			@Override
			public void onComplete() {
				// Only fills the bar; the status text is left for done(), which also reports
				// failures.
				SwingUtilities.invokeLater(() -> {
					progressBar.setIndeterminate(false);
					progressBar.setValue(100);
				});
			}
		};

		new SwingWorker<DownloadStatus, Void>() {
			@Override
			protected DownloadStatus doInBackground() {
				return NorvavoDownloadUtils.norvavoDownload(share, output, mode, name, fileId, listener);
			}

			@Override
			protected void done() {
				DownloadStatus status;
				try {
					// Any exception from get, whether thrown in the worker or from interruption or
					// cancellation, is shown as OTHER.
					status = get();
				} catch (Exception e) {
					status = DownloadStatus.OTHER;
				}
				progressBar.setIndeterminate(false);
				// The saved path is shown only on SUCCESS with an output given, and it is the path
				// as entered, which may be the folder.
				statusLabel.setText("Finished: " + status + " (code " + status.code() + ")"
						+ (output != null && status == DownloadStatus.SUCCESS ? " - saved to " + new File(output) : ""));
				startButton.setEnabled(true);
			}
		}.execute();
	}

	private static String blankToNull(String text) {
		return text == null || text.trim().isEmpty() ? null : text.trim();
	}
}
