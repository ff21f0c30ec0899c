/*
 * Makes sure the eggNOG files for a taxon scope exist under home/eggnog_mapper_db/<scope>, and
 * downloads and unpacks them when they are missing. ensureDatabaseAndThen validates the scope and
 * the home directory, then checks readiness with isDatabaseReady, which also renames a legacy
 * DIAMOND file. If data is missing it asks the user for permission. On a background thread it then
 * downloads each numbered split part, extracts them with ZipTools2 into a temporary directory,
 * moves the files flat with relocateDatabaseFiles, re-checks readiness and deletes the parts.
 * Every exit path runs onReady when it is non-null, while onDataDirReady runs only when the files
 * are present.
 */
package brasalor.bioDoer.Eggnog;

import brasalor.bioDoer.FileUtils.ZipTools2;
import brasalor.bioIO.GeneOntology.obo.GoOboProgressDialog;

import com.norvavo.downloader.DownloadProgressListener;
import com.norvavo.downloader.NorvavoDownloadUtils;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Prepares the eggNOG data files for a chosen taxonomic scope.
 *
 * <p>Logic:</p>
 * <ol>
 *   <li>If required files already exist in {@code <home>/eggnog_mapper_db/<tax>/} → use them right away.</li>
 *   <li>Otherwise ask the user whether to download. If declined → invoke {@code onReady} and return.</li>
 *   <li>If accepted → download each part with <strong>detailed progress</strong>; extract and move the files into the category directory.</li>
 * </ol>
 *
 * <p><b>Threading:</b> method must be called from the Event Dispatch Thread.</p>
 */
public final class EggnogDbProvider {

    /**
     * Static helpers only; no instances.
     */
    private EggnogDbProvider() {}

    /** Cache root directory ({@code home/eggnog_mapper_db}). */
    public static File getCacheRoot(File homeDir) {
        return new File(homeDir, EggnogDbConstants.CACHE_SUBDIR);
    }

    /** Per-taxon directory under {@link #getCacheRoot(File)}. */
    public static File getCategoryDir(File homeDir, String taxScope) {
        return new File(getCacheRoot(homeDir), taxScope);
    }

    /** True when {@code eggnog.db}, {@code eggnog.taxa.db}, and {@code <Scope>.dmnd} (or legacy name migrated) exist. */
    public static boolean isDatabaseReady(File categoryDir) {
        if (categoryDir == null || !categoryDir.isDirectory()) {
            return false;
        }
        // The directory name is taken as the scope, so categoryDir must come from getCategoryDir;
        // for example, .../eggnog_mapper_db/Fungi expects Fungi.dmnd.
        String tax = categoryDir.getName();
        // Migration runs before the checks, so a directory holding only eggnog_proteins.dmnd
        // passes once the rename succeeds.
        migrateLegacyDmndIfNeeded(categoryDir, tax);
        String dmndName = EggnogDbConstants.getDiamondDbFileName(tax);
        return new File(categoryDir, EggnogDbConstants.FILE_EGGNOG_DB).isFile()
                && new File(categoryDir, dmndName).isFile()
                && new File(categoryDir, EggnogDbConstants.FILE_TAXA_DB).isFile();
    }

