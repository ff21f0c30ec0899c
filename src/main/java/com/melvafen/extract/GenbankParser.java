/*
 * Reads GenBank flat files line by line into GenbankRecord objects, each holding its gene and CDS
 * features as Gene objects. parseFile tracks one current record and one current feature: a LOCUS
 * line closes the previous record, a gene or CDS line closes the previous feature, and qualifier
 * lines fill the current one. A state flag carries a multi-line translation across continuation
 * lines. Before a record is stored, mergeGeneAndCDSEntries folds each CDS into the gene entry of
 * the same name, and parseDirectory runs parseFile over every .gb, .gbk or .gbf file in a
 * directory.
 */
package com.melvafen.extract;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenbankParser {
    
    /**
     * The LOCUS, DEFINITION and ACCESSION patterns are applied to the trimmed line, so their ^
     * anchors the keyword itself.
     */
    private static final Pattern LOCUS_PATTERN = Pattern.compile("^LOCUS\\s+(\\S+)");
    private static final Pattern DEFINITION_PATTERN = Pattern.compile("^DEFINITION\\s+(.+)");
    private static final Pattern ACCESSION_PATTERN = Pattern.compile("^ACCESSION\\s+(\\S+)");
    private static final Pattern ORGANISM_PATTERN = Pattern.compile("^\\s+ORGANISM\\s+(.+)");
    private static final Pattern ORGANELLE_PATTERN = Pattern.compile("/organelle=\"([^\"]+)\"");
    private static final Pattern GENE_PATTERN = Pattern.compile("^\\s+(gene)\\s+(.+)");
    private static final Pattern CDS_PATTERN = Pattern.compile("^\\s+(CDS)\\s+(.+)");
    private static final Pattern GENE_NAME_PATTERN = Pattern.compile("/gene=\"([^\"]+)\"");
    private static final Pattern PRODUCT_PATTERN = Pattern.compile("/product=\"([^\"]+)\"");
    /**
     * Captures from the opening quote to the end of the line; a closing quote on the same line is
     * cut off in parseFile.
     */
    private static final Pattern TRANSLATION_PATTERN = Pattern.compile("/translation=\"(.+)");
    
    public List<GenbankRecord> parseFile(String filePath) throws IOException {
        List<GenbankRecord> records = new ArrayList<>();
        
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            GenbankRecord currentRecord = null;
            Gene currentGene = null;
            String line;
            
            // translationBuilder holds a translation split over several lines while
            // expectingContinuation is "translation"; both are reset whenever a new feature
            // starts.
            StringBuilder translationBuilder = new StringBuilder();
            String expectingContinuation = null;
            
            while ((line = reader.readLine()) != null) {
                // Header keywords are matched on the trimmed line; feature lines need their indentation
                String trimmedLine = line.trim();
                
                if (trimmedLine.startsWith("LOCUS")) {
                    if (currentRecord != null) {
                        mergeGeneAndCDSEntries(currentRecord);
                        records.add(currentRecord);
                    }
                    currentRecord = new GenbankRecord();
                    Matcher matcher = LOCUS_PATTERN.matcher(trimmedLine);
                    if (matcher.find()) {
                        currentRecord.setLocus(matcher.group(1));
                    }
                } else if (trimmedLine.startsWith("DEFINITION") && currentRecord != null) {
                    Matcher matcher = DEFINITION_PATTERN.matcher(trimmedLine);
                    if (matcher.find()) {
                        currentRecord.setDefinition(matcher.group(1));
                    }
                } else if (trimmedLine.startsWith("ACCESSION") && currentRecord != null) {
                    Matcher matcher = ACCESSION_PATTERN.matcher(trimmedLine);
                    if (matcher.find()) {
                        currentRecord.setAccession(matcher.group(1));
                    }
                } else if (line.contains("ORGANISM") && currentRecord != null) {
                    Matcher matcher = ORGANISM_PATTERN.matcher(line);
                    if (matcher.find()) {
                        currentRecord.setOrganism(matcher.group(1));
                    }
                } else if (line.contains("/organelle=") && currentRecord != null) {
                    Matcher matcher = ORGANELLE_PATTERN.matcher(line);
                    if (matcher.find()) {
                        currentRecord.setOrganelle(matcher.group(1));
                    }
                } else if (line.matches("^\\s+(gene|CDS)\\s+.+")) {
                    Matcher geneMatcher = GENE_PATTERN.matcher(line);
                    Matcher cdsMatcher = CDS_PATTERN.matcher(line);
                    
                    if (geneMatcher.find()) {
                        if (currentGene != null && currentRecord != null) {
                            currentRecord.addGene(currentGene);
                        }
                        currentGene = new Gene();
                        expectingContinuation = null;
                        translationBuilder.setLength(0);
                        currentGene.setFeatureType("gene");
                        currentGene.setLocation(geneMatcher.group(2));
                        // Any location containing complement, including complement parts inside a
                        // join, marks the feature as complement.
                        if (currentGene.getLocation() != null && currentGene.getLocation().contains("complement")) {
                            currentGene.setComplement(true);
                        }
                    } else if (cdsMatcher.find()) {
                        if (currentGene != null && currentRecord != null) {
                            currentRecord.addGene(currentGene);
                        }
                        currentGene = new Gene();
                        expectingContinuation = null;
                        translationBuilder.setLength(0);
                        currentGene.setFeatureType("CDS");
                        currentGene.setLocation(cdsMatcher.group(2));
                        if (currentGene.getLocation() != null && currentGene.getLocation().contains("complement")) {
                            currentGene.setComplement(true);
                        }
                    }
                } else if (line.contains("/gene=") && currentGene != null) {
                    // Only one branch handles each line, so a line with /gene= is never also read
                    // for /product= or /translation=.
                    Matcher matcher = GENE_NAME_PATTERN.matcher(line);
                    if (matcher.find()) {
                        currentGene.setName(matcher.group(1));
                    }
                } else if (line.contains("/product=") && currentGene != null) {
                    expectingContinuation = null;
                    Matcher matcher = PRODUCT_PATTERN.matcher(line);
                    if (matcher.find()) {
                        currentGene.setProduct(matcher.group(1));
                    }
                } else if (line.contains("/translation=") && currentGene != null) {
                    expectingContinuation = null;
                    Matcher matcher = TRANSLATION_PATTERN.matcher(line);
                    if (matcher.find()) {
                        String translation = matcher.group(1);
                        // A one-line translation ends in the closing quote, which is dropped, e.g.
                        // /translation="MKT" stores MKT.
                        if (line.trim().endsWith("\"")) {
                            translation = translation.substring(0, translation.length() - 1);
                            currentGene.setTranslation(translation);
                        } else {
                            // Otherwise the first fragment is buffered, and following lines are
                            // appended until one ends with a quote.
                            expectingContinuation = "translation";
                            translationBuilder.setLength(0);
                            translationBuilder.append(translation);
                        }
                    }
                } else if ("translation".equals(expectingContinuation) && 
                           line.matches("^\\s+[A-Z]+.*") && !line.contains("/")) {
                    // Continuation lines must be indented, start with an uppercase letter and
                    // contain no slash, so the next qualifier is not taken in; internal whitespace
                    // is removed before appending.
                    if (line.trim().endsWith("\"")) {
                        String lineContent = line.trim();
                        lineContent = lineContent.substring(0, lineContent.length() - 1);
                        translationBuilder.append(lineContent.replaceAll("\\s+", ""));
                        currentGene.setTranslation(translationBuilder.toString());
                        expectingContinuation = null;
                        translationBuilder.setLength(0);
                    } else {
                        translationBuilder.append(line.replaceAll("\\s+", ""));
                    }
                } else if (trimmedLine.startsWith("//")) {
                    // The // record terminator stores the pending feature so it is not carried
                    // into the next record.
                    if (currentGene != null && currentRecord != null) {
                        currentRecord.addGene(currentGene);
                        currentGene = null;
                    }
                    expectingContinuation = null;
                }
            }
            
            // A file can end after the last feature with no further LOCUS, so the last feature and
            // record are stored here, merged the same way as the others.
            if (currentRecord != null) {
                if (currentGene != null) {
                    currentRecord.addGene(currentGene);
                }
                // 合并巢式基因（gene+CDS）
                mergeGeneAndCDSEntries(currentRecord);
                records.add(currentRecord);
            }
        }
        
        return records;
    }
    
    /**
     * Pairs entries by name only, and unnamed entries are never merged. For a given name, the last
     * gene and the last CDS seen stand for it: the CDS product and translation are copied onto
     * that gene, which is retyped gene+CDS. With two genes of one name, only the later one gets
     * the CDS data.
     */
    private void mergeGeneAndCDSEntries(GenbankRecord record) {
        Map<String, Gene> geneMap = new HashMap<>();
        Map<String, Gene> cdsMap = new HashMap<>();
        
        for (Gene gene : record.getGenes()) {
            String featureType = gene.getFeatureType();
            if ("gene".equals(featureType)) {
                String geneName = gene.getName();
                if (geneName != null) {
                    geneMap.put(geneName, gene);
                }
            } else if ("CDS".equals(featureType)) {
                String geneName = gene.getName();
                if (geneName != null) {
                    cdsMap.put(geneName, gene);
                }
            }
        }
        
        Set<String> mergedGeneNames = new HashSet<>();
        
        for (Map.Entry<String, Gene> geneEntry : geneMap.entrySet()) {
            String geneName = geneEntry.getKey();
            Gene geneObj = geneEntry.getValue();
            
            if (cdsMap.containsKey(geneName)) {
                Gene cdsObj = cdsMap.get(geneName);
                
                // Only non-null values are copied, so a gene keeps its own product when the CDS
                // has none.
                if (cdsObj.getProduct() != null) {
                    geneObj.setProduct(cdsObj.getProduct());
                }
                if (cdsObj.hasProteinSequence()) {
                    geneObj.setTranslation(cdsObj.getTranslation());
                }
                
                mergedGeneNames.add(geneName);
                geneObj.setFeatureType("gene+CDS");
            }
        }
        
        List<Gene> genesToKeep = new ArrayList<>();
        for (Gene gene : record.getGenes()) {
            String geneName = gene.getName();
            String featureType = gene.getFeatureType();
            
            // Every CDS whose name was merged is removed, including extra ones, e.g. two rps12 CDS
            // entries and one rps12 gene leave only the gene.
            if ("CDS".equals(featureType) && geneName != null && mergedGeneNames.contains(geneName)) {
                continue;
            } else {
                genesToKeep.add(gene);
            }
        }
        
        record.setGenes(genesToKeep);
    }
    
    public List<GenbankRecord> parseDirectory(String dirPath) throws IOException {
        List<GenbankRecord> allRecords = new ArrayList<>();
        File dir = new File(dirPath);
        
        // A missing path or a plain file fails the whole call, unlike the per-file errors handled
        // below.
        if (!dir.exists() || !dir.isDirectory()) {
            throw new IOException("Directory does not exist: " + dirPath);
        }
        
        // The extension check ignores case, so .GB and .Gbk files are included.
        File[] gbFiles = dir.listFiles((d, name) -> 
            name.toLowerCase().endsWith(".gb") || 
            name.toLowerCase().endsWith(".gbk") || 
            name.toLowerCase().endsWith(".gbf"));
        
        // listFiles returns null when the directory cannot be listed, and the result is then an
        // empty list.
        if (gbFiles != null) {
            for (File file : gbFiles) {
                try {
                    allRecords.addAll(parseFile(file.getAbsolutePath()));
                } catch (IOException e) {
                    // A file that fails to parse is reported on stderr and skipped, so the result
                    // still holds the records from the other files.
                    System.err.println("Error parsing file " + file.getName() + ": " + e.getMessage());
                }
            }
        }
        
        return allRecords;
    }
}
