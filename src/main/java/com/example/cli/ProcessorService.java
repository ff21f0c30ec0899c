/*
 * Turns command-line input into plain-text reports about gene annotations. process treats an
 * existing path as a file and anything else as free text. Files with a GFF, GTF or GFF3 extension
 * are parsed into Gene objects with attached CDS records, then summarized by gene type.
 * processHomologousPairs reads an annotation file and a tab-separated pairs file, resolves the
 * gene IDs through a map, and compares each pair. The single shared comparator keeps whatever
 * CDS-as-exon mode the last call set, so a later process run compares its sample genes in that
 * same mode.
 */
package com.example.cli;

import com.example.cli.model.CDS;
import com.example.cli.model.Gene;
import com.example.cli.model.HomologousPair;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessorService {
    /**
     * Shared by every method of this service. setTreatCDSAsExon changes it for all later
     * comparisons, not just the current call.
     */
    private final HomologousGeneComparator comparator = new HomologousGeneComparator();

    public String process(String input) {
        if (input == null || input.trim().isEmpty()) {
            return "No input provided";
        }

        // Check if input is a file path
        Path inputPath = Paths.get(input);
        // Any input string naming an existing path is read as a file, even if it was meant as
        // text.
        if (Files.exists(inputPath)) {
            return processFile(inputPath);
        }

        // Process as text input
        return processText(input);
    }

    private String processFile(Path filePath) {
        try {
            String content = Files.readString(filePath);
            
            // Check if it's a GFF/GTF file
            if (filePath.toString().toLowerCase().matches(".*\\.(gff|gtf|gff3)$")) {
                return processGeneAnnotationFile(content, filePath.getFileName().toString());
            }
            
            // For other files, provide basic info
            return "Processed file: " + filePath.getFileName() + 
                   "\nContent length: " + content.length() + " characters" +
                   "\nLines: " + content.split("\n").length;
                   
        } catch (IOException e) {
            // Read failures, including bytes that Files.readString cannot decode as UTF-8, come
            // back as a message string rather than an exception.
            return "Error reading file: " + e.getMessage();
        }
    }
    
    private String processGeneAnnotationFile(String content, String filename) {
        try {
            List<Gene> genes = parseGeneAnnotations(content);
            
            StringBuilder result = new StringBuilder();
            result.append("Gene Annotation Analysis for: ").append(filename).append("\n");
            result.append("Total genes found: ").append(genes.size()).append("\n\n");
            
            // Basic statistics
            long multiExon = genes.stream().filter(g -> g.getType() == Gene.GeneType.MULTI_EXON).count();
            long singleExon = genes.stream().filter(g -> g.getType() == Gene.GeneType.SINGLE_EXON).count();
            long singleton = genes.stream().filter(g -> g.getType() == Gene.GeneType.SINGLETON).count();
            
            result.append("Gene Type Distribution:\n");
            result.append("- Multi-exon genes: ").append(multiExon).append("\n");
            result.append("- Single-exon genes: ").append(singleExon).append("\n");
            result.append("- Singleton genes: ").append(singleton).append("\n\n");
            
            // Sample gene comparison if we have multiple genes
            if (genes.size() >= 2) {
                HomologousGeneComparator.SimilarityScore sample_score = 
                    comparator.compareHomologs(genes.get(0), genes.get(1));
                result.append("Sample Gene Comparison (").append(genes.get(0).getGeneId())
                      .append(" vs ").append(genes.get(1).getGeneId()).append("):\n");
                result.append("Overall Similarity: ").append(String.format("%.2f%%", sample_score.getOverallSimilarity())).append("\n");
                result.append("Details: ").append(sample_score.getComparisonDetails()).append("\n");
            }
            
            return result.toString();
            
        } catch (Exception e) {
            // Also catches NumberFormatException thrown by parseGeneAnnotations for non-numeric
            // coordinates or phase.
            return "Error parsing gene annotation file: " + e.getMessage();
        }
    }
    
    /**
     * Each CDS row is attached to the most recent preceding gene row by position in the file, not
     * by any Parent attribute. CDS rows before the first gene are dropped, and other feature types
     * are ignored. Only lines beginning with "#" count as comments, and rows with fewer than nine
     * tab-separated columns are skipped.
     */
    private List<Gene> parseGeneAnnotations(String content) {
        List<Gene> genes = new ArrayList<>();
        String[] lines = content.split("\n");
        
        Gene currentGene = null;
        
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            
            String[] parts = line.split("\t");
            if (parts.length < 9) continue;
            
            String feature = parts[2];
            String chromosome = parts[0];
            // Throws NumberFormatException for non-numeric start or end, which aborts the whole
            // parse.
            long start = Long.parseLong(parts[3]);
            long end = Long.parseLong(parts[4]);
            String strand = parts[6];
            String attributes = parts[8];
            
            if ("gene".equals(feature)) {
                String geneId = extractGeneId(attributes);
                currentGene = new Gene(geneId, chromosome, start, end, strand);
                genes.add(currentGene);
            } else if ("CDS".equals(feature) && currentGene != null) {
                // A "." phase is read as 0. Any other value must be an integer.
                int phase = parts[7].equals(".") ? 0 : Integer.parseInt(parts[7]);
                // CDS numbers are 1-based in the order the rows appear, so the third CDS under a
                // gene gets 3.
                CDS cds = new CDS(start, end, phase, currentGene.getCdsList().size() + 1);
                currentGene.addCDS(cds);
            }
        }
        
        return genes;
    }
    
    /**
     * The first attribute starting with ID=, gene_id= or GTF-style gene_id followed by a space wins,
     * and double quotes are stripped from its value. If none is present, a name is built from the
     * current time in milliseconds.
     */
    private String extractGeneId(String attributes) {
        String[] attrs = attributes.split(";");
        for (String attr : attrs) {
            if (attr.trim().startsWith("ID=") || attr.trim().startsWith("gene_id=")) {
                // Takes the text between the first and second "=". For example, "ID=g1" gives
                // "g1", and quotes are removed.
                return attr.split("=")[1].replace("\"", "");
            }
            // GTF form: the attribute ` gene_id "g1"` is trimmed to `gene_id "g1"` and yields g1.
            if (attr.trim().startsWith("gene_id ")) {
                return attr.trim().substring("gene_id ".length()).trim().replace("\"", "");
            }
        }
        // Two genes without an ID parsed in the same millisecond get the same name.
        return "unknown_gene_" + System.currentTimeMillis();
    }

    /**
     * Reached only for non-blank input that is not an existing path. For example, "a b\nc" reports
     * 3 words and 2 lines.
     */
    private String processText(String text) {
        // Basic text analysis as fallback
        String[] words = text.trim().split("\\s+");
        int wordCount = text.trim().isEmpty() ? 0 : words.length;
        int lineCount = text.isEmpty() ? 0 : text.split("\n").length;
        
        return "Gene Annotation Quality Assessment Tool\n" +
               "Length: " + text.length() + " characters\n" +
               "Words: " + wordCount + "\n" +
               "Lines: " + lineCount + "\n" +
               "For gene annotation analysis, please provide GFF/GTF files.\n" +
               "Use --help for more information about supported formats.";
    }

    /**
     * Output is encoded as UTF-8. An existing file is truncated and replaced, and missing parent
     * directories are created first.
     */
    public void writeOutput(String content, String filePath) throws IOException {
        Path path = Paths.get(filePath);

        // Create any parent dirs needed
        if (path.getParent() != null)
            Files.createDirectories(path.getParent());

        // Will overwrite existing file
        Files.writeString(path, content,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);
    }
    
    /**
     * Process homologous gene pairs from two input files
     * @param annotationFile Path to GFF/GTF annotation file
     * @param pairsFile Path to homologous pairs file
     * @param treatCDSAsExon Whether to treat CDS as exon
     * @return Comprehensive comparison results
     */
    public String processHomologousPairs(String annotationFile, String pairsFile, boolean treatCDSAsExon) {
        try {
            // Parse gene annotations
            String annotationContent = Files.readString(Paths.get(annotationFile));
            List<Gene> allGenes = parseGeneAnnotations(annotationContent);
            
            // Create gene lookup map
            Map<String, Gene> geneMap = new HashMap<>();
            for (Gene gene : allGenes) {
                // If two genes share an ID, the one later in the file replaces the earlier one.
                geneMap.put(gene.getGeneId(), gene);
            }
            
            // Parse homologous pairs
            List<HomologousPair> pairs = parseHomologousPairs(pairsFile, geneMap);
            
            StringBuilder result = new StringBuilder();
            result.append("Homologous Gene Pairs Comparison Analysis\n");
            result.append("========================================\n\n");
            result.append("Annotation file: ").append(annotationFile).append("\n");
            result.append("Pairs file: ").append(pairsFile).append("\n");
            result.append("Total gene pairs: ").append(pairs.size()).append("\n");
            result.append("CDS as exon mode: ").append(treatCDSAsExon ? "enabled" : "disabled").append("\n\n");
            
            // Set the CDS as exon mode
            comparator.setTreatCDSAsExon(treatCDSAsExon);
            
            int validPairs = 0;
            double totalSimilarity = 0.0;
            
            for (HomologousPair pair : pairs) {
                // Pairs that fail isValidPair are listed in the report but excluded from the
                // average.
                if (!pair.isValidPair()) {
                    result.append("INVALID PAIR: ").append(pair.getPairId())
                          .append(" - Missing genes or CDS data\n");
                    continue;
                }
                
                validPairs++;
                HomologousGeneComparator.SimilarityScore score = 
                    comparator.compareHomologs(pair.getReferenceGene(), pair.getQueryGene());
                
                // Overall similarity is used as a percentage from 0 to 100, matching the "%"
                // formatting and the 80/60 thresholds below.
                totalSimilarity += score.getOverallSimilarity();
                
                result.append("Pair ID: ").append(pair.getPairId()).append("\n");
                result.append("Genes: ").append(pair.getPairDescription()).append("\n");
                result.append("Overall Similarity: ").append(String.format("%.2f%%", score.getOverallSimilarity())).append("\n");
                result.append("Codon Phase Score: ").append(String.format("%.3f", score.getCodonPhaseSimilarity())).append("\n");
                result.append("Length Pattern Score: ").append(String.format("%.3f", score.getLengthPatternSimilarity())).append("\n");
                result.append("Details: ").append(score.getComparisonDetails()).append("\n");
                result.append("----------------------------------------\n\n");
            }
            
            // With no valid pairs the summary section is omitted entirely, which avoids a division
            // by zero.
            if (validPairs > 0) {
                double averageSimilarity = totalSimilarity / validPairs;
                result.append("SUMMARY STATISTICS:\n");
                result.append("Valid pairs analyzed: ").append(validPairs).append("\n");
                result.append("Average similarity score: ").append(String.format("%.2f%%", averageSimilarity)).append("\n");
                
                // An average of 72.5 reads MEDIUM. The MEDIUM cut-off here is 60, while
                // performPairwiseComparisons uses 50.
                String qualityAssessment = averageSimilarity >= 80.0 ? "HIGH - Annotation quality appears good" :
                                         averageSimilarity >= 60.0 ? "MEDIUM - Some annotation issues may exist" :
                                         "LOW - Significant annotation quality concerns";
                result.append("Quality Assessment: ").append(qualityAssessment).append("\n");
            }
            
            return result.toString();
            
        } catch (IOException e) {
            // Covers read errors for either file, since parseHomologousPairs also throws
            // IOException.
            return "Error processing files: " + e.getMessage();
        } catch (Exception e) {
            // Catches runtime errors from parsing or comparing, such as NumberFormatException from
            // bad coordinates.
            return "Error during analysis: " + e.getMessage();
        }
    }
    
    /**
     * Parse homologous pairs file
     * Expected format: PairId\tReferenceGeneId\tQueryGeneId\t[EvolutionaryDistance]
     */
    private List<HomologousPair> parseHomologousPairs(String pairsFile, Map<String, Gene> geneMap) throws IOException {
        List<HomologousPair> pairs = new ArrayList<>();
        String content = Files.readString(Paths.get(pairsFile));
        String[] lines = content.split("\n");
        
        for (String line : lines) {
            // The "#" test runs on the untrimmed line, so an indented "#" line is parsed as data.
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            
            String[] parts = line.split("\t");
            // Fewer than three tab-separated fields produce a warning on stderr and the line is
            // skipped.
            if (parts.length < 3) {
                System.err.println("Warning: Invalid pair line format: " + line);
                continue;
            }
            
            String pairId = parts[0].trim();
            String refGeneId = parts[1].trim();
            String queryGeneId = parts[2].trim();
            
            // Look up genes in the map
            Gene refGene = geneMap.get(refGeneId);
            Gene queryGene = geneMap.get(queryGeneId);
            
            if (refGene == null) {
                System.err.println("Warning: Reference gene not found: " + refGeneId);
                continue;
            }
            
            if (queryGene == null) {
                System.err.println("Warning: Query gene not found: " + queryGeneId);
                continue;
            }
            
            HomologousPair pair = new HomologousPair(pairId, refGene, queryGene);
            
            // Optional evolutionary distance
            if (parts.length > 3) {
                try {
                    double distance = Double.parseDouble(parts[3].trim());
                    pair.setEvolutionaryDistance(distance);
                } catch (NumberFormatException e) {
                    // Ignore distance parsing errors
                }
            }
            
            pairs.add(pair);
        }
        
        return pairs;
    }
    
    /**
     * Compare individual genes using the similarity algorithm
     */
    public String compareGenes(Gene referenceGene, Gene queryGene, boolean treatCDSAsExon) {
        comparator.setTreatCDSAsExon(treatCDSAsExon);
        HomologousGeneComparator.SimilarityScore score = comparator.compareHomologs(referenceGene, queryGene);
        
        StringBuilder result = new StringBuilder();
        result.append("Gene Comparison Results:\n");
        result.append("Reference: ").append(referenceGene.getGeneId()).append("\n");
        result.append("Query: ").append(queryGene.getGeneId()).append("\n\n");
        
        result.append("Overall Similarity Score: ").append(String.format("%.2f%%", score.getOverallSimilarity())).append("\n\n");
        
        result.append("Detailed Scores:\n");
        result.append("- Structure Count Similarity: ").append(String.format("%.3f", score.getStructureCountSimilarity())).append("\n");
        result.append("- Length Pattern Similarity: ").append(String.format("%.3f", score.getLengthPatternSimilarity())).append("\n");
        result.append("- Total Length Similarity: ").append(String.format("%.3f", score.getTotalLengthSimilarity())).append("\n");
        result.append("- Codon Phase Similarity: ").append(String.format("%.3f", score.getCodonPhaseSimilarity())).append("\n");
        result.append("- Edit Distance Score: ").append(String.format("%.3f", score.getEditDistanceScore())).append("\n\n");
        
        result.append("Analysis Details:\n").append(score.getComparisonDetails());
        
        return result.toString();
    }
    
    /**
     * Perform pairwise comparisons and return comprehensive similarity scores
     */
    private String performPairwiseComparisons(List<HomologousPair> pairs, boolean treatCDSAsExon) {
        // Set CDS as exon mode for comparisons
        comparator.setTreatCDSAsExon(treatCDSAsExon);
        
        StringBuilder result = new StringBuilder();
        result.append("Homologous Gene Pair Comparison Results\n");
        result.append("=====================================\n\n");
        result.append(String.format("Total pairs processed: %d\n", pairs.size()));
        result.append(String.format("CDS as exon mode: %s\n\n", treatCDSAsExon ? "enabled" : "disabled"));
        
        // Track statistics for summary
        double totalSimilarity = 0.0;
        int validComparisons = 0;
        // The counters are doubles so the percentage formulas divide in floating point, and they
        // are cast back to int for display.
        double highQuality = 0.0, mediumQuality = 0.0, lowQuality = 0.0;
        
        result.append("Detailed Comparison Results:\n");
        result.append("-".repeat(80)).append("\n");
        
        for (HomologousPair pair : pairs) {
            HomologousGeneComparator.SimilarityScore score = 
                comparator.compareHomologs(pair.getReferenceGene(), pair.getQueryGene());
            
            result.append(String.format("\nPair ID: %s\n", pair.getPairId()));
            result.append(String.format("Genes: %s\n", pair.getPairDescription()));
            result.append(String.format("Overall Similarity: %.2f%%\n", score.getOverallSimilarity()));
            
            // Determine quality level
            double similarity = score.getOverallSimilarity();
            if (similarity >= 80.0) {
                highQuality++;
                result.append("Quality: HIGH\n");
            } else if (similarity >= 50.0) {
                mediumQuality++;
                result.append("Quality: MEDIUM\n");
            } else {
                lowQuality++;
                result.append("Quality: LOW\n");
            }
            
            // Key scores
            result.append("Detailed Scores:\n");
            result.append(String.format("  - Structure Count: %.3f\n", score.getStructureCountSimilarity()));
            result.append(String.format("  - Length Pattern: %.3f\n", score.getLengthPatternSimilarity()));
            result.append(String.format("  - Total Length: %.3f\n", score.getTotalLengthSimilarity()));
            result.append(String.format("  - Codon Phase: %.3f\n", score.getCodonPhaseSimilarity()));
            result.append(String.format("  - Edit Distance: %.3f\n", score.getEditDistanceScore()));
            
            // The Issues line appears only when the comparator reported some detail text.
            if (!score.getComparisonDetails().isEmpty()) {
                result.append("Issues: ").append(score.getComparisonDetails()).append("\n");
            }
            
            totalSimilarity += similarity;
            validComparisons++;
            
            result.append("-".repeat(40)).append("\n");
        }
        
        // Summary statistics
        result.append("\nSummary Statistics:\n");
        result.append("===================\n");
        
        if (validComparisons > 0) {
            result.append(String.format("Average Similarity: %.2f%%\n", totalSimilarity / validComparisons));
        }
        
        // With an empty list, 0.0 * 100.0 / 0 is NaN, so the three percentages print as "NaN" and
        // the average line is left out.
        result.append(String.format("High Quality Pairs (≥80%%): %d (%.1f%%)\n", 
                     (int)highQuality, highQuality * 100.0 / validComparisons));
        result.append(String.format("Medium Quality Pairs (50-80%%): %d (%.1f%%)\n", 
                     (int)mediumQuality, mediumQuality * 100.0 / validComparisons));
        result.append(String.format("Low Quality Pairs (<50%%): %d (%.1f%%)\n", 
                     (int)lowQuality, lowQuality * 100.0 / validComparisons));
        
        return result.toString();
    }
}