    /** Renames old {@code eggnog_proteins.dmnd} to {@code <Scope>.dmnd} if the new name is missing. */
    private static void migrateLegacyDmndIfNeeded(File categoryDir, String taxScope) {
        File legacy = new File(categoryDir, EggnogDbConstants.LEGACY_EGGNOG_DMND);
        File target = new File(categoryDir, EggnogDbConstants.getDiamondDbFileName(taxScope));
        // Migrates only when the scope-named file is absent, so an existing <Scope>.dmnd is never
        // replaced; a failed move leaves the directory not ready, which leads to a download.
        if (legacy.isFile() && !target.isFile()) {
            try {
                Files.move(legacy.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
                /* ignore; ensureDatabase will try download */
            }
        }
    }

    /**
     * Ensures database for the chosen {@code taxScope}. For an unknown scope, invokes
     * {@code onReady} with no file operations.
     *
     * @param onDataDirReady invoked with {@link #getCategoryDir(File, String)} before {@code onReady} when data is ready
     */
    public static void ensureDatabaseAndThen(
            File homeDir,
            String taxScope,
            Component parent,
            Consumer<File> onDataDirReady,
            Runnable onReady) {
        // An unknown scope does no file work, but the continuation is still queued so the caller
        // always proceeds.
        if (!EggnogDbConstants.isKnownTaxScope(taxScope)) {
            if (onReady != null) {
                SwingUtilities.invokeLater(onReady);
            }
            return;
        }
        // A home directory that is missing and cannot be created also falls through silently to
        // onReady.
        if (homeDir == null || (!homeDir.isDirectory() && !homeDir.mkdirs())) {
            if (onReady != null) {
                SwingUtilities.invokeLater(onReady);
            }
            return;
        }
        File categoryDir = getCategoryDir(homeDir, taxScope);
        // On the ready path onDataDirReady runs synchronously on the calling thread, while onReady
        // is deferred to a later EDT turn.
        if (isDatabaseReady(categoryDir)) {
            if (onDataDirReady != null) {
                onDataDirReady.accept(categoryDir);
            }
            if (onReady != null) {
                SwingUtilities.invokeLater(onReady);
            }
            return;
        }
        // This is a modal dialog, which is why the class requires callers to be on the Event
        // Dispatch Thread.
        int confirm = JOptionPane.showConfirmDialog(
                parent,
                "First use: eggNOG reference data for \"" + taxScope + "\" will be downloaded (large).\n"
                        + "Cache: " + categoryDir.getAbsolutePath() + "\n"
                        + "Proceed?",
                "Download eggNOG database",
                JOptionPane.YES_NO_OPTION);
        // Both NO and closing the dialog skip the download and just continue.
        if (confirm != JOptionPane.YES_OPTION) {
            if (onReady != null) {
                SwingUtilities.invokeLater(onReady);
            }
            return;
        }

        // A null parent gives the progress dialog no owner window.
        final Window owner = parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
        // The download and extraction run off the EDT so the UI stays responsive; every Swing call
        // inside goes through invokeLater or invokeAndWait.
        new Thread(() -> {
            GoOboProgressDialog progress = new GoOboProgressDialog(owner, "eggNOG database: " + taxScope);
            try {
                // The initial status is set before the dialog is shown; a failure here is ignored.
                SwingUtilities.invokeAndWait(() -> progress.setStatus("Preparing download..."));
            } catch (Exception ignored) {}
            progress.showFromBackground();
            try {
                if (!categoryDir.exists() && !categoryDir.mkdirs()) {
                    throw new IOException("Cannot create " + categoryDir.getAbsolutePath());
                }
                File partsDir = new File(categoryDir, "parts");
                if (!partsDir.exists() && !partsDir.mkdirs()) {
                    throw new IOException("Cannot create parts directory");
                }

                String shareUrl = EggnogDbConstants.getShareUrl(taxScope);
                List<String> partNames = EggnogDbConstants.getPartFileNames(taxScope);
                int totalParts = partNames.size();
                // getPartFileNames returns an empty list when no part count is configured, so this
                // stops before any download.
                if (totalParts == 0) {
                    throw new IOException("No split parts configured for " + taxScope);
                }

                // === Step 1: download each part with fine-grained progress ===
                for (int i = 0; i < totalParts; i++) {
                    int idx = i + 1;
                    String partName = partNames.get(i);
                    File target = new File(partsDir, partName);
                    // A one-element array holds the per-part label captured by the listener
                    // lambdas below.
                    final String[] status = new String[] {"Part " + idx + "/" + totalParts + ": " + partName};

                    SwingUtilities.invokeLater(() -> progress.setStatus(status[0]));

                    DownloadProgressListener partListener = new DownloadProgressListener() {
                        @Override
                        public void onStart(long totalBytes) {
                            SwingUtilities.invokeLater(() -> progress.setStatus(status[0] + " (starting)"));
                        }

                        @Override
                        public void onProgress(long writtenBytes, long totalBytes) {
                            SwingUtilities.invokeLater(() -> {
                                if (totalBytes > 0) {
                                    // writtenBytes*100 is computed in long before dividing; for
                                    // example, 1,500 of 3,000 bytes gives 150000/3000 = 50.
                                    int pct = (int) (writtenBytes * 100 / totalBytes);
                                    progress.setProgress(pct);
                                    progress.setStatus(status[0] + " " + pct + "%");
                                } else {
                                    // With an unknown total only an ellipsis is shown and the bar
                                    // is not moved.
                                    progress.setStatus(status[0] + " …");
                                }
                            });
                        }

                        @Override
                        public void onComplete() {
                            SwingUtilities.invokeLater(() -> progress.setStatus(status[0] + " done"));
                        }
                    };

                    // Every part comes from the same share URL and is picked out by its part name.
                    NorvavoDownloadUtils.DownloadStatus st = NorvavoDownloadUtils.norvavoDownload(
                            shareUrl, partName, target.toPath(), partListener);
                    // Both a SUCCESS status and a file actually on disk are required; otherwise
                    // the whole setup fails.
                    if (st != NorvavoDownloadUtils.DownloadStatus.SUCCESS || !target.isFile()) {
                        throw new IOException("Download failed for " + partName + " status=" + st);
                    }
                }

                // === Step 2: merge parts and extract via ZipTools2 ===
                SwingUtilities.invokeLater(() -> progress.setStatus("Merging and extracting…"));
                // Only the path of the .001 part is passed to ZipTools2.unzipSplitParts; the other
                // parts stay beside it in partsDir.
                File firstPart = new File(partsDir, EggnogDbConstants.getSplitStem(taxScope) + ".001");
                if (!firstPart.isFile()) {
                    throw new IOException("Missing first part: " + firstPart.getName());
                }
                File extractTmp = new File(categoryDir, "_extract_tmp");
                // Leftovers from an earlier failed run are cleared first, so mkdirs can succeed
                // and stale files are not picked up by the search below.
                deleteDirectoryRecursive(extractTmp);
                if (!extractTmp.mkdirs()) {
                    throw new IOException("Cannot create extract temp dir");
                }
                String extractPath = extractTmp.getAbsolutePath();
                // A trailing separator is appended, so .../Fungi/_extract_tmp becomes
                // .../Fungi/_extract_tmp/.
                if (!extractPath.endsWith(File.separator)) {
                    extractPath = extractPath + File.separator;
                }
                ZipTools2.unzipSplitParts(firstPart.getAbsolutePath(), extractPath);

                // === Step 3: relocate files into categoryDir ===
                if (!extractTmp.isDirectory() || extractTmp.list() == null || extractTmp.list().length == 0) {
                    throw new IOException("Extract produced no files. Split archive may be corrupt or not a ZIP.");
                }
                relocateDatabaseFiles(extractTmp, categoryDir, taxScope);
                deleteDirectoryRecursive(extractTmp);

                // Readiness is checked again after relocation, so the parts are deleted only when
                // all three files are in place.
                if (!isDatabaseReady(categoryDir)) {
                    throw new IOException("After extract, expected files missing under:\n"
                            + categoryDir.getAbsolutePath()
                            + "\n(need " + EggnogDbConstants.FILE_EGGNOG_DB + ", "
                            + EggnogDbConstants.getDiamondDbFileName(taxScope) + ", " + EggnogDbConstants.FILE_TAXA_DB + ").");
                }
                // On any earlier failure the downloaded parts stay in partsDir.
                deleteDirectoryRecursive(partsDir);

                // Dialog closing and both callbacks happen together on the EDT, in this order.
                SwingUtilities.invokeLater(() -> {
                    progress.close();
                    if (onDataDirReady != null) {
                        onDataDirReady.accept(categoryDir);
                    }
                    if (onReady != null) {
                        onReady.run();
                    }
                });
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> {
                    progress.close();
                    JOptionPane.showMessageDialog(
                            parent,
                            "Database setup failed:\n" + ex.getMessage(),
                            "eggNOG database",
                            JOptionPane.ERROR_MESSAGE);
                    if (onReady != null) {
                        onReady.run();
                    }
                });
            }
        }).start();
    }

