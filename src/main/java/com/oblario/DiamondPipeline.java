/*
 * Runs the external Diamond aligner from start to finish. It first checks that the executable
 * answers a version query, then derives a database path from the reference FASTA. It asks a
 * DatabaseBuilder to build that database when a rebuild is forced or when the builder reports it
 * outdated, and then hands the query to a SequenceAligner. Both helpers are created from the same
 * executable string, and the fluent setters pass shared settings such as thread count and
 * verbosity to each of them. The static main turns positional arguments and flags into setter
 * calls, runs the pipeline and exits with 0 or 1.
 */
package com.oblario;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Main pipeline class that handles the complete Diamond workflow
 * Automatically builds database from reference sequence if needed
 */
public class DiamondPipeline {
    /**
     * Class-wide logger; when started from main, its records are printed by the root console
     * handler that setupLogging installs.
     */
    private static final Logger logger = Logger.getLogger(DiamondPipeline.class.getName());
    
    /**
     * Builder and aligner are created once per pipeline and kept for its lifetime, so settings
     * made through the setters or the getters persist across repeated runPipeline calls.
     */
    private final DatabaseBuilder databaseBuilder;
    private final SequenceAligner sequenceAligner;
    /**
     * Used here only for the version probe; the builder and aligner are handed the same string at
     * construction, and the field is final, so it cannot be changed later.
     */
    private final String diamondExecutable;
    /**
     * When true, runPipeline rebuilds without asking the builder whether the database is outdated;
     * defaults to false.
     */
    private boolean forceRebuild = false;

    public DiamondPipeline() {
        // The bare name "diamond" leaves ProcessBuilder to resolve the executable through the
        // system PATH.
        this("diamond");
    }

    public DiamondPipeline(String diamondExecutable) {
        this.diamondExecutable = diamondExecutable;
        this.databaseBuilder = new DatabaseBuilder(diamondExecutable);
        this.sequenceAligner = new SequenceAligner(diamondExecutable);
    }

    /**
     * Set number of threads for both database building and alignment
     */
    public DiamondPipeline setThreads(int threads) {
        // One thread count goes to both stages, so database building and alignment use the same
        // value.
        databaseBuilder.setThreads(threads);
        sequenceAligner.setThreads(threads);
        return this;
    }

    /**
     * Set whether to force rebuild the database
     */
    public DiamondPipeline setForceRebuild(boolean forceRebuild) {
        // Read only at the start of each runPipeline call, so it can be changed between runs.
        this.forceRebuild = forceRebuild;
        return this;
    }

    /**
     * Set verbose mode for both components
     */
    public DiamondPipeline setVerbose(boolean verbose) {
        databaseBuilder.setVerbose(verbose);
        sequenceAligner.setVerbose(verbose);
        return this;
    }

    /**
     * Set taxonomy files for database
     */
    public DiamondPipeline setDatabaseTaxonomy(String taxonMap, String taxonNodes) {
        // Taxonomy files go only to the database build; the aligner is not told about them.
        databaseBuilder.setTaxonomy(taxonMap, taxonNodes);
        return this;
    }

    /**
     * Set alignment parameters
     */
    public DiamondPipeline setAlignmentParams(double evalue, int maxTargetSeqs, SequenceAligner.Sensitivity sensitivity) {
        // All three values are set together, so a caller that wants to change only one must pass
        // the current values of the other two, as main does through the aligner's getters.
        sequenceAligner.setEvalue(evalue)
                      .setMaxTargetSeqs(maxTargetSeqs)
                      .setSensitivity(sensitivity);
        return this;
    }

    /**
     * Set output format
     */
    public DiamondPipeline setOutputFormat(String format) {
        sequenceAligner.setOutputFormat(format);
        return this;
    }

    /**
     * Set temporary directory
     */
    public DiamondPipeline setTmpDir(String tmpDir) {
        sequenceAligner.setTmpDir(tmpDir);
        return this;
    }

    /**
     * Enable memory optimization for limited memory environments
     */
    public DiamondPipeline setMemoryOptimized(boolean enable) {
        // Passing false does nothing; it does not undo an earlier enable.
        if (enable) {
            sequenceAligner.setMemoryOptimized();
            logger.info("Memory optimization enabled for alignment");
        }
        return this;
    }

