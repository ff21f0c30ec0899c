/*
 * Runs a four-step pipeline over two tab-separated inputs. It reads mRNA and CDS rows from a GFF3
 * file into Gene objects, then turns Diamond alignment rows whose two genes both carry CDS entries
 * into HomologousPair objects. Each pair is scored with HomologousGeneComparator and sorted into a
 * quality grade, and up to four report files are written. The steps share state through instance
 * fields, so the public step methods must run in the order runCompleteAnalysis uses: geneDatabase
 * and parsedGenes come from the first step, homologousPairs and diamondHitMap from the second, and
 * analysisResults from the third. AnalysisConfig supplies paths, filters, thresholds and which
 * outputs to write, and AnalysisResults returns the counts and the paths written.
 */
package com.example.cli;

import com.example.cli.model.CDS;
import com.example.cli.model.Gene;
import com.example.cli.model.HomologousPair;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 統合基因註釋分析器
 * 整合GFF3解析、Diamond解析、相似度分析和輸出功能
 * 提供一鍵式的完整分析流程，支持高品質基因對篩選和多格式報告生成
 */
public class GeneAnnotationAnalyzer {
    
    // ================================
    // 配置和狀態類別
    // ================================
    
    /**
     * 分析配置參數
     */
    public static class AnalysisConfig {
        /**
         * Default input paths are relative, so Files.readString resolves them against the process
         * working directory.
         */
        public String gffFilePath = "test_data/demo_AcoARF.gff3";
        public String diamondFilePath = "test_data/demo_AcoPep.diamond.aln.out.txt";
        public String outputDirectory = "./";
        public String outputPrefix = "gene_analysis";
        public boolean generateDetailedReport = true;
        public boolean generateSummaryReport = true;
        public boolean generateTabFile = true;
        public boolean generateHighQualityAnalysis = true;
        public boolean treatCDSAsExon = false;
        /**
         * Compared directly with the percent-identity column of each Diamond row, so 25.0 means 25
         * percent; rows below it are skipped before any gene lookup.
         */
        public double minSequenceIdentity = 25.0;
        /**
         * Only a positive value caps the pair list; 0 and -1 both leave it unlimited, because
         * loadHomologousPairs tests for a value above zero.
         */
        public int maxGenePairs = -1; // -1表示處理所有基因對
        /**
         * Gates every call to log, including the progress lines printed every 50 pairs during
         * scoring.
         */
        public boolean verboseLogging = true;
        
        // 品質分級閾值
        public double highQualityThreshold = 80.0;
        /**
         * Both thresholds are inclusive lower bounds on overallSimilarity: with the defaults, 80.0
         * grades HIGH, 79.9 grades MEDIUM and 49.9 grades LOW.
         */
        public double mediumQualityThreshold = 50.0;
        
        // 各項分數權重
        public double codonPhaseWeight = 0.3;
        public double lengthPatternWeight = 0.25;
        public double editDistanceWeight = 0.2;
        public double structureWeight = 0.25;
    }
    
    /**
     * 組合結果資料類別 - Diamond結果 + 相似度分析結果
     */
    public static class SimilarityResult {
        // 基因對資訊
        public String pairId;
        /**
         * Filled from the pair's reference gene id and query gene id, in that order, which is also
         * the order used to build the Diamond lookup key.
         */
        public String queryGene;
        public String subjectGene;
        
        // Diamond BLAST資料
        public double sequenceIdentity;
        public int alignmentLength;
        public int mismatches;
        public int gapOpens;
        public int queryStart;
        public int queryEnd;
        public int subjectStart;
        public int subjectEnd;
        /**
         * Kept as the raw text of the Diamond column, so the tab file prints it unchanged; it
         * becomes N/A when no hit matched the pair.
         */
        public String eValue;
        public double bitScore;
        
        // 相似度分析資料
        public double overallSimilarity;
        public String qualityCategory; // HIGH, MEDIUM, LOW
        public double codonPhaseSimilarity;
        public double lengthPatternSimilarity;
        /**
         * Copied from the comparator's structure count score, not computed in this class.
         */
        public double cdsCountSimilarity;
        public double totalLengthSimilarity;
        public double editDistanceSimilarity;
    }
    
