/*
 * Three public entry points share extract, which streams each entry of a ZipInputStream to disk.
 * unzipSplitParts joins the numbered parts with a SequenceInputStream, so the ZIP reader sees one
 * continuous stream. zipDirectoryToSplitParts writes one ZIP stream through SplitOutputStream,
 * which cuts at byte counts regardless of entry boundaries. Because of this, a single part cannot
 * be read on its own; the parts must be joined. Checked IOExceptions are rethrown as
 * UncheckedIOException with the path in the message.
 */
package brasalor.bioDoer.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * ZIP extraction, and ZIP archives cut into volumes: one ZIP stream written as plain byte chunks
 * {@code <base>.001}, {@code <base>.002}, ... Errors are thrown as unchecked exceptions.
 */
public class ZipTools2 {

    /** Extracts a ZIP file into destDir, creating subdirectories as needed. */
    public static void unzipFile(String zipPath, String destDir) {
        try (InputStream in = new FileInputStream(zipPath)) {
            extract(in, new File(destDir));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot extract " + zipPath + ": " + e.getMessage(), e);
        }
    }

    /**
     * Extracts a split archive given any of its parts: the parts {@code <stem>.001}, {@code .002},
     * ... beside it are joined in order, up to the first missing number.
     */
    public static void unzipSplitParts(String partPath, String destDir) {
        File part = new File(partPath).getAbsoluteFile();
        String name = part.getName();
        int dot = name.lastIndexOf('.');
        // The extension must be all digits. For example, "data.zip.003" gives stem "data.zip" and
        // a width of 3.
        if (dot < 0 || !name.substring(dot + 1).matches("\\d+")) {
            throw new IllegalArgumentException("Not a numbered part: " + partPath);
        }
        String stem = name.substring(0, dot);
        // The width is kept so that part names are rebuilt with the same zero padding: %03d of 1
        // gives "001".
        int digits = name.length() - dot - 1;
        List<InputStream> parts = new ArrayList<>();
        try {
            // Counting starts at 1 whichever part was given and stops at the first missing number,
            // so parts after a gap are not read.
            for (int i = 1;; i++) {
                File p = new File(part.getParentFile(), stem + "." + String.format("%0" + digits + "d", i));
                if (!p.isFile()) {
                    break;
                }
                parts.add(new FileInputStream(p));
            }
            if (parts.isEmpty()) {
                throw new IOException("First part " + stem + "." + String.format("%0" + digits + "d", 1) + " not found");
            }
            // A SequenceInputStream closes each part when it is used up and closes the rest when
            // it is closed itself.
            try (InputStream in = new SequenceInputStream(Collections.enumeration(parts))) {
                extract(in, new File(destDir));
            }
        } catch (IOException e) {
            // Closes every part opened before a failure. Closing a stream the sequence has already
            // closed does nothing further.
            for (InputStream in : parts) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            throw new UncheckedIOException("Cannot extract " + partPath + ": " + e.getMessage(), e);
        }
    }

    /**
     * Zips srcDir (the folder itself is the top entry) into parts {@code outBase.001}, ... of at
     * most maxPartBytes each.
     */
    public static void zipDirectoryToSplitParts(String srcDir, String outBase, long maxPartBytes) {
        Path root = new File(srcDir).getAbsoluteFile().toPath();
        // Entry names are made relative to the parent, so each begins with the folder's own name.
        // For example, srcDir /data/run1 with file /data/run1/a.txt gives "run1/a.txt". At a
        // filesystem root, paths are relative to the root itself.
        Path top = root.getParent() == null ? root : root.getParent();
        try (ZipOutputStream zos = new ZipOutputStream(new SplitOutputStream(outBase, maxPartBytes));
                Stream<Path> walk = Files.walk(root)) {
            // Sorting fixes the entry order between runs of the same tree.
            for (Path p : (Iterable<Path>) walk.sorted()::iterator) {
                // ZIP entry names use "/" whatever the platform separator is.
                String entry = top.relativize(p).toString().replace(File.separatorChar, '/');
                if (Files.isDirectory(p)) {
                    // A trailing "/" marks a directory entry.
                    zos.putNextEntry(new ZipEntry(entry + "/"));
                } else {
                    zos.putNextEntry(new ZipEntry(entry));
                    Files.copy(p, zos);
                }
                zos.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot zip " + srcDir + ": " + e.getMessage(), e);
        }
    }

    private static void extract(InputStream raw, File destDir) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(raw))) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                File out = new File(destDir, e.getName());
                // Canonical paths resolve ".." and links. An entry that would land outside destDir
                // stops the whole extraction with an IOException, and files already written stay
                // in place.
                if (!out.getCanonicalFile().toPath().startsWith(destDir.getCanonicalFile().toPath())) {
                    throw new IOException("Entry outside target directory: " + e.getName());
                }
                if (e.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are created here because a file entry can arrive without its
                // directory entry.
                out.getParentFile().mkdirs();
                // Files already present at the target are overwritten.
                Files.copy(zis, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Writes bytes into base.001, base.002, ... starting a new part when one is full. */
    private static final class SplitOutputStream extends OutputStream {
        private final String base;
        private final long max;
        private int index;
        private long written;
        private OutputStream cur;

        SplitOutputStream(String base, long max) throws IOException {
            this.base = base;
            // Clamped to at least 1, so each pass of the write loop moves at least one byte
            // forward.
            this.max = Math.max(1, max);
            // The constructor opens base.001 at once, so even an empty archive leaves one part.
            next();
        }

        private void next() throws IOException {
            if (cur != null) {
                cur.close();
            }
            cur = new BufferedOutputStream(new FileOutputStream(base + "." + String.format("%03d", ++index)));
            written = 0;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                // A new part is opened only when more bytes arrive after one is full, so no empty
                // part is left at the end. Example: max 100 and 250 bytes gives parts of 100, 100
                // and 50 bytes.
                if (written == max) {
                    next();
                }
                // The result is at most len, so the cast to int keeps its value.
                int n = (int) Math.min(len, max - written);
                cur.write(b, off, n);
                written += n;
                off += n;
                len -= n;
            }
        }

        @Override
        public void close() throws IOException {
            // Closes only the current part; next() closed the earlier ones.
            cur.close();
        }
    }
}
