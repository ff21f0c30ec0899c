/*
 * Command-line entry point that turns a BAM alignment file into a windowed coverage track. main
 * parses and validates the arguments. convert then opens a BamProcessor, builds a GenomeReference
 * from its header, optionally counts mapped reads for scaling, computes one CoverageData per
 * header sequence, and hands the whole list to a writer chosen by the output extension. The
 * processor must be initialized before any header or read query, and a finally block closes it
 * once it has been constructed.
 */
package gartafen;

import gartafen.core.BamProcessor;
import gartafen.core.CoverageCalculator;
import gartafen.core.SimpleBigWigWriter;
import gartafen.core.WigWriter;
import gartafen.util.CommandLineArgs;
import gartafen.util.GenomeReference;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.util.CloseableIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Main BAM to BigWig converter application
 */
public class GartaFenConverter {
    /**
     * Argument errors, including a missing input file reported by the BamProcessor constructor,
     * print the message followed by usage. Any other failure prints only its message. Both paths
     * exit with status 1.
     */
    public static void main(String[] args) {
        try {
            // Parse command line arguments
            CommandLineArgs cmdArgs = CommandLineArgs.parse(args);
            
            // Show help and exit
            if (cmdArgs.isHelp()) {
                CommandLineArgs.printUsage();
                // Returning here skips validate, so help is shown even when the other arguments
                // would fail validation.
                return;
            }
            
            // Validate arguments
            cmdArgs.validate();
            
            // Create converter and run
            GartaFenConverter converter = new GartaFenConverter();
            converter.convert(cmdArgs);
            
        } catch (IllegalArgumentException e) {
            System.err.println("Error: " + e.getMessage());
            System.err.println();
            CommandLineArgs.printUsage();
            System.exit(1);
        } catch (Exception e) {
            System.err.println("Conversion failed: " + e.getMessage());
            // cmdArgs is scoped to the try block, so verbosity is read from the raw arguments, and
            // only a first argument of -v or --verbose enables the stack trace.
            if (args.length > 0 && (args[0].equals("-v") || args[0].equals("--verbose"))) {
                e.printStackTrace();
            }
            System.exit(1);
        }
    }