    /**
     * Diamond結果資料類別 (內部使用)
     */
    private static class DiamondHit {
        /**
         * Holds one Diamond tabular row in the standard BLAST column order: query, subject,
         * percent identity, length, mismatches, gap opens, query start and end, subject start and
         * end, e-value, bit score.
         */
        public String queryGene;
        public String subjectGene;
        public double sequenceIdentity;
        public int alignmentLength;
        public int mismatches;
        public int gapOpens;
        public int queryStart;
        public int queryEnd;
        public int subjectStart;
        public int subjectEnd;
        public String eValue;
        public double bitScore;
        
        /**
         * Joins query and subject ids with an underscore; performSimilarityAnalysis rebuilds the
         * same string to find the hit, so both places must keep this exact format.
         */
        public String getPairKey() {
            return queryGene + "_" + subjectGene;
        }
    }
    
    // ================================
    // 核心成員變數
    // ================================
    
    private AnalysisConfig config;
    /**
     * Created once per analyzer. Its CDS-as-exon flag is copied from the config here and again in
     * setConfig, so editing config.treatCDSAsExon directly afterwards does not reach the
     * comparator.
     */
    private HomologousGeneComparator comparator;
    /**
     * Maps gene id to Gene and holds only genes that received at least one CDS;
     * loadHomologousPairs drops any Diamond row whose genes are not keys here.
     */
    private Map<String, Gene> geneDatabase;
    /**
     * These lists are null until their step runs, and the getters below return them as they are.
     */
    private List<Gene> parsedGenes;
    private List<HomologousPair> homologousPairs;
    private List<SimilarityResult> analysisResults;
    /**
     * Stores only rows that became valid pairs; a later row with the same query and subject
     * replaces the earlier hit, so both resulting pairs report the later row's Diamond values.
     */
    private Map<String, DiamondHit> diamondHitMap; // 基因對 -> Diamond結果對應表
    
    // ================================
    // 建構函式
    // ================================
    
    public GeneAnnotationAnalyzer() {
        this(new AnalysisConfig());
    }
    
    /**
     * Leaves the result lists null; each one is created by its own load or analysis step.
     */
    public GeneAnnotationAnalyzer(AnalysisConfig config) {
        this.config = config;
        this.comparator = new HomologousGeneComparator();
        this.geneDatabase = new HashMap<>();
        this.diamondHitMap = new HashMap<>();
        this.comparator.setTreatCDSAsExon(config.treatCDSAsExon);
    }
    
    // ================================
    // 核心分析方法
    // ================================
    
    /**
     * 執行完整的基因註釋分析流程
     */
    public AnalysisResults runCompleteAnalysis() throws IOException {
        
        // The order of the four steps is fixed: pairs need geneDatabase, scoring needs
        // homologousPairs and diamondHitMap, and reports need analysisResults.
        log("Starting gene annotation quality analysis...");
        
        // 1. 解析GFF3檔案
        log("Step 1: Parsing GFF3 gene annotation file...");
        loadGeneStructures();
        log(String.format("Successfully loaded %d gene structures", parsedGenes.size()));
        
        // 2. 解析Diamond結果
        log("Step 2: Parsing Diamond BLAST alignment results...");
        loadHomologousPairs();
        log(String.format("Successfully loaded %d homologous gene pairs", homologousPairs.size()));
        
        // 3. 進行相似度分析
        log("Step 3: Performing homologous gene similarity analysis...");
        performSimilarityAnalysis();
        log(String.format("Completed similarity analysis for %d gene pairs", analysisResults.size()));
        
        // 4. 生成報告和檔案
        log("Step 4: Generating analysis reports...");
        AnalysisResults results = generateReports();
        
        log("Analysis completed!");
        return results;
    }
    
    // ================================
    // GFF3檔案解析
    // ================================
    
