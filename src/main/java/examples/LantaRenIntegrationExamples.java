/*
 * Shows how a caller drives the MCScanXAPI: each static example builds an API object, either with
 * default settings or with a SyntenyParameters builder, runs synteny detection, duplicate-gene
 * classification or raw GFF/BLAST parsing on fixed relative paths, and prints what comes back.
 * Every example catches IOException itself and reports it on stderr, so main can go on to the next
 * example. BioinformaticsPipeline keeps one configured API instance and, for every unordered pair
 * of species, runs detection and then classification. main calls examples one to six in a fixed
 * order.
 */
package examples;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.lantaren.api.MCScanXAPI;
import org.lantaren.core.BlastRecord;
import org.lantaren.core.Gene;
import org.lantaren.core.Segment;
import org.lantaren.core.SyntenyParameters;

/**
 * Example integration with external Java applications.
 * Demonstrates various usage patterns for the LantaRen library.
 */
public class LantaRenIntegrationExamples {
    
    /**
     * Basic example showing synteny detection between two genomes.
     */
    public static void basicSyntenyDetection() {
        // Only IOException is caught here; an unchecked exception from the API leaves this method,
        // and because main has no handler it also ends the examples that would follow.
        try {
            // Create API instance with default parameters
            MCScanXAPI api = new MCScanXAPI();
            
            // Run synteny detection
            MCScanXAPI.SyntenyResult result = api.detectSynteny(
                "data/example.gff",     // GFF file with gene positions
                "data/example.blast",   // BLAST results file
                "output/example"        // Output file prefix
            );
            
            // Process results
            System.out.println("Found " + result.getSegmentCount() + " syntenic blocks");
            System.out.println("Results written to: " + result.getOutputFile());
            
            // Examine individual segments
            for (Segment segment : result.getSegments()) {
                // The format needs an integral index and size and a floating score; any other
                // return types make String.format throw IllegalFormatConversionException at run
                // time.
                System.out.printf("Segment %d: score=%.1f, size=%d%n",
                    segment.getIndex(), segment.getScore(), segment.size());
            }
            
        } catch (IOException e) {
            System.err.println("Error: " + e.getMessage());
        }
    }
    
    /**
     * Example showing custom parameter configuration.
     */
    public static void customParametersExample() {
        // Each builder call sets one value before build() produces the SyntenyParameters that the
        // constructor below takes.
        try {
            // Configure custom parameters
            SyntenyParameters params = MCScanXAPI.parametersBuilder()
                .matchScore(100)
                .matchSize(3)
                .gapPenalty(-2)
                .eValue(1e-10)
                .maxGaps(15)
                .overlapWindow(3)
                .inSynteny(1)
                .build();
            
            // Create API with custom parameters
            MCScanXAPI api = new MCScanXAPI(params);
            
            // Run analysis with visualization
            MCScanXAPI.SyntenyResult result = api.detectSynteny(
                "data/arabidopsis.gff",
                "data/arabidopsis.blast",
                "output/arabidopsis",
                true // Enable visualization
            );
            
            // Reached only if the four-argument detectSynteny, with visualization on, returned
            // without an IOException.
            System.out.println("Analysis completed with custom parameters");
            System.out.println("Found " + result.getSegmentCount() + " blocks");
            
        } catch (IOException e) {
            System.err.println("Error: " + e.getMessage());
        }
    }
    
    /**
     * Example showing duplicate gene classification.
     */
    public static void duplicateGeneClassificationExample() {
        try {
            // The no-argument constructor is used, so this run does not get the tuned values from
            // the previous example.
            MCScanXAPI api = new MCScanXAPI();
            
            // Classify duplicate genes
            MCScanXAPI.ClassificationResult result = api.classifyDuplicateGenes(
                "data/arabidopsis.gff",
                "data/arabidopsis.blast",
                "output/arabidopsis_classification"
            );
            
            System.out.println("Gene classification completed");
            System.out.println("Results written to: " + result.getOutputFile());
            
        } catch (IOException e) {
            System.err.println("Error: " + e.getMessage());
        }
    }
    
