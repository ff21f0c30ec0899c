package org.lantaren.classifier;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lantaren.LantaRen;
import org.lantaren.cli.CommandLineParser;
import org.lantaren.config.InputFiles;
import org.lantaren.config.OutputOptions;
import org.lantaren.core.BlastRecord;
import org.lantaren.core.Gene;
import org.lantaren.core.Segment;
import org.lantaren.core.SyntenyParameters;
import org.lantaren.io.GffFileParser;

/**
 * Duplicate Gene Classifier
 * Classifies genes into 5 duplication types: singleton, dispersed, proximal, tandem, segmental
 *
 * Classification criteria:
 * - singleton: Genes with no BLAST match <= e_value (code 0)
 * - segmental: Genes in syntenic blocks (code 4)
 * - tandem: Adjacent genes (code 3)
 * - proximal: Nearby genes within n_proximal distance (code 2)
 * - dispersed: All other duplicated genes (code 1)
 */
public class DuplicateGeneClassifier {
    private SyntenyParameters params;
    private Map<String, Gene> geneMap;
    private List<BlastRecord> blastRecords;
    private List<Segment> segments;

    // Classification results
    private Map<String, DuplicateType> geneClassification;

    public DuplicateGeneClassifier() {
        this.params = new SyntenyParameters();
        this.geneMap = new HashMap<>();
        this.blastRecords = new ArrayList<>();
        this.segments = new ArrayList<>();
        this.geneClassification = new HashMap<>();
    }

    /**
     * Main classification workflow using internal LantaRen processing
     */
    public void classify(InputFiles inputFiles, OutputOptions outputOptions) throws IOException {
        System.out.println("Duplicate Gene Classifier - Java Implementation");

        // Step 1: Run LantaRen internally to get internal data structures
        LantaRen lantaren = new LantaRen();
        lantaren.setParameters(params);
        lantaren.setPairwiseOnly(true);

        // Create a temporary output for LantaRen to work with (without HTML)
        OutputOptions lantarenOutput = OutputOptions.builder()
                .collinearityFile("temp.collinearity")
                .generateHtml(false) // Don't generate HTML files
                .build();

        // Must finish before the reflective reads, because the fields are only filled by run.
        lantaren.run(inputFiles, lantarenOutput);

        // Step 2: Use LantaRen's internal data structures
        try {
            // Access internal fields through reflection
            Field geneMapField = lantaren.getClass().getDeclaredField("geneMap");
            geneMapField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Gene> tempGeneMap = (Map<String,Gene>) geneMapField.get(lantaren);
            // Field.get returns the reference held by the LantaRen instance, so later geneId
            // assignments change those same Gene objects.
            geneMap = tempGeneMap;

            Field blastRecordsField = lantaren.getClass().getDeclaredField("blastRecords");
            blastRecordsField.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<BlastRecord> tempBlastRecords = (List<BlastRecord>) blastRecordsField.get(lantaren);
            blastRecords = tempBlastRecords;

            // Use the getter method to access segments
            segments = lantaren.getSegments();
        } catch (Exception e) {
            throw new IOException("Failed to access LantaRen internal data", e);
        }

        // Step 3: Perform classification analysis
        performClassification();

        // Step 4: Write gene type file
        writeGeneTypeFile(outputOptions.getGeneTypeFile());

        // Step 5: Print statistics
        printStatistics();
    }