    /**
     * 解析GFF3檔案，建立基因結構資料庫
     */
    public void loadGeneStructures() throws IOException {
        
        // Both collections are reset, so calling this again replaces the earlier genes rather than
        // adding to them.
        parsedGenes = new ArrayList<>();
        geneDatabase.clear();
        
        String content = Files.readString(Paths.get(config.gffFilePath));
        String[] lines = content.split("\n");
        
        // mRNA rows become candidate genes keyed by their ID attribute; cdsCounters tracks how
        // many CDS rows each candidate has received so far.
        Map<String, Gene> tempGenes = new HashMap<>();
        Map<String, Integer> cdsCounters = new HashMap<>();
        
        for (String line : lines) {
            // Skips blank lines, GFF comment and directive lines, and rows with fewer than the
            // nine standard GFF3 columns.
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            
            String[] parts = line.split("\t");
            if (parts.length < 9) continue;
            
            // Lower-casing lets mRNA and CDS match in any letter case; other feature types, such
            // as gene or exon, are ignored.
            String featureType = parts[2].toLowerCase();
            
            if (featureType.equals("mrna")) {
                String chromosome = parts[0];
                // Long.parseLong throws on a non-numeric coordinate, which ends the whole load
                // with an exception.
                long start = Long.parseLong(parts[3]);
                long end = Long.parseLong(parts[4]);
                String strand = parts[6];
                String attributes = parts[8];
                
                // An mRNA without an ID attribute is dropped, and a repeated ID replaces the
                // earlier Gene and resets its CDS count to zero.
                String geneId = extractAttribute(attributes, "ID");
                if (geneId != null) {
                    Gene gene = new Gene(geneId, chromosome, start, end, strand);
                    tempGenes.put(geneId, gene);
                    cdsCounters.put(geneId, 0);
                }
                
            } else if (featureType.equals("cds")) {
                long start = Long.parseLong(parts[3]);
                long end = Long.parseLong(parts[4]);
                // The phase column is parsed as an integer, so a CDS row whose phase is not a
                // number makes parseInt throw.
                int phase = Integer.parseInt(parts[7]);
                String attributes = parts[8];
                
                String parentId = extractAttribute(attributes, "Parent");
                // A CDS is kept only when its Parent mRNA has already been read, so CDS rows
                // listed before their mRNA are not attached.
                if (parentId != null && tempGenes.containsKey(parentId)) {
                    Gene parentGene = tempGenes.get(parentId);
                    // Numbers CDS rows per parent in file order, starting at 1: the third CDS row
                    // of an mRNA gets number 3 whatever its coordinates.
                    int cdsNumber = cdsCounters.get(parentId) + 1;
                    cdsCounters.put(parentId, cdsNumber);
                    
                    CDS cds = new CDS(start, end, phase, cdsNumber);
                    parentGene.addCDS(cds);
                }
            }
        }
        
        // Only mRNAs with at least one CDS reach parsedGenes and geneDatabase, and the HashMap's
        // iteration order, not file order, sets the order of parsedGenes.
        for (Gene gene : tempGenes.values()) {
            if (!gene.getCdsList().isEmpty()) {
                parsedGenes.add(gene);
                geneDatabase.put(gene.getGeneId(), gene);
            }
        }
        
        log(String.format("Parsed %d genes, %d contain CDS sequences", 
                         tempGenes.size(), parsedGenes.size()));
    }
    
    /**
     * Splits the ninth column on semicolons and returns the text after the first entry that starts
     * with the key and an equals sign; for example, 'ID=m1;Parent=g1' with Parent gives 'g1'.
     * Nothing is trimmed, so a space after a semicolon hides the key. A comma-separated value
     * comes back whole, and an absent key returns null.
     */
    private String extractAttribute(String attributes, String attributeName) {
        String[] attrs = attributes.split(";");
        for (String attr : attrs) {
            if (attr.startsWith(attributeName + "=")) {
                return attr.substring(attributeName.length() + 1);
            }
        }
        return null;
    }
    
    // ================================
    // Diamond結果解析
    // ================================
    
