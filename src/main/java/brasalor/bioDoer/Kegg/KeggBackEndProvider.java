package brasalor.bioDoer.Kegg;

import static com.norvavo.downloader.NorvavoDownloadUtils.norvavoDownload;

import brasalor.bioDoer.FileUtils.FileMD5Sum;
import brasalor.bioIO.GeneOntology.obo.GoOboProgressDialog;

import com.norvavo.downloader.DownloadProgressListener;
import com.norvavo.downloader.NorvavoDownloadUtils.DownloadStatus;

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
 * Provider for KEGG backend files: path, download, MD5 verification.
 * Shows confirmation, progress and error dialogs; callers receive the backend path via callbacks.
 */
public final class KeggBackEndProvider {

	/**
	 * Finds the first run of 32 hex digits anywhere on the line, so both a bare digest and "digest
	 * filename" match. A longer hex run yields only its first 32 characters.
	 */
	private static final Pattern MD5_LINE = Pattern.compile("([a-fA-F0-9]{32})");

	/**
	 * Static helpers only; never instantiated.
	 */
	private KeggBackEndProvider() {
	}

	/**
	 * Get the backend file path in the cache directory for the given type.
	 *
	 * @param cacheDir cache directory
	 * @param type predefined type (e.g. Plants, Animals)
	 * @return file object, or null if type is not predefined
	 */
	public static File getBackendFileInCacheDir(File cacheDir, String type) {
		// Returns null for non-predefined types. Callers that dereference the result must check
		// the type first.
		if (!KeggBackEndConstants.isPredefinedType(type)) {
			return null;
		}
		return new File(cacheDir, KeggBackEndConstants.getBackendFileName(type));
	}

	/**
	 * Check if the backend file for the type exists in the cache directory.
	 */
	public static boolean isBackendAvailable(File cacheDir, String type) {
		File f = getBackendFileInCacheDir(cacheDir, type);
		return f != null && f.isFile();
	}

	/**
	 * Brings a digest to exactly 32 lowercase characters. Null becomes "", which never equals a
	 * matched digest. Longer input keeps its first 32 characters. Shorter input is left-padded
	 * with zeros, e.g. a 30-character value gets "00" in front.
	 */
	private static String normalizeMd5(String hex) {
		if (hex == null) {
			return "";
		}
		hex = hex.trim().toLowerCase();
		if (hex.length() >= 32) {
			return hex.substring(0, 32);
		}
		StringBuilder sb = new StringBuilder(32);
		for (int i = hex.length(); i < 32; i++) {
			sb.append('0');
		}
		sb.append(hex);
		return sb.toString();
	}

	/**
	 * Verify the backend file's MD5 against the expected digest.
	 *
	 * @return true if file exists and MD5 matches
	 */
	public static boolean verifyBackendWithMd5(File backendFile) {
		if (backendFile == null || !backendFile.isFile()) {
			return false;
		}
		// The expected digest lives beside the backend file as "<backend name>.md5". Only its
		// first line is read.
		String md5Name = backendFile.getName() + ".md5";
		File md5File = new File(backendFile.getParent(), md5Name);
		if (!md5File.isFile()) {
			return false;
		}
		String expectedHex = null;
		try (BufferedReader br = new BufferedReader(new FileReader(md5File))) {
			String line = br.readLine();
			if (line != null) {
				Matcher m = MD5_LINE.matcher(line);
				if (m.find()) {
					expectedHex = m.group(1).toLowerCase();
				}
			}
		} catch (IOException e) {
			return false;
		}
		if (expectedHex == null || expectedHex.length() != 32) {
			return false;
		}
		// A null digest counts as a mismatch, not an error.
		String actual = FileMD5Sum.digest(backendFile);
		if (actual == null) {
			return false;
		}
		return expectedHex.equals(normalizeMd5(actual));
	}

	/**
	 * Download only the MD5 file from Norvavo to cache dir (blocking).
	 *
	 * @return true if download succeeded
	 */
	public static boolean downloadMd5Only(File cacheDir, String type) {
		if (!KeggBackEndConstants.isPredefinedType(type)) {
			return false;
		}
		File md5File = new File(cacheDir, KeggBackEndConstants.getMd5FileName(type));
		DownloadStatus status = norvavoDownload("https://downloads.example/s/kegg-backend",
				KeggBackEndConstants.getMd5FileName(type),
				md5File.toPath(),
				null);
		return status == DownloadStatus.SUCCESS && md5File.isFile();
	}

