package brasalor.bioIO.GeneOntology.obo;

import brasalor.bioDoer.FileUtils.FileMD5Sum;

import com.norvavo.downloader.DownloadProgressListener;
import com.norvavo.downloader.NorvavoDownloadUtils;

import java.awt.Component;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Command-layer helper for GO OBO auto-download.
 * Handles: user confirmation for first download, download with progress UI
 * and background thread, MD5 verification after download, and update notice
 * when MD5 does not match or obo is missing/incomplete.
 */
public final class GoOboProvider {

	/**
	 * This takes the first 32-hex-digit run anywhere in the line, so "hash  filename" layouts also
	 * match.
	 */
	private static final Pattern MD5_LINE = Pattern.compile("([a-fA-F0-9]{32})");

	private GoOboProvider() {}

	/** Returns the obo file path in the given home directory (for use after download). */
	public static File getOboFileInHomeDir(File homeDir) {
		return new File(homeDir, GoOboConstants.OBO_FILE_NAME);
	}

	/**
	 * True if go-basic.obo exists in the given directory. Used to decide whether
	 * to prompt for download.
	 */
	public static boolean isOboAvailable(File homeDir) {
		return getOboFileInHomeDir(homeDir).exists();
	}

	/** Normalizes MD5 hex to 32 lowercase chars (pad left with zeros or take first 32). */
	private static String normalizeMd5(String hex) {
		// A null digest becomes "", which never equals a valid expected hash.
		if(hex == null) return "";
		hex = hex.trim().toLowerCase();
		if(hex.length() >= 32)
			return hex.substring(0, 32);
		StringBuilder sb = new StringBuilder(32);
		// This restores leading zeros a digest may have lost: "abc" becomes 29 zeros followed by
		// "abc".
		for(int i = hex.length(); i < 32; i++) sb.append('0');
		sb.append(hex);
		return sb.toString();
	}

	/**
	 * Reads the expected MD5 from the share MD5 file in the same directory as
	 * oboFile, computes the MD5 of oboFile, and returns true only if they match.
	 * Returns false if: MD5 file missing, obo file missing/unreadable, or MD5 mismatch (update needed).
	 */
	public static boolean verifyOboWithMd5(File oboFile) {
		if(oboFile == null || !oboFile.isFile()) return false;
		// The MD5 file must sit in the same directory as the obo file.
		File md5File = new File(oboFile.getParent(), GoOboConstants.MD5_FILE_NAME);
		if(!md5File.isFile()) return false;
		String expectedHex = null;
		try(BufferedReader br = new BufferedReader(new FileReader(md5File))) {
			String line = br.readLine();
			if(line != null) {
				Matcher m = MD5_LINE.matcher(line);
				if(m.find()) expectedHex = m.group(1).toLowerCase();
			}
		} catch(IOException e) {
			return false;
		}
		// Only the first line of the MD5 file is read, and a missing or unmatched line fails
		// verification.
		if(expectedHex == null || expectedHex.length() != 32) return false;
		String actual = FileMD5Sum.digest(oboFile);
		if(actual == null) return false;
		return expectedHex.equals(normalizeMd5(actual));
	}

	/** Downloads only the MD5 file to homeDir. Returns true on success. */
	public static boolean downloadMd5Only(File homeDir) {
		File md5File = new File(homeDir, GoOboConstants.MD5_FILE_NAME);
		NorvavoDownloadUtils.DownloadStatus status = NorvavoDownloadUtils.norvavoDownload(
				GoOboConstants.SHARE_URL, GoOboConstants.MD5_FILE_NAME, md5File.toPath(), null);
		return status == NorvavoDownloadUtils.DownloadStatus.SUCCESS && md5File.isFile();
	}

	/**
	 * Downloads the MD5 file, then the obo file, then verifies the obo against the MD5.
	 * Returns FAILED if the MD5 download or the verification fails.
	 */
	public static NorvavoDownloadUtils.DownloadStatus downloadOboAndMd5(File homeDir, DownloadProgressListener listener) {
		// The MD5 file is fetched first so there is a reference to verify against. If it fails,
		// the obo is not downloaded at all.
		boolean md5Ok = downloadMd5Only(homeDir);
		if(!md5Ok) return NorvavoDownloadUtils.DownloadStatus.FAILED;
		File oboFile = new File(homeDir, GoOboConstants.OBO_FILE_NAME);
		NorvavoDownloadUtils.DownloadStatus s1 = NorvavoDownloadUtils.norvavoDownload(
				GoOboConstants.SHARE_URL, GoOboConstants.OBO_FILE_NAME, oboFile.toPath(), listener);
		// A non-success status from the obo download is returned as is, not mapped to FAILED.
		if(s1 != NorvavoDownloadUtils.DownloadStatus.SUCCESS) return s1;
		if(!verifyOboWithMd5(oboFile))
			return NorvavoDownloadUtils.DownloadStatus.FAILED;
		return NorvavoDownloadUtils.DownloadStatus.SUCCESS;
	}

