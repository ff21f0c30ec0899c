/*
 * Runs a command-line front end for thermal calculations on oligonucleotide sequences. main picks
 * a handler from the first argument. Each handler reads its positional sequences, then passes the
 * remaining arguments to parseOptions, calls ThermalAlignmentAPI and prints the results. Some
 * handlers use the defaults-only static calls; dimer, selfdimer and hairpin switch to the builder
 * when any condition option differs from its default. The validate command and every error path
 * end with System.exit(1), so shell scripts can test the exit status.
 */
package org.qualetec.cli;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.qualetec.algorithms.thal.ThermalAlignmentAPI;
import org.qualetec.algorithms.thal.ThermalResults;

/**
 * Command-line interface for Thermal Alignment module.
 * 
 * <p>Supports calculating thermal properties of oligonucleotide sequences
 * including primer dimers, hairpins, and end stability.</p>
 */
public class ThermalAlignmentCLI {
    
    /**
     * The version command and printUsage both print this string.
     */
    private static final String VERSION = "1.0.0";
    
    /**
     * Handlers exit the JVM themselves on a usage error, so a return from the switch means the
     * command finished. An empty argument list exits with status 1 before args[0] is read.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            printUsage();
            System.exit(1);
        }
        
        // Lowercasing makes command names case-insensitive, so "DIMER" and "Hairpin" work. Option
        // flags later in the list stay case-sensitive.
        String command = args[0].toLowerCase();
        
        try {
            switch (command) {
                case "dimer":
                    runDimerCommand(args);
                    break;
                case "selfdimer":
                    runSelfDimerCommand(args);
                    break;
                case "hairpin":
                    runHairpinCommand(args);
                    break;
                case "3prime":
                case "end":
                    run3PrimeCommand(args);
                    break;
                case "batch":
                    runBatchCommand(args);
                    break;
                case "validate":
                    runValidateCommand(args);
                    break;
                case "version":
                case "-v":
                case "--version":
                    System.out.println("Thermal Alignment CLI v" + VERSION);
                    break;
                case "help":
                case "-h":
                case "--help":
                    printUsage();
                    break;
                default:
                    System.err.println("Unknown command: " + command);
                    printUsage();
                    System.exit(1);
            }
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            if (System.getProperty("debug") != null) {
                e.printStackTrace();
            }
            System.exit(1);
        }
    }
    
    /**
     * Calculate primer dimer between two sequences
     */
    private static void runDimerCommand(String[] args) {
        if (args.length < 3) {
            System.err.println("Usage: thal dimer <seq1> <seq2> [options]");
            System.exit(1);
        }
        
        String seq1 = args[1];
        String seq2 = args[2];
        
        // Parse options
        CLIOptions options = parseOptions(args, 3);
        
        // Calculate
        ThermalResults result;
        // Only the five condition fields decide between the builder and the static call.
        // Threshold, json and verbose never force the builder path.
        if (options.hasCustomParams()) {
            result = ThermalAlignmentAPI.builder()
                .saltConcentration(options.salt)
                .magnesiumConcentration(options.magnesium)
                .dntpConcentration(options.dntp)
                .primerConcentration(options.primerConc)
                .temperature(options.temperature)
                .calculateDimer(seq1, seq2);
        } else {
            result = ThermalAlignmentAPI.calculateDimer(seq1, seq2);
        }
        
        printResult("Primer Dimer", seq1, seq2, result, options);
    }
    
    /**
     * Calculate self-dimer for a single sequence
     */
    private static void runSelfDimerCommand(String[] args) {
        if (args.length < 2) {
            System.err.println("Usage: thal selfdimer <sequence> [options]");
            System.exit(1);
        }
        
        String seq = args[1];
        CLIOptions options = parseOptions(args, 2);
        
        ThermalResults result;
        // With custom conditions the builder's dimer calculation runs with the sequence paired
        // with itself. Without them the static calculateSelfDimer is used. Passing null as seq2 to
        // printResult drops the second sequence line from the output.
        if (options.hasCustomParams()) {
            result = ThermalAlignmentAPI.builder()
                .saltConcentration(options.salt)
                .magnesiumConcentration(options.magnesium)
                .dntpConcentration(options.dntp)
                .primerConcentration(options.primerConc)
                .temperature(options.temperature)
                .calculateDimer(seq, seq);
        } else {
            result = ThermalAlignmentAPI.calculateSelfDimer(seq);
        }
        
        printResult("Self-Dimer", seq, null, result, options);
    }
    