    /**
     * Searches {@code extractRoot} recursively for required files and moves them flat into
     * {@code categoryDir}; also moves any other files living next to {@code eggnog.db}
     * in the same source directory.
     */
    private static void relocateDatabaseFiles(File extractRoot, File categoryDir, String taxScope) throws IOException {
        if (!categoryDir.exists() && !categoryDir.mkdirs()) {
            throw new IOException("Cannot create category dir: " + categoryDir.getAbsolutePath());
        }

        // The parent of eggnog.db is found before the loop moves the file, because after the move
        // it can no longer be found under extractRoot.
        File eggnogSrc = findFileRecursiveIgnoreCase(extractRoot, EggnogDbConstants.FILE_EGGNOG_DB);
        File dbParent = eggnogSrc != null ? eggnogSrc.getParentFile() : null;

        for (String name : new String[] {
                EggnogDbConstants.FILE_EGGNOG_DB,
                EggnogDbConstants.FILE_TAXA_DB
        }) {
            File found = findFileRecursiveIgnoreCase(extractRoot, name);
            if (found == null || !found.isFile()) {
                throw new IOException("Missing \"" + name
                        + "\" under extracted archive (search root: " + extractRoot.getAbsolutePath() + ").");
            }
            Path dest = new File(categoryDir, name).toPath();
            Files.createDirectories(dest.getParent());
            // REPLACE_EXISTING overwrites older copies that are already in categoryDir.
            Files.move(found.toPath(), dest, StandardCopyOption.REPLACE_EXISTING);
        }

        String dmndDestName = EggnogDbConstants.getDiamondDbFileName(taxScope);
        // The scope-named DIAMOND file is preferred; the legacy name is the fallback and is
        // renamed to <Scope>.dmnd by the move.
        File dmndFound = findFileRecursiveIgnoreCase(extractRoot, dmndDestName);
        if (dmndFound == null || !dmndFound.isFile()) {
            dmndFound = findFileRecursiveIgnoreCase(extractRoot, EggnogDbConstants.LEGACY_EGGNOG_DMND);
        }
        if (dmndFound == null || !dmndFound.isFile()) {
            throw new IOException("Missing DIAMOND database (expected \"" + dmndDestName + "\" or \""
                    + EggnogDbConstants.LEGACY_EGGNOG_DMND + "\") under extracted archive.");
        }
        Path dmndDest = new File(categoryDir, dmndDestName).toPath();
        Files.createDirectories(dmndDest.getParent());
        Files.move(dmndFound.toPath(), dmndDest, StandardCopyOption.REPLACE_EXISTING);

        // Other plain files next to eggnog.db are moved only when categoryDir has no file of that
        // name; subdirectories are skipped.
        if (dbParent != null && dbParent.isDirectory()) {
            File[] children = dbParent.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (!child.isFile()) continue;
                    Path dest = new File(categoryDir, child.getName()).toPath();
                    if (!Files.exists(dest)) {
                        Files.move(child.toPath(), dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /**
     * Finds a regular file whose name matches {@code fileName} ignoring case, searching depth-first under {@code root}.
     */
    private static File findFileRecursiveIgnoreCase(File root, String fileName) {
        // Names are compared in lower case, so "EggNOG.DB" matches eggnog.db; the first match in
        // listFiles order wins, descending into a directory before later siblings.
        String want = fileName.toLowerCase();
        File[] list = root.listFiles();
        // listFiles gives null for a non-directory or on an I/O error, which ends that branch with
        // no match.
        if (list == null) {
            return null;
        }
        for (File f : list) {
            if (f.isFile() && f.getName().toLowerCase().equals(want)) {
                return f;
            }
            if (f.isDirectory()) {
                File hit = findFileRecursiveIgnoreCase(f, fileName);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    private static void deleteDirectoryRecursive(File dir) throws IOException {
        if (dir == null || !dir.exists()) {
            return;
        }
        Path root = dir.toPath();
        if (Files.isDirectory(root)) {
            try (Stream<Path> walk = Files.walk(root)) {
                // Reverse path order puts children before their parents, so each directory is
                // empty by the time it is deleted; failures on single entries are ignored.
                walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                    try {
                        Files.deleteIfExists(p);
                    } catch (IOException ignored) {
                        /* best-effort cleanup */
                    }
                });
            }
        } else {
            // A plain file at this path is deleted directly.
            Files.deleteIfExists(root);
        }
    }
}
