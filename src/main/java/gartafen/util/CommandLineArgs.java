/*
 * Turns the converter's command-line arguments into a settings object holding the input and output
 * paths, window size, normalization method and the verbose and help flags. Callers run parse, then
 * validate, then read the getters. parse rejects malformed options at once, while validate checks
 * that both paths are present unless help was requested. printUsage only prints the help text.
 */
package gartafen.util;

import gartafen.core.CoverageCalculator;

/**
 * Command line argument parser for BAM to WIG converter
 */
public class CommandLineArgs {
    /**
     * Set by -i/--input or by the first positional argument; a later setting replaces an earlier
     * one.
     */
    private String inputBam;
    private String outputBigWig;
    /**
     * These defaults hold when an option is absent: window 1, RAW_COUNT, and verbose and help off.
     */
    private int windowSize = 1;
    private CoverageCalculator.NormalizationMethod normMethod = CoverageCalculator.NormalizationMethod.RAW_COUNT;
    private boolean verbose = false;
    private boolean help = false;
    
    /**
     * Parse command line arguments
     * @param args command line arguments
     * @return parsed CommandLineArgs
     */
    public static CommandLineArgs parse(String[] args) {
        CommandLineArgs cla = new CommandLineArgs();
        
        // Options that take a value read it with args[++i], so the loop skips that value. The
        // bound check before each read turns an option given last, with no value, into an
        // IllegalArgumentException.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            
            switch (arg) {
                case "-i":
                case "--input":
                    if (i + 1 < args.length) {
                        cla.inputBam = args[++i];
                    } else {
                        throw new IllegalArgumentException("Input BAM file path required after " + arg);
                    }
                    break;
                    
                case "-o":
                case "--output":
                    if (i + 1 < args.length) {
                        cla.outputBigWig = args[++i];
                    } else {
                        throw new IllegalArgumentException("Output BigWig file path required after " + arg);
                    }
                    break;
                    
                case "-w":
                case "--window":
                    if (i + 1 < args.length) {
                        try {
                            // "-w 0" fails the positive check, and its IllegalArgumentException
                            // passes the NumberFormatException catch untouched. "-w abc" reports
                            // "Invalid window size: abc", because i already points at the value.
                            cla.windowSize = Integer.parseInt(args[++i]);
                            if (cla.windowSize <= 0) {
                                throw new IllegalArgumentException("Window size must be positive");
                            }
                        } catch (NumberFormatException e) {
                            throw new IllegalArgumentException("Invalid window size: " + args[i]);
                        }
                    } else {
                        throw new IllegalArgumentException("Window size required after " + arg);
                    }
                    break;
                    
                case "-n":
                case "--normalize":
                    if (i + 1 < args.length) {
                        // Upper-casing lets "rpkm" or "Cpm" match the constant names. valueOf
                        // rejects any other string with an IllegalArgumentException, which is
                        // rethrown with a message listing the accepted names.
                        String methodStr = args[++i].toUpperCase();
                        try {
                            cla.normMethod = CoverageCalculator.NormalizationMethod.valueOf(methodStr);
                        } catch (IllegalArgumentException e) {
                            throw new IllegalArgumentException("Invalid normalization method: " + args[i] + 
                                ". Valid options: RAW_COUNT, RPKM, CPM");
                        }
                    } else {
                        throw new IllegalArgumentException("Normalization method required after " + arg);
                    }
                    break;
                    
                case "-v":
                case "--verbose":
                    cla.verbose = true;
                    break;
                    
                case "-h":
                case "--help":
                    cla.help = true;
                    break;
                    
                default:
                    // An unknown token starting with a dash, including a lone "-", is an error
                    // rather than a path. Other tokens fill whichever of input and output is still
                    // empty, in that order: "-i a.bam b.wig" makes b.wig the output, and a third
                    // path throws.
                    if (arg.startsWith("-")) {
                        throw new IllegalArgumentException("Unknown option: " + arg);
                    } else {
                        // Assume positional arguments: input then output
                        if (cla.inputBam == null) {
                            cla.inputBam = arg;
                        } else if (cla.outputBigWig == null) {
                            cla.outputBigWig = arg;
                        } else {
                            throw new IllegalArgumentException("Unexpected argument: " + arg);
                        }
                    }
                    break;
            }
        }
        
        return cla;
    }
    
    /**
     * Validate command line arguments
     * @throws IllegalArgumentException if arguments are invalid
     */
    public void validate() {
        // With help set, missing paths are allowed, so asking for usage needs no other arguments.
        if (help) {
            return;
        }
        
        // Blank or whitespace-only paths count as missing.
        if (inputBam == null || inputBam.trim().isEmpty()) {
            throw new IllegalArgumentException("Input BAM file is required");
        }
        
        if (outputBigWig == null || outputBigWig.trim().isEmpty()) {
            throw new IllegalArgumentException("Output BigWig file is required");
        }
        
        // The extension check ignores case and only warns; the output path's extension is not
        // checked.
        if (!inputBam.toLowerCase().endsWith(".bam")) {
            System.err.println("Warning: Input file does not have .bam extension");
        }
    }
    
    /**
     * Print usage information
     */
    public static void printUsage() {
        System.out.println("BAM to WIG Converter");
        System.out.println("Usage: java -jar GartaFen.jar [options] <input.bam> <output.wig>");
        System.out.println();
        System.out.println("Required arguments:");
        System.out.println("  <input.bam>     Input BAM file");
        System.out.println("  <output.wig>    Output WIG file");
        System.out.println();
        System.out.println("Options:");
        System.out.println("  -i, --input FILE    Input BAM file");
        System.out.println("  -o, --output FILE   Output WIG file");
        System.out.println("  -w, --window SIZE   Window size for binning (default: 1)");
        System.out.println("  -n, --normalize METHOD  Normalization method:");
        System.out.println("                      RAW_COUNT (default), RPKM, CPM");
        System.out.println("  -v, --verbose       Verbose output");
        System.out.println("  -h, --help          Show this help message");
        System.out.println();
        System.out.println("Features:");
        System.out.println("  - 1bp default resolution for precise coverage");
        System.out.println("  - CIGAR-aware splice junction handling");
        System.out.println("  - IGV compatible WIG format output");
        System.out.println();
        System.out.println("Examples:");
        System.out.println("  java -jar GartaFen.jar input.bam output.wig");
        System.out.println("  java -jar GartaFen.jar -w 100 -n RPKM input.bam output.wig");
    }
    
    // Getters
    public String getInputBam() {
        return inputBam;
    }
    
    public String getOutputBigWig() {
        return outputBigWig;
    }
    
    public int getWindowSize() {
        return windowSize;
    }
    
    public CoverageCalculator.NormalizationMethod getNormalizationMethod() {
        return normMethod;
    }
    
    public boolean isVerbose() {
        return verbose;
    }
    
    public boolean isHelp() {
        return help;
    }
}
