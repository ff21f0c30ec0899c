/*
 * Turns a command-line argument array into a ParsedArgs holding input files, output options,
 * synteny parameters and help/pairwise flags, for both the LantaRen tool and the duplicate gene
 * classifier. Each public parse method returns a help request on empty input. Otherwise it checks
 * whether any explicit file flag appears and routes to a flexible parser, which reads named file
 * flags and rejects unknown tokens, or a legacy parser, which takes a path prefix as the first
 * token, derives every file name from it and ignores unknown tokens. Both routes share
 * parseParameterArg for the numeric options and needsValue to skip the value token it consumed. A
 * fresh SyntenyParameters is filled during parsing and installed on the result at the end, even
 * when help was requested partway through.
 */
package org.lantaren.cli;

import org.lantaren.config.InputFiles;
import org.lantaren.config.OutputOptions;
import org.lantaren.core.SyntenyParameters;
import org.lantaren.enums.SimilarityFileType;

/**
 * Command line argument parser supporting both legacy prefix-based approach
 * and new flexible input/output specification
 */
public class CommandLineParser {
    
    /**
     * Parsed command line arguments
     */
    public static class ParsedArgs {
        /**
         * Input files and output options stay null when parsing stops early for help, so callers
         * should check isShowHelp before reading them.
         */
        private InputFiles inputFiles;
        private OutputOptions outputOptions;
        private SyntenyParameters parameters;
        private boolean showHelp;
        private boolean pairwiseOnly;
        
        /**
         * These default parameters survive only on the empty-arguments path; both parse methods
         * otherwise replace them with the instance they filled.
         */
        public ParsedArgs() {
            this.parameters = new SyntenyParameters();
            this.showHelp = false;
            this.pairwiseOnly = false;
        }
        
        public InputFiles getInputFiles() { return inputFiles; }
        public void setInputFiles(InputFiles inputFiles) { this.inputFiles = inputFiles; }
        
        public OutputOptions getOutputOptions() { return outputOptions; }
        public void setOutputOptions(OutputOptions outputOptions) { this.outputOptions = outputOptions; }
        
        public SyntenyParameters getParameters() { return parameters; }
        public void setParameters(SyntenyParameters parameters) { this.parameters = parameters; }
        
        public boolean isShowHelp() { return showHelp; }
        public void setShowHelp(boolean showHelp) { this.showHelp = showHelp; }
        
        public boolean isPairwiseOnly() { return pairwiseOnly; }
        public void setPairwiseOnly(boolean pairwiseOnly) { this.pairwiseOnly = pairwiseOnly; }
    }
    
    /**
     * Parse LantaRen command line arguments
     * Supports both legacy format: prefix_fn [options]
     * And new format: --gff file --blast file --output file [options]
     */
    public static ParsedArgs parseLantaRenArgs(String[] args) throws IllegalArgumentException {
        // With no arguments, nothing else is parsed: inputs and outputs stay null and the
        // parameters are the constructor's defaults.
        if (args.length == 0) {
            ParsedArgs result = new ParsedArgs();
            result.setShowHelp(true);
            return result;
        }
        
        ParsedArgs result = new ParsedArgs();
        // This instance is handed to the format parser and then installed at the end, so options
        // parsed before an early help return are still kept on the result.
        SyntenyParameters params = new SyntenyParameters();
        
        // The format is chosen before any parsing, by scanning every token. For example,
        // "data/example --output x.collinearity" is routed to the flexible parser, where
        // "data/example" is not a known flag and triggers an IllegalArgumentException.
        if (isFlexibleFormat(args)) {
            parseFlexibleFormat(args, result, params);
        } else {
            parseLegacyFormat(args, result, params);
        }
        
        result.setParameters(params);
        return result;
    }
    
