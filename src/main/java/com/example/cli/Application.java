/*
 * Parses the command line with picocli and runs one of three modes, chosen by flags in a fixed
 * order: full scoring from an annotation file plus Diamond results, scoring of an existing
 * quality-distribution table, or basic analysis with optional homologous-pair comparison. The
 * parsed option fields are read once in call(), which hands them to GeneAnnotationScorer,
 * GenePostProcessor or ProcessorService and turns the outcome into a process exit code. The two
 * scoring modes catch their own exceptions and return 1, while exceptions in basic mode leave
 * call() and are reported by picocli.
 */
package com.example.cli;

import com.example.cli.model.GeneQualityResult;

import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * Command line application for gene annotation quality assessment.
 */
@Command(
    name = "gene-annotator",
    mixinStandardHelpOptions = true,
    version = "1.0.0",
    description = "Gene annotation quality assessment tool for homologous gene comparison"
)
public class Application implements Callable<Integer> {


    /**
     * Turns on progress messages in every mode and stack traces in the scoring modes' error
     * handlers.
     */
    @Option(names = {"-v", "--verbose"}, description = "Enable verbose output")
    private boolean verbose;

    @Option(names = {"-o", "--output"}, description = "Output file path")
    private String outputPath;

    /**
     * Passed on only by full scoring and pair comparison; plain analysis and --score-genes only
     * echo it in verbose output.
     */
    @Option(names = "--cds-as-exon", description = "Treat CDS as exon (ignore UTR differences)")
    private boolean treatCDSAsExon = false;

    /**
     * Read only when --compare-mode is also given; either flag alone falls back to plain
     * processing without a warning.
     */
    @Option(names = "--pairs", description = "Homologous gene pairs file (TSV format: pairId,refGeneId,queryGeneId)")
    private String pairsFile;

    @Option(names = "--compare-mode", description = "Enable pairwise comparison mode")
    private boolean compareMode = false;

    /**
     * Ignored when --full-scoring is also set, because that branch is tested first.
     */
    @Option(names = "--score-genes", description = "Run gene quality scoring on existing quality_distribution.tab file")
    private boolean scoreGenes = false;

    /**
     * Shared by both scoring modes, each with its own default name; the -o path above is used only
     * by basic analysis.
     */
    @Option(names = "--score-output", description = "Output file for gene quality scoring results")
    private String scoreOutputPath;

    @Option(names = "--full-scoring", description = "Run complete scoring workflow from GFF3 + Diamond files")
    private boolean fullScoring = false;

    @Option(names = "--diamond-file", description = "Diamond BLAST alignment results file for full scoring mode")
    private String diamondFile;

    /**
     * With arity 0..1 this may be null; the scoring modes then fail with exit code 1, while basic
     * mode prints usage and returns 0.
     */
    @Parameters(index = "0", description = "Input GFF/GTF file or gene annotation data", arity = "0..1")
    private String input;

    public static void main(String[] args) {
        // execute returns the Integer from call(), or picocli's own code for help, version and
        // parse errors, and System.exit hands it to the shell.
        int exitCode = new CommandLine(new Application()).execute(args);
        System.exit(exitCode);
    }

