package org.lantaren.io;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.lantaren.core.Gene;

/**
 * Parser for GFF file format.
 */
public class GffFileParser {
    
    /**
     * Parse GFF file and create Gene objects.
     * 
     * Each line holds chromosome, gene name and mid position (tab-separated);
     * returns the genes keyed by name.
     */
    public static Map<String, Gene> parseGffFile(String filename) throws IOException {
        Map<String, Gene> geneMap = new HashMap<>();
        Map<String, List<Gene>> chromosomeMap = new HashMap<>();
        
        System.out.println("Reading GFF file");
        
        // Read all genes and group by chromosome
        try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
            String line;
            
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                
                String[] fields = line.split("\t");
                // A line needs at least four tab-separated fields, although only the first three
                // are read.
                if (fields.length < 4) continue;
                
                String chromosome = fields[0];
                String geneName = fields[1];
                // A non-numeric or out-of-int-range position throws NumberFormatException and ends
                // the parse.
                int midPosition = Integer.parseInt(fields[2]);
                
                Gene gene = new Gene(geneName, chromosome, midPosition);
                // For a duplicate gene name the later line replaces the earlier one in geneMap,
                // but both remain in the chromosome list.
                geneMap.put(geneName, gene);
                
                chromosomeMap.computeIfAbsent(chromosome, k -> new ArrayList<>()).add(gene);
            }
        }
        
        // Sort genes by position within each chromosome and assign global IDs
        assignGeneIds(chromosomeMap);
        
        System.out.println("Total genes loaded: " + geneMap.size());
        System.out.println("Chromosomes found: " + chromosomeMap.keySet());

        return geneMap;
    }
    
    /**
     * Sort genes within each chromosome by position and assign global
     * gene IDs (0-based) in that order.
     */
    private static void assignGeneIds(Map<String, List<Gene>> chromosomeMap) {
        int globalGeneId = 0;
        
        for (Map.Entry<String, List<Gene>> entry : chromosomeMap.entrySet()) {
            List<Gene> genes = entry.getValue();
            // The sort is stable, so equal mids keep file order. Ids continue across chromosomes
            // in HashMap iteration order, so which chromosome gets the low ids is unspecified.
            genes.sort(Comparator.comparingInt(Gene::getMid));
            
            for (Gene gene : genes) {
                gene.setGeneId(globalGeneId++);
            }
        }
    }
    
    /**
     * Get all genes in their natural ordering.
     */
    public static Set<Gene> getAllGenes(Map<String, Gene> geneMap) {
        // The TreeSet keeps genes that compare equal only once.
        return new TreeSet<>(geneMap.values());
    }
    
    /**
     * Get molecule pairs and assign IDs.
     */
    public static Map<String, Integer> getMoleculePairs(Map<String, Gene> geneMap) {
        Map<String, Integer> molPairs = new HashMap<>();
        
        // Get all unique molecules
        Set<String> molecules = new HashSet<>();
        for (Gene gene : geneMap.values()) {
            molecules.add(gene.getMol());
        }
        
        // Create ordered molecule pairs (mol1 <= mol2, including self-pairs)
        List<String> sortedMolecules = new ArrayList<>(molecules);
        // Sorting puts the smaller molecule first, matching the molPair strings built by the
        // parsers.
        Collections.sort(sortedMolecules);
        
        int pairId = 0;
        for (int i = 0; i < sortedMolecules.size(); i++) {
            // Starting j at i includes self-pairs and lists each unordered pair once. For example,
            // molecules a, b, c give a&a=0, a&b=1, a&c=2, b&b=3, b&c=4, c&c=5, which is n(n+1)/2
            // pairs.
            for (int j = i; j < sortedMolecules.size(); j++) {
                String mol1 = sortedMolecules.get(i);
                String mol2 = sortedMolecules.get(j);
                String molPair = mol1 + "&" + mol2;
                molPairs.put(molPair, pairId++);
            }
        }
        
        return molPairs;
    }
}
