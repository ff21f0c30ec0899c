package brasalor.bioIO.GeneOntology.obo;

import com.norvavo.downloader.DownloadProgressListener;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Swing progress dialog for GO obo download. Provides a DownloadProgressListener
 * implementation that updates progress on the EDT.
 */
public final class GoOboProgressDialog extends JDialog {
	private final JProgressBar progressBar;
	private final JLabel statusLabel;

	public GoOboProgressDialog(Window owner, String title) {
		super(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
		// Closing the window does nothing, so the dialog only goes away through close() while a
		// download runs.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setLayout(new BorderLayout(10, 10));
		statusLabel = new JLabel("Preparing...");
		progressBar = new JProgressBar(0, 100);
		// The bar stays indeterminate until a known total or percentage arrives.
		progressBar.setIndeterminate(true);
		add(statusLabel, BorderLayout.NORTH);
		add(progressBar, BorderLayout.CENTER);
		setSize(360, 120);
		setLocationRelativeTo(owner);
		setResizable(false);
	}

	public void setStatus(String text) {
		statusLabel.setText(text);
	}

	/** Sets progress from 0 to 100. */
	public void setProgress(int percent) {
		progressBar.setIndeterminate(false);
		progressBar.setValue(Math.min(100, Math.max(0, percent)));
	}

	/** Sets progress with bytes written and total; percent = written*100/total. */
	public void setProgress(long writtenBytes, long totalBytes) {
		// An unknown total (zero or negative) shows only the byte count and avoids dividing by
		// zero.
		if(totalBytes <= 0) {
			progressBar.setIndeterminate(true);
			statusLabel.setText(formatBytes(writtenBytes) + " downloaded");
			return;
		}
		progressBar.setIndeterminate(false);
		// The multiply happens before the divide, in long, so 512 of 2048 bytes gives 25.
		// Overshooting totals are capped at 100.
		int percent = (int) (writtenBytes * 100 / totalBytes);
		progressBar.setValue(Math.min(100, percent));
		statusLabel.setText(percent + "% - " + formatBytes(writtenBytes) + " / " + formatBytes(totalBytes));
	}

	public void setIndeterminate(boolean indeterminate) {
		progressBar.setIndeterminate(indeterminate);
	}

	private static String formatBytes(long bytes) {
		if(bytes < 1024) return bytes + " B";
		// For example, 1536 bytes shows as "1.5 KB".
		if(bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
		return String.format("%.1f MB", bytes / (1024.0 * 1024));
	}

	/**
	 * Returns a DownloadProgressListener that updates this dialog on the EDT.
	 */
	public DownloadProgressListener asDownloadListener() {
		// Callbacks may come from the download thread, so every update is posted to the EDT.
		return new DownloadProgressListener() {
			@Override
			public void onStart(long totalBytes) {
				SwingUtilities.invokeLater(() -> {
					if(totalBytes > 0) {
						progressBar.setIndeterminate(false);
						progressBar.setValue(0);
						progressBar.setMaximum(100);
						setStatus("0% - 0 / " + formatBytes(totalBytes));
					} else {
						progressBar.setIndeterminate(true);
						setStatus("Downloading...");
					}
				});
			}

			@Override
			public void onProgress(long writtenBytes, long totalBytes) {
				SwingUtilities.invokeLater(() -> GoOboProgressDialog.this.setProgress(writtenBytes, totalBytes));
			}

			@Override
			public void onComplete() {
				SwingUtilities.invokeLater(() -> {
					progressBar.setIndeterminate(false);
					progressBar.setValue(100);
					// The status reads "Verifying" because the MD5 check runs right after the
					// transfer.
					setStatus("Verifying...");
				});
			}
		};
	}

	/**
	 * Shows the dialog on the EDT. Call from a background thread before
	 * starting the download; the dialog will stay until {@link #close()} is called.
	 */
	public void showFromBackground() {
		// setVisible runs on the EDT, so the calling thread is not held by the modal dialog.
		SwingUtilities.invokeLater(() -> setVisible(true));
	}

	/** Closes the dialog. Safe to call from any thread; runs on EDT. */
	public void close() {
		// Queued behind any pending progress updates, so a late update cannot reopen the dialog
		// state after disposal.
		SwingUtilities.invokeLater(() -> {
			setVisible(false);
			dispose();
		});
	}
}
