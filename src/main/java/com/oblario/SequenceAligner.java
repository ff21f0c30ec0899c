/*
 * Runs the DIAMOND command-line aligner from Java. A caller sets options through chained setters,
 * each returning the same instance, may check the tool with isDiamondAvailable, and then calls
 * align. align checks that the query and the .dmnd database exist and has buildCommand turn the
 * current fields into a command: one cmd /c string on Windows, separate arguments elsewhere. It
 * adjusts the child environment, starts the process and lets two StreamGobbler threads drain its
 * output while it waits up to 300 seconds; the exit code decides the boolean result. Fields are
 * read only when the command is built, so setters must be called before align.
 */
package com.oblario;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class SequenceAligner {
    private static final Logger logger = Logger.getLogger(SequenceAligner.class.getName());
    /**
     * The program name or path that gets started; the no-argument constructor uses "diamond",
     * which ProcessBuilder looks up through PATH.
     */
    private final String diamondExecutable;
    
    // Alignment parameters
    private int threads = Runtime.getRuntime().availableProcessors();
    /**
     * Split on whitespace when the command is built, so "6 qseqid sseqid evalue" becomes four
     * separate values after --outfmt.
     */
    private String outputFormat = "6"; // Default: tab-separated hits
    private double evalue = 1e-3;
    private int maxTargetSeqs = 25;
    /**
     * Holds the command-line word, not the enum; "default" adds no flag, and any other value
     * becomes "--" plus the word.
     */
    private String sensitivity = "default"; // value of a Sensitivity constant
    private int blockSize = 2;
    private int indexChunks = 4;
    private boolean verbose = false;
    private String tmpDir = null;
    
    /**
     * The command string is the subcommand placed right after the executable, as in "diamond
     * blastx --query ...".
     */
    public enum AlignmentMode {
        BLASTP("blastp"),      // Protein query vs protein database
        BLASTX("blastx"),      // Translated DNA query vs protein database
        BLASTN("blastn");      // DNA query vs DNA database
        
        private final String command;
        
        AlignmentMode(String command) {
            this.command = command;
        }
        
        public String getCommand() {
            return command;
        }
    }
    
    /**
     * The string of each value is appended after "--", so MORE_SENSITIVE yields --more-sensitive;
     * DEFAULT yields no flag at all.
     */
    public enum Sensitivity {
        FAST("fast"),
        DEFAULT("default"),
        MID_SENSITIVE("mid-sensitive"),
        SENSITIVE("sensitive"),
        MORE_SENSITIVE("more-sensitive"),
        VERY_SENSITIVE("very-sensitive"),
        ULTRA_SENSITIVE("ultra-sensitive");
        
        private final String value;
        
        Sensitivity(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
    }

    public SequenceAligner() {
        this("diamond");
    }

    public SequenceAligner(String diamondExecutable) {
        this.diamondExecutable = diamondExecutable;
    }

    // Setters for alignment parameters
    public SequenceAligner setThreads(int threads) {
        // Values below 1 are raised to 1, so setThreads(0) and setThreads(-4) both run with one
        // thread.
        this.threads = Math.max(1, threads);
        return this;
    }

    public SequenceAligner setOutputFormat(String format) {
        this.outputFormat = format;
        return this;
    }

    public SequenceAligner setEvalue(double evalue) {
        // Negative values are clamped to 0; the value is later printed with String.valueOf, so
        // 1e-3 appears as 0.001 and 1e-10 as 1.0E-10.
        this.evalue = Math.max(0, evalue);
        return this;
    }

    public SequenceAligner setMaxTargetSeqs(int maxTargetSeqs) {
        this.maxTargetSeqs = Math.max(1, maxTargetSeqs);
        return this;
    }

    public SequenceAligner setSensitivity(Sensitivity sensitivity) {
        // A null argument throws a NullPointerException here and leaves the previous setting
        // unchanged.
        this.sensitivity = sensitivity.getValue();
        return this;
    }

    public SequenceAligner setBlockSize(int blockSize) {
        this.blockSize = Math.max(1, blockSize);
        return this;
    }

    public SequenceAligner setIndexChunks(int indexChunks) {
        this.indexChunks = Math.max(1, indexChunks);
        return this;
    }

    /**
     * Sets memory-optimized parameters to avoid crashes with error code -1073741819
     */
    public SequenceAligner setMemoryOptimized() {
        // Overwrites earlier values, and a later setThreads, setBlockSize or setIndexChunks
        // overrides these again, so call order decides. Threads become the smaller of 4 and the
        // core count: 8 cores give 4, 2 cores give 2.
        this.blockSize = 1;
        this.indexChunks = 1;
        this.threads = Math.min(4, Runtime.getRuntime().availableProcessors());
        logger.info("Applied memory-optimized settings: blockSize=1, indexChunks=1, threads=" + this.threads);
        return this;
    }

    public SequenceAligner setVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    public SequenceAligner setTmpDir(String tmpDir) {
        this.tmpDir = tmpDir;
        return this;
    }

    /**
     * Check if DIAMOND is available on the system
     */
    public boolean isDiamondAvailable() {
        try {
            // Runs "<executable> version" and treats exit code 0 as available; if the program
            // cannot be started, for example because it is not on PATH, the IOException yields
            // false.
            ProcessBuilder pb = new ProcessBuilder(diamondExecutable, "version");
            pb.redirectErrorStream(true);
            Process process = pb.start();
            
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // The output is read to the end and discarded, so the child cannot block on a full
                // pipe before waitFor returns.
                while (reader.readLine() != null) {
                    // Read output
                }
            }
            
            int exitCode = process.waitFor();
            return exitCode == 0;
        } catch (IOException | InterruptedException e) {
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that the catch swallowed, so callers can still see
                // it.
                Thread.currentThread().interrupt();
            }
            return false;
        }
    }

    /**
     * Run DIAMOND alignment
     */
    public boolean align(AlignmentMode mode, String queryFile, String databasePath, String outputFile) throws IOException {
        // Validate input files
        if (!Files.exists(Paths.get(queryFile))) {
            // Only existence is checked; readability and format are left to the tool.
            throw new FileNotFoundException("Query file not found: " + queryFile);
        }
        
        // Database path should remain as provided by the caller
        String dbFile = databasePath.endsWith(".dmnd") ? databasePath : databasePath + ".dmnd";
        // The check adds ".dmnd" when it is missing, but the command still receives databasePath
        // unchanged: "refs/nr" is checked as "refs/nr.dmnd" and passed as "refs/nr".
        if (!Files.exists(Paths.get(dbFile))) {
            throw new FileNotFoundException("Database file not found: " + dbFile);
        }

        logger.info("Running " + mode.getCommand() + " alignment: " + queryFile + " vs " + databasePath);
        logger.info("Parameters: threads=" + threads + ", evalue=" + evalue + ", sensitivity=" + sensitivity);

        // Build command
        List<String> command = buildCommand(mode, queryFile, databasePath, outputFile);
        
        logger.info("Executing command: " + String.join(" ", command));
        
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectErrorStream(true);
        
        // Set working directory to current directory to handle relative paths better
        pb.directory(new File(System.getProperty("user.dir")));
        
        // Set environment variables for Windows
        Map<String, String> env = pb.environment();
        // Changes only the child's copy of the environment: it adds likely install directories to
        // PATH and fills COMSPEC and USERPROFILE.
        if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            // Ensure critical environment variables are present
            String currentPath = env.get("PATH");
            // If the child environment has no PATH entry, no directories are added.
            if (currentPath != null) {
                // Ensure common Windows paths are included
                String[] commonPaths = {
                    "C:\\Program Files\\diamond",
                    "C:\\diamond", 
                    "C:\\tools\\diamond",
                    System.getProperty("user.home") + "\\AppData\\Local\\diamond"
                };
                
                for (String path : commonPaths) {
                    // A case-insensitive substring test; each directory not already present is
                    // appended after ";", so a PATH of just the Windows directory gains all four
                    // entries in order.
                    if (!currentPath.toLowerCase().contains(path.toLowerCase())) {
                        currentPath = currentPath + ";" + path;
                    }
                }
                env.put("PATH", currentPath);
            }
            
            // Ensure Windows system variables
            env.put("COMSPEC", System.getenv("COMSPEC") != null ? System.getenv("COMSPEC") : "C:\\Windows\\System32\\cmd.exe");
            if (env.get("USERPROFILE") == null) {
                env.put("USERPROFILE", System.getProperty("user.home"));
            }
        }
        
        // Log the actual working directory and PATH for debugging
        logger.info("Working directory: " + pb.directory().getAbsolutePath());
        logger.info("Final PATH: " + env.get("PATH"));
        
        // Set temporary directory if specified
        if (tmpDir != null) {
            // The same directory is exported under three names and is also passed as --tmpdir by
            // buildCommand.
            env.put("TMPDIR", tmpDir);
            env.put("TMP", tmpDir);
            env.put("TEMP", tmpDir);
            logger.info("Set temporary directory to: " + tmpDir);
        }
        
        // An IOException here, such as a program that cannot be launched, propagates to the caller
        // of align.
        Process process = pb.start();
        try {
            
            // Use StreamGobbler to prevent deadlocks
            StreamGobbler stdoutGobbler = new StreamGobbler(process.getInputStream(), logger, "stdout");
            StreamGobbler stderrGobbler = new StreamGobbler(process.getErrorStream(), logger, "stderr");
            
            // Both readers start before the wait, so the child never blocks while writing to a
            // full pipe.
            stdoutGobbler.start();
            stderrGobbler.start();
            
            // Wait for completion with timeout
            boolean finished = process.waitFor(300, TimeUnit.SECONDS);
            if (!finished) {
                logger.severe("Diamond process timeout after 5 minutes, terminating...");
                process.destroyForcibly();
                
                // Wait briefly for stream readers to finish
                stdoutGobbler.waitForCompletion(5000);
                stderrGobbler.waitForCompletion(5000);
                
                return false;
            }
            
            // Wait for stream readers to complete
            stdoutGobbler.waitForCompletion(10000);
            stderrGobbler.waitForCompletion(10000);
            
            int exitCode = process.exitValue();
            String stderrOutput = stderrGobbler.getOutput();
            
            if (!stderrOutput.trim().isEmpty()) {
                logger.info("Diamond stderr output: " + stderrOutput);
            }
            
            // Only exit code 0 counts as success; the output file itself is not inspected.
            if (exitCode == 0) {
                logger.info("Alignment completed successfully: " + outputFile);
                return true;
            } else {
                logger.severe("Alignment failed with exit code: " + exitCode);
                // For this code the extra log lines point to smaller block size, index chunks or
                // threads, the settings setMemoryOptimized applies.
                if (exitCode == -1073741819) {
                    logger.severe("Error code -1073741819 indicates a memory access violation or crash.");
                    logger.severe("Possible solutions:");
                    logger.severe("1. Reduce block size (--block-size) or index chunks (--index-chunks)");
                    logger.severe("2. Reduce number of threads if system has limited memory");
                    logger.severe("3. Check available system memory");
                    logger.severe("4. Try using a smaller query file");
                }
                return false;
            }
            
        } catch (InterruptedException e) {
            // An interrupt kills the child, restores the flag and is rethrown as an IOException,
            // so callers handle a single checked exception type.
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("Alignment interrupted", e);
        }
    }

    /**
     * Emits options in a fixed order on both platforms: query, db, out, threads, outfmt fields,
     * evalue, max-target-seqs, optional sensitivity, block-size, index-chunks, optional verbose
     * and tmpdir.
     */
    private List<String> buildCommand(AlignmentMode mode, String queryFile, String databasePath, String outputFile) {
        List<String> command = new ArrayList<>();
        
        if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            // On Windows, run the command through cmd.exe
            command.add("cmd");
            // Everything after /c forms one argument: the full command line, wrapped in an extra
            // outer pair of quotes at the end of this branch.
            command.add("/c");
            
            // Build the complete command as a single string to avoid quoting issues;
            // quotes are stripped from quoted values so they cannot end the quoting early
            StringBuilder diamondCmd = new StringBuilder();
            // Each path-like value is wrapped in double quotes after its own double quotes are
            // removed, so a query named a"b.fa appears as "ab.fa".
            diamondCmd.append("\"").append(diamondExecutable.replace("\"", "")).append("\"")
              .append(" ").append(mode.getCommand())
              .append(" --query \"").append(queryFile.replace("\"", "")).append("\"")
              .append(" --db \"").append(databasePath.replace("\"", "")).append("\"")
              .append(" --out \"").append(outputFile.replace("\"", "")).append("\"")
              .append(" --threads ").append(threads)
              .append(" --outfmt");
            
            // Each output format field is passed as its own quoted value
            for (String field : outputFormat.trim().split("\\s+")) {
                // A blank outputFormat splits into one empty string, which this check drops,
                // leaving --outfmt with no value; the same holds in the other branch.
                if (!field.isEmpty()) {
                    diamondCmd.append(" \"").append(field.replace("\"", "")).append("\"");
                }
            }
            
            diamondCmd.append(" --evalue ").append(evalue)
              .append(" --max-target-seqs ").append(maxTargetSeqs);
            
            // Add sensitivity option
            if (!"default".equals(sensitivity)) {
                diamondCmd.append(" --").append(sensitivity);
            }
            
            // Add memory-related optimizations
            diamondCmd.append(" --block-size ").append(blockSize)
              .append(" --index-chunks ").append(indexChunks);
            
            // Add verbose output
            if (verbose) {
                diamondCmd.append(" --verbose");
            }
            
            // Add temporary directory
            if (tmpDir != null) {
                diamondCmd.append(" --tmpdir \"").append(tmpDir.replace("\"", "")).append("\"");
            }
            
            // Add the complete diamond command as a single argument
            command.add("\"" + diamondCmd.toString() + "\"");
            
        } else {
            // Unix/Linux - use direct executable call
            command.add(diamondExecutable);
            // Here each value is its own argument, so no quoting is added and quotes in paths are
            // kept.
            command.add(mode.getCommand());
            command.add("--query");
            command.add(queryFile);
            command.add("--db");
            command.add(databasePath);
            command.add("--out");
            command.add(outputFile);
            command.add("--threads");
            command.add(String.valueOf(threads));
            command.add("--outfmt");
            // Here each output format field is passed as its own argument.
            for (String field : outputFormat.trim().split("\\s+")) {
                if (!field.isEmpty()) {
                    command.add(field);
                }
            }
            command.add("--evalue");
            command.add(String.valueOf(evalue));
            command.add("--max-target-seqs");
            command.add(String.valueOf(maxTargetSeqs));
            
            // Add sensitivity option
            if (!"default".equals(sensitivity)) {
                // SENSITIVE, for example, gives --sensitive.
                command.add("--" + sensitivity);
            }
            
            // Add memory-related optimizations
            command.add("--block-size");
            command.add(String.valueOf(blockSize));
            command.add("--index-chunks");
            command.add(String.valueOf(indexChunks));
            
            // Add verbose output
            if (verbose) {
                command.add("--verbose");
            }
            
            // Add temporary directory
            if (tmpDir != null) {
                command.add("--tmpdir");
                command.add(tmpDir);
            }
        }
        
        return command;
    }

    /**
     * Normalizes file path for Windows command line
     */
    private String normalizeWindowsPath(String path) {
        if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            // Convert to forward slashes and remove quotes
            return path.replace("\\", "/").replace("\"", "");
        }
        return path;
    }

    // Getters
    public int getThreads() { return threads; }
    public String getOutputFormat() { return outputFormat; }
    public double getEvalue() { return evalue; }
    public int getMaxTargetSeqs() { return maxTargetSeqs; }
    public String getSensitivity() { return sensitivity; }
}
