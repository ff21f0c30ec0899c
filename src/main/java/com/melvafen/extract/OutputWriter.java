/*
 * Writes pipeline results to text files, each method opening its own file with try-with-resources
 * so it is closed even if writing fails partway. The matrix writers read species, genes and a
 * two-dimensional count array from MatrixData, treating row i as species i and column j as gene j.
 * The gene list and FASTA writers walk a species-to-genes map in its iteration order. The summary
 * report derives its per-species and per-gene totals through a fresh GeneCountMatrixGenerator.
 */
package com.melvafen.extract;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

/**
 * Handles writing gene count matrices and related data to files.
 */
public class OutputWriter {
    
    /**
     * Writes a gene count matrix to a CSV file.
     */
    public void writeMatrixToCSV(GeneCountMatrixGenerator.MatrixData matrixData, String outputFile) throws IOException {
        try (PrintWriter writer = new PrintWriter(new FileWriter(outputFile))) {
            List<String> species = matrixData.getSpecies();
            List<String> genes = matrixData.getGenes();
            // The array must have at least as many rows as species and columns as genes, since
            // both loops index it by those list sizes.
            int[][] matrix = matrixData.getMatrix();
            
            // Write header
            writer.print("Species");
            for (String gene : genes) {
                // Gene and species names pass through escapeCSV, so a name containing a comma
                // stays in one column.
                writer.printf(",%s", escapeCSV(gene));
            }
            writer.println();
            
            // Write data rows
            for (int i = 0; i < species.size(); i++) {
                writer.print(escapeCSV(species.get(i)));
                for (int j = 0; j < genes.size(); j++) {
                    // The leading comma before each count keeps columns aligned with the header,
                    // which also starts with the fixed "Species" cell.
                    writer.printf(",%d", matrix[i][j]);
                }
                writer.println();
            }
        }
    }
    
    /**
     * Writes a gene count matrix to a TSV file.
     */
    public void writeMatrixToTSV(GeneCountMatrixGenerator.MatrixData matrixData, String outputFile) throws IOException {
        try (PrintWriter writer = new PrintWriter(new FileWriter(outputFile))) {
            List<String> species = matrixData.getSpecies();
            List<String> genes = matrixData.getGenes();
            int[][] matrix = matrixData.getMatrix();
            
            // Write header
            writer.print("Species");
            for (String gene : genes) {
                // Unlike the CSV writer, names are written unescaped, so a tab inside a name
                // shifts the columns after it.
                writer.printf("\t%s", gene);
            }
            writer.println();
            
            // Write data rows
            for (int i = 0; i < species.size(); i++) {
                writer.print(species.get(i));
                for (int j = 0; j < genes.size(); j++) {
                    writer.printf("\t%d", matrix[i][j]);
                }
                writer.println();
            }
        }
    }
    
    /**
     * Writes a list of genes with species information.
     */
    public void writeGeneListBySpecies(Map<String, List<Gene>> speciesGenes, String outputFile) throws IOException {
        try (PrintWriter writer = new PrintWriter(new FileWriter(outputFile))) {
            // Six tab-separated columns per gene; a null name, product, feature type or location
            // is written as an empty field so every row keeps six columns.
            writer.println("Species\tGene\tProduct\tFeatureType\tHasProtein\tLocation");
            
            for (Map.Entry<String, List<Gene>> entry : speciesGenes.entrySet()) {
                String species = entry.getKey();
                List<Gene> genes = entry.getValue();
                
                for (Gene gene : genes) {
                    // hasProteinSequence is printed through %s, which yields the literal text true
                    // or false.
                    writer.printf("%s\t%s\t%s\t%s\t%s\t%s%n",
                        species,
                        gene.getName() != null ? gene.getName() : "",
                        gene.getProduct() != null ? gene.getProduct() : "",
                        gene.getFeatureType() != null ? gene.getFeatureType() : "",
                        gene.hasProteinSequence(),
                        gene.getLocation() != null ? gene.getLocation() : ""
                    );
                }
            }
        }
    }
    
    /**
     * Writes protein sequences to a FASTA file.
     */
    public void writeProteinSequences(Map<String, List<Gene>> speciesGenes, String outputFile) throws IOException {
        try (PrintWriter writer = new PrintWriter(new FileWriter(outputFile))) {
            for (Map.Entry<String, List<Gene>> entry : speciesGenes.entrySet()) {
                String species = entry.getKey();
                List<Gene> genes = entry.getValue();
                
                for (Gene gene : genes) {
                    // Genes without a protein sequence are skipped, so a species whose genes all
                    // lack one produces no FASTA entries.
                    if (gene.hasProteinSequence()) {
                        // Missing names fall back to fixed placeholders so the header always has
                        // three pipe-separated fields, e.g. ">species|unknown|unknown product".
                        String geneKey = gene.getName() != null ? gene.getName() : "unknown";
                        String productKey = gene.getProduct() != null ? gene.getProduct() : "unknown product";
                        
                        writer.printf(">%s|%s|%s%n", species, geneKey, productKey);
                        
                        // Write protein sequence in 80-character lines
                        String sequence = gene.getTranslation();
                        // The sequence is wrapped at 80 characters: 200 residues become lines of
                        // 80, 80 and 40, and an empty sequence writes only the header.
                        for (int i = 0; i < sequence.length(); i += 80) {
                            writer.println(sequence.substring(i, Math.min(i + 80, sequence.length())));
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Writes a summary report of the extraction process.
     */
    public void writeSummaryReport(List<GenbankRecord> records, 
                                  GeneCountMatrixGenerator.MatrixData matrix,
                                  String outputFile) throws IOException {
        try (PrintWriter writer = new PrintWriter(new FileWriter(outputFile))) {
            writer.println("GenBank Extraction Summary Report");
            writer.println("================================");
            writer.println();
            
            writer.printf("Total GenBank records processed: %d%n", records.size());
            writer.printf("Total species found: %d%n", matrix.getSpecies().size());
            writer.printf("Total unique genes found: %d%n", matrix.getGenes().size());
            writer.println();
            
            writer.println("Records processed:");
            for (GenbankRecord record : records) {
                writer.printf("  - %s (%s): %d genes%n", 
                    record.getLocus(), 
                    record.getOrganism(), 
                    record.getGenes().size());
            }
            writer.println();
            
            writer.println("Species gene counts:");
            GeneCountMatrixGenerator generator = new GeneCountMatrixGenerator();
            // Per-species totals come from the matrix passed in, not from the records, so they
            // match the matrix columns rather than the per-record gene counts above.
            Map<String, Integer> speciesTotals = generator.getSpeciesTotals(matrix);
            for (Map.Entry<String, Integer> entry : speciesTotals.entrySet()) {
                writer.printf("  - %s: %d genes%n", entry.getKey(), entry.getValue());
            }
            writer.println();
            
            writer.println("Most common genes:");
            Map<String, Integer> geneTotals = generator.getGeneTotals(matrix);
            // Genes are ranked by descending total and cut to 10; ties keep whatever order the
            // returned map yields.
            geneTotals.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(10)
                .forEach(entry -> writer.printf("  - %s: %d occurrences%n", entry.getKey(), entry.getValue()));
        }
    }
    
    /**
     * Escapes CSV special characters.
     */
    private String escapeCSV(String value) {
        if (value == null) return "";
        // Quoting is applied only when the value contains a comma, a double quote or a newline;
        // other values pass through unchanged.
        if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            // Embedded quotes are doubled inside the surrounding quotes, so a"b is written as
            // "a""b".
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