    /**
     * Classify genes using existing LantaRen results (collinearity only)
     */
    public void classifyFromLantaRenResults(String gffFile, String collinearityFile,
                                          String geneTypeFile) throws IOException {
        System.out.println("Duplicate Gene Classifier - Using Existing LantaRen Results (Collinearity Only)");
        System.out.println("WARNING: This method only classifies singleton and segmental types. " +
                          "For complete classification including dispersed/proximal/tandem, use the method with BLAST file.");

        // Step 1: Parse GFF file
        System.out.println("Loading gene information from GFF file...");
        long t1 = System.currentTimeMillis();
        geneMap = GffFileParser.parseGffFile(gffFile);
        long t2 = System.currentTimeMillis();
        System.out.println("    [TIMING] GFF parsing: " + (t2-t1) + "ms");

        // Step 2: Assign gene IDs
        long t3 = System.currentTimeMillis();
        assignGeneIds();
        long t4 = System.currentTimeMillis();
        System.out.println("    [TIMING] Gene ID assignment: " + (t4-t3) + "ms");

        // Step 3: Parse collinearity file
        System.out.println("Parsing collinearity file...");
        long t5 = System.currentTimeMillis();
        parseCollinearityFile(collinearityFile);
        long t6 = System.currentTimeMillis();
        System.out.println("    [TIMING] Collinearity parsing: " + (t6-t5) + "ms");

        // Step 4: Perform classification analysis
        System.out.println("Performing gene classification...");
        long t7 = System.currentTimeMillis();
        performClassification();
        long t8 = System.currentTimeMillis();
        System.out.println("    [TIMING] Classification: " + (t8-t7) + "ms");

        // Step 5: Write gene type file
        writeGeneTypeFile(geneTypeFile);
        // Measured from the first step, so the total includes writing the output file.
        long totalTime = System.currentTimeMillis() - t1;

        System.out.println("Classification complete! Total time: " + totalTime + "ms");
        printStatistics();
    }

    /**
     * Classify genes using existing LantaRen results including BLAST file (complete classification)
     * This method can classify all 5 duplication types: singleton, dispersed, proximal, tandem, segmental
     */
    public void classifyFromLantaRenResults(String gffFile, String blastFile, String collinearityFile,
                                          String geneTypeFile) throws IOException {
        System.out.println("Duplicate Gene Classifier - Using Existing LantaRen Results with BLAST Data");

        // Step 1: Parse GFF file
        System.out.println("Loading gene information from GFF file...");
        long t1 = System.currentTimeMillis();
        geneMap = GffFileParser.parseGffFile(gffFile);
        long t2 = System.currentTimeMillis();
        System.out.println("    [TIMING] GFF parsing: " + (t2-t1) + "ms");

        // Step 2: Assign gene IDs
        long t3 = System.currentTimeMillis();
        assignGeneIds();
        long t4 = System.currentTimeMillis();
        System.out.println("    [TIMING] Gene ID assignment: " + (t4-t3) + "ms");

        // Step 3: Parse BLAST file for gene similarities
        System.out.println("Loading BLAST similarity data...");
        long t5 = System.currentTimeMillis();
        blastRecords = loadBlastRecords(blastFile);
        long t6 = System.currentTimeMillis();
        System.out.println("    [TIMING] BLAST loading: " + (t6-t5) + "ms");
        System.out.println("    Loaded " + blastRecords.size() + " BLAST records");

        // Step 4: Parse collinearity file for synteny blocks
        System.out.println("Parsing collinearity file for synteny blocks...");
        long t7 = System.currentTimeMillis();
        parseCollinearityForSegments(collinearityFile);
        long t8 = System.currentTimeMillis();
        System.out.println("    [TIMING] Collinearity parsing: " + (t8-t7) + "ms");

        // Step 5: Perform complete classification analysis
        System.out.println("Performing complete gene classification...");
        long t9 = System.currentTimeMillis();
        performClassification();
        long t10 = System.currentTimeMillis();
        System.out.println("    [TIMING] Classification: " + (t10-t9) + "ms");

        // Step 6: Write gene type file
        writeGeneTypeFile(geneTypeFile);
        long totalTime = System.currentTimeMillis() - t1;

        System.out.println("Classification complete! Total time: " + totalTime + "ms");
        printStatistics();
    }

