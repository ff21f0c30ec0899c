package com.oblario;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Diamond database builder for creating and managing Diamond databases from FASTA files
 */
public class DatabaseBuilder {
	private static final Logger logger = Logger.getLogger(DatabaseBuilder.class.getName());

	private final String diamondExecutable;
	private int threads;
	private String taxonMap;
	private String taxonNodes;
	private boolean verbose;

	public DatabaseBuilder() {
		this("diamond");
	}

	public DatabaseBuilder(String diamondExecutable) {
		this.diamondExecutable = diamondExecutable;
		// Defaults to one thread per available processor.
		this.threads = Runtime.getRuntime().availableProcessors();
		this.taxonMap = null;
		this.taxonNodes = null;
		this.verbose = true;
	}

	/**
	 * Set number of threads for database building
	 *
	 * @param threads number of threads to use
	 * @return this DatabaseBuilder instance for method chaining
	 */
	public DatabaseBuilder setThreads(int threads) {
		// Zero or negative counts become 1.
		this.threads = Math.max(1, threads);
		return this;
	}

	/**
	 * Set taxonomy mapping files for taxonomic assignment
	 *
	 * @param taxonMap path to taxonomy map file
	 * @param taxonNodes path to taxonomy nodes file
	 * @return this DatabaseBuilder instance for method chaining
	 */
	public DatabaseBuilder setTaxonomy(String taxonMap, String taxonNodes) {
		this.taxonMap = taxonMap;
		this.taxonNodes = taxonNodes;
		return this;
	}

	/**
	 * Enable or disable verbose output
	 *
	 * @param verbose true to enable verbose output
	 * @return this DatabaseBuilder instance for method chaining
	 */
	public DatabaseBuilder setVerbose(boolean verbose) {
		this.verbose = verbose;
		return this;
	}

	/**
	 * Check if Diamond is available in the system PATH
	 *
	 * @return true if Diamond is available
	 */
	public boolean isDiamondAvailable() {
		try {
			// Any failure to start the executable, including not finding it, reports false.
			ProcessBuilder pb = new ProcessBuilder(diamondExecutable, "version");
			pb.redirectErrorStream(true);
			Process process = pb.start();

			// Read output to prevent hanging
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					// Consume output
				}
			}