	/**
	 * First run: show one Yes/No dialog (download go-basic.obo and MD5 automatically).
	 * Cancel = onReady is called, onPathReady is not called.
	 * After download + verify, calls onPathReady(path) and onReady. On download/verify failure, shows message and calls onReady without setting path.
	 * Subsequent runs: verify in background; if need update, ask then download with progress and onPathReady.
	 */
	public static void ensureOboAndThen(File homeDir, Component parent, Consumer<String> onPathReady, Runnable onReady) {
		// Without a usable home directory only onReady runs, later on the EDT, and onPathReady is
		// never called.
		if(homeDir == null || !homeDir.isDirectory()) {
			if(onReady != null) SwingUtilities.invokeLater(onReady);
			return;
		}
		File oboFile = getOboFileInHomeDir(homeDir);
		final String oboPath = oboFile.getAbsolutePath();

		if(!isOboAvailable(homeDir)) {
			// This confirm dialog blocks the calling thread until answered.
			int confirm = JOptionPane.showConfirmDialog(parent,
					"First time use: go-basic.obo will be downloaded to TBtools home directory.\nProceed?",
					"Download go-basic.obo",
					JOptionPane.YES_NO_OPTION);
			if(confirm != JOptionPane.YES_OPTION) {
				if(onReady != null) SwingUtilities.invokeLater(onReady);
				return;
			}
			Window owner = parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
			GoOboProgressDialog progressDialog = new GoOboProgressDialog(owner, "Downloading go-basic.obo");
			progressDialog.setStatus("Downloading go-basic.obo...");
			// The download runs off the calling thread. The dialog is shown and closed from that
			// worker through the EDT.
			new Thread(() -> {
				progressDialog.showFromBackground();
				NorvavoDownloadUtils.DownloadStatus status =
						downloadOboAndMd5(homeDir, progressDialog.asDownloadListener());
				progressDialog.close();
				// The callbacks and the failure message run on the EDT, after the dialog's close
				// has been queued.
				SwingUtilities.invokeLater(() -> {
					if(status == NorvavoDownloadUtils.DownloadStatus.SUCCESS) {
						if(onPathReady != null) onPathReady.accept(oboPath);
					} else {
						JOptionPane.showMessageDialog(parent,
								"Download or verification failed. Please try again or set go-basic.obo path manually.");
					}
					if(onReady != null) onReady.run();
				});
			}).start();
			return;
		}

		// An existing file's path is handed out at once, before verification. A later update calls
		// onPathReady again only on success.
		if(onPathReady != null) onPathReady.accept(oboPath);
		new Thread(() -> {
			File md5File = new File(oboFile.getParent(), GoOboConstants.MD5_FILE_NAME);
			if(!md5File.isFile()) {
				// 没有本地的 MD5 文件：视为过时/不确定，让用户选择是否更新
				// Integer.MIN_VALUE marks "no answer yet"; a closed dialog answers -1
				final AtomicInteger choice = new AtomicInteger(Integer.MIN_VALUE);
				SwingUtilities.invokeLater(() -> {
					int c = JOptionPane.showConfirmDialog(parent,
							"No local MD5 file found. Download go-basic.obo and MD5 now?",
							"Download go-basic.obo",
							JOptionPane.YES_NO_OPTION);
					choice.set(c);
				});
				// The worker polls every 80 ms until the EDT records an answer. An interrupt stops
				// waiting and leaves a non-YES value, which counts as "no".
				while(choice.get() == Integer.MIN_VALUE) {
					try { Thread.sleep(80L); } catch(InterruptedException e) { Thread.currentThread().interrupt(); break; }
				}
				if(choice.get() != JOptionPane.YES_OPTION) {
					SwingUtilities.invokeLater(() -> {
						if(onReady != null) onReady.run();
					});
					return;
				}
				runDownloadOboWithProgress(homeDir, oboPath, parent, onPathReady, onReady);
				return;
			}
			// A matching MD5 needs no user interaction; only onReady runs.
			if(verifyOboWithMd5(oboFile)) {
				SwingUtilities.invokeLater(() -> {
					if(onReady != null) onReady.run();
				});
				return;
			}
			final AtomicInteger choice = new AtomicInteger(Integer.MIN_VALUE);
			SwingUtilities.invokeLater(() -> {
				int c = JOptionPane.showConfirmDialog(parent,
						"go-basic.obo may be outdated or incomplete. Update it now?",
						"Update go-basic.obo",
						JOptionPane.YES_NO_OPTION);
				choice.set(c);
			});
			while(choice.get() == Integer.MIN_VALUE) {
				try { Thread.sleep(80L); } catch(InterruptedException e) { Thread.currentThread().interrupt(); break; }
			}
			if(choice.get() != JOptionPane.YES_OPTION) {
				SwingUtilities.invokeLater(() -> {
					if(onReady != null) onReady.run();
				});
				return;
			}
			runDownloadOboWithProgress(homeDir, oboPath, parent, onPathReady, onReady);
		}).start();
	}

