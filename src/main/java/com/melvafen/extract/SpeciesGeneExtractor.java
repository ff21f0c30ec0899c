package com.melvafen.extract;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Groups the genes of GenbankParser records by organism and counts copies per gene name.
 */
public class SpeciesGeneExtractor {

    /**
     * Records of the same organism share one list; a record without organism is keyed by its locus.
     */
    public Map<String, List<Gene>> extractGenesBySpecies(List<GenbankRecord> records) {
        Map<String, List<Gene>> genesBySpecies = new LinkedHashMap<>();
        for (GenbankRecord record : records) {
            String species = record.getOrganism() != null ? record.getOrganism() : record.getLocus();
            genesBySpecies.computeIfAbsent(species, k -> new ArrayList<>()).addAll(record.getGenes());
        }
        return genesBySpecies;
    }

    /**
     * Every named entry counts once. The parser has already merged each gene with its CDS, so a
     * split gene (one gene and one CDS feature) counts 1 and a gene in both inverted repeats counts 2.
     */
    public Map<String, Map<String, Integer>> createGeneCountMatrix(Map<String, List<Gene>> genesBySpecies) {
        Map<String, Map<String, Integer>> matrix = new LinkedHashMap<>();
        for (Map.Entry<String, List<Gene>> entry : genesBySpecies.entrySet()) {
            Map<String, Integer> counts = new TreeMap<>();
            for (Gene gene : entry.getValue()) {
                if (gene.getName() != null) {
                    counts.merge(gene.getName(), 1, Integer::sum);
                }
            }
            matrix.put(entry.getKey(), counts);
        }
        return matrix;
    }

    /**
     * Keeps the genes with a protein translation; every species stays, possibly with an empty list.
     */
    public Map<String, List<Gene>> getProteinCodingGenes(Map<String, List<Gene>> genesBySpecies) {
        Map<String, List<Gene>> proteinGenes = new LinkedHashMap<>();
        for (Map.Entry<String, List<Gene>> entry : genesBySpecies.entrySet()) {
            List<Gene> genes = new ArrayList<>();
            for (Gene gene : entry.getValue()) {
                if (gene.hasProteinSequence()) {
                    genes.add(gene);
                }
            }
            proteinGenes.put(entry.getKey(), genes);
        }
        return proteinGenes;
    }

    public void printSpeciesSummary(Map<String, List<Gene>> genesBySpecies) {
        System.out.println("Species summary:");
        for (Map.Entry<String, List<Gene>> entry : genesBySpecies.entrySet()) {
            long withProtein = entry.getValue().stream().filter(Gene::hasProteinSequence).count();
            System.out.println("  " + entry.getKey() + ": " + entry.getValue().size() + " genes, "
                    + withProtein + " with protein sequence");
        }
    }
}