    /**
     * Example showing step-by-step data processing.
     */
    public static void dataProcessingExample() {
        try {
            MCScanXAPI api = new MCScanXAPI();
            
            // Step 1: Parse GFF file
            Map<String, Gene> genes = api.parseGffFile("data/example.gff");
            // The five genes printed next follow the map's iteration order, which need not match
            // the order of lines in the GFF file.
            System.out.println("Loaded " + genes.size() + " genes");
            
            // Display first few genes
            genes.values().stream().limit(5).forEach(gene -> 
                System.out.printf("Gene: %s, Chromosome: %s, Position: %d%n",
                    gene.getName(), gene.getMol(), gene.getMid())
            );
            
            // Step 2: Parse BLAST results
            List<BlastRecord> blastRecords = api.parseBlastFile(
                "data/example.blast", genes);
            // The filter keeps records scoring above 20, and Math.pow(10, -score) turns the score
            // back into an E-value: a score of 25 prints as 1.00e-25. Only the first ten matches
            // are printed, in list order.
            System.out.println("Loaded " + blastRecords.size() + " BLAST records");
            
            // Filter records by score threshold and show the first matches
            blastRecords.stream()
                .filter(record -> record.getScore() > 20) // -log10(E-value) > 20
                .limit(10)
                .forEach(record ->
                    System.out.printf("High-quality match: %s <-> %s (E-value: %.2e)%n",
                        record.getGene1(), record.getGene2(), 
                        Math.pow(10, -record.getScore()))
                );
            
        } catch (IOException e) {
            System.err.println("Error: " + e.getMessage());
        }
    }
    
    /**
     * Example showing batch processing of multiple datasets.
     */
    public static void batchProcessingExample() {
        // Each name becomes data/<name>.gff and data/<name>.blast as input and gets two output
        // prefixes, output/<name>_synteny and output/<name>_classification.
        String[] datasets = {"arabidopsis", "rice", "maize"};
        
        // Configure parameters for batch processing
        SyntenyParameters params = MCScanXAPI.parametersBuilder()
            .matchScore(50)
            .matchSize(5)
            .eValue(1e-5)
            .build();
        
        // Built outside the loop, so all three datasets share one instance and one parameter set.
        MCScanXAPI api = new MCScanXAPI(params);
        
        for (String dataset : datasets) {
            // The try is inside the loop, so an IOException skips only the rest of this dataset.
            // If rice fails, maize is still processed. A failure in detectSynteny also skips
            // classification for that same dataset.
            try {
                System.out.println("Processing dataset: " + dataset);
                
                // Run synteny detection
                MCScanXAPI.SyntenyResult result = api.detectSynteny(
                    "data/" + dataset + ".gff",
                    "data/" + dataset + ".blast",
                    "output/" + dataset + "_synteny"
                );
                
                System.out.printf("  -> Found %d syntenic blocks%n", result.getSegmentCount());
                
                // Run gene classification
                api.classifyDuplicateGenes(
                    "data/" + dataset + ".gff",
                    "data/" + dataset + ".blast",
                    "output/" + dataset + "_classification"
                );
                
                System.out.println("  -> Gene classification completed");
                
            } catch (IOException e) {
                System.err.println("Error processing " + dataset + ": " + e.getMessage());
            }
        }
    }
    
    /**
     * Example demonstrating integration with a larger bioinformatics pipeline.
     */
    public static class BioinformaticsPipeline {
        
        /**
         * Set once in the constructor and reused for every comparison this pipeline runs.
         */
        private MCScanXAPI lantaren;
        
        public BioinformaticsPipeline() {
            // Initialize with pipeline-specific parameters
            SyntenyParameters params = MCScanXAPI.parametersBuilder()
                .matchScore(75)
                .matchSize(4)        // Medium block size
                .eValue(1e-8)        // High confidence matches
                .maxGaps(20)         // Allow moderate gaps
                .build();
                
            // Unlike the batch example, this one also sets maxGaps, to 20.
            this.lantaren = new MCScanXAPI(params);
        }
        