	private static void runDownloadOboWithProgress(
			File homeDir, String oboPath, Component parent,
			Consumer<String> onPathReady, Runnable onReady) {
		GoOboProgressDialog[] progressDialogRef = new GoOboProgressDialog[1];
		try {
			// This runs on a worker thread, so the dialog is built on the EDT and waited for
			// before the download starts. If that fails, onReady still runs.
			SwingUtilities.invokeAndWait(() -> {
				Window owner = parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
				progressDialogRef[0] = new GoOboProgressDialog(owner, "Downloading go-basic.obo");
				progressDialogRef[0].setStatus("Downloading go-basic.obo...");
			});
		} catch(Exception e) {
			if(onReady != null) SwingUtilities.invokeLater(onReady);
			return;
		}
		GoOboProgressDialog progressDialog = progressDialogRef[0];
		progressDialog.showFromBackground();
		NorvavoDownloadUtils.DownloadStatus status =
				downloadOboAndMd5(homeDir, progressDialog.asDownloadListener());
		progressDialog.close();
		SwingUtilities.invokeLater(() -> {
			// On failure the existing file and its earlier path stay in effect.
			if(status == NorvavoDownloadUtils.DownloadStatus.SUCCESS && onPathReady != null)
				onPathReady.accept(oboPath);
			else if(status != NorvavoDownloadUtils.DownloadStatus.SUCCESS)
				JOptionPane.showMessageDialog(parent,
						"Download or verification failed. You can continue with existing file or try again.");
			if(onReady != null) onReady.run();
		});
	}

	/**
	 * Downloads latest go-basic.obo and its MD5 from NorvaVo to TBtools home directory.
	 * Shows a progress dialog and then calls {@code onPathReady} and {@code onComplete} on the EDT.
	 *
	 * @param homeDir    TBtools home directory (null if unavailable)
	 * @param parent     parent component for dialogs
	 * @param onPathReady called with the local obo file path after successful download
	 * @param onComplete  called after download flow is complete (success or failure)
	 */
	public static void downloadLatestOboAndThen(File homeDir, Component parent,
	                                            Consumer<String> onPathReady, Runnable onComplete) {
		// The message is shown on the calling thread. onComplete still runs, so callers always get
		// their completion signal.
		if(homeDir == null || !homeDir.isDirectory()) {
			if(parent != null)
				JOptionPane.showMessageDialog(parent, "TBtools home directory is not available.");
			if(onComplete != null)
				SwingUtilities.invokeLater(onComplete);
			return;
		}
		File oboFile = getOboFileInHomeDir(homeDir);
		final String oboPath = oboFile.getAbsolutePath();
		Window owner = parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
		GoOboProgressDialog progressDialog = new GoOboProgressDialog(owner, "Downloading go-basic.obo");
		progressDialog.setStatus("Downloading latest go-basic.obo...");
		// This always downloads, with no confirmation and no check for an existing file. The new
		// files are written over the obo and MD5 in homeDir.
		new Thread(() -> {
			progressDialog.showFromBackground();
			NorvavoDownloadUtils.DownloadStatus status =
					downloadOboAndMd5(homeDir, progressDialog.asDownloadListener());
			progressDialog.close();
			SwingUtilities.invokeLater(() -> {
				if(status == NorvavoDownloadUtils.DownloadStatus.SUCCESS) {
					if(onPathReady != null)
						onPathReady.accept(oboPath);
				} else {
					JOptionPane.showMessageDialog(parent,
							"Download or verification failed. Please try again.");
				}
				if(onComplete != null)
					onComplete.run();
			});
		}).start();
	}
}