    /**
     * 解析Diamond檔案，建立同源基因對資料庫
     */
    public void loadHomologousPairs() throws IOException {
        
        // Must run after loadGeneStructures, because with an empty geneDatabase every row is
        // skipped.
        homologousPairs = new ArrayList<>();
        diamondHitMap.clear();
        
        String content = Files.readString(Paths.get(config.diamondFilePath));
        String[] lines = content.split("\n");
        
        int pairCount = 0;
        
        for (String line : lines) {
            if (line.trim().isEmpty()) continue;
            
            String[] parts = line.split("\t");
            // Rows with fewer than the twelve standard tabular columns are skipped, and any extra
            // columns are ignored.
            if (parts.length < 12) continue;
            
            String queryGene = parts[0];
            String subjectGene = parts[1];
            // A non-numeric value in any numeric column throws, ending the load.
            double identity = Double.parseDouble(parts[2]);
            int alignmentLength = Integer.parseInt(parts[3]);
            int mismatches = Integer.parseInt(parts[4]);
            int gapOpens = Integer.parseInt(parts[5]);
            int queryStart = Integer.parseInt(parts[6]);
            int queryEnd = Integer.parseInt(parts[7]);
            int subjectStart = Integer.parseInt(parts[8]);
            int subjectEnd = Integer.parseInt(parts[9]);
            String eValue = parts[10];
            double bitScore = Double.parseDouble(parts[11]);
            
            // 建立Diamond結果物件
            DiamondHit hit = new DiamondHit();
            hit.queryGene = queryGene;
            hit.subjectGene = subjectGene;
            hit.sequenceIdentity = identity;
            hit.alignmentLength = alignmentLength;
            hit.mismatches = mismatches;
            hit.gapOpens = gapOpens;
            hit.queryStart = queryStart;
            hit.queryEnd = queryEnd;
            hit.subjectStart = subjectStart;
            hit.subjectEnd = subjectEnd;
            hit.eValue = eValue;
            hit.bitScore = bitScore;
            
            // Self-hits and rows below the identity cutoff are dropped here, and the hit object
            // built above is discarded with them.
            if (queryGene.equals(subjectGene) || identity < config.minSequenceIdentity) {
                continue;
            }
            
            Gene queryGeneObj = geneDatabase.get(queryGene);
            Gene subjectGeneObj = geneDatabase.get(subjectGene);
            
            // Both ids must be keys of geneDatabase, so the Diamond sequence names have to equal
            // the mRNA ids loaded from the GFF3 file.
            if (queryGeneObj == null || subjectGeneObj == null) {
                continue;
            }
            
            // The counter advances before the validity check, so IDs can have gaps: if the second
            // candidate fails isValidPair, the accepted pairs are pair_001 and pair_003. %03d pads
            // to three digits and simply grows wider past 999.
            String pairId = String.format("pair_%03d", ++pairCount);
            // Turns percent identity into the fraction of differing positions; for example, 85.0
            // gives 0.15.
            double evolutionaryDistance = (100.0 - identity) / 100.0;
            HomologousPair pair = new HomologousPair(pairId, queryGeneObj, subjectGeneObj, evolutionaryDistance);
            
            if (pair.isValidPair()) {
                homologousPairs.add(pair);
                diamondHitMap.put(hit.getPairKey(), hit);
                
                // The cap counts accepted pairs only; with maxGenePairs set to 100, the loop stops
                // right after the hundredth valid pair and leaves later rows unread.
                if (config.maxGenePairs > 0 && homologousPairs.size() >= config.maxGenePairs) {
                    break;
                }
            }
        }
        
        // The line total includes blank, skipped and filtered lines, as well as any left unread
        // after the cap.
        log(String.format("Extracted %d valid homologous gene pairs from %d Diamond result lines",
                         homologousPairs.size(), lines.length));
    }
    
    // ================================
    // 相似度分析
    // ================================
    
    /**
     * 對所有同源基因對進行相似度分析
     */
    public void performSimilarityAnalysis() {
        
        // Needs homologousPairs from loadHomologousPairs, because before that step the field is
        // null and the loop throws NullPointerException.
        analysisResults = new ArrayList<>();
        int processedCount = 0;
        
        for (HomologousPair pair : homologousPairs) {
            
            // Scores the pair's reference gene against its query gene, passed in that order.
            HomologousGeneComparator.SimilarityScore score = 
                comparator.compareHomologs(pair.getReferenceGene(), pair.getQueryGene());
            
            SimilarityResult result = new SimilarityResult();
            result.pairId = pair.getPairId();
            result.queryGene = pair.getReferenceGene().getGeneId();
            result.subjectGene = pair.getQueryGene().getGeneId();
            
            // Rebuilt in the same format as DiamondHit.getPairKey. When no hit matches, the
            // Diamond columns fall back to zeros and N/A, while the structural scores are still
            // filled.
            String pairKey = result.queryGene + "_" + result.subjectGene;
            DiamondHit hit = diamondHitMap.get(pairKey);
            if (hit != null) {
                result.sequenceIdentity = hit.sequenceIdentity;
                result.alignmentLength = hit.alignmentLength;
                result.mismatches = hit.mismatches;
                result.gapOpens = hit.gapOpens;
                result.queryStart = hit.queryStart;
                result.queryEnd = hit.queryEnd;
                result.subjectStart = hit.subjectStart;
                result.subjectEnd = hit.subjectEnd;
                result.eValue = hit.eValue;
                result.bitScore = hit.bitScore;
            } else {
                result.sequenceIdentity = 0.0;
                result.alignmentLength = 0;
                result.mismatches = 0;
                result.gapOpens = 0;
                result.queryStart = 0;
                result.queryEnd = 0;
                result.subjectStart = 0;
                result.subjectEnd = 0;
                result.eValue = "N/A";
                result.bitScore = 0.0;
            }
            
            // 相似度分析資料
            result.overallSimilarity = score.getOverallSimilarity();
            result.codonPhaseSimilarity = score.getCodonPhaseSimilarity();
            result.lengthPatternSimilarity = score.getLengthPatternSimilarity();
            result.cdsCountSimilarity = score.getStructureCountSimilarity();
            result.totalLengthSimilarity = score.getTotalLengthSimilarity();
            result.editDistanceSimilarity = score.getEditDistanceScore(); // 使用編輯距離分數
            
            // 品質分級
            if (result.overallSimilarity >= config.highQualityThreshold) {
                result.qualityCategory = "HIGH";
            } else if (result.overallSimilarity >= config.mediumQualityThreshold) {
                result.qualityCategory = "MEDIUM";
            } else {
                result.qualityCategory = "LOW";
            }
            
            analysisResults.add(result);
            processedCount++;
            
            // Reports progress at every 50th pair; for example, 50 of 120 prints 41.7%. A run with
            // fewer than 50 pairs prints no progress line.
            if (config.verboseLogging && processedCount % 50 == 0) {
                log(String.format("Processed %d/%d gene pairs (%.1f%%)", 
                                processedCount, homologousPairs.size(), 
                                100.0 * processedCount / homologousPairs.size()));
            }
        }
    }
    