    /**
     * Parse classifier command line arguments
     */
    public static ParsedArgs parseClassifierArgs(String[] args) throws IllegalArgumentException {
        // Same empty-input rule as the LantaRen entry point: help only, default parameters, no
        // files.
        if (args.length == 0) {
            ParsedArgs result = new ParsedArgs();
            result.setShowHelp(true);
            return result;
        }
        
        ParsedArgs result = new ParsedArgs();
        SyntenyParameters params = new SyntenyParameters();
        
        // Uses the same flag scan as LantaRen. As a result, a token such as "--output" selects the
        // flexible classifier parser even though that parser has no branch for it.
        if (isFlexibleFormat(args)) {
            parseFlexibleFormatClassifier(args, result, params);
        } else {
            parseLegacyFormatClassifier(args, result, params);
        }
        
        result.setParameters(params);
        return result;
    }
    
    /**
     * The flexible format is used when any of its file flags appears anywhere in the arguments
     */
    private static boolean isFlexibleFormat(String[] args) {
        // Matching is by exact string equality, so a combined form like "--gff=genes.gff" does not
        // count as a flexible flag.
        for (String arg : args) {
            if (arg.equals("--gff") || arg.equals("--blast") || arg.equals("--homology") ||
                arg.equals("--similarity") || arg.equals("--output") || arg.equals("--gene-type")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Parse legacy format: prefix_fn [options]
     */
    private static void parseLegacyFormat(String[] args, ParsedArgs result, SyntenyParameters params) {
        // The first argument is the prefix here unless it is a help flag. Options are read
        // from index 1 on.
        String prefix = args[0];
        // A leading help flag is checked first, because otherwise it would be taken as the prefix.
        if (prefix.equals("-h") || prefix.equals("--help")) {
            result.setShowHelp(true);
            return;
        }
        
        // Parse remaining options; unknown ones are ignored
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            
            // Only the short "-h" is recognised after the prefix. A later "--help" is treated like
            // any other unknown token and ignored.
            if (arg.equals("-h")) {
                result.setShowHelp(true);
                return;
            } else if (arg.equals("-a")) {
                // Setting this flag here matters later, when the HTML directory is either added to
                // or left off the output options.
                result.setPairwiseOnly(true);
            } else if (parseParameterArg(arg, args, i, params)) {
                // Skip next argument if it was consumed
                if (needsValue(arg)) {
                    // needsValue is true for every flag that parseParameterArg accepts. For "-s
                    // 5", i points at "-s", the value "5" is read at i+1, this increment moves
                    // onto "5", and the loop increment then steps past it.
                    i++; // Skip the value argument
                }
            }
        }
        
        // Create input files from legacy prefix
        InputFiles inputFiles = InputFiles.builder()
            .gffFile(prefix + ".gff")
            .similarityFile(prefix + ".blast")
            .similarityType(SimilarityFileType.AUTO_DETECT)
            .build();
        
        // Create output options from legacy prefix
        OutputOptions.Builder outputBuilder = OutputOptions.builder()
            .collinearityFile(prefix + ".collinearity");
        
        // With prefix "data/example", the parser reads data/example.gff and data/example.blast
        // (format auto-detected) and writes data/example.collinearity. Without -a it also writes
        // the directory data/example.html.
        if (!result.isPairwiseOnly()) {
            outputBuilder.htmlDirectory(prefix + ".html");
        }
        
        result.setInputFiles(inputFiles);
        result.setOutputOptions(outputBuilder.build());
    }
    
    /**
     * Parse new flexible format: --gff file --blast file --output file [options]
     */
    private static void parseFlexibleFormat(String[] args, ParsedArgs result, SyntenyParameters params) {
        // File flags are passed straight to these builders as they are met. Building happens only
        // after every token has been read.
        InputFiles.Builder inputBuilder = InputFiles.builder();
        OutputOptions.Builder outputBuilder = OutputOptions.builder();
        
        // There is no prefix in this format, so scanning starts at index 0.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            
            // Returning here skips the build steps below, leaving inputs and outputs null on the
            // result.
            if (arg.equals("-h") || arg.equals("--help")) {
                result.setShowHelp(true);
                return;
            } else if (arg.equals("-a") || arg.equals("--pairwise-only")) {
                result.setPairwiseOnly(true);
                // Besides setting the flag, pairwise-only mode switches HTML output off on the
                // builder.
                outputBuilder.generateHtml(false);
            } else if (arg.equals("--gff") && i + 1 < args.length) {
                // The pre-increment consumes the value, so the file name is not examined again as
                // an argument.
                inputBuilder.gffFile(args[++i]);
            } else if (arg.equals("--blast") && i + 1 < args.length) {
                inputBuilder.blastFile(args[++i]);
            } else if (arg.equals("--homology") && i + 1 < args.length) {
                inputBuilder.homologyFile(args[++i]);
            } else if (arg.equals("--similarity") && i + 1 < args.length) {
                inputBuilder.similarityFile(args[++i]);
            } else if (arg.equals("--output") && i + 1 < args.length) {
                outputBuilder.collinearityFile(args[++i]);
            } else if (arg.equals("--html-dir") && i + 1 < args.length) {
                outputBuilder.htmlDirectory(args[++i]);
            } else if (arg.equals("--gene-type") && i + 1 < args.length) {
                outputBuilder.geneTypeFile(args[++i]);
            } else if (parseParameterArg(arg, args, i, params)) {
                // Skip next argument if it was consumed
                if (needsValue(arg)) {
                    i++; // Skip the value argument
                }
            } else {
                // Unlike the legacy parsers, any token that no branch accepts aborts parsing here.
                throw new IllegalArgumentException("Unknown argument: " + arg);
            }
        }
        
        result.setInputFiles(inputBuilder.build());
        result.setOutputOptions(outputBuilder.build());
    }
    
    /**
     * Parse classifier in legacy format: prefix_fn [options]
     */
    private static void parseLegacyFormatClassifier(String[] args, ParsedArgs result, SyntenyParameters params) {
        // Same prefix rule as the LantaRen legacy parser, but -a is not recognised here and is
        // ignored like other unknown tokens.
        String prefix = args[0];
        // A leading help flag is handled the same way as in the LantaRen legacy parser.
        if (prefix.equals("-h") || prefix.equals("--help")) {
            result.setShowHelp(true);
            return;
        }
        
        // Parse remaining options
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            
            // As in the LantaRen legacy loop, "-h" ends parsing at once, before any files are set.
            if (arg.equals("-h")) {
                result.setShowHelp(true);
                return;
            } else if (parseParameterArg(arg, args, i, params)) {
                if (needsValue(arg)) {
                    // The skip works the same way as in the LantaRen legacy loop, so the numeric
                    // value is not read as a separate token.
                    i++; // Skip the value argument
                }
            }
        }
        
        // Create input files from legacy prefix
        InputFiles inputFiles = InputFiles.builder()
            .gffFile(prefix + ".gff")
            .similarityFile(prefix + ".blast")
            .similarityType(SimilarityFileType.AUTO_DETECT)
            .build();
        
        // Create output options for classifier
        OutputOptions outputOptions = new OutputOptions();
        // Only a gene type file is derived, for example data/example.gene_type. No collinearity
        // file or HTML directory is set on these output options.
        outputOptions.setGeneTypeFile(prefix + ".gene_type");
        
        result.setInputFiles(inputFiles);
        result.setOutputOptions(outputOptions);
    }
    