        /**
         * Complete pipeline step: genome comparison and analysis.
         */
        public PipelineResult processGenomeComparison(
                String species1, String species2, String workDir) throws IOException {
            
            // For species1 "arabidopsis", species2 "rice" and workDir "data/comparative", the
            // input is data/comparative/arabidopsis_rice.gff and .blast. The prefix is
            // data/comparative/results/arabidopsis_vs_rice. Detection and classification both
            // receive this one prefix. The first species always comes first in every name.
            String gffFile = workDir + "/" + species1 + "_" + species2 + ".gff";
            String blastFile = workDir + "/" + species1 + "_" + species2 + ".blast";
            String outputPrefix = workDir + "/results/" + species1 + "_vs_" + species2;
            
            // Step 1: Synteny detection
            MCScanXAPI.SyntenyResult syntenyResult = lantaren.detectSynteny(
                gffFile, blastFile, outputPrefix, true);
            
            // Step 2: Gene classification
            MCScanXAPI.ClassificationResult classResult = lantaren.classifyDuplicateGenes(
                gffFile, blastFile, outputPrefix);
            
            // Package results
            return new PipelineResult(species1, species2, syntenyResult, classResult);
        }
        
        /**
         * Process multiple genome comparisons in a pipeline.
         */
        public void processMultipleComparisons(String[] species, String workDir) {
            // Generate all pairwise comparisons
            for (int i = 0; i < species.length; i++) {
                // Starting j at i + 1 gives each unordered pair once and never pairs a species
                // with itself. Three species give (0,1), (0,2) and (1,2), three comparisons in
                // all, or n(n-1)/2 in general.
                for (int j = i + 1; j < species.length; j++) {
                    // Catching per pair lets the remaining comparisons run after one pair's files
                    // are missing or unreadable.
                    try {
                        PipelineResult result = processGenomeComparison(
                            species[i], species[j], workDir);
                        
                        // The result's species fields are printed, which match species[i] and
                        // species[j] because processGenomeComparison stores the arguments it is
                        // given.
                        System.out.printf("Completed %s vs %s: %d syntenic blocks%n",
                            result.species1, result.species2, 
                            result.syntenyResult.getSegmentCount());
                            
                    } catch (IOException e) {
                        System.err.printf("Failed %s vs %s: %s%n",
                            species[i], species[j], e.getMessage());
                    }
                }
            }
        }
        
        /**
         * Holds one comparison's outcome in public final fields, assigned once in the constructor.
         * It stores the result references it receives as they are.
         */
        public static class PipelineResult {
            public final String species1;
            public final String species2;
            public final MCScanXAPI.SyntenyResult syntenyResult;
            public final MCScanXAPI.ClassificationResult classResult;
            
            public PipelineResult(String species1, String species2,
                                MCScanXAPI.SyntenyResult syntenyResult,
                                MCScanXAPI.ClassificationResult classResult) {
                this.species1 = species1;
                this.species2 = species2;
                this.syntenyResult = syntenyResult;
                this.classResult = classResult;
            }
        }
    }
    
    /**
     * Main method demonstrating all examples.
     */
    public static void main(String[] args) {
        // Each numbered example handles its own IOException, so one failing section does not stop
        // the later ones.
        System.out.println("=== LantaRen Integration Examples ===");
        
        System.out.println("\n1. Basic Synteny Detection:");
        basicSyntenyDetection();
        
        System.out.println("\n2. Custom Parameters:");
        customParametersExample();
        
        System.out.println("\n3. Duplicate Gene Classification:");
        duplicateGeneClassificationExample();
        
        System.out.println("\n4. Data Processing:");
        dataProcessingExample();
        
        System.out.println("\n5. Batch Processing:");
        batchProcessingExample();
        
        System.out.println("\n6. Pipeline Integration:");
        // The pipeline builds its own API instance with its own parameters, separate from the
        // instances used in the batch example.
        BioinformaticsPipeline pipeline = new BioinformaticsPipeline();
        String[] species = {"arabidopsis", "rice", "maize"};
        // Expects the pair files under data/comparative; with the three species this runs three
        // comparisons, each doing both detection and classification.
        pipeline.processMultipleComparisons(species, "data/comparative");
    }
}