    /**
     * Calculate hairpin for a sequence
     */
    private static void runHairpinCommand(String[] args) {
        if (args.length < 2) {
            System.err.println("Usage: thal hairpin <sequence> [options]");
            System.exit(1);
        }
        
        String seq = args[1];
        CLIOptions options = parseOptions(args, 2);
        
        ThermalResults result;
        if (options.hasCustomParams()) {
            result = ThermalAlignmentAPI.builder()
                .saltConcentration(options.salt)
                .magnesiumConcentration(options.magnesium)
                .dntpConcentration(options.dntp)
                .primerConcentration(options.primerConc)
                .temperature(options.temperature)
                .calculateHairpin(seq);
        } else {
            result = ThermalAlignmentAPI.calculateHairpin(seq);
        }
        
        printResult("Hairpin", seq, null, result, options);
    }
    
    /**
     * Calculate 3' end stability
     */
    private static void run3PrimeCommand(String[] args) {
        if (args.length < 3) {
            System.err.println("Usage: thal 3prime <seq1> <seq2> [options]");
            System.exit(1);
        }
        
        String seq1 = args[1];
        String seq2 = args[2];
        CLIOptions options = parseOptions(args, 3);
        
        ThermalResults result = ThermalAlignmentAPI.calculate3PrimeEnd(seq1, seq2);
        printResult("3' End Stability", seq1, seq2, result, options);
    }
    
    /**
     * Batch process multiple primer pairs from file
     */
    private static void runBatchCommand(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: thal batch <input_file> [options]");
            System.exit(1);
        }
        
        String filename = args[1];
        CLIOptions options = parseOptions(args, 2);
        
        // Read primer pairs from file
        List<PrimerPair> pairs = readPrimersFromFile(filename);
        
        System.out.println("=== Batch Thermal Alignment Analysis ===");
        System.out.println("Input file: " + filename);
        System.out.println("Total pairs: " + pairs.size());
        System.out.println();
        
        int problematicCount = 0;
        
        for (int i = 0; i < pairs.size(); i++) {
            PrimerPair pair = pairs.get(i);
            // A line with no third column leaves name null, so only "Pair N: " is printed.
            System.out.printf("Pair %d: %s\n", i + 1, pair.name != null ? pair.name : "");
            System.out.println("  Seq1: " + pair.seq1);
            if (pair.seq2 != null) {
                System.out.println("  Seq2: " + pair.seq2);
            }
            
            ThermalResults result;
            // A line with two sequences is scored as a dimer. A single-sequence line has seq2 null
            // and is scored as a hairpin instead.
            if (pair.seq2 != null) {
                result = ThermalAlignmentAPI.calculateDimer(pair.seq1, pair.seq2);
            } else {
                result = ThermalAlignmentAPI.calculateHairpin(pair.seq1);
            }
            
            System.out.println("  " + ThermalAlignmentAPI.formatResult(result));
            
            // The comparison is strict and runs whatever the result status is. With the default
            // threshold of 47.0, a temp of exactly 47.0 counts as OK and 47.01 as problematic.
            if (result.temp > options.threshold) {
                System.out.println("  ⚠️  WARNING: Exceeds threshold");
                problematicCount++;
            } else {
                System.out.println("  ✅ OK");
            }
            
            System.out.println();
        }
        