    /**
     * Classify genes using existing LantaRen results with complete BLAST data support
     */
    public void classifyFromLantaRenResults(InputFiles inputFiles, OutputOptions outputOptions) throws IOException {
        // Both paths read an existing collinearity file and write a gene type file, so both must
        // be named before any work starts.
        if (inputFiles.getCollinearityFile() == null) {
            throw new IllegalArgumentException("Collinearity file must be specified in InputFiles for this method");
        }
        if (outputOptions.getGeneTypeFile() == null) {
            throw new IllegalArgumentException("Gene type output file must be specified in OutputOptions");
        }

        // Use complete classification if BLAST file is available
        if (inputFiles.getSimilarityFile() != null) {
            classifyFromLantaRenResults(inputFiles.getGffFile(), inputFiles.getSimilarityFile(),
                                     inputFiles.getCollinearityFile(), outputOptions.getGeneTypeFile());
        } else {
            // Fall back to collinearity-only classification
            classifyFromLantaRenResults(inputFiles.getGffFile(), inputFiles.getCollinearityFile(),
                                     outputOptions.getGeneTypeFile());
        }
    }

    /**
     * Classify using the .gff/.blast inputs and .gene_type output named by a common prefix
     */
    public void classify(String prefix) throws IOException {
        // Inputs and output follow the prefix naming. No collinearity file is needed because
        // classify runs LantaRen itself.
        InputFiles inputFiles = InputFiles.builder()
                .gffFile(prefix + ".gff")
                .similarityFile(prefix + ".blast")
                .build();

        // Built without the builder, whose build() demands a collinearity path.
        OutputOptions outputOptions = new OutputOptions().setGeneTypeFile(prefix + ".gene_type");

        classify(inputFiles, outputOptions);
    }

    /**
     * Load BLAST records from BLAST file
     */
    private List<BlastRecord> loadBlastRecords(String blastFile) throws IOException {
        List<BlastRecord> records = new ArrayList<>();

        try (BufferedReader reader = new BufferedReader(new FileReader(blastFile))) {
            String line;
            // Increments only for accepted records, so pair ids here are dense from 0 to n-1.
            int pairIdCounter = 0;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;

                String[] parts = line.split("\\t");
                // Tabular BLAST lines need at least 11 tab-separated columns, with the e-value in
                // column 11 (index 10). Shorter lines are skipped without a message.
                if (parts.length >= 11) {
                    String gene1 = parts[0].trim();
                    String gene2 = parts[1].trim();
                    double eValue;
                    try {
                        eValue = Double.parseDouble(parts[10].trim());
                    } catch (NumberFormatException e) {
                        continue;
                    }

                    // Verify genes exist in our gene map and e-value is <= threshold
                    Gene g1 = geneMap.get(gene1);
                    Gene g2 = geneMap.get(gene2);
                    // Self hits and pairs naming a gene absent from the GFF are dropped. The
                    // threshold is inclusive, so an e-value equal to the limit is kept.
                    if (g1 != null && g2 != null && !gene1.equals(gene2) && eValue <= params.getEValue()) {
                        BlastRecord record = new BlastRecord();
                        record.setPairId(pairIdCounter++);
                        record.setGene1(gene1);
                        record.setGene2(gene2);
                        // The score field holds the e-value, not a bit score.
                        record.setScore(eValue);
                        record.setMolPair(g1.getMol() + "&" + g2.getMol());
                        records.add(record);
                    }
                }
            }
        }