    // ================================
    // 報告生成
    // ================================
    
    /**
     * 生成所有報告檔案
     */
    public AnalysisResults generateReports() throws IOException {
        
        // Every result carries exactly one of the three grades, so the three counts always sum to
        // totalPairs.
        AnalysisResults results = new AnalysisResults();
        results.totalPairs = analysisResults.size();
        results.highQualityPairs = (int) analysisResults.stream()
                .filter(r -> r.qualityCategory.equals("HIGH")).count();
        results.mediumQualityPairs = (int) analysisResults.stream()
                .filter(r -> r.qualityCategory.equals("MEDIUM")).count();
        results.lowQualityPairs = (int) analysisResults.stream()
                .filter(r -> r.qualityCategory.equals("LOW")).count();
        // With no results, orElse makes the average 0.0.
        results.averageSimilarity = analysisResults.stream()
                .mapToDouble(r -> r.overallSimilarity).average().orElse(0.0);
        
        // Joins directory and prefix with a slash; the default './' gives './/gene_analysis…',
        // which resolves to the same directory.
        String baseFileName = config.outputDirectory + "/" + config.outputPrefix;
        
        // A report that is disabled keeps its path field null, and main checks that before
        // printing the path.
        if (config.generateTabFile) {
            results.tabFilePath = generateTabFile(baseFileName + "_quality_distribution.tab");
        }
        
        if (config.generateSummaryReport) {
            results.summaryReportPath = generateSummaryReport(baseFileName + "_summary.txt", results);
        }
        
        if (config.generateDetailedReport) {
            results.detailedReportPath = generateDetailedReport(baseFileName + "_detailed_results.txt");
        }
        
        if (config.generateHighQualityAnalysis) {
            results.highQualityAnalysisPath = generateHighQualityAnalysis(baseFileName + "_high_quality_pairs.txt");
        }
        
        return results;
    }
    
