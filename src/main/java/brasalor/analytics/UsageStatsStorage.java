package brasalor.analytics;

import brasalor.GUIexcutors.TBtools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

import sybeLia.DevTools;

/**
 * UsageStatsStorage handles persistence for usage statistics.
 */
public class UsageStatsStorage {

    public static final int CURRENT_SCHEMA_VERSION = 1;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final File dataFile;

    /**
     * Constructor which resolves usage stats file under USERHOME/usage.
     */
    public UsageStatsStorage() throws IOException {
        // Falls back to ~/.TBtools when USERHOME gives null.
        File root = TBtools.USERHOME();
        if (root == null) {
            root = new File(System.getProperty("user.home"), ".TBtools");
        }
        File usageDir = new File(root, "usage");
        // Fails at construction when the directory cannot be created, rather than on the first
        // save.
        if (!usageDir.exists() && !usageDir.mkdirs()) {
            throw new IOException("Failed to create usage dir: " + usageDir.getAbsolutePath());
        }
        dataFile = new File(usageDir, "usage-stats.json");
    }

    public File getDataFile() {
        return dataFile;
    }

    /**
     * Load stats; initialize a default file when missing or invalid.
     * Guaranteed non-null return value.
     */
    public UsageStatsModel loadOrInit() {
        // A missing file gets a default file written. A failed write is only logged, and the
        // in-memory default is still returned.
        if (!dataFile.exists()) {
            UsageStatsModel empty = newDefaultModel();
            try {
                save(empty);
            } catch (IOException ex) {
                DevTools.recordLog("UsageStatsStorage init save failed: " + ex.getMessage());
            }
            return empty;
        }
        try {
            // Any failure here, parse or IO, leads to backing up the file and replacing it with a
            // default. The caller always gets a model.
            return load();
        } catch (Exception ex) {
            // If the stats file is damaged, back up the broken file first, then recreate a clean file.
            backupBrokenFileQuietly();
            UsageStatsModel empty = newDefaultModel();
            try {
                save(empty);
            } catch (IOException ioEx) {
                DevTools.recordLog("UsageStatsStorage fresh save failed: " + ioEx.getMessage());
            }
            DevTools.recordLog("UsageStatsStorage load failed, reset: " + ex.getMessage());
            return empty;
        }
    }

    /**
     * Load stats json strictly with a single-pass parse.
     * File IO is UTF-8 and auto-closed by try-with-resources.
     */
    public UsageStatsModel load() throws IOException {
        if (!dataFile.exists()) {
            return newDefaultModel();
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(dataFile), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append('\n');
            }
            // Malformed JSON raises a JsonParseException subtype, which is rewrapped as
            // IOException below.
            UsageStatsModel model = gson.fromJson(sb.toString(), UsageStatsModel.class);
            // Gson returns null for empty or whitespace-only input, so an empty file loads as a
            // default model instead of failing.
            if (model == null) {
                model = newDefaultModel();
            }
            migrateIfNeeded(model);
            return model;
        } catch (JsonParseException jpe) {
            throw new IOException("Usage stats parse error: " + jpe.getMessage(), jpe);
        }
    }

    /**
     * Save stats atomically using a temporary file in the same directory and final MOVE.
     */
    public void save(UsageStatsModel model) throws IOException {
        if (model == null) {
            model = newDefaultModel();
        }
        // Mutates the caller's model: fixes its version and features map, then stamps
        // lastUpdatedEpochMillis.
        migrateIfNeeded(model);
        model.lastUpdatedEpochMillis = System.currentTimeMillis();
        Path dir = dataFile.toPath().getParent();
        if (dir == null) {
            throw new IOException("Usage stats parent directory is null.");
        }
        if (!Files.exists(dir)) {
            Files.createDirectories(dir);
        }
        Path tmp = null;
        try {
            // Write to a temp file in the same folder, then rename to avoid partial writes.
            tmp = Files.createTempFile(dir, "usage-stats-", ".tmp");
            try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(tmp.toFile()), StandardCharsets.UTF_8))) {
                bw.write(gson.toJson(model));
                bw.flush();
            }
            try {
                Files.move(tmp, dataFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Fallback for file systems without atomic rename support.
                Files.move(tmp, dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp file is gone and this does nothing. After a failed
            // write or move it removes the leftover temp file.
            if (tmp != null) {
                try { Files.deleteIfExists(tmp); } catch (Exception ignored) { }
            }
        }
    }

    /** Overwrites persisted stats with an empty model. */
    public void clear() throws IOException {
        save(newDefaultModel());
    }

    private UsageStatsModel newDefaultModel() {
        UsageStatsModel model = new UsageStatsModel();
        model.schemaVersion = CURRENT_SCHEMA_VERSION;
        return model;
    }

    private void migrateIfNeeded(UsageStatsModel model) {
        if (model == null) {
            return;
        }
        // Any other version, older or newer, is simply relabelled. No field conversion is done.
        if (model.schemaVersion < CURRENT_SCHEMA_VERSION || model.schemaVersion > CURRENT_SCHEMA_VERSION) {
            model.schemaVersion = CURRENT_SCHEMA_VERSION;
        }
        if (model.features == null) {
            model.features = new LinkedHashMap<>();
        }
    }

    // Move a corrupted stats file out of the way before rebuilding defaults.
    private void backupBrokenFileQuietly() {
        if (!dataFile.exists()) {
            return;
        }
        try {
            // Names have one-second resolution. Two backups within the same second replace each
            // other because of REPLACE_EXISTING.
            String ts = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
            File backup = new File(dataFile.getParentFile(), "usage-stats.json.broken-" + ts);
            Files.move(dataFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
            // Ignore backup failures and continue with a fresh stats file.
        }
    }
}