			// Waits only after the merged output is drained to end of stream.
			int exitCode = process.waitFor();
			return exitCode == 0;
		} catch (IOException | InterruptedException e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			return false;
		}
	}

	/**
	 * Build Diamond database from FASTA file
	 *
	 * @param fastaFile input FASTA file
	 * @param databasePath output database path
	 * @return true if successful
	 * @throws IOException if file operations or command execution fails
	 */
	public boolean buildDatabase(String fastaFile, String databasePath) throws IOException {
		// Checked before spawning. FileNotFoundException is an IOException, so callers see it as
		// the declared exception.
		if (!Files.exists(Paths.get(fastaFile))) {
			throw new FileNotFoundException("FASTA file not found: " + fastaFile);
		}

		logger.info("Building database from " + fastaFile + " to " + databasePath +
				" with " + threads + " threads");

		// Windows gets a single cmd /c string, other systems get one argument per token.
		List<String> command = buildCommand(fastaFile, databasePath);
		logger.info("Executing command: " + String.join(" ", command));

		ProcessBuilder pb = new ProcessBuilder(command);

		// Merge stderr into stdout
		pb.redirectErrorStream(true);

		// Set working directory to current directory
		pb.directory(new File(System.getProperty("user.dir")));

		// Enhanced environment variable inheritance for Windows
		Map<String, String> env = pb.environment();
		// Case-insensitive substring match on the OS name.
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {
			// Ensure comprehensive PATH for Windows
			String currentPath = env.get("PATH");
			// With no PATH entry, nothing is appended.
			if (currentPath != null) {
				// Append common Diamond install locations not yet on the PATH
				String[] commonPaths = {
						"C:\\Program Files\\diamond",
						"C:\\diamond",
						"C:\\tools\\diamond",
						System.getProperty("user.home") + "\\AppData\\Local\\diamond"
				};

				for (String path : commonPaths) {
					// Substring test: "C:\diamond" is already contained in "C:\diamond\bin", so it
					// is not appended.
					if (!currentPath.toLowerCase().contains(path.toLowerCase())) {
						// Appended at the end, so directories already on PATH are searched first.
						currentPath += ";" + path;
					}
				}
				env.put("PATH", currentPath);
			}

			// Inherit Windows-specific environment variables
			env.put("COMSPEC", System.getenv("COMSPEC") != null ? System.getenv("COMSPEC") : "C:\\Windows\\System32\\cmd.exe");
			if (env.get("USERPROFILE") == null) {
				env.put("USERPROFILE", System.getProperty("user.home"));
			}
		}

		logger.info("Working directory: " + pb.directory().getAbsolutePath());
		logger.info("Final PATH: " + env.get("PATH"));

		// An IOException from start propagates to the caller.
		Process process = pb.start();
		try {

			// Use reliable stream consumption with explicit gobblers and timeout
			StreamGobbler stdoutGobbler = new StreamGobbler(
					process.getInputStream(), logger, "stdout");
			StreamGobbler stderrGobbler = new StreamGobbler(
					process.getErrorStream(), logger, "stderr");

			// Start both gobblers before waiting for the process
			stdoutGobbler.start();
			stderrGobbler.start();

			// Add timeout to prevent indefinite hanging (5 minutes for database building)
			final long TIMEOUT_SECONDS = 300;
			// 300 seconds is the 5 minutes named in the log message.
			boolean finished = process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS);

			if (!finished) {
				logger.severe("Diamond process timeout after 5 minutes, terminating...");
				// After a forced kill, each gobbler gets up to 5 s, so this path waits at most 10
				// s more.
				process.destroyForcibly();
				// Wait for cleanup with timeout
				stdoutGobbler.waitForCompletion(5000);
				stderrGobbler.waitForCompletion(5000);
				return false;
			}

			// Give streams a moment to finish reading after process completes
			stdoutGobbler.waitForCompletion(10000);
			stderrGobbler.waitForCompletion(10000);

			// Get exit code and handle the result
			int exitCode = process.exitValue();

			// Log any stderr output - but don't rely on it for success/failure
			String stderrOutput = stderrGobbler.getOutput();
			if (!stderrOutput.trim().isEmpty()) {
				logger.info("Diamond stderr output: " + stderrOutput);
			}

			// Exit code 0 = success regardless of stderr output
			if (exitCode == 0) {
				logger.info("Database built successfully: " + databasePath);
				return true;
			} else {
				logger.severe("Database build failed with exit code: " + exitCode);
				return false;
			}

		} catch (InterruptedException e) {
			process.destroyForcibly();
			// Restores the interrupt flag before wrapping, so callers can still see it.
			Thread.currentThread().interrupt();
			throw new IOException("Database build interrupted", e);
		}
	}

	/**
	 * Check if database needs to be rebuilt based on file timestamps
	 *
	 * @param fastaFile input FASTA file
	 * @param databasePath database path
	 * @return true if database needs rebuilding
	 */
	public boolean isDatabaseOutdated(String fastaFile, String databasePath) {
		try {
			java.nio.file.Path fastaPath = java.nio.file.Paths.get(fastaFile);
			// databasePath is the base name passed to makedb --db; the file on disk carries
			// ".dmnd".
			java.nio.file.Path dbPath = java.nio.file.Paths.get(databasePath + ".dmnd");

			if (!java.nio.file.Files.exists(fastaPath)) {
				logger.warning("FASTA file does not exist: " + fastaFile);
				// A missing FASTA reports "not outdated", so no rebuild is attempted from a
				// missing input.
				return false;
			}

			if (!java.nio.file.Files.exists(dbPath)) {
				logger.info("Database does not exist, build required: " + databasePath);
				return true;
			}

			long fastaModified = java.nio.file.Files.getLastModifiedTime(fastaPath).toMillis();
			long dbModified = java.nio.file.Files.getLastModifiedTime(dbPath).toMillis();

			// Strictly greater, so equal timestamps count as up to date.
			boolean outdated = fastaModified > dbModified;
			if (outdated) {
				logger.info("Database is outdated, rebuild required");
			} else {
				logger.info("Database is up to date");
			}

			return outdated;

		} catch (IOException e) {
			logger.log(Level.WARNING, "Error checking database timestamp", e);
			return true; // Rebuild on error to be safe
		}
	}

	/**
	 * Get the database file path with Diamond extension
	 *
	 * @param basePath base path without extension
	 * @return full database path with .dmnd extension
	 */
	public String getDatabasePath(String basePath) {
		// The extension is always appended: "db.dmnd" becomes "db.dmnd.dmnd".
		return basePath + ".dmnd";
	}

	/**
	 * Check if database exists in expected location
	 *
	 * @param databasePath database path (without .dmnd extension)
	 * @return true if database file exists
	 */
	public boolean databaseExists(String databasePath) {
		return Files.exists(Paths.get(databasePath + ".dmnd"));
	}

	/**
	 * Get current number of threads configured
	 *
	 * @return current thread count
	 */
	public int getThreads() {
		return threads;
	}

	/**
	 * Build the complete Diamond makedb command
	 */
	private java.util.List<String> buildCommand(String fastaFile, String databasePath) {
		java.util.List<String> command = new java.util.ArrayList<>();

		// Handle Windows executable wrapping
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {
			// For Windows .exe files, use cmd /c to properly handle the command
			command.add("cmd");
			command.add("/c");

			// Build the full command as a single string for cmd /c
			StringBuilder diamondCmd = new StringBuilder();
			diamondCmd.append(quoteForCmd(diamondExecutable)).append(" makedb")
					.append(" --in ").append(quoteForCmd(fastaFile))
					.append(" --db ").append(quoteForCmd(databasePath))
					.append(" --threads ").append(threads);

			// Taxonomy flags are added only when both files are set; one alone is ignored.
			if (taxonMap != null && taxonNodes != null) {
				diamondCmd.append(" --taxonmap ").append(quoteForCmd(taxonMap))
						.append(" --taxonnodes ").append(quoteForCmd(taxonNodes));
			}

			if (verbose) {
				diamondCmd.append(" --verbose");
			}

			// Everything after /c travels as one argument for cmd to parse; cmd strips the outer
			// quotes and keeps those around the executable path.
			command.add("\"" + diamondCmd + "\"");
		} else {
			// Unix/Linux - use direct command
			command.add(diamondExecutable);
			command.add("makedb");

			command.add("--in");
			command.add(fastaFile);

			command.add("--db");
			command.add(databasePath);

			command.add("--threads");
			command.add(String.valueOf(threads));

			if (taxonMap != null && taxonNodes != null) {
				command.add("--taxonmap");
				command.add(taxonMap);

				command.add("--taxonnodes");
				command.add(taxonNodes);
			}

			if (verbose) {
				command.add("--verbose");
			}
		}

		return command;
	}

	/**
	 * Quote a path for use inside a cmd /c command line. Characters that would end
	 * the quoted section or the command line are not valid in Windows paths and are rejected.
	 */
	private static String quoteForCmd(String value) {
		// Rejects '"' and every control character, including tab and newline. An empty value
		// yields "". The unchecked exception escapes buildDatabase.
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c < 0x20) {
				throw new IllegalArgumentException("Invalid character in path: " + value);
			}
		}
		return "\"" + value + "\"";
	}
}
