package org.lantaren.io;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lantaren.core.BlastRecord;
import org.lantaren.core.Gene;
import org.lantaren.core.SyntenyParameters;

/**
 * Parser for BLAST file format.
 */
public class BlastFileParser {
    
    /**
     * Parse BLAST file and load alignment records.
     * 
     * - Self-hits (gene1 == gene2) are skipped while reading
     * - Only the lowest E-value is kept for each gene pair
     * - Pairs are sorted by key, then filtered to genes present in the GFF map
     * - Gene order within pairs is determined by molecule and position
     * 
     * Format: tab-separated, E-value in the 11th column
     * Lines with fewer than 11 fields are skipped silently
     */
    public static List<BlastRecord> parseBlastFile(String filename, Map<String, Gene> geneMap, SyntenyParameters params) throws IOException {
        List<BlastRecord> blastRecords = new ArrayList<>();
        
        // This is only an initial capacity, and the map still grows past it.
        Map<String, Double> blastMap = new HashMap<>(100000); // Pre-allocate for performance
        
        System.out.println("Reading BLAST file and pre-processing");
        
        // First pass: read all E-values (keep the minimum for each gene pair)
        try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
            String line;
            int totalNum = 0;
            
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                
                // Only tabs separate columns. Space-separated lines yield fewer than 11 fields and
                // are dropped.
                String[] fields = line.split("\t");
                if (fields.length < 11) {
                    continue;
                }
                
                String gene1 = fields[0];
                String gene2 = fields[1];
                // A non-numeric 11th column throws NumberFormatException, which is not caught and
                // ends the whole parse.
                double eValue = Double.parseDouble(fields[10]);
                
                // Self-hits are dropped before keying, so no "A&A" key is ever stored.
                if (gene1.compareTo(gene2) == 0) continue;
                
                // Create a key for the map with proper ordering (gene1 <= gene2)
                String geneIds;
                // Canonical key puts the smaller id first, so reversed hits merge. For example,
                // "g2 g1 … 1e-5" and "g1 g2 … 1e-9" both map to "g1&g2" and keep 1e-9.
                int comparison = gene1.compareTo(gene2);
                if (comparison < 0) {
                    geneIds = gene1 + "&" + gene2;
                } else {
                    geneIds = gene2 + "&" + gene1;
                }
                
                // Keep the lowest e-value seen for this gene pair
                Double existingEValue = blastMap.get(geneIds);
                // Lower E-value wins. On a tie the first value seen is kept.
                if (existingEValue == null || eValue < existingEValue) {
                    blastMap.put(geneIds, eValue);
                }
                totalNum++;
            }
        }
        
        System.out.println("Total BLAST records processed: " + blastMap.size());
        System.out.println("Generating BLAST list");
        
        // Convert to BlastRecord list (only valid gene pairs after filtering)
        blastRecords = new ArrayList<>(blastMap.size()); // Pre-allocate for performance
        int pairId = 0;
        
        // Sort entries by key for a consistent output order
        long sortStart = System.currentTimeMillis();
        List<Map.Entry<String, Double>> sortedEntries = new ArrayList<>(blastMap.entrySet());
        // HashMap iteration order is unspecified, so sorting makes pairId assignment repeatable.
        // The order is plain String order, so "g10&…" sorts before "g2&…".
        sortedEntries.sort(Map.Entry.comparingByKey());
        long sortEnd = System.currentTimeMillis();
        System.out.println("      [TIMING] Sorting " + sortedEntries.size() + " entries: " + (sortEnd - sortStart) + "ms");
        
        long processStart = System.currentTimeMillis();
        for (Map.Entry<String, Double> entry : sortedEntries) {
            // genes[0] is the lexicographically smaller id, because of how the key was built.
            String[] genes = entry.getKey().split("&");
            String gene1 = genes[0];
            String gene2 = genes[1];
            double eValue = entry.getValue();
            
            Gene gf1 = geneMap.get(gene1);
            Gene gf2 = geneMap.get(gene2);
            
            // Skip if genes not found in GFF or have null/empty mol field
            if (gf1 == null || gf2 == null || 
                gf1.getMol() == null || gf1.getMol().isEmpty() ||
                gf2.getMol() == null || gf2.getMol().isEmpty()) {
                continue;
            }
            
            // With inSynteny == 1, keep only pairs whose molecules share the 2-character prefix
            if (params != null && params.getInSynteny() == 1) {
                // Molecule names shorter than 2 characters are compared whole. For example, "at1"
                // and "at5" share "at" and are kept, while "at1" and "os1" are dropped.
                String mol1 = gf1.getMol().length() >= 2 ? gf1.getMol().substring(0, 2) : gf1.getMol();
                String mol2 = gf2.getMol().length() >= 2 ? gf2.getMol().substring(0, 2) : gf2.getMol();
                if (!mol1.equals(mol2)) continue;
            }
            
            // Create BlastRecord
            BlastRecord record = new BlastRecord();
            
            // gene1 always belongs to the lexicographically smaller molecule
            String mol1 = gf1.getMol();
            String mol2 = gf2.getMol();
            int molComparison = mol1.compareTo(mol2);
            
            // Record order puts gene1 on the smaller molecule. On the same molecule the smaller
            // mid comes first, and equal mids keep the key order.
            if (molComparison < 0) {
                // gene1 molecule < gene2 molecule: keep original order
                record.setGene1(gene1);
                record.setGene2(gene2);
                record.setMolPair(mol1 + "&" + mol2);
            } else if (molComparison == 0) {
                // gene1 molecule == gene2 molecule: order by position
                if (gf1.getMid() <= gf2.getMid()) {
                    record.setGene1(gene1);
                    record.setGene2(gene2);
                } else {
                    record.setGene1(gene2);
                    record.setGene2(gene1);
                }
                record.setMolPair(mol1 + "&" + mol2);
            } else {
                // gene1 molecule > gene2 molecule: swap to reverse order
                record.setGene1(gene2);
                record.setGene2(gene1);
                record.setMolPair(mol2 + "&" + mol1);
            }
            
            // The score holds the minimum E-value, so lower means a stronger hit.
            record.setScore(eValue);
            // Only kept records consume an id, so ids run densely from 0 to n-1 in sorted-key
            // order.
            record.setPairId(pairId++);
            
            blastRecords.add(record);
        }
        long processEnd = System.currentTimeMillis();
        System.out.println("      [TIMING] Processing entries: " + (processEnd - processStart) + "ms");
        
        System.out.println("Valid gene pairs after GFF filtering: " + blastRecords.size());
        
        return blastRecords;
    }
    
    /**
     * Parse homology file format (simple gene pair format).
     *
     * Format: gene1 gene2 (tab-separated)
     * All entries get score 1.0 (perfect match)
     *
     * @param filename The homology file path
     * @param geneMap Map of gene names to Gene objects
     * @return List of BlastRecord objects with score 1.0
     * @throws IOException If file cannot be read
     */
    public static List<BlastRecord> parseHomologyFile(String filename, Map<String, Gene> geneMap) throws IOException {
        List<BlastRecord> blastRecords = new ArrayList<>();
        
        System.out.println("Reading homology file");
        
        try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
            String line;
            int pairId = 0;
            
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                
                String[] fields = line.split("\t");
                // Columns beyond the second are ignored.
                if (fields.length < 2) {
                    continue; // Skip invalid lines
                }
                
                String gene1 = fields[0];
                String gene2 = fields[1];
                
                // Skip self-hits
                if (gene1.equals(gene2)) continue;
                
                // Get gene objects
                Gene gf1 = geneMap.get(gene1);
                Gene gf2 = geneMap.get(gene2);
                
                // Skip if genes not found in GFF
                if (gf1 == null || gf2 == null) continue;
                
                // Create BlastRecord
                BlastRecord record = new BlastRecord();
                // Genes stay in file order, unlike in parseBlastFile. Only the molPair string is
                // put in canonical order.
                record.setGene1(gene1);
                record.setGene2(gene2);
                record.setScore(1.0); // Perfect match score
                // Ids follow file order and count only the lines that were kept.
                record.setPairId(pairId++);
                
                // Set molecule pair (smaller molecule first)
                String mol1 = gf1.getMol();
                String mol2 = gf2.getMol();
                String molPair = mol1.compareTo(mol2) <= 0 ? 
                    mol1 + "&" + mol2 : mol2 + "&" + mol1;
                record.setMolPair(molPair);
                
                blastRecords.add(record);
            }
        }
        
        System.out.println("Valid homology pairs: " + blastRecords.size());
        
        return blastRecords;
    }
}