    /**
     * Check if Diamond is available in the system
     */
    public boolean isDiamondAvailable() {
        try {
            logger.info("Checking Diamond availability: " + diamondExecutable);
            
            // Runs "<executable> version"; a zero exit code is the only test of success, and the
            // printed text is only logged.
            ProcessBuilder pb = new ProcessBuilder(diamondExecutable, "version");
            // Merging stderr into stdout lets one reader drain everything, so the child cannot
            // stall on an unread pipe.
            pb.redirectErrorStream(true);
            
            Process process = pb.start();
            String line;
            StringBuilder output = new StringBuilder();
            // Output is read to end of stream before waitFor, because waiting first could block if
            // the child fills the pipe buffer.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }
            }
            
            int exitCode = process.waitFor();
            if (exitCode == 0) {
                logger.info("Diamond is available: " + output.toString().trim());
                return true;
            } else {
                logger.severe("Diamond version check failed with exit code: " + exitCode);
                logger.severe("Output: " + output.toString());
                return false;
            }
        } catch (IOException e) {
            logger.severe("Failed to execute Diamond: " + e.getMessage());
            logger.severe("Please ensure Diamond is installed and available in PATH");
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            logger.severe("Diamond version check interrupted");
            return false;
        }
    }

    /**
     * Run complete pipeline: build database (if needed) + align sequences
     */
    public boolean runPipeline(String referenceFile, String queryFile, String outputFile, 
                              SequenceAligner.AlignmentMode mode) throws IOException {
        
        // 检查Diamond是否可用
        if (!isDiamondAvailable()) {
            // Returns false rather than throwing, and main maps that to exit status 1.
            logger.severe("Diamond is not available. Pipeline aborted.");
            return false;
        }

        // 生成数据库路径（在输入文件同一目录）
        String databasePath = generateDatabasePath(referenceFile);
        
        // The database path logged below is the base name produced by generateDatabasePath, not
        // the reference file itself.
        logger.info("Starting Diamond pipeline");
        logger.info("Reference: " + referenceFile);
        logger.info("Auto-generated database: " + databasePath);
        logger.info("Query: " + queryFile);
        logger.info("Output: " + outputFile);
        logger.info("Mode: " + mode.getCommand());

        // 检查是否需要构建数据库
        boolean needsRebuild = forceRebuild || databaseBuilder.isDatabaseOutdated(referenceFile, databasePath);

        // needsRebuild short-circuits on forceRebuild, so the builder's outdated check runs only
        // when no rebuild is forced; a failed build ends the run before any alignment.
        if (needsRebuild) {
            logger.info("Building/rebuilding database...");
            boolean buildSuccess = databaseBuilder.buildDatabase(referenceFile, databasePath);
            if (!buildSuccess) {
                logger.severe("Database build failed, pipeline aborted");
                return false;
            }
        } else {
            logger.info("Database is up to date, skipping rebuild");
        }

        // 执行序列比对
        logger.info("Running sequence alignment...");
        // Alignment uses the database at databasePath whether it was just built or left as it was.
        // The IOException this method declares can only come from the builder and aligner calls,
        // because the availability check catches its own.
        boolean alignSuccess = sequenceAligner.align(mode, queryFile, databasePath, outputFile);

        // Once the database stage has passed, only the aligner's boolean decides the final result.
        if (alignSuccess) {
            logger.info("Pipeline completed successfully");
            return true;
        } else {
            logger.severe("Alignment failed, pipeline completed with errors");
            return false;
        }
    }

    /**
     * 生成数据库路径，与fasta文件在同一目录
     */
    private String generateDatabasePath(String referenceFile) {
        // 移除fasta扩展名
        if (referenceFile.toLowerCase().endsWith(".fa") || referenceFile.toLowerCase().endsWith(".fasta")) {
            // For "data/ref.FASTA" the lower-cased test matches, lastIndexOf finds the dot before
            // "FASTA", and the result is "data/ref"; a name with any other extension, such as
            // "ref.faa", is returned unchanged.
            int lastDot = referenceFile.lastIndexOf('.');
            return referenceFile.substring(0, lastDot);
        }
        return referenceFile;
    }

    /**
     * Get database builder for advanced configuration
     */
    public DatabaseBuilder getDatabaseBuilder() {
        // Returns the live builder instance, so changes made through it affect later runPipeline
        // calls.
        return databaseBuilder;
    }

    /**
     * Get sequence aligner for advanced configuration
     */
    public SequenceAligner getSequenceAligner() {
        return sequenceAligner;
    }

    /**
     * Setup logging configuration
     */
    private static void setupLogging() {
        // An empty name gives the root logger, which the class loggers here forward their records
        // to.
        Logger rootLogger = Logger.getLogger("");
        // Existing console handlers are removed first so each record is not printed twice once the
        // new handler is added.
        for (Handler existing : rootLogger.getHandlers()) {
            if (existing instanceof ConsoleHandler) {
                rootLogger.removeHandler(existing);
            }
        }
        ConsoleHandler handler = new ConsoleHandler();
        // Handler and root are both set to INFO, so info, warning and severe messages reach the
        // console and finer levels are dropped.
        handler.setLevel(Level.INFO);
        rootLogger.addHandler(handler);
        rootLogger.setLevel(Level.INFO);
    }

    /**
     * Main method - Direct execution interface
     */
    public static void main(String[] args) {
        setupLogging();
        
        // Three positional arguments are required; with fewer, usage is printed and the process
        // exits with status 1 before any pipeline is created.
        if (args.length < 3) {
            System.err.println("Usage: java com.oblario.DiamondPipeline <reference_fasta> <query_fasta> <output_file> [mode] [options]");
            System.err.println("Modes: blastp (default), blastx, blastn");
            System.err.println("Options:");
            System.err.println("  --threads <n>          Number of threads (default: CPU cores)");
            System.err.println("  --evalue <e>           E-value threshold (default: 0.001)");
            System.err.println("  --max-target-seqs <n>  Max target sequences (default: 25)");
            System.err.println("  --sensitivity <s>      Sensitivity level (default: default)");
            System.err.println("  --force-rebuild        Force database rebuild");
            System.err.println("  --verbose              Enable verbose output");
            System.err.println("  --tmpdir <dir>         Temporary directory");
            System.err.println("  --memory-optimized     Use memory-optimized settings for limited RAM");
            System.exit(1);
        }

        String referenceFile = args[0];
        String queryFile = args[1];
        String outputFile = args[2];
        // BLASTP stays the mode when there is no fourth argument or when it names no valid
        // constant.
        SequenceAligner.AlignmentMode mode = SequenceAligner.AlignmentMode.BLASTP;

        // Parse mode
        if (args.length > 3) {
            try {
                // Upper-casing lets "blastx" match BLASTX; an unknown name only logs a warning and
                // keeps the default.
                mode = SequenceAligner.AlignmentMode.valueOf(args[3].toUpperCase());
            } catch (IllegalArgumentException e) {
                logger.warning("Invalid alignment mode: " + args[3] + ", using default: blastp");
            }
        }

        // Create pipeline with options
        DiamondPipeline pipeline = new DiamondPipeline();

        // Parse additional options
        for (int i = 4; i < args.length; i++) {
            // Flags are read from index 4 on, so a mode must occupy position 3 for any flag to
            // take effect. Flags that take a value consume the next argument with ++i, a value
            // flag with nothing after it is skipped by the bounds check, and unrecognized
            // arguments match no case and are ignored.
            switch (args[i]) {
                case "--threads":
                    if (i + 1 < args.length) {
                        pipeline.setThreads(Integer.parseInt(args[++i]));
                    }
                    break;
                case "--evalue":
                    if (i + 1 < args.length) {
                        // The current max target count and sensitivity are read back so only the
                        // E-value changes; the sensitivity string becomes an enum name by
                        // upper-casing and turning hyphens into underscores, e.g. "more-sensitive"
                        // becomes "MORE_SENSITIVE".
                        pipeline.setAlignmentParams(Double.parseDouble(args[++i]), 
                                                   pipeline.getSequenceAligner().getMaxTargetSeqs(), 
                                                   SequenceAligner.Sensitivity.valueOf(pipeline.getSequenceAligner().getSensitivity().toUpperCase().replace("-", "_")));
                    }
                    break;
                case "--max-target-seqs":
                    if (i + 1 < args.length) {
                        pipeline.setAlignmentParams(pipeline.getSequenceAligner().getEvalue(), 
                                                   Integer.parseInt(args[++i]), 
                                                   SequenceAligner.Sensitivity.valueOf(pipeline.getSequenceAligner().getSensitivity().toUpperCase().replace("-", "_")));
                    }
                    break;
                case "--sensitivity":
                    if (i + 1 < args.length) {
                        try {
                            // Uses the same hyphen-to-underscore conversion; when valueOf rejects
                            // the name, args[i] has already been advanced and holds the rejected
                            // value for the warning.
                            SequenceAligner.Sensitivity sens = SequenceAligner.Sensitivity.valueOf(args[++i].toUpperCase().replace("-", "_"));
                            pipeline.setAlignmentParams(pipeline.getSequenceAligner().getEvalue(), 
                                                       pipeline.getSequenceAligner().getMaxTargetSeqs(), sens);
                        } catch (IllegalArgumentException e) {
                            logger.warning("Invalid sensitivity: " + args[i]);
                        }
                    }
                    break;
                case "--force-rebuild":
                    pipeline.setForceRebuild(true);
                    break;
                case "--verbose":
                    pipeline.setVerbose(true);
                    break;
                case "--tmpdir":
                    if (i + 1 < args.length) {
                        pipeline.setTmpDir(args[++i]);
                    }
                    break;
                case "--memory-optimized":
                    pipeline.setMemoryOptimized(true);
                    break;
            }
        }

        // Run pipeline
        try {
            // Exit status is 0 only when every stage succeeded; a false result from any stage or
            // an IOException both give 1.
            boolean success = pipeline.runPipeline(referenceFile, queryFile, outputFile, mode);
            System.exit(success ? 0 : 1);
        } catch (IOException e) {
            logger.severe("Pipeline execution failed: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }
}
