/*
 * Builds per-species protein gene lists from parsed GenBank records and derives from them the data
 * for choosing genes for phylogenetic analysis. extractProteinGenesBySpecies turns each record
 * into one species entry of ProteinGene objects. generateGeneCountMatrix counts copies of each
 * gene name per species, identifySuitableGenes applies presence and copy-number limits to that
 * matrix, and extractProteinSequencesForGenes collects one protein sequence per species for the
 * chosen genes. The species keys created in the first step serve as row names and lookup keys in
 * every later step.
 */
package com.melvafen.extract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ImprovedGeneExtractor {
    
    public Map<String, List<ProteinGene>> extractProteinGenesBySpecies(List<ImprovedGenbankRecord> records) {
        Map<String, List<ProteinGene>> speciesGenes = new HashMap<>();
        // Counts records seen per species name so repeats get distinct keys: the first record of X
        // keeps X, the second becomes X_2, the third X_3.
        Map<String, Integer> speciesCounts = new HashMap<>(); // Track occurrences
        
        // Group records by species and add suffix for duplicates
        for (ImprovedGenbankRecord record : records) {
            String originalSpeciesName = record.getSpeciesName();
            String speciesName = originalSpeciesName;
            
            // Check if we've seen this species before
            if (speciesCounts.containsKey(originalSpeciesName)) {
                int count = speciesCounts.get(originalSpeciesName) + 1;
                speciesCounts.put(originalSpeciesName, count);
                speciesName = originalSpeciesName + "_" + count;
                System.out.println("Duplicate species detected: " + originalSpeciesName + 
                                 " -> " + speciesName);
            } else {
                speciesCounts.put(originalSpeciesName, 1);
            }
            
            // Each record yields exactly one species entry built from its protein-coding features;
            // features without a gene name are dropped by createProteinGene.
            List<GenbankFeature> proteinFeatures = record.getProteinCodingFeatures();
            
            List<ProteinGene> genes = new ArrayList<>();
            for (GenbankFeature feature : proteinFeatures) {
                ProteinGene gene = createProteinGene(feature, record);
                if (gene != null) {
                    genes.add(gene);
                }
            }
            
            // Always add the species (even if no genes are found)
            speciesGenes.put(speciesName, genes);
            
            System.out.println("Species: " + speciesName + " - Found " + genes.size() + " protein genes");
        }
        
        return speciesGenes;
    }
    
    /**
     * Returns null when the feature has no gene name; otherwise the translation qualifier is
     * preferred, and only when it is missing or blank is the DNA cut from the record's sequence
     * translated instead.
     */
    private ProteinGene createProteinGene(GenbankFeature feature, ImprovedGenbankRecord record) {
        String geneName = feature.getGeneName();
        if (geneName == null) return null;
        
        ProteinGene gene = new ProteinGene();
        gene.setName(geneName);
        gene.setProduct(feature.getProduct());
        gene.setFeatureType(feature.getFeatureType());
        gene.setLocation(feature.getLocationString());
        
        // Get protein sequence
        String protein = feature.getTranslation();
        if (protein != null && !protein.trim().isEmpty()) {
            gene.setProteinSequence(protein);
        }
        
        // Get DNA sequence from the record's full sequence
        if (record.getFullSequence() != null) {
            // Runs only when the record has a full sequence; without one the gene gets no DNA and
            // keeps only the annotated protein, if any.
            String dnaSequence = record.extractFeatureSequence(feature);
            if (dnaSequence != null) {
                gene.setDnaSequence(dnaSequence);
                
                // If we have DNA but no protein, translate it
                if (gene.getProteinSequence() == null) {
                    String translated = record.translateToProtein(dnaSequence);
                    if (translated != null) {
                        gene.setProteinSequence(translated);
                    }
                }
            }
        }
        
        // Strand, join and total length are copied from the feature's parsed location.
        gene.setComplement(feature.getLocation().isComplement);
        gene.setJoined(feature.getLocation().isJoined);
        gene.setLocationLength(feature.getLocation().getTotalLength());
        
        return gene;
    }
    
    /**
     * Generate gene count matrix for all species
     */
    public GeneCountMatrix generateGeneCountMatrix(Map<String, List<ProteinGene>> speciesGenes) {
        // Get all unique gene names
        Set<String> allGeneNames = new HashSet<>();
        // The columns are every gene name seen in any species, sorted alphabetically like the
        // species rows.
        for (List<ProteinGene> genes : speciesGenes.values()) {
            for (ProteinGene gene : genes) {
                allGeneNames.add(gene.getName());
            }
        }
        
        List<String> geneNames = new ArrayList<>(allGeneNames);
        Collections.sort(geneNames);
        
        List<String> speciesNames = new ArrayList<>(speciesGenes.keySet());
        Collections.sort(speciesNames);
        
        // Create count matrix: species -> gene -> count
        Map<String, Map<String, Integer>> matrix = new HashMap<>();
        
        for (String species : speciesNames) {
            Map<String, Integer> speciesCounts = new HashMap<>();
            
            // Repeated names within a species add up, so two rps12 entries give a count of 2; a
            // species with no genes gets an empty map and reads as all zeros.
            List<ProteinGene> genes = speciesGenes.get(species);
            for (ProteinGene gene : genes) {
                String geneName = gene.getName();
                speciesCounts.put(geneName, 
                    speciesCounts.getOrDefault(geneName, 0) + 1);
            }
            
            matrix.put(species, speciesCounts);
        }
        
        return new GeneCountMatrix(speciesNames, geneNames, matrix);
    }
    
    /**
     * Identify genes suitable for phylogenetic analysis
     */
    public List<String> identifySuitableGenes(GeneCountMatrix matrix, 
                                            double minPercentage, 
                                            int maxCopiesPerSpecies) {
        List<String> suitableGenes = new ArrayList<>();
        
        System.out.println("\nAnalyzing gene suitability for phylogenetic analysis:");
        System.out.println("Criteria: Present in >=" + minPercentage + "% species, max " + maxCopiesPerSpecies + " copies per species");
        
        // A gene passes when its presence percentage reaches minPercentage, given on a 0-100
        // scale, and no species holds more than maxCopiesPerSpecies copies.
        for (String geneName : matrix.getGeneNames()) {
            int totalSpecies = 0;
            int speciesWithGene = 0;
            int maxCopies = 0;
            int totalCopies = 0;
            
            for (String species : matrix.getSpeciesNames()) {
                // getGeneCount returns 0 rather than null for absent pairs, so only species that
                // carry the gene are counted.
                Integer count = matrix.getGeneCount(species, geneName);
                if (count != null && count > 0) {
                    speciesWithGene++;
                    totalCopies += count;
                    maxCopies = Math.max(maxCopies, count);
                }
            }
            
            totalSpecies = matrix.getSpeciesNames().size();
            // Example: present in 8 of 10 species gives 80.0%, which passes a threshold of 75; one
            // species with 2 copies then fails a limit of 1.
            double presencePercentage = (speciesWithGene / (double) totalSpecies) * 100;
            // The max with 1 keeps the average at 0.0 for a gene absent from every species instead
            // of dividing by zero.
            double averageCopies = totalCopies / (double) Math.max(1, speciesWithGene);
            
            // Apply suitability criteria
            if (presencePercentage >= minPercentage && maxCopies <= maxCopiesPerSpecies) {
                suitableGenes.add(geneName);
                System.out.printf("  OK %s: %.1f%% presence, max %d copies, avg %.2f copies%n", 
                    geneName, presencePercentage, maxCopies, averageCopies);
            } else {
                System.out.printf("  NO %s: %.1f%% presence, max %d copies, avg %.2f copies%n", 
                    geneName, presencePercentage, maxCopies, averageCopies);
            }
        }
        
        System.out.println("Found " + suitableGenes.size() + " suitable genes for phylogenetic analysis");
        return suitableGenes;
    }
    
    /**
     * Extract protein sequences for suitable genes
     */
    public Map<String, Map<String, String>> extractProteinSequencesForGenes(
            Map<String, List<ProteinGene>> speciesGenes,
            List<String> suitableGenes) {
        
        Map<String, Map<String, String>> geneSequences = new HashMap<>();
        
        // For each chosen gene only copies that carry a protein sequence count, so a species whose
        // copies lack one is left out of that gene's map.
        for (String geneName : suitableGenes) {
            Map<String, String> speciesSequences = new HashMap<>();
            
            for (Map.Entry<String, List<ProteinGene>> speciesEntry : speciesGenes.entrySet()) {
                String species = speciesEntry.getKey();
                List<ProteinGene> genes = speciesEntry.getValue();
                
                // Find the gene for this species
                List<ProteinGene> matchingGenes = genes.stream()
                    .filter(gene -> geneName.equals(gene.getName()) && gene.hasProteinSequence())
                    .collect(Collectors.toList());
                
                if (!matchingGenes.isEmpty()) {
                    // Use the first copy found
                    ProteinGene gene = matchingGenes.get(0);
                    // With several qualifying copies, the first in that species' list is used.
                    speciesSequences.put(species, gene.getProteinSequence());
                    
                    // If multiple copies exist, log it
                    if (matchingGenes.size() > 1) {
                        System.out.println("Warning: Multiple copies of " + geneName + 
                                         " found in " + species + ", using first copy");
                    }
                }
            }
            
            // Only include genes found in at least 2 species
            if (speciesSequences.size() > 1) {
                // A gene with sequences from fewer than two species is dropped from the result
                // entirely.
                geneSequences.put(geneName, speciesSequences);
            }
        }
        
        return geneSequences;
    }

    /**
     * Exclude rRNA and tRNA genes and known non-protein names
     */
    public static boolean isProteinCodingGene(String geneName) {
        // Matching is case-sensitive, by prefix or exact name, so trnH-GUG is excluded but TRNH is
        // kept; a null name throws NullPointerException.
        return !geneName.startsWith("trn") &&     // tRNA genes: trnA, trnL-UAA, etc.
                !geneName.startsWith("rrn") &&    // rRNA genes: rrn5, rrn16, rrn23, etc.
                !geneName.equals("ycf15") &&      // Known non-protein pattern
                !geneName.equals("ycf68");        // Known non-protein pattern
    }
}