	/**
	 * Download both backend file and MD5 from Norvavo to cache dir (blocking).
	 *
	 * @param listener optional progress listener for backend file (can be null)
	 * @return download status
	 */
	public static DownloadStatus downloadBackendAndMd5(File cacheDir, String type, DownloadProgressListener listener) {
		if (!KeggBackEndConstants.isPredefinedType(type)) {
			return DownloadStatus.FAILED;
		}
		// cacheDir must be non-null here; it is created if absent.
		if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
			return DownloadStatus.FAILED;
		}
		// The MD5 is fetched before the backend so the final check runs against the freshly
		// downloaded digest. If the MD5 fetch fails, the backend is not downloaded at all.
		boolean md5Ok = downloadMd5Only(cacheDir, type);
		if (!md5Ok) {
			return DownloadStatus.FAILED;
		}
		File backendFile = getBackendFileInCacheDir(cacheDir, type);
		DownloadStatus s1 = norvavoDownload("https://downloads.example/s/kegg-backend",
				KeggBackEndConstants.getBackendFileName(type),
				backendFile.toPath(),
				listener);
		// Download failures pass their own status through. A verification mismatch is reported as
		// FAILED.
		if (s1 != DownloadStatus.SUCCESS) {
			return s1;
		}
		if (!verifyBackendWithMd5(backendFile)) {
			return DownloadStatus.FAILED;
		}
		return DownloadStatus.SUCCESS;
	}

	/**
	 * Ensure backend is available for the given type; if missing, ask user and optionally download.
	 * Verifies MD5 when file exists; if missing MD5 or verification fails, asks user to download.
	 * Must be called on EDT when user interaction is required. Runs onReady when done (on EDT).
	 *
	 * @param cacheDir cache directory
	 * @param type predefined type
	 * @param parent parent component for dialogs (may be null)
	 * @param onPathReady callback with backend file path; call on EDT
	 * @param onReady callback when process finished (e.g. to re-enable UI); call on EDT
	 */
	public static void ensureBackendAndThen(File cacheDir, String type, Component parent,
			Consumer<String> onPathReady, Runnable onReady) {
		// Every early exit still schedules onReady, so a caller waiting to re-enable its UI is
		// always released.
		if (!KeggBackEndConstants.isPredefinedType(type)) {
			if (onReady != null) {
				SwingUtilities.invokeLater(onReady);
			}
			return;
		}
		if (cacheDir == null || (!cacheDir.isDirectory() && !cacheDir.mkdirs())) {
			if (onReady != null) {
				SwingUtilities.invokeLater(onReady);
			}
			return;
		}
		File backendFile = getBackendFileInCacheDir(cacheDir, type);
		String backendPath = backendFile.getAbsolutePath();
		if (!isBackendAvailable(cacheDir, type)) {
			// Modal dialog on the calling thread, so this branch requires the EDT.
			int confirm = JOptionPane.showConfirmDialog(parent,
					"First time use: KEGG backend (" + type + ") will be downloaded to TBtools cache directory.\nProceed?",
					"Download KEGG backend",
					JOptionPane.YES_NO_OPTION);
			if (confirm != JOptionPane.YES_OPTION) {
				if (onReady != null) {
					SwingUtilities.invokeLater(onReady);
				}
				return;
			}
			Window owner = parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
			GoOboProgressDialog progressDialog = new GoOboProgressDialog(owner, "Downloading KEGG backend: " + type);
			progressDialog.setStatus("Downloading " + type + " backend...");
			// The download blocks, so it runs on its own thread. Results and dialogs return to the
			// EDT through invokeLater.
			new Thread(() -> {
				progressDialog.showFromBackground();
				DownloadStatus status = downloadBackendAndMd5(cacheDir, type, progressDialog.asDownloadListener());
				progressDialog.close();
				SwingUtilities.invokeLater(() -> {
					if (status == DownloadStatus.SUCCESS) {
						if (onPathReady != null) {
							onPathReady.accept(backendPath);
						}
					} else {
						JOptionPane.showMessageDialog(parent,
								"Download or verification failed. Please try again or set backend path manually.");
					}
					if (onReady != null) {
						onReady.run();
					}
				});
			}).start();
			return;
		}
		// Backend file exists; check whether to override (MD5 verification)
		if (onPathReady != null) {
			onPathReady.accept(backendPath);
		}
		new Thread(() -> {
			File md5File = new File(backendFile.getParent(), KeggBackEndConstants.getMd5FileName(type));
			if (!md5File.isFile()) {
				// No MD5 file: offer to download backend + MD5
				final AtomicInteger choice = new AtomicInteger(Integer.MIN_VALUE);
				SwingUtilities.invokeLater(() -> {
					int c = JOptionPane.showConfirmDialog(parent,
							"No local MD5 file found for " + type + ". Download backend and MD5 now?",
							"Download KEGG backend",
							JOptionPane.YES_NO_OPTION);
					choice.set(c);
				});
				while (choice.get() == Integer.MIN_VALUE) {
					try {
						Thread.sleep(80);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}
				if (choice.get() != JOptionPane.YES_OPTION) {
					SwingUtilities.invokeLater(() -> {
						if (onReady != null) {
							onReady.run();
						}
					});
					return;
				}
				runDownloadWithProgress(cacheDir, type, backendPath, parent, onPathReady, onReady);
				return;
			}
			// The path was already delivered, so only onReady remains to run.
			if (verifyBackendWithMd5(backendFile)) {
				SwingUtilities.invokeLater(() -> {
					if (onReady != null) {
						onReady.run();
					}
				});
				return;
			}
			final AtomicInteger choice = new AtomicInteger(Integer.MIN_VALUE);
			SwingUtilities.invokeLater(() -> {
				int c = JOptionPane.showConfirmDialog(parent,
						"KEGG backend (" + type + ") may be outdated or incomplete. Update it now?",
						"Update KEGG backend",
						JOptionPane.YES_NO_OPTION);
				choice.set(c);
			});
			while (choice.get() == Integer.MIN_VALUE) {
				try {
					Thread.sleep(80);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			if (choice.get() != JOptionPane.YES_OPTION) {
				SwingUtilities.invokeLater(() -> {
					if (onReady != null) {
						onReady.run();
					}
				});
				return;
			}
			runDownloadWithProgress(cacheDir, type, backendPath, parent, onPathReady, onReady);
		}).start();
	}

	/**
	 * Called from a background thread: invokeAndWait throws if used on the EDT. It builds the
	 * dialog on the EDT and waits until it exists.
	 */
	private static void runDownloadWithProgress(File cacheDir, String type, String backendPath,
			Component parent, Consumer<String> onPathReady, Runnable onReady) {
		final GoOboProgressDialog[] progressDialogRef = new GoOboProgressDialog[1];
		try {
			SwingUtilities.invokeAndWait(() -> {
				Window owner = parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
				progressDialogRef[0] = new GoOboProgressDialog(owner, "Downloading KEGG backend: " + type);
				progressDialogRef[0].setStatus("Downloading " + type + " backend...");
			});
		} catch (Exception e) {
			if (onReady != null) {
				SwingUtilities.invokeLater(onReady);
			}
			return;
		}
		GoOboProgressDialog progressDialog = progressDialogRef[0];
		progressDialog.showFromBackground();
		DownloadStatus status = downloadBackendAndMd5(cacheDir, type, progressDialog.asDownloadListener());
		progressDialog.close();
		SwingUtilities.invokeLater(() -> {
			if (status == DownloadStatus.SUCCESS && onPathReady != null) {
				onPathReady.accept(backendPath);
			} else if (status != DownloadStatus.SUCCESS) {
				JOptionPane.showMessageDialog(parent,
						"Download or verification failed. You can continue with existing file or try again.");
			}
			if (onReady != null) {
				onReady.run();
			}
		});
	}

	/**
	 * Request latest backend (and MD5) from Norvavo for the given type: download with progress dialog
	 * and set backend path when done. Shows a message if type is not predefined. Call on EDT.
	 *
	 * @param cacheDir cache directory
	 * @param type predefined type (e.g. Plants, Animals)
	 * @param parent parent component for progress dialog and message dialogs
	 * @param onPathReady callback with backend file path after successful download; call on EDT
	 * @param onComplete callback when process finished (e.g. to re-enable UI); call on EDT
	 */
	public static void downloadLatestBackendAndThen(File cacheDir, String type, Component parent,
			Consumer<String> onPathReady, Runnable onComplete) {
		// This message dialog appears only when parent is non-null. onComplete is scheduled in
		// either case.
		if (!KeggBackEndConstants.isPredefinedType(type)) {
			if (parent != null) {
				JOptionPane.showMessageDialog(parent,
						"Please select a predefined backend type (e.g. Plants, Animals).");
			}
			if (onComplete != null) {
				SwingUtilities.invokeLater(onComplete);
			}
			return;
		}
		if (cacheDir == null || (!cacheDir.isDirectory() && !cacheDir.mkdirs())) {
			if (parent != null) {
				JOptionPane.showMessageDialog(parent, "Cache directory is not available.");
			}
			if (onComplete != null) {
				SwingUtilities.invokeLater(onComplete);
			}
			return;
		}
		// Computed before the download; it is the same file the download writes to.
		String backendPath = getBackendFileInCacheDir(cacheDir, type).getAbsolutePath();
		Window owner = parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
		GoOboProgressDialog progressDialog = new GoOboProgressDialog(owner, "Downloading KEGG backend: " + type);
		progressDialog.setStatus("Downloading latest " + type + " backend...");
		new Thread(() -> {
			progressDialog.showFromBackground();
			DownloadStatus status = downloadBackendAndMd5(cacheDir, type, progressDialog.asDownloadListener());
			progressDialog.close();
			SwingUtilities.invokeLater(() -> {
				if (status == DownloadStatus.SUCCESS) {
					if (onPathReady != null) {
						onPathReady.accept(backendPath);
					}
				} else {
					JOptionPane.showMessageDialog(parent,
							"Download or verification failed. Please try again.");
				}
				if (onComplete != null) {
					onComplete.run();
				}
			});
		}).start();
	}

}