    /**
     * Perform the BAM to BigWig conversion
     * @param args validated command line arguments
     * @throws IOException if file operations fail
     */
    public void convert(CommandLineArgs args) throws IOException {
        if (args.isVerbose()) {
            System.out.println("BAM to BigWig Converter");
            System.out.println("Input: " + args.getInputBam());
            System.out.println("Output: " + args.getOutputBigWig());
            System.out.println("Window size: " + args.getWindowSize());
            System.out.println("Normalization: " + args.getNormalizationMethod());
            System.out.println();
        }

        // Step 1: Initialize BAM processor
        if (args.isVerbose()) System.out.println("Step 1: Reading BAM file header...");
        
        BamProcessor processor = new BamProcessor(args.getInputBam());
        try {
        // Opens the reader and loads the header; this must run before getSequences or
        // queryChromosome, which depend on it.
        processor.initialize();
        
        // Get genome reference information
        GenomeReference genomeRef = new GenomeReference(processor.getSequences());
        
        if (args.isVerbose()) {
            genomeRef.printSummary();
            System.out.println();
        }

        // Step 2: Count reads for normalization (if needed)
        long totalReads = 1; // Default value for raw count normalization
        // For RAW_COUNT the calculator returns the windowed values unscaled, so the placeholder 1
        // is never applied. Otherwise the count takes an extra full pass over every record,
        // counting each one not flagged unmapped. Example with CPM: 20,000,000 reads give a factor
        // of 1,000,000 / 20,000,000 = 0.05, so a window mean of 40 becomes 2.0.
        if (args.getNormalizationMethod() != CoverageCalculator.NormalizationMethod.RAW_COUNT) {
            if (args.isVerbose()) System.out.println("Step 2: Counting aligned reads for normalization...");
            totalReads = processor.getAlignedReadCount();
            if (args.isVerbose()) {
                System.out.printf("  Total aligned reads: %,d%n%n", totalReads);
            }
        } else {
            if (args.isVerbose()) {
                System.out.println("Step 2: Skipping read counting (using raw counts)");
                System.out.println();
            }
        }

        // Step 3: Calculate coverage for each chromosome
        if (args.isVerbose()) System.out.println("Step 3: Processing chromosomes...");
        
        CoverageCalculator coverageCalc = new CoverageCalculator(
            args.getNormalizationMethod(), 
            args.getWindowSize(), 
            totalReads
        );
        
        // Coverage for every chromosome stays in memory until writing, because both writers take
        // the complete list. Each entry holds one double per window, or one per base when the
        // window is 1 or less.
        List<CoverageCalculator.CoverageData> allCoverageData = new ArrayList<>();

        // Chromosomes are processed and written in header order. Without an index, queryChromosome
        // filters a fresh scan of the whole file for each chromosome. calculateCoverage closes the
        // iterator it is given.
        for (SAMSequenceRecord sequence : genomeRef.getSequences()) {
            String chromosome = sequence.getSequenceName();
            int chromosomeLength = sequence.getSequenceLength();
            
            if (args.isVerbose()) {
                System.out.printf("  Processing %s (%,d bp)...", chromosome, chromosomeLength);
            }

            // Get reads for this chromosome
            CloseableIterator<SAMRecord> reads = processor.queryChromosome(chromosome);
            
            // Calculate coverage
            CoverageCalculator.CoverageData coverageData = coverageCalc.calculateCoverage(
                reads, chromosome, chromosomeLength);
            
            allCoverageData.add(coverageData);

            if (args.isVerbose()) {
                System.out.printf(" Done. Max coverage: %.2f, Mean: %.2f%n", 
                    coverageData.getMaxValue(), coverageData.getMeanValue());
            }
        }
        
        if (args.isVerbose()) {
            System.out.println();
        }

        // Step 4: Write output file
        if (args.isVerbose()) System.out.println("Step 4: Writing output file...");

        String outputPath = args.getOutputBigWig();
        
        // Determine file format and create appropriate writer
        if (outputPath.toLowerCase().endsWith(".bw") || 
            outputPath.toLowerCase().endsWith(".bigwig") ||
            outputPath.toLowerCase().endsWith(".wig.gz")) {
            // Extension matching is case-insensitive, and all three extensions lead to
            // gzip-compressed WIG text rather than a binary file.
            SimpleBigWigWriter bigWigWriter = new SimpleBigWigWriter(outputPath);
            bigWigWriter.writeBigWig(allCoverageData, genomeRef.getSequences());
            
            // Get actual output file path (might be .wig.gz)
            String actualOutputPath = outputPath.replaceAll("\\.(bw|bigwig)$", ".wig.gz");
            
            if (args.isVerbose()) {
                System.out.println("Compressed WIG file created: " + actualOutputPath);
                System.out.println("File is much smaller and compatible with IGV");
            } else {
                // The reported path repeats the writer's renaming: out.bw becomes out.wig.gz and
                // out.wig.gz is kept. The replacement is case-sensitive, as it is in the writer,
                // so out.BW stays out.BW.
                System.out.println("Conversion completed: " + actualOutputPath);
            }
        } else {
            // Default to WIG format
            if (!outputPath.toLowerCase().endsWith(".wig")) {
                // Any other name gets .wig appended, so out becomes out.wig and out.txt becomes
                // out.txt.wig.
                outputPath = outputPath + ".wig";
            }
            WigWriter wigWriter = new WigWriter(outputPath, genomeRef.getSequences(), args.getWindowSize());
            wigWriter.writeWig(allCoverageData);
            
            if (args.isVerbose()) {
                System.out.println("WIG file written: " + outputPath);
                System.out.println("File is compatible with IGV and other genome browsers");
            } else {
                System.out.println("Conversion completed: " + outputPath);
            }
        }
        
        } finally {
            // Close the processor
            processor.close();
        }
    }
}