        return records;
    }

    /**
     * Parse collinearity file to extract segments only (without creating new BLAST records)
     * This method uses existing BLAST records and just organizes them into segments
     */
    private void parseCollinearityForSegments(String collinearityFile) throws IOException {
        segments = new ArrayList<>();

        try (BufferedReader reader = new BufferedReader(new FileReader(collinearityFile))) {
            String line;
            Segment currentSegment = null;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Comment lines are skipped, except alignment headers, which start with '#' too.
                if (line.isEmpty() || (line.startsWith("#") && !line.startsWith("## Alignment"))) {
                    continue;
                }

                // Parse segment header: ## Alignment 0: score=4215.0 e_value=0.0 N=111 Chr01&Chr02
                if (line.startsWith("## Alignment")) {
                    currentSegment = parseSegmentHeader(line);
                    // Null only on an unexpected parse error. Then currentSegment stays null and
                    // the pair lines under that header are ignored until the next valid header.
                    if (currentSegment != null) {
                        segments.add(currentSegment);
                    }
                } else if (line.matches("\\d+-\\s*\\d+:.*") && currentSegment != null) {
                    // Parse gene pair line: 0-  0:        class1         class1 1e-153
                    String[] parts = line.split("\\t");
                    if (parts.length >= 3) {
                        String gene1 = parts[1].trim();
                        String gene2 = parts[2].trim();

                        // Find existing BLAST record and add its pair ID to current segment
                        for (BlastRecord record : blastRecords) {
                            if (record.getGene1().equals(gene1) && record.getGene2().equals(gene2)) {
                                currentSegment.getPairIds().add(record.getPairId());
                                break;
                            }
                        }
                    }
                }
            }
        }

        System.out.println("Parsed " + segments.size() + " syntenic blocks");
    }

    /**
     * Parse collinearity file to extract segments and their gene pairs
     */
    private void parseCollinearityFile(String collinearityFile) throws IOException {
        // Both lists are rebuilt from the collinearity file alone, so here every pair comes from a
        // syntenic block.
        blastRecords = new ArrayList<>();
        segments = new ArrayList<>();

        try (BufferedReader reader = new BufferedReader(new FileReader(collinearityFile))) {
            String line;
            Segment currentSegment = null;
            int pairIdCounter = 0;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || (line.startsWith("#") && !line.startsWith("## Alignment"))) {
                    continue;
                }

                // Parse segment header: ## Alignment 0: score=4215.0 e_value=0.0 N=111 Chr01&Chr02
                if (line.startsWith("## Alignment")) {
                    currentSegment = parseSegmentHeader(line);
                    if (currentSegment != null) {
                        segments.add(currentSegment);
                    }
                } else if (line.matches("\\d+-\\s*\\d+:.*") && currentSegment != null) {
                    // Parse gene pair line: 0-  0:        class1         class1 1e-153
                    BlastRecord record = parseGenePairLine(line, pairIdCounter++);
                    if (record != null) {
                        blastRecords.add(record);
                        currentSegment.getPairIds().add(record.getPairId());
                    }
                }
            }
        }

        System.out.println("Parsed " + segments.size() + " syntenic blocks with " +
                          blastRecords.size() + " gene pairs");
    }

    /**
     * Parse segment header line
     */
    private Segment parseSegmentHeader(String line) {
        // Example: ## Alignment 0: score=4215.0 e_value=0.0 N=111 Chr01&Chr02
        // Example: ## Alignment 1: score=1234.0 e_value=1e-50 N=56 Chr01&Chr02 minus
        try {
            // Example: "## Alignment 0: score=4215.0 e_value=0.0 N=111 Chr01&Chr02" gives index 0,
            // score 4215.0, e-value 0.0, molecule pair Chr01&Chr02 and same strand. A trailing
            // "minus" token sets opposite strand.
            String[] parts = line.split("\\s+");
            int index = -1;
            // Fields missing or unparsable keep these defaults instead of failing the whole
            // header.
            double score = 0.0;
            double eValue = 0.0;
            int size = 0;
            String molPair = "";
            boolean sameStrand = true; // default: same strand

            // Scan tokens for the header fields
            for (String part : parts) {
                // Any token containing ':' is read as the index, and this check comes first. A
                // later such token that parses as a number would replace the index.
                if (part.contains(":")) {
                    String indexStr = part.split(":")[0];
                    try {
                        index = Integer.parseInt(indexStr);
                    } catch (NumberFormatException e) {
                        // Current index parsing failed, continue
                    }
                } else if (part.startsWith("score=")) {
                    try {
                        score = Double.parseDouble(part.substring(6));
                    } catch (NumberFormatException e) {
                        // Parsing failed, continue
                    }
                } else if (part.startsWith("e_value=")) {
                    try {
                        eValue = Double.parseDouble(part.substring(8));
                    } catch (NumberFormatException e) {
                        // Parsing failed, continue
                    }
                } else if (part.startsWith("N=")) {
                    try {
                        size = Integer.parseInt(part.substring(2));
                    } catch (NumberFormatException e) {
                        // Parse failed, continue
                    }
                } else if (part.contains("&")) {
                    molPair = part;
                } else if (part.equals("minus")) {
                    sameStrand = false; // Strand opposite
                }
            }

            Segment segment = new Segment();
            segment.setIndex(index);
            segment.setScore(score);
            segment.setEValue(eValue);
            segment.setMolPair(molPair);
            segment.setSameStrand(sameStrand);

            return segment;

        } catch (Exception e) {
            System.err.println("Error parsing segment header: " + line);
            return null;
        }
    }

    /**
     * Parse gene pair line
     */
    private BlastRecord parseGenePairLine(String line, int pairId) {
        // Example: 0-  0:        class1         class1 1e-153
        try {
            String[] parts = line.split("\\t");
            // Pair lines need 4 tab columns: the prefix, gene1, gene2 and the e-value. A
            // non-numeric e-value reaches the catch below and returns null.
            if (parts.length < 4) return null;

            String gene1 = parts[1].trim();
            String gene2 = parts[2].trim();
            double eValue = Double.parseDouble(parts[3].trim());

            // Verify genes exist in our gene map
            Gene g1 = geneMap.get(gene1);
            Gene g2 = geneMap.get(gene2);
            if (g1 == null || g2 == null) {
                return null;
            }

            BlastRecord record = new BlastRecord();
            record.setPairId(pairId);
            record.setGene1(gene1);
            record.setGene2(gene2);
            record.setScore(eValue);
            record.setMolPair(g1.getMol() + "&" + g2.getMol());

            return record;

        } catch (Exception e) {
            System.err.println("Error parsing gene pair line: " + line);
            return null;
        }
    }

    /**
     * Perform all classification analysis
     */
    private void performClassification() {
        // Assign gene IDs for position-based analysis
        assignGeneIds();

        // Apply the LantaRen classification logic
        classifyGenesUsingOriginalAlgorithm();
    }

    /**
     * Assign gene IDs for position-based analysis
     */
    private void assignGeneIds() {
        List<Gene> allGenes = new ArrayList<>(geneMap.values());
        // Sorts by molecule, then by midpoint, then by name to break ties. This gives consecutive
        // ids within each molecule. Example: Chr01 at mids 500 and 900, then Chr02 at mid 100, get
        // ids 0, 1 and 2.
        allGenes.sort((g1, g2) -> {
            String mol1 = g1.getMol();
            String mol2 = g2.getMol();
            int mid1 = g1.getMid();
            int mid2 = g2.getMid();
            String name1 = g1.getName();
            String name2 = g2.getName();

            if (mol1.equals(mol2) && mid1 < mid2) return -1;
            if (mol1.equals(mol2) && mid1 > mid2) return 1;
            if (mol1.compareTo(mol2) < 0) return -1;
            if (mol1.compareTo(mol2) > 0) return 1;
            if (mol1.equals(mol2) && mid1 == mid2) {
                return name1.compareTo(name2);
            }
            return 0;
        });

        // Ids are positions in this sorted list, so they are dense from 0 to size-1 and are
        // recomputed from scratch on every call.
        for (int i = 0; i < allGenes.size(); i++) {
            allGenes.get(i).setGeneId(i);
        }
    }

    /**
     * LantaRen gene type classification: each gene keeps the highest code it reaches
     */
    private void classifyGenesUsingOriginalAlgorithm() {
        // Initialize gene_type map for all genes
        Map<String, Integer> geneTypes = new HashMap<>();
        // Every GFF gene starts at 0, so each gene appears in the output even with no pairs.
        for (String geneName : geneMap.keySet()) {
            geneTypes.put(geneName, 0); // singleton
        }

        // Step 1: Classify dispersed, proximal, and tandem genes using BLAST records
        for (BlastRecord record : blastRecords) {
            Gene gene1 = geneMap.get(record.getGene1());
            Gene gene2 = geneMap.get(record.getGene2());
            // Records naming genes outside geneMap are skipped here, not counted.
            if (gene1 == null || gene2 == null) continue;

            // Codes only ever rise: a gene keeps the highest type it reaches across all its pairs,
            // so a gene already at 2 or 3 is not lowered back to 1 by a later, more distant pair.
            if (geneTypes.get(gene1.getName()) < 1) geneTypes.put(gene1.getName(), 1); // dispersed
            if (geneTypes.get(gene2.getName()) < 1) geneTypes.put(gene2.getName(), 1); // dispersed

            // Same chromosome and fewer than n_proximal genes apart
            if (Math.abs(gene1.getGeneId() - gene2.getGeneId()) < params.getNProximal() &&
                gene1.getMol().equals(gene2.getMol())) {

                if (geneTypes.get(gene1.getName()) < 2) geneTypes.put(gene1.getName(), 2); // proximal
                if (geneTypes.get(gene2.getName()) < 2) geneTypes.put(gene2.getName(), 2); // proximal

                // Directly adjacent genes
                if (Math.abs(gene1.getGeneId() - gene2.getGeneId()) == 1) {
                    geneTypes.put(gene1.getName(), 3); // tandem
                    geneTypes.put(gene2.getName(), 3); // tandem
                }
            }
        }

        // Step 2: Mark segmental genes
        for (Segment segment : segments) {
            for (int pairId : segment.getPairIds()) {
                BlastRecord record = findBlastRecordByPairId(pairId);
                if (record != null) {
                    geneTypes.put(record.getGene1(), 4); // segmental
                    geneTypes.put(record.getGene2(), 4); // segmental
                }
            }
        }

        // Convert to DuplicateType enum
        for (Map.Entry<String, Integer> entry : geneTypes.entrySet()) {
            // Codes are always 0 to 4 here, so fromCode does not throw.
            DuplicateType type = DuplicateType.fromCode(entry.getValue());
            geneClassification.put(entry.getKey(), type);
        }
    }

    /**
     * Initialize all genes as singletons
     */
    private void initializeAllAsSingletons() {
        for (String geneName : geneMap.keySet()) {
            geneClassification.put(geneName, DuplicateType.SINGLETON);
        }
    }

    /**
     * Classify tandem duplications (adjacent genes)
     */
    private void classifyTandemGenes() {
        Map<String, List<Gene>> chromosomeGenes = groupGenesByChromosome();

        for (List<Gene> chrGenes : chromosomeGenes.values()) {
            // Sort genes by position
            chrGenes.sort(Comparator.comparingInt(Gene::getMid));

            // Find clusters of nearby genes with BLAST matches
            Set<String> tandemClusters = findTandemClusters(chrGenes);

            for (String geneName : tandemClusters) {
                geneClassification.put(geneName, DuplicateType.TANDEM);
            }
        }
    }

    /**
     * Find tandem gene clusters
     */
    private Set<String> findTandemClusters(List<Gene> chrGenes) {
        Set<String> tandemGenes = new HashSet<>();
        Map<String, Set<String>> blastPairs = createBlastPairMap();

        for (int i = 0; i < chrGenes.size(); i++) {
            // Genes are compared by list position after sorting by midpoint, not by distance in
            // bases.
            Gene gene1 = chrGenes.get(i);

            // Look for nearby genes with BLAST matches
            for (int j = i + 1; j < chrGenes.size() && j <= i + 10; j++) { // Allow small gaps
                Gene gene2 = chrGenes.get(j);

                if (hasBlastMatch(gene1.getName(), gene2.getName(), blastPairs)) {
                    tandemGenes.add(gene1.getName());
                    tandemGenes.add(gene2.getName());
                }
            }
        }

        return tandemGenes;
    }

    /**
     * Classify segmental duplications (syntenic blocks)
     */
    private void classifySegmentalGenes() {
        Set<String> segmentalGenes = new HashSet<>();

        for (Segment segment : segments) {
            for (int pairId : segment.getPairIds()) {
                BlastRecord record = findBlastRecordByPairId(pairId);
                if (record != null) {
                    segmentalGenes.add(record.getGene1());
                    segmentalGenes.add(record.getGene2());
                }
            }
        }

        // Only genes still SINGLETON change. In these label-based passes, whichever pass runs
        // first keeps its label.
        for (String geneName : segmentalGenes) {
            // Only reclassify genes still marked as singleton
            if (geneClassification.get(geneName) == DuplicateType.SINGLETON) {
                geneClassification.put(geneName, DuplicateType.SEGMENTAL);
            }
        }
    }

    /**
     * Classify proximal duplications
     */
    private void classifyProximalGenes() {
        Map<String, List<Gene>> chromosomeGenes = groupGenesByChromosome();
        Map<String, Set<String>> blastPairs = createBlastPairMap();

        for (List<Gene> chrGenes : chromosomeGenes.values()) {
            chrGenes.sort(Comparator.comparingInt(Gene::getMid));

            for (int i = 0; i < chrGenes.size(); i++) {
                Gene gene1 = chrGenes.get(i);

                // Only consider genes not already classified
                if (geneClassification.get(gene1.getName()) != DuplicateType.SINGLETON) {
                    continue;
                }

                // Look for nearby genes within proximity threshold
                for (int j = i + 1; j < chrGenes.size() && j <= i + params.getNProximal(); j++) {
                    Gene gene2 = chrGenes.get(j);

                    if (geneClassification.get(gene2.getName()) != DuplicateType.SINGLETON) {
                        continue;
                    }

                    if (hasBlastMatch(gene1.getName(), gene2.getName(), blastPairs)) {
                        geneClassification.put(gene1.getName(), DuplicateType.PROXIMAL);
                        geneClassification.put(gene2.getName(), DuplicateType.PROXIMAL);
                    }
                }
            }
        }
    }

    /**
     * Classify remaining duplicated genes as dispersed
     */
    private void classifyRemainingAsDispersed() {
        Set<String> duplicatedGenes = new HashSet<>();

        for (BlastRecord record : blastRecords) {
            duplicatedGenes.add(record.getGene1());
            duplicatedGenes.add(record.getGene2());
        }

        for (String geneName : duplicatedGenes) {
            if (geneClassification.get(geneName) == DuplicateType.SINGLETON) {
                geneClassification.put(geneName, DuplicateType.DISPERSED);
            }
        }
    }

    /**
     * Group genes by chromosome
     */
    private Map<String, List<Gene>> groupGenesByChromosome() {
        Map<String, List<Gene>> chromosomeGenes = new HashMap<>();

        for (Gene gene : geneMap.values()) {
            chromosomeGenes.computeIfAbsent(gene.getMol(), k -> new ArrayList<>()).add(gene);
        }

        return chromosomeGenes;
    }

    /**
     * Create BLAST pair lookup map
     */
    private Map<String, Set<String>> createBlastPairMap() {
        Map<String, Set<String>> blastPairs = new HashMap<>();

        for (BlastRecord record : blastRecords) {
            blastPairs.computeIfAbsent(record.getGene1(), k -> new HashSet<>()).add(record.getGene2());
            // Both directions are stored, so a lookup works whichever gene of the pair comes
            // first.
            blastPairs.computeIfAbsent(record.getGene2(), k -> new HashSet<>()).add(record.getGene1());
        }

        return blastPairs;
    }

    /**
     * Check if two genes have a BLAST match
     */
    private boolean hasBlastMatch(String gene1, String gene2, Map<String, Set<String>> blastPairs) {
        Set<String> partners = blastPairs.get(gene1);
        return partners != null && partners.contains(gene2);
    }

    /**
     * Keyed by pair id and filled on the first lookup from blastRecords as it is then. It is kept
     * while non-empty. With duplicate ids, the record added last wins.
     */
    private Map<Integer, BlastRecord> blastRecordCache = new HashMap<>();

    /**
     * Find BLAST record by pair ID - optimized with caching
     */
    private BlastRecord findBlastRecordByPairId(int pairId) {
        // Build cache on first call
        if (blastRecordCache.isEmpty()) {
            for (BlastRecord record : blastRecords) {
                blastRecordCache.put(record.getPairId(), record);
            }
        }
        return blastRecordCache.get(pairId);
    }

    /**
     * Write gene type file (tab-separated)
     */
    private void writeGeneTypeFile(String geneTypeFile) throws IOException {
        try (PrintWriter writer = new PrintWriter(new FileWriter(geneTypeFile))) {
            // Sort genes by name for consistent output
            List<String> sortedGenes = new ArrayList<>(geneMap.keySet());
            // HashMap order is unspecified, so sorting by name makes the output stable between
            // runs.
            Collections.sort(sortedGenes);

            for (String geneName : sortedGenes) {
                // Every geneMap key has a classification, because the codes were seeded from
                // geneMap before conversion.
                DuplicateType type = geneClassification.get(geneName);
                writer.printf("%s\t%d%n", geneName, type.getCode());
            }
        }

        System.out.println("Gene type classification written to: " + geneTypeFile);
    }

    /**
     * Print classification statistics
     */
    private void printStatistics() {
        Map<DuplicateType, Integer> counts = new HashMap<>();

        // Initialize counts
        for (DuplicateType type : DuplicateType.values()) {
            counts.put(type, 0);
        }

        // Count genes by type
        for (DuplicateType type : geneClassification.values()) {
            // Counts are seeded for every type above, so get never returns null here.
            counts.put(type, counts.get(type) + 1);
        }

        System.out.println("\nGene Classification Statistics:");
        System.out.println("===============================");

        int total = geneClassification.size();
        for (DuplicateType type : DuplicateType.values()) {
            int count = counts.get(type);
            // With no genes, total is 0 and this floating division prints NaN rather than
            // throwing.
            double percentage = (count * 100.0) / total;
            System.out.printf("%-10s: %6d (%5.1f%%)%n",
                             type.getDescription(), count, percentage);
        }

        System.out.printf("%-10s: %6d%n", "Total", total);
    }

    /**
     * Set algorithm parameters
     */
    public void setParameters(SyntenyParameters params) {
        this.params = params;
    }

    /**
     * Get gene classification results
     */
    public Map<String, DuplicateType> getGeneClassification() {
        return geneClassification;
    }

    /**
     * Main method for command-line usage
     */
    public static void main(String[] args) {
        try {
            // Argument errors print the help text. Any other failure prints the message and the
            // stack trace.
            CommandLineParser.ParsedArgs parsedArgs =
                CommandLineParser.parseClassifierArgs(args);

            if (parsedArgs.isShowHelp()) {
                CommandLineParser.printClassifierHelp();
                return;
            }

            DuplicateGeneClassifier classifier = new DuplicateGeneClassifier();
            classifier.setParameters(parsedArgs.getParameters());
            classifier.classify(parsedArgs.getInputFiles(), parsedArgs.getOutputOptions());

        } catch (IllegalArgumentException e) {
            System.err.println("Error: " + e.getMessage());
            System.err.println();
            CommandLineParser.printClassifierHelp();
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