        System.out.println("=== Summary ===");
        System.out.println("Total analyzed: " + pairs.size());
        System.out.println("Problematic: " + problematicCount);
        // Every pair is counted as either problematic or OK, so the OK count is the total minus
        // the problematic count.
        System.out.println("OK: " + (pairs.size() - problematicCount));
    }
    
    /**
     * Validate a complete primer pair
     */
    private static void runValidateCommand(String[] args) {
        if (args.length < 3) {
            System.err.println("Usage: thal validate <forward_primer> <reverse_primer> [options]");
            System.exit(1);
        }
        
        String fwd = args[1];
        String rev = args[2];
        CLIOptions options = parseOptions(args, 3);
        
        System.out.println("=== Complete Primer Pair Validation ===");
        System.out.println("Forward: " + fwd);
        System.out.println("Reverse: " + rev);
        System.out.println("Threshold: " + options.threshold + "°C");
        System.out.println();
        
        // This flag is OR'ed across all checks, so a single failing check is enough to give the
        // non-zero exit status.
        boolean hasProblems = false;
        
        // Check 1: Forward self-dimer
        System.out.println("1. Forward self-dimer:");
        ThermalResults fwdSelf = ThermalAlignmentAPI.calculateSelfDimer(fwd);
        System.out.println("   " + ThermalAlignmentAPI.formatResult(fwdSelf));
        if (fwdSelf.temp > options.threshold) {
            System.out.println("   ⚠️  PROBLEM");
            hasProblems = true;
        } else {
            System.out.println("   ✅ OK");
        }
        
        // Check 2: Reverse self-dimer
        System.out.println("\n2. Reverse self-dimer:");
        ThermalResults revSelf = ThermalAlignmentAPI.calculateSelfDimer(rev);
        System.out.println("   " + ThermalAlignmentAPI.formatResult(revSelf));
        if (revSelf.temp > options.threshold) {
            System.out.println("   ⚠️  PROBLEM");
            hasProblems = true;
        } else {
            System.out.println("   ✅ OK");
        }
        
        // Check 3: Primer pair dimer
        System.out.println("\n3. Primer pair dimer:");
        ThermalResults pairDimer = ThermalAlignmentAPI.calculateDimer(fwd, rev);
        System.out.println("   " + ThermalAlignmentAPI.formatResult(pairDimer));
        if (pairDimer.temp > options.threshold) {
            System.out.println("   ⚠️  PROBLEM");
            hasProblems = true;
        } else {
            System.out.println("   ✅ OK");
        }
        
        // Check 4: Forward hairpin
        System.out.println("\n4. Forward hairpin:");
        ThermalResults fwdHairpin = ThermalAlignmentAPI.calculateHairpin(fwd);
        System.out.println("   " + ThermalAlignmentAPI.formatResult(fwdHairpin));
        if (fwdHairpin.temp > options.threshold) {
            System.out.println("   ⚠️  PROBLEM");
            hasProblems = true;
        } else {
            System.out.println("   ✅ OK");
        }
        
        // Check 5: Reverse hairpin
        System.out.println("\n5. Reverse hairpin:");
        ThermalResults revHairpin = ThermalAlignmentAPI.calculateHairpin(rev);
        System.out.println("   " + ThermalAlignmentAPI.formatResult(revHairpin));
        if (revHairpin.temp > options.threshold) {
            System.out.println("   ⚠️  PROBLEM");
            hasProblems = true;
        } else {
            System.out.println("   ✅ OK");
        }
        
        // Summary
        System.out.println("\n=== Overall Assessment ===");
        if (hasProblems) {
            System.out.println("❌ This primer pair has potential problems");
            System.out.println("   Consider redesigning one or both primers");
            // An exit status of 1 lets scripts reject the pair. The good branch returns normally,
            // which gives status 0.
            System.exit(1);
        } else {
            System.out.println("✅ This primer pair looks good!");
            System.out.println("   No significant secondary structure problems detected");
        }
    }
    
    /**
     * Parse command-line options
     */
    private static CLIOptions parseOptions(String[] args, int startIndex) {
        CLIOptions options = new CLIOptions();
        
        for (int i = startIndex; i < args.length; i++) {
            String arg = args[i];
            
            if (arg.equals("--salt") && i + 1 < args.length) {
                // A value such as "abc" makes Double.parseDouble throw NumberFormatException,
                // which main reports as an error with exit status 1.
                options.salt = Double.parseDouble(args[++i]);
            } else if (arg.equals("--mg") && i + 1 < args.length) {
                options.magnesium = Double.parseDouble(args[++i]);
            } else if (arg.equals("--dntp") && i + 1 < args.length) {
                options.dntp = Double.parseDouble(args[++i]);
            } else if (arg.equals("--conc") && i + 1 < args.length) {
                options.primerConc = Double.parseDouble(args[++i]);
            } else if (arg.equals("--temp") && i + 1 < args.length) {
                options.temperature = Double.parseDouble(args[++i]);
            } else if (arg.equals("--threshold") && i + 1 < args.length) {
                options.threshold = Double.parseDouble(args[++i]);
            } else if (arg.equals("--json")) {
                options.jsonOutput = true;
            } else if (arg.equals("--verbose") || arg.equals("-v")) {
                options.verbose = true;
            }
        }
        
        return options;
    }
    
    /**
     * Print analysis result
     */
    private static void printResult(String type, String seq1, String seq2, 
                                   ThermalResults result, CLIOptions options) {
        // JSON output ignores verbose and threshold and prints the raw numbers only.
        if (options.jsonOutput) {
            printJsonResult(type, seq1, seq2, result);
        } else {
            printTextResult(type, seq1, seq2, result, options);
        }
    }
    
    private static void printTextResult(String type, String seq1, String seq2,
                                       ThermalResults result, CLIOptions options) {
        System.out.println("=== " + type + " Analysis ===");
        System.out.println("Sequence 1: " + seq1);
        if (seq2 != null) {
            System.out.println("Sequence 2: " + seq2);
        }
        System.out.println();
        
        // Prints the parsed option values, which may differ from the defaults used by commands
        // that call the static API.
        if (options.verbose) {
            System.out.println("Conditions:");
            System.out.printf("  Salt (Na+): %.1f mM\n", options.salt);
            System.out.printf("  Mg2+: %.1f mM\n", options.magnesium);
            System.out.printf("  dNTP: %.1f mM\n", options.dntp);
            System.out.printf("  Primer concentration: %.1f nM\n", options.primerConc);
            System.out.printf("  Temperature: %.1f°C\n", options.temperature);
            System.out.println();
        }
        
        System.out.println("Results:");
        // Energy and Tm figures and the threshold verdict appear only for a successful result.
        // Otherwise the code separates the no-structure case from an error and prints result.msg
        // for the error.
        if (result.isSuccess()) {
            System.out.printf("  Tm: %.2f°C\n", result.temp);
            System.out.printf("  ΔG: %.0f cal/mol\n", result.dg);
            System.out.printf("  ΔH: %.0f cal/mol\n", result.dh);
            System.out.printf("  ΔS: %.2f cal/(K·mol)\n", result.ds);
            System.out.println();
            
            if (result.temp > options.threshold) {
                System.out.println("⚠️  WARNING: Tm exceeds threshold (" + options.threshold + "°C)");
            } else {
                System.out.println("✅ OK: Tm is below threshold (" + options.threshold + "°C)");
            }
        } else if (result.isNoStructure()) {
            System.out.println("  No significant structure found");
        } else {
            System.out.println("  Error: " + result.msg);
        }
    }
    
    /**
     * The result fields are printed whatever the result status is. Because the seq1 line always
     * ends in a comma and ds comes last without one, the object shape holds whether or not seq2 is
     * present. Doubles are concatenated with Double.toString, so a whole value such as 47 prints
     * as 47.0.
     */
    private static void printJsonResult(String type, String seq1, String seq2,
                                       ThermalResults result) {
        System.out.println("{");
        System.out.println("  \"type\": \"" + type + "\",");
        System.out.println("  \"seq1\": \"" + seq1 + "\",");
        if (seq2 != null) {
            System.out.println("  \"seq2\": \"" + seq2 + "\",");
        }
        System.out.println("  \"tm\": " + result.temp + ",");
        System.out.println("  \"dg\": " + result.dg + ",");
        System.out.println("  \"dh\": " + result.dh + ",");
        System.out.println("  \"ds\": " + result.ds);
        System.out.println("}");
    }
    
    /**
     * Read primer pairs from file
     * Format: one pair per line, tab or space separated
     */
    private static List<PrimerPair> readPrimersFromFile(String filename) throws IOException {
        List<PrimerPair> pairs = new ArrayList<>();
        
        // Try-with-resources closes the reader even when reading fails. A missing file throws
        // IOException, which reaches main. FileReader decodes with the platform default charset.
        try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                
                String[] parts = line.split("\\s+");
                if (parts.length >= 2) {
                    PrimerPair pair = new PrimerPair();
                    pair.seq1 = parts[0];
                    pair.seq2 = parts[1];
                    if (parts.length > 2) {
                        pair.name = parts[2];
                    }
                    pairs.add(pair);
                } else if (parts.length == 1) {
                    PrimerPair pair = new PrimerPair();
                    pair.seq1 = parts[0];
                    pairs.add(pair);
                }
            }
        }
        
        return pairs;
    }
    
    /**
     * Print usage information
     */
    private static void printUsage() {
        System.out.println("Thermal Alignment CLI v" + VERSION);
        System.out.println();
        System.out.println("Usage: thal <command> [arguments] [options]");
        System.out.println();
        System.out.println("Commands:");
        System.out.println("  dimer <seq1> <seq2>     Calculate primer dimer");
        System.out.println("  selfdimer <seq>         Calculate self-dimer");
        System.out.println("  hairpin <seq>           Calculate hairpin structure");
        System.out.println("  3prime <seq1> <seq2>    Calculate 3' end stability");
        System.out.println("  validate <fwd> <rev>    Complete primer pair validation");
        System.out.println("  batch < file>            Batch process from file");
        System.out.println("  version                 Show version");
        System.out.println("  help                    Show this help");
        System.out.println();
        System.out.println("Options:");
        System.out.println("  --salt <mM>             Monovalent cation concentration (default: 50)");
        System.out.println("  --mg <mM>               Mg2+ concentration (default: 0)");
        System.out.println("  --dntp <mM>             dNTP concentration (default: 0)");
        System.out.println("  --conc <nM>             Primer concentration (default: 50)");
        System.out.println("  --temp <°C>             Temperature (default: 37)");
        System.out.println("  --threshold <°C>        Tm threshold for warnings (default: 47)");
        System.out.println("  --json                  Output in JSON format");
        System.out.println("  --verbose, -v           Verbose output");
        System.out.println();
        System.out.println("Examples:");
        System.out.println("  thal dimer GCATGCAT ATGCATGC");
        System.out.println("  thal hairpin GCGCTTTTGCGC --salt 100");
        System.out.println("  thal validate AGCTGATCGATCG CGATCGATCAGCT");
        System.out.println("  thal batch primers.txt --threshold 50");
    }
    
    /**
     * Command-line options
     */
    private static class CLIOptions {
        double salt = 50.0;
        double magnesium = 0.0;
        double dntp = 0.0;
        double primerConc = 50.0;
        double temperature = 37.0;
        double threshold = 47.0;
        boolean jsonOutput = false;
        boolean verbose = false;
        
        /**
         * Uses exact double comparison, so "--salt 50" counts as default while "--salt 50.0001"
         * selects the builder path. A command-line value equal to its default therefore never
         * reaches the builder.
         */
        boolean hasCustomParams() {
            return salt != 50.0 || magnesium != 0.0 || dntp != 0.0 ||
                   primerConc != 50.0 || temperature != 37.0;
        }
    }
    
    /**
     * Primer pair holder
     */
    private static class PrimerPair {
        String seq1;
        String seq2;
        String name;
    }
}