    @Override
    public Integer call() throws Exception {
        if (verbose) {
            System.out.println("Starting CLI tool execution...");
        }



        // Precedence is full scoring, then --score-genes, then basic analysis, so combining mode
        // flags silently drops the later ones.
        if (fullScoring) {
            // Handle complete gene annotation scoring workflow
            if (input != null && diamondFile != null) {
                try {
                    if (verbose) {
                        System.out.println("Running complete gene annotation scoring workflow");
                        System.out.println("GFF3 file: " + input);
                        System.out.println("Diamond file: " + diamondFile);
                    }

                    // Both settings are applied before validation and scoring so the whole run
                    // uses them.
                    GeneAnnotationScorer scorer = new GeneAnnotationScorer();
                    scorer.setVerboseLogging(verbose);
                    scorer.setTreatCDSAsExon(treatCDSAsExon);

                    // Validate input files
                    scorer.validateInputFiles(input, diamondFile);

                    // Determine output file
                    String outputFile = scoreOutputPath != null ? scoreOutputPath : "gene_annotation_quality_rankings.tab";

                    // Run complete workflow
                    GeneAnnotationScorer.ScoringResults results = scorer.scoreGeneAnnotations(input, diamondFile, outputFile);

                    // Display comprehensive summary
                    results.printComprehensiveSummary();

                    // Success returns here and skips the shared verbose completion message at the
                    // end.
                    return 0;

                } catch (Exception e) {
                    // Any failure from validation or the workflow ends up here, so a bad input
                    // path yields exit code 1 rather than an uncaught exception.
                    System.err.println("Error in full scoring workflow: " + e.getMessage());
                    if (verbose) {
                        e.printStackTrace();
                    }
                    return 1;
                }
            } else {
                System.err.println("Error: Both GFF3 file and Diamond file required for full scoring mode.");
                System.err.println("Usage: gene-annotator input.gff3 --full-scoring --diamond-file diamond_results.tab [--score-output rankings.tab]");
                return 1;
            }
        } else if (scoreGenes) {
            // Handle gene quality scoring mode
            if (input != null) {
                try {
                    if (verbose) {
                        System.out.println("Running gene quality scoring on: " + input);
                    }

                    // No treatCDSAsExon or input validation applies here; the post-processor reads
                    // the table as given.
                    GenePostProcessor postProcessor = new GenePostProcessor();

                    // Print scoring weights
                    if (verbose) {
                        // The weights are printed before processing so verbose logs show which
                        // weighting produced the scores.
                        postProcessor.getScorer().printScoringWeights();
                    }

                    // Process the gene quality distribution file
                    List<GeneQualityResult> results = postProcessor.processQualityDistributionFile(input);

                    // Generate output; the default name is derived from the input so it never overwrites it
                    String outputFile = scoreOutputPath != null ? scoreOutputPath :
                                      input.endsWith(".tab")
                                          ? input.substring(0, input.length() - ".tab".length()) + "_gene_quality_results.tab"
                                          : input + "_gene_quality_results.tab";

                    // Without --score-output, input quality.tab is written to
                    // quality_gene_quality_results.tab, and input q.txt to
                    // q.txt_gene_quality_results.tab.
                    postProcessor.writeGeneQualityResults(results, outputFile);
                    // The summary is printed only after the write succeeds, so a write failure
                    // skips it and goes straight to the catch.
                    postProcessor.printResultsSummary(results);

                    System.out.println("Gene quality results written to: " + outputFile);

                    return 0;

                } catch (Exception e) {
                    System.err.println("Error processing gene quality scoring: " + e.getMessage());
                    if (verbose) {
                        e.printStackTrace();
                    }
                    return 1;
                }
            } else {
                System.err.println("Error: Input file required for gene quality scoring mode.");
                System.err.println("Usage: gene-annotator quality_distribution.tab --score-genes [--score-output results.tab]");
                return 1;
            }
        } else {
            // Handle basic analysis and homologous pair comparison
            ProcessorService processor = new ProcessorService();

            // Basic mode has no try/catch, so an I/O or parse error from ProcessorService
            // propagates out of call().
            if (input != null) {
                if (verbose) {
                    System.out.println("Processing gene annotation file: " + input);
                    System.out.println("CDS as exon mode: " + (treatCDSAsExon ? "enabled" : "disabled"));
                    System.out.println("Compare mode: " + (compareMode ? "enabled" : "disabled"));
                }

                String result;
                // Pair comparison needs both --compare-mode and --pairs; otherwise the whole file
                // gets the single-file analysis.
                if (compareMode && pairsFile != null) {
                    result = processor.processHomologousPairs(input, pairsFile, treatCDSAsExon);
                } else {
                    result = processor.process(input);
                }

                // -o sends the text to a file and prints only a confirmation; without it the full
                // result goes to standard output.
                if (outputPath != null) {
                    processor.writeOutput(result, outputPath);
                    System.out.println("Analysis results written to: " + outputPath);
                } else {
                    System.out.println(result);
                }
            } else {
                // Show usage information
                System.out.println("Gene Annotation Quality Assessment Tool v1.0.0");
                // Running with no input and no scoring flag is treated as a request for help, so
                // this path still exits with 0.
                System.out.println("==============================================");
                System.out.println();
                System.out.println("This tool compares homologous genes to assess annotation quality.");
                System.out.println();
                System.out.println("Usage:");
                System.out.println("  Basic analysis:");
                System.out.println("    gene-annotator input.gff3");
                System.out.println();
                System.out.println("  Homologous gene comparison:");
                System.out.println("    gene-annotator input.gff3 --compare-mode --pairs pairs.tsv");
                System.out.println("    gene-annotator input.gff3 --compare-mode --pairs pairs.tsv --cds-as-exon -o results.txt");
                System.out.println();
                System.out.println("  Complete gene annotation scoring workflow:");
                System.out.println("    gene-annotator input.gff3 --full-scoring --diamond-file diamond_results.tab");
                System.out.println("    gene-annotator input.gff3 --full-scoring --diamond-file diamond_results.tab --score-output rankings.tab");
                System.out.println();
                System.out.println("  Gene quality scoring (post-processing existing results):");
                System.out.println("    gene-annotator quality_distribution.tab --score-genes");
                System.out.println("    gene-annotator quality_distribution.tab --score-genes --score-output ranked_genes.tab");
                System.out.println();
                System.out.println("Supported formats: GFF, GTF, GFF3");
                System.out.println("Pairs file format: pairId<TAB>refGeneId<TAB>queryGeneId");
                System.out.println("Use --help for detailed options.");
            }
        }

        // Only basic analysis and the usage text reach this point; both scoring modes have already
        // returned.
        if (verbose) {
            System.out.println("Execution completed successfully.");
        }

        // Basic mode always reports success here, because its failures surface as exceptions
        // instead of a return value.
        return 0;
    }
}
