package com.melvafen.extract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The CDS counterpart of ImprovedGeneExtractor: the same species grouping, counts and gene
 * selection, with the nucleotide sequence of each CDS instead of its protein.
 */
public class CdsGeneExtractor {
    private final ImprovedGeneExtractor proteinExtractor = new ImprovedGeneExtractor();

    /**
     * The named protein-coding features of each record, with their DNA cut from the record's
     * sequence (null when the record has none). Repeated species get the same suffixes as in
     * ImprovedGeneExtractor.
     */
    public Map<String, List<AnnotatedGene>> extractCdsGenesBySpecies(List<ImprovedGenbankRecord> records) {
        Map<String, List<AnnotatedGene>> speciesGenes = new HashMap<>();
        for (Map.Entry<String, List<ProteinGene>> entry : proteinExtractor.extractProteinGenesBySpecies(records).entrySet()) {
            List<AnnotatedGene> genes = new ArrayList<>();
            for (ProteinGene gene : entry.getValue()) {
                genes.add(new AnnotatedGene(gene.getName(), gene.getDnaSequence()));
            }
            speciesGenes.put(entry.getKey(), genes);
        }
        return speciesGenes;
    }

    public GeneCountMatrix generateGeneCountMatrix(Map<String, List<AnnotatedGene>> speciesGenes) {
        TreeSet<String> geneNames = new TreeSet<>();
        Map<String, Map<String, Integer>> matrix = new HashMap<>();
        for (Map.Entry<String, List<AnnotatedGene>> entry : speciesGenes.entrySet()) {
            Map<String, Integer> counts = new HashMap<>();
            for (AnnotatedGene gene : entry.getValue()) {
                counts.merge(gene.getName(), 1, Integer::sum);
                geneNames.add(gene.getName());
            }
            matrix.put(entry.getKey(), counts);
        }
        List<String> speciesNames = new ArrayList<>(speciesGenes.keySet());
        Collections.sort(speciesNames);
        return new GeneCountMatrix(speciesNames, new ArrayList<>(geneNames), matrix);
    }

    public List<String> identifySuitableGenes(GeneCountMatrix matrix, double minPercentage, int maxCopiesPerSpecies) {
        return proteinExtractor.identifySuitableGenes(matrix, minPercentage, maxCopiesPerSpecies);
    }

    /**
     * Gene name, then species, to the DNA of the first copy that has one; genes found in fewer
     * than two species are left out.
     */
    public Map<String, Map<String, String>> extractCdsSequencesForGenes(Map<String, List<AnnotatedGene>> speciesGenes,
            List<String> suitableGenes) {
        Map<String, Map<String, String>> geneSequences = new HashMap<>();
        for (String geneName : suitableGenes) {
            Map<String, String> speciesSequences = new HashMap<>();
            for (Map.Entry<String, List<AnnotatedGene>> entry : speciesGenes.entrySet()) {
                for (AnnotatedGene gene : entry.getValue()) {
                    if (geneName.equals(gene.getName()) && gene.hasSequence()) {
                        speciesSequences.put(entry.getKey(), gene.getSequence());
                        break;
                    }
                }
            }
            if (speciesSequences.size() > 1) {
                geneSequences.put(geneName, speciesSequences);
            }
        }
        return geneSequences;
    }

    public void printCdsStatistics(Map<String, Map<String, String>> cdsSequences) {
        System.out.println("\n=== CDS Statistics ===");
        for (Map.Entry<String, Map<String, String>> entry : cdsSequences.entrySet()) {
            int total = 0;
            for (String sequence : entry.getValue().values()) {
                total += sequence.length();
            }
            System.out.printf("  %s: %d species, average %d bp%n", entry.getKey(), entry.getValue().size(),
                    total / entry.getValue().size());
        }
    }
}