    /**
     * Parse classifier in flexible format
     */
    private static void parseFlexibleFormatClassifier(String[] args, ParsedArgs result, SyntenyParameters params) {
        InputFiles.Builder inputBuilder = InputFiles.builder();
        // This stays null unless "--gene-type" appears with a value after it.
        String geneTypeFile = null;
        
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            
            if (arg.equals("-h") || arg.equals("--help")) {
                result.setShowHelp(true);
                return;
            } else if (arg.equals("--gff") && i + 1 < args.length) {
                inputBuilder.gffFile(args[++i]);
            } else if (arg.equals("--blast") && i + 1 < args.length) {
                inputBuilder.blastFile(args[++i]);
            } else if (arg.equals("--homology") && i + 1 < args.length) {
                inputBuilder.homologyFile(args[++i]);
            } else if (arg.equals("--similarity") && i + 1 < args.length) {
                inputBuilder.similarityFile(args[++i]);
            } else if (arg.equals("--gene-type") && i + 1 < args.length) {
                // The file name is held locally rather than in a builder, and it is applied to the
                // OutputOptions only after the loop ends.
                geneTypeFile = args[++i];
            } else if (parseParameterArg(arg, args, i, params)) {
                if (needsValue(arg)) {
                    i++; // Skip the value argument
                }
            } else {
                // "-a", "--pairwise-only", "--output" and "--html-dir" have no branch in this
                // loop, so they end up here and are rejected.
                throw new IllegalArgumentException("Unknown argument: " + arg);
            }
        }
        