    /**
     * 生成統一的Tab分隔檔案 - Diamond結果 + 相似度分析結果
     */
    private String generateTabFile(String filePath) throws IOException {
        
        // newBufferedWriter creates the file or truncates an existing one, so each run overwrites
        // earlier output that used the same prefix.
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(Paths.get(filePath)))) {
            
            // 標題行 - Diamond欄位 + 相似度分析欄位
            writer.println("PairID\tQueryGene\tSubjectGene\tSequenceIdentity\tAlignmentLength\tMismatches\tGapOpens\t" +
                          "QueryStart\tQueryEnd\tSubjectStart\tSubjectEnd\tEValue\tBitScore\t" +
                          "OverallSimilarity\tQualityCategory\tCodonPhaseScore\tLengthPatternScore\t" +
                          "CDSCountSimilarity\tTotalLengthSimilarity\tEditDistanceScore");
            
            // 資料行
            for (SimilarityResult result : analysisResults) {
                // The header and this format string must both list the same 20 columns in the same
                // order, the order GenePostProcessor reads (length pattern in its DTW column).
                writer.printf("%s\t%s\t%s\t%.2f\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%s\t%.1f\t" +
                            "%.2f\t%s\t%.3f\t%.3f\t%.3f\t%.3f\t%.3f\n",
                    // Diamond BLAST結果
                    result.pairId, result.queryGene, result.subjectGene, result.sequenceIdentity,
                    result.alignmentLength, result.mismatches, result.gapOpens,
                    result.queryStart, result.queryEnd, result.subjectStart, result.subjectEnd,
                    result.eValue, result.bitScore,
                    // 相似度分析結果
                    result.overallSimilarity, result.qualityCategory, 
                    result.codonPhaseSimilarity, result.lengthPatternSimilarity, 
                    result.cdsCountSimilarity, result.totalLengthSimilarity,
                    result.editDistanceSimilarity);
            }
        }
        
        log("Combined Diamond+Similarity tab file generated: " + filePath);
        return filePath;
    }
    
    /**
     * 生成摘要報告
     */
    private String generateSummaryReport(String filePath, AnalysisResults results) throws IOException {
        
        // Takes the counts from the results object filled in generateReports and the thresholds
        // from the current config.
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(Paths.get(filePath)))) {
            
            writer.println("Gene Annotation Quality Analysis - Summary Report");
            writer.println("================================================");
            writer.println();
            
            writer.printf("Total Pairs: %d\n", results.totalPairs);
            writer.printf("Average Similarity: %.2f%%\n", results.averageSimilarity);
            writer.println();
            
            writer.println("Quality Distribution:");
            // Each share is taken relative to totalPairs; for example, 12 high pairs out of 40
            // prints 30.0%.
            writer.printf("  High Quality Pairs: %d (%.1f%%)\n", results.highQualityPairs, 
                         100.0 * results.highQualityPairs / results.totalPairs);
            writer.printf("  Medium Quality Pairs: %d (%.1f%%)\n", results.mediumQualityPairs,
                         100.0 * results.mediumQualityPairs / results.totalPairs);
            writer.printf("  Low Quality Pairs: %d (%.1f%%)\n", results.lowQualityPairs,
                         100.0 * results.lowQualityPairs / results.totalPairs);
            writer.println();
            
            writer.println("Configuration Parameters:");
            writer.printf("  CDS as Exon Mode: %s\n", config.treatCDSAsExon ? "Enabled" : "Disabled");
            writer.printf("  Minimum Sequence Identity: %.1f%%\n", config.minSequenceIdentity);
            writer.printf("  High Quality Threshold: %.1f%%\n", config.highQualityThreshold);
            writer.printf("  Medium Quality Threshold: %.1f%%\n", config.mediumQualityThreshold);
        }
        
        log("Summary report generated: " + filePath);
        return filePath;
    }
    
    /**
     * 生成詳細結果報告
     */
    private String generateDetailedReport(String filePath) throws IOException {
        
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(Paths.get(filePath)))) {
            
            writer.println("Gene Annotation Quality Analysis - Detailed Report");
            writer.println("=================================================");
            writer.println();
            
            // Writes one block per result in analysisResults order, which follows homologousPairs
            // and therefore the Diamond file order.
            for (SimilarityResult result : analysisResults) {
                writer.printf("Pair ID: %s\n", result.pairId);
                writer.printf("Gene Pair: %s <-> %s\n", result.queryGene, result.subjectGene);
                writer.printf("Overall Similarity: %.2f%% (%s Quality)\n", 
                             result.overallSimilarity, result.qualityCategory);
                writer.printf("Codon Phase Score: %.3f\n", result.codonPhaseSimilarity);
                writer.printf("Length Pattern Score: %.3f\n", result.lengthPatternSimilarity);
                writer.printf("Edit Distance Score: %.3f\n", result.editDistanceSimilarity);
                writer.println("----------------------------------------");
            }
        }
        
        log("Detailed report generated: " + filePath);
        return filePath;
    }
    
    /**
     * 生成高品質基因對分析
     */
    private String generateHighQualityAnalysis(String filePath) throws IOException {
        
        // Sorts the HIGH results by overallSimilarity, largest first; the header count covers all
        // of them, while the table lists at most the first 20.
        List<SimilarityResult> highQualityPairs = analysisResults.stream()
                .filter(r -> r.qualityCategory.equals("HIGH"))
                .sorted((a, b) -> Double.compare(b.overallSimilarity, a.overallSimilarity))
                .collect(Collectors.toList());
        
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(Paths.get(filePath)))) {
            
            writer.println("High Quality Gene Pairs Analysis");
            writer.println("===============================");
            writer.printf("Total High Quality Pairs: %d\n", highQualityPairs.size());
            writer.println();
            
            writer.println("Top 20 Highest Quality Pairs:");
            writer.println("PairID\tQueryGene\tSubjectGene\tSimilarity");
            writer.println("-".repeat(60));
            
            for (int i = 0; i < Math.min(20, highQualityPairs.size()); i++) {
                SimilarityResult result = highQualityPairs.get(i);
                writer.printf("%s\t%s\t%s\t%.2f%%\n",
                             result.pairId, result.queryGene, result.subjectGene, result.overallSimilarity);
            }
        }
        
        log("High quality pairs analysis generated: " + filePath);
        return filePath;
    }
    
    // ================================
    // 結果資料類別
    // ================================
    
    /**
     * 分析結果摘要
     */
    public static class AnalysisResults {
        /**
         * The counts are filled by generateReports, and the path fields stay null for outputs that
         * were not written.
         */
        public int totalPairs;
        public int highQualityPairs;
        public int mediumQualityPairs;
        public int lowQualityPairs;
        public double averageSimilarity;
        
        // 生成的檔案路徑
        public String tabFilePath;
        public String summaryReportPath;
        public String detailedReportPath;
        public String highQualityAnalysisPath;
    }
    
    // ================================
    // 公開介面方法
    // ================================
    
    public AnalysisConfig getConfig() {
        return config;
    }
    
    /**
     * Replaces the configuration and reapplies its CDS-as-exon flag to the existing comparator;
     * genes and pairs already loaded stay in place until the steps run again.
     */
    public void setConfig(AnalysisConfig config) {
        this.config = config;
        this.comparator.setTreatCDSAsExon(config.treatCDSAsExon);
    }
    
    /**
     * Returns the internal list itself, or null if loadGeneStructures has not run yet.
     */
    public List<Gene> getParsedGenes() {
        return parsedGenes;
    }
    
    public List<HomologousPair> getHomologousPairs() {
        return homologousPairs;
    }
    
    public List<SimilarityResult> getAnalysisResults() {
        return analysisResults;
    }
    
    /**
     * Prefixes each message with the current time from Date.toString and prints nothing when
     * verboseLogging is off.
     */
    private void log(String message) {
        if (config.verboseLogging) {
            System.out.println("[" + new Date() + "] " + message);
        }
    }
    
    // ================================
    // 主函數 - 示範用法
    // ================================
    
    public static void main(String[] args) {
        // Uses the default input paths with a 100-pair cap and the prefix ide_test; any exception,
        // including parse errors from the input files, is printed to stderr rather than thrown.
        try {
            // 創建分析器配置
            AnalysisConfig config = new AnalysisConfig();
            config.outputPrefix = "ide_test";
            config.maxGenePairs = 100;
            config.verboseLogging = true;
            
            // 創建分析器
            GeneAnnotationAnalyzer analyzer = new GeneAnnotationAnalyzer(config);
            
            // 執行完整分析
            AnalysisResults results = analyzer.runCompleteAnalysis();
            
            // 輸出結果摘要
            System.out.println("\n=== Analysis Complete ===");
            System.out.printf("Total Pairs: %d\n", results.totalPairs);
            System.out.printf("High Quality Pairs: %d\n", results.highQualityPairs);
            System.out.printf("Medium Quality Pairs: %d\n", results.mediumQualityPairs);
            System.out.printf("Low Quality Pairs: %d\n", results.lowQualityPairs);
            System.out.printf("Average Similarity: %.2f%%\n", results.averageSimilarity);
            System.out.println("\nGenerated Files:");
            if (results.tabFilePath != null) System.out.println("- " + results.tabFilePath);
            if (results.summaryReportPath != null) System.out.println("- " + results.summaryReportPath);
            if (results.detailedReportPath != null) System.out.println("- " + results.detailedReportPath);
            if (results.highQualityAnalysisPath != null) System.out.println("- " + results.highQualityAnalysisPath);
            
        } catch (Exception e) {
            System.err.println("Error occurred during analysis: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
