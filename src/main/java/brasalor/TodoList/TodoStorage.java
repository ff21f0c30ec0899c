package brasalor.TodoList;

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
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import sybeLia.DevTools;

public class TodoStorage {
	/**
	 * No per-version conversion exists: migrateIfNeeded simply resets any version below 1 or above
	 * this value to it, e.g. 0 or 7 becomes 1.
	 */
	public static final int CURRENT_SCHEMA_VERSION = 1;

	private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
	private final File dataFile;

	/**
	 * The folder is created here, so an unwritable home fails with IOException before any load or
	 * save.
	 */
	public TodoStorage() throws IOException {
		File root = TBtools.USERHOME();
		if (root == null) {
			root = new File(System.getProperty("user.home"), ".TBtools");
		}
		File todoDir = new File(root, "TodoList");
		if (!todoDir.exists() && !todoDir.mkdirs()) {
			throw new IOException("Failed to create TodoList directory: " + todoDir.getAbsolutePath());
		}
		this.dataFile = new File(todoDir, "todo-data.json");
	}

	public File getDataFile() {
		return dataFile;
	}

	/**
	 * Never throws. It returns saved defaults for a missing file, the migrated data on success,
	 * and defaults after any load failure.
	 */
	public TodoData loadOrInit() {
		if (!dataFile.exists()) {
			TodoData fresh = newDefaultData();
			try {
				save(fresh);
			} catch (IOException e) {
				DevTools.recordLog("TodoStorage save init failed: " + e.getMessage());
			}
			return fresh;
		}
		try {
			return load();
		} catch (Exception ex) {
			// Try to rename broken file; then re-init.
			try {
				// Names are unique only to the second; two failures within one second share a
				// name, and REPLACE_EXISTING keeps just the later file.
				String ts = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
				File broken = new File(dataFile.getParentFile(), "todo-data.json.broken-" + ts);
				// If this move fails, the unreadable file is kept and no fresh data is saved over it.
				Files.move(dataFile.toPath(), broken.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception moveEx) {
				DevTools.recordLog("TodoStorage load failed: " + ex.getMessage() + "; backup of unreadable file failed: " + moveEx.getMessage());
				// These defaults are not saved, so the unreadable file stays until a later save
				// replaces it.
				return newDefaultData();
			}
			TodoData fresh = newDefaultData();
			try {
				save(fresh);
			} catch (IOException e) {
				DevTools.recordLog("TodoStorage save fresh failed: " + e.getMessage());
			}
			DevTools.recordLog("TodoStorage load failed, re-init: " + ex.getMessage());
			return fresh;
		}
	}

	/**
	 * Unlike loadOrInit, a missing file yields defaults that are not written. Gson returns null
	 * for an empty or whitespace-only file, which is treated the same way.
	 */
	public TodoData load() throws IOException {
		if (!dataFile.exists()) {
			return newDefaultData();
		}
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8))) {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line).append('\n');
			}
			TodoData data = gson.fromJson(sb.toString(), TodoData.class);
			if (data == null) {
				data = newDefaultData();
			}
			migrateIfNeeded(data);
			return data;
		} catch (JsonParseException jpe) {
			throw new IOException("Todo JSON parse error: " + jpe.getMessage(), jpe);
		}
	}

	/**
	 * Changes the passed object in place before writing. Null becomes defaults, a different
	 * version triggers the full migration, and an absent board gets the default columns.
	 */
	public void save(TodoData data) throws IOException {
		if (data == null) {
			data = newDefaultData();
		}
		// With a matching version, the task and note repairs are skipped; only the board check
		// below still runs.
		if (data.schemaVersion != CURRENT_SCHEMA_VERSION) {
			migrateIfNeeded(data);
		}
		if (data.board == null) {
			data.board = new TodoBoard();
		}
		data.board.ensureDefaultColumnsIfEmpty();

		Path dir = dataFile.toPath().getParent();
		if (dir == null) {
			throw new IOException("Todo data dir is null");
		}
		if (!Files.exists(dir)) {
			Files.createDirectories(dir);
		}

		String json = gson.toJson(data);
		Path tmp = null;
		try {
			tmp = Files.createTempFile(dir, "todo-data-", ".tmp");
			try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp.toFile()), StandardCharsets.UTF_8))) {
				bw.write(json);
				bw.flush();
			}
			try {
				// An atomic replace means a reader sees either the whole old file or the whole new
				// one, never half-written JSON.
				Files.move(tmp, dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException atomicEx) {
				// Fallback for filesystems without atomic move.
				Files.move(tmp, dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			// After a successful move the temp path is gone and this does nothing; after a failed
			// write or move it removes the leftover file.
			if (tmp != null) {
				try {
					Files.deleteIfExists(tmp);
				} catch (Exception ignore) {
				}
			}
		}
	}

	public TodoData newDefaultData() {
		TodoData data = new TodoData();
		data.schemaVersion = CURRENT_SCHEMA_VERSION;
		data.board.ensureDefaultColumnsIfEmpty();
		return data;
	}

	/**
	 * Safe to repeat: each step only fills a missing, blank or non-positive value, so valid data
	 * is left unchanged.
	 */
	private void migrateIfNeeded(TodoData data) {
		if (data == null) {
			return;
		}
		if (data.schemaVersion < 1 || data.schemaVersion > CURRENT_SCHEMA_VERSION) {
			data.schemaVersion = CURRENT_SCHEMA_VERSION;
		}
		if (data.board == null) {
			data.board = new TodoBoard();
		}
		data.board.ensureDefaultColumnsIfEmpty();

		if (data.tasks != null) {
			for (TodoTask t : data.tasks) {
				if (t == null) {
					continue;
				}
				// Copies a legacy status into an empty columnId, e.g. status "done" with columnId
				// "  " becomes columnId "done".
				if ((t.columnId == null || t.columnId.trim().isEmpty()) && t.status != null && !t.status.trim().isEmpty()) {
					t.columnId = t.status;
				}
				if (t.id == null || t.id.trim().isEmpty()) {
					t.id = UUID.randomUUID().toString();
				}
				if (t.createdAtEpochMillis <= 0) {
					t.createdAtEpochMillis = System.currentTimeMillis();
				}
				// A task with both timestamps at 0 gets both set to the same current time.
				if (t.updatedAtEpochMillis <= 0) {
					t.updatedAtEpochMillis = t.createdAtEpochMillis;
				}
				if (t.tags == null) {
					t.tags = new ArrayList<>();
				}
				// treat negative order as unset
				if (t.orderInColumn != null && t.orderInColumn < 0) {
					t.orderInColumn = null;
				}
			}
		}

		if (data.notes != null) {
			for (TodoNote n : data.notes) {
				if (n == null) {
					continue;
				}
				if (n.id == null || n.id.trim().isEmpty()) {
					n.id = UUID.randomUUID().toString();
				}
				if (n.createdAtEpochMillis <= 0) {
					n.createdAtEpochMillis = System.currentTimeMillis();
				}
				if (n.updatedAtEpochMillis <= 0) {
					n.updatedAtEpochMillis = n.createdAtEpochMillis;
				}
				if (n.tags == null) {
					n.tags = new ArrayList<>();
				}
			}
		}
	}

	/**
	 * Repairs the imported object in place and returns that same instance; null stays null.
	 */
	public TodoData validateAndMigrate(TodoData imported) {
		migrateIfNeeded(imported);
		return imported;
	}
}