        result.setInputFiles(inputBuilder.build());
        
        OutputOptions outputOptions = new OutputOptions();
        // Without "--gene-type", the output options are left exactly as the no-argument
        // constructor made them.
        if (geneTypeFile != null) {
            outputOptions.setGeneTypeFile(geneTypeFile);
        }
        result.setOutputOptions(outputOptions);
    }
    
    /**
     * Parse parameter arguments (common to both formats)
     */
    private static boolean parseParameterArg(String arg, String[] args, int index, SyntenyParameters params) {
        // Any number that fails to parse in the branches below is rethrown as an
        // IllegalArgumentException naming the flag.
        try {
            // Each branch reads the value at index+1 but does not move the index. The caller
            // advances past it, using needsValue to decide.
            if (arg.equals("-k") && index + 1 < args.length) {
                params.setMatchScore(Integer.parseInt(args[index + 1]));
                return true;
            } else if (arg.equals("-g") && index + 1 < args.length) {
                params.setGapPenalty(Integer.parseInt(args[index + 1]));
                return true;
            } else if (arg.equals("-s") && index + 1 < args.length) {
                params.setMatchSize(Integer.parseInt(args[index + 1]));
                return true;
            } else if (arg.equals("-e") && index + 1 < args.length) {
                // Only the e-value is parsed as a double, so "1e-05" is accepted here. The other
                // options are integers, so a value like "5.0" fails for them.
                params.setEValue(Double.parseDouble(args[index + 1]));
                return true;
            } else if (arg.equals("-m") && index + 1 < args.length) {
                params.setMaxGaps(Integer.parseInt(args[index + 1]));
                return true;
            } else if (arg.equals("-b") && index + 1 < args.length) {
                params.setInSynteny(Integer.parseInt(args[index + 1]));
                return true;
            } else if (arg.equals("-n") && index + 1 < args.length) {
                params.setNProximal(Integer.parseInt(args[index + 1]));
                return true;
            }
        } catch (NumberFormatException e) {
            // The catch is reachable only after a branch's bounds check passed, so index+1 is
            // valid. For example, "-s abc" gives "Invalid parameter value for -s: abc".
            throw new IllegalArgumentException("Invalid parameter value for " + arg + ": " + args[index + 1]);
        }
        // The method returns false both for tokens that are not parameter flags and for a
        // parameter flag that is the last token, with no value after it.
        return false;
    }
    
    /**
     * Check if argument requires a value
     */
    private static boolean needsValue(String arg) {
        // File flags are listed here too, but every call in this class comes after
        // parseParameterArg returned true. Only the seven numeric flags decide the outcome in
        // practice.
        return arg.equals("-k") || arg.equals("-g") || arg.equals("-s") || 
               arg.equals("-e") || arg.equals("-m") || arg.equals("-b") || 
               arg.equals("-n") || arg.equals("--gff") || arg.equals("--blast") ||
               arg.equals("--homology") || arg.equals("--similarity") ||
               arg.equals("--output") || arg.equals("--html-dir") || arg.equals("--gene-type");
    }
    
    /**
     * Print help for LantaRen
     */
    public static void printLantaRenHelp() {
        // All lines are fixed literals written to standard output. The defaults shown are text and
        // are not read from SyntenyParameters.
        System.out.println("LantaRen - Java Implementation");
        System.out.println();
        System.out.println("LEGACY USAGE (prefix-based):");
        System.out.println("  java -cp . org.lantaren.LantaRen prefix_fn [options]");
        System.out.println();
        System.out.println("NEW FLEXIBLE USAGE:");
        System.out.println("  java -cp . org.lantaren.LantaRen --gff file.gff --blast file.blast --output result.collinearity [options]");
        System.out.println();
        System.out.println("Input Options (flexible format):");
        System.out.println("  --gff FILE           Gene position file (GFF format)");
        System.out.println("  --blast FILE         BLAST results file (m8 format)");
        System.out.println("  --homology FILE      Homology file (gene pairs)");
        System.out.println("  --similarity FILE    Similarity file (auto-detected format)");
        System.out.println();
        System.out.println("Output Options (flexible format):");
        System.out.println("  --output FILE        Collinearity output file");
        System.out.println("  --html-dir DIR       HTML visualization directory");
        System.out.println();
        System.out.println("Analysis Options:");
        System.out.println("  -k MATCH_SCORE       final score=MATCH_SCORE+NUM_GAPS*GAP_PENALTY (default: 50)");
        System.out.println("  -g GAP_PENALTY       gap penalty (default: -1)");
        System.out.println("  -s MATCH_SIZE        number of genes required to call synteny (default: 5)");
        System.out.println("  -e E_VALUE           alignment significance (default: 1e-05)");
        System.out.println("  -m MAX_GAPS          maximum gaps allowed (default: 20)");
        System.out.println("  -a, --pairwise-only  only builds the pairwise blocks (.collinearity file)");
        System.out.println("  -b PATTERN           0:intra- and inter-species (default); 1:intra-species; 2:inter-species");
        System.out.println("  -h, --help           print this help");
        System.out.println();
        System.out.println("Examples:");
        System.out.println("  # Legacy format");
        System.out.println("  java -cp . org.lantaren.LantaRen data/example -s 5 -e 1e-05");
        System.out.println();
        System.out.println("  # Flexible format");
        System.out.println("  java -cp . org.lantaren.LantaRen --gff genes.gff --blast similarity.blast --output results.collinearity");
    }
    
    /**
     * Print help for Classifier
     */
    public static void printClassifierHelp() {
        // This prints the same kind of fixed text for the classifier, including the numeric codes
        // that label each gene type in the output.
        System.out.println("Duplicate Gene Classifier - Java Implementation");
        System.out.println();
        System.out.println("LEGACY USAGE (prefix-based):");
        System.out.println("  java -cp . org.lantaren.classifier.DuplicateGeneClassifier prefix_fn [options]");
        System.out.println();
        System.out.println("NEW FLEXIBLE USAGE:");
        System.out.println("  java -cp . org.lantaren.classifier.DuplicateGeneClassifier --gff file.gff --blast file.blast --gene-type result.gene_type [options]");
        System.out.println();
        System.out.println("Input Options (flexible format):");
        System.out.println("  --gff FILE           Gene position file (GFF format)");
        System.out.println("  --blast FILE         BLAST results file (m8 format)");
        System.out.println("  --homology FILE      Homology file (gene pairs)");
        System.out.println("  --similarity FILE    Similarity file (auto-detected format)");
        System.out.println();
        System.out.println("Output Options (flexible format):");
        System.out.println("  --gene-type FILE     Gene type classification output file");
        System.out.println();
        System.out.println("Analysis Options:");
        System.out.println("  -k MATCH_SCORE       final score=MATCH_SCORE+NUM_GAPS*GAP_PENALTY (default: 50)");
        System.out.println("  -g GAP_PENALTY       gap penalty (default: -1)");
        System.out.println("  -s MATCH_SIZE        number of genes required to call synteny (default: 5)");
        System.out.println("  -e E_VALUE           alignment significance (default: 1e-05)");
        System.out.println("  -m MAX_GAPS          maximum gaps allowed (default: 20)");
        System.out.println("  -n N_PROXIMAL        maximum distance (# of genes) to call proximal (default: 10)");
        System.out.println("  -h, --help           print this help");
        System.out.println();
        System.out.println("Output:");
        System.out.println("  0 = singleton, 1 = dispersed, 2 = proximal, 3 = tandem, 4 = segmental");
        System.out.println();
        System.out.println("Examples:");
        System.out.println("  # Legacy format");
        System.out.println("  java -cp . org.lantaren.classifier.DuplicateGeneClassifier data/example");
        System.out.println();
        System.out.println("  # Flexible format");
        System.out.println("  java -cp . org.lantaren.classifier.DuplicateGeneClassifier --gff genes.gff --blast similarity.blast --gene-type gene_types.txt");
    }
}
