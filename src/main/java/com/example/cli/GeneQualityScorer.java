/*
 * Ranks query genes by a composite quality score between 0 and 1 built from their alignment and
 * structural statistics. calculateGeneQualityScores groups GenePairStat records by query gene and
 * hands each group to calculateCompositeScore. That method averages the per-pair metrics and
 * rescales percentages, bit scores and e-values through the normalize helpers. It then weights and
 * sums them, adds hit-count and LOW-category adjustments, and clamps the total. The class holds
 * only constants, so calls need no particular order.
 */
package com.example.cli;

import com.example.cli.model.GenePairStat;
import com.example.cli.model.GeneQualityResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Holds no per-call state, so one instance can score any number of lists.
 */
public class GeneQualityScorer {
    
    // Scoring weights for different metrics
    private static final double SEQUENCE_IDENTITY_WEIGHT = 0.15;
    private static final double BIT_SCORE_WEIGHT = 0.10;
    private static final double EVALUE_WEIGHT = 0.10;
    private static final double OVERALL_SIMILARITY_WEIGHT = 0.15;
    private static final double CODON_PHASE_WEIGHT = 0.15;
    private static final double DTW_SCORE_WEIGHT = 0.08;
    private static final double EDIT_DISTANCE_WEIGHT = 0.12;
    private static final double CDS_COUNT_WEIGHT = 0.08;
    private static final double TOTAL_LENGTH_WEIGHT = 0.07;
    
    // Normalization constants
    private static final double MAX_BIT_SCORE = 1000.0;
    /**
     * E-values at or below MIN_EVALUE normalize to 1.0 and those at or above MAX_EVALUE to 0.0,
     * with a log-linear ramp between them.
     */
    private static final double MIN_EVALUE = 1e-200;
    private static final double MAX_EVALUE = 1e-10;
    
    /**
     * Returns one result per distinct query gene, holding the gene's own list of pairs and its
     * size as the hit count. An empty input gives an empty list. Collectors.groupingBy rejects a
     * null query gene with a NullPointerException.
     */
    public List<GeneQualityResult> calculateGeneQualityScores(List<GenePairStat> genePairStats) {
        // Group gene pair statistics by query gene
        Map<String, List<GenePairStat>> geneGroups = genePairStats.stream()
            .collect(Collectors.groupingBy(GenePairStat::getQueryGene));
        
        List<GeneQualityResult> results = new ArrayList<>();
        
        // Iteration order of the grouping map is unspecified, so the order only becomes meaningful
        // after the sort below, and genes with equal scores have no guaranteed relative order.
        for (Map.Entry<String, List<GenePairStat>> entry : geneGroups.entrySet()) {
            String queryGene = entry.getKey();
            List<GenePairStat> pairs = entry.getValue();
            
            // Calculate composite score
            double qualityScore = calculateCompositeScore(pairs);
            
            // Create result object
            GeneQualityResult result = new GeneQualityResult(
                queryGene, 
                qualityScore, 
                pairs.size(), 
                pairs
            );
            
            results.add(result);
        }
        
        // Sort by quality score (descending)
        results.sort((a, b) -> Double.compare(b.getQualityScore(), a.getQualityScore()));
        
        return results;
    }
    
    /**
     * Returns 0.0 for an empty group, although groups built by calculateGeneQualityScores always
     * hold at least one pair.
     */
    private double calculateCompositeScore(List<GenePairStat> pairs) {
        if (pairs.isEmpty()) {
            return 0.0;
        }
        
        // Calculate average metrics across all pairs for this gene
        double avgSequenceIdentity = pairs.stream()
            .mapToDouble(GenePairStat::getSequenceIdentity)
            .average()
            .orElse(0.0);
            
        double avgBitScore = pairs.stream()
            .mapToDouble(GenePairStat::getBitScore)
            .average()
            .orElse(0.0);
            
        double avgEValue = pairs.stream()
            .mapToDouble(GenePairStat::getEValue)
            .filter(e -> e > 0)
            .average()
            .orElse(1e-10); // fallback to high value if no valid e-values
            
        double avgOverallSimilarity = pairs.stream()
            .mapToDouble(GenePairStat::getOverallSimilarity)
            .average()
            .orElse(0.0);
            
        double avgCodonPhaseScore = pairs.stream()
            .mapToDouble(GenePairStat::getCodonPhaseScore)
            .average()
            .orElse(0.0);
            
        double avgDtwScore = pairs.stream()
            .mapToDouble(GenePairStat::getDtwScore)
            .average()
            .orElse(0.0);
            
        double avgEditDistanceScore = pairs.stream()
            .mapToDouble(GenePairStat::getEditDistanceSimilarity)
            .average()
            .orElse(0.0);
            
        double avgCdsCountSimilarity = pairs.stream()
            .mapToDouble(GenePairStat::getCdsCountSimilarity)
            .average()
            .orElse(0.0);
            
        double avgTotalLengthSimilarity = pairs.stream()
            .mapToDouble(GenePairStat::getTotalLengthSimilarity)
            .average()
            .orElse(0.0);
        
        // Get the best e-value for this gene (lowest e-value)
        double bestEValue = pairs.stream()
            .mapToDouble(GenePairStat::getEValue)
            .filter(e -> e > 0)
            .min()
            .orElse(1e-10);
        
        // Get additional statistics
        long lowQualityCount = pairs.stream()
            .filter(p -> "LOW".equals(p.getQualityCategory()))
            .count();
        // Fraction of pairs whose category is exactly "LOW". For example, 2 LOW of 8 pairs gives
        // 0.25, which becomes a -0.025 adjustment below.
        double qualityPenalty = (double) lowQualityCount / pairs.size();
        
        // Normalize metrics to 0-1 scale
        double seqIdScore = normalizePercentage(avgSequenceIdentity) * SEQUENCE_IDENTITY_WEIGHT;
        double bitScoreNorm = normalizeBitScore(avgBitScore) * BIT_SCORE_WEIGHT;
        // Uses the best (lowest) e-value rather than the average, so a single strong hit fixes
        // this term.
        double eValueNorm = normalizeEValue(bestEValue) * EVALUE_WEIGHT;
        double overallSimScore = normalizePercentage(avgOverallSimilarity) * OVERALL_SIMILARITY_WEIGHT;
        
        // Structural similarity metrics (already normalized 0-1)
        double codonPhaseNorm = avgCodonPhaseScore * CODON_PHASE_WEIGHT;
        double dtwScoreNorm = avgDtwScore * DTW_SCORE_WEIGHT;
        double editDistNorm = avgEditDistanceScore * EDIT_DISTANCE_WEIGHT;
        double cdsCountNorm = avgCdsCountSimilarity * CDS_COUNT_WEIGHT;
        double totalLengthNorm = avgTotalLengthSimilarity * TOTAL_LENGTH_WEIGHT;
        
        // Hit count weighting (more hits = more reliable)
        double hitCountAdjustment;
        // Small groups lose points: 3 pairs give -0.15 and 7 pairs give -0.05. From 10 pairs up,
        // size / 20.0 is already at least 0.5, so the min always yields the 0.05 cap (12 pairs
        // give 0.6, capped to 0.05).
        if (pairs.size() < 5) {
            hitCountAdjustment = -0.15; // heavy penalty for very few hits
        } else if (pairs.size() < 10) {
            hitCountAdjustment = -0.05; // small penalty for few hits
        } else {
            hitCountAdjustment = Math.min(pairs.size() / 20.0, 0.05); // bonus for many hits, capped at 0.05
        }
        
        // Quality category penalty
        double qualityAdjustment = -qualityPenalty * 0.10; // up to 10% penalty for low quality records
        
        // Calculate final composite score
        double compositeScore = seqIdScore + bitScoreNorm + eValueNorm + overallSimScore + 
                               codonPhaseNorm + dtwScoreNorm + editDistNorm + 
                               cdsCountNorm + totalLengthNorm + hitCountAdjustment + qualityAdjustment;
        
        // Ensure score is between 0 and 1
        return Math.max(0.0, Math.min(compositeScore, 1.0));
    }
    
    /**
     * Caps at 1.0 but not at 0.0, so a negative input stays negative.
     */
    private double normalizePercentage(double percentage) {
        return Math.min(percentage / 100.0, 1.0);
    }
    
    private double normalizeBitScore(double bitScore) {
        return Math.min(bitScore / MAX_BIT_SCORE, 1.0);
    }
    
    /**
     * Maps smaller e-values to higher scores on a log scale. For example, 1e-105 gives (-10 -
     * (-105)) / (-10 - (-200)) = 95 / 190 = 0.5.
     */
    private double normalizeEValue(double eValue) {
        if (eValue <= MIN_EVALUE) {
            return 1.0;
        }
        if (eValue >= MAX_EVALUE) {
            return 0.0;
        }
        
        // Logarithmic normalization for e-values
        double logEValue = Math.log10(eValue);
        double logMin = Math.log10(MIN_EVALUE);
        double logMax = Math.log10(MAX_EVALUE);
        
        return Math.max(0.0, (logMax - logEValue) / (logMax - logMin));
    }
    
    // Method to print scoring weights for reference
    public void printScoringWeights() {
        System.out.println("Gene Quality Scoring Weights:");
        System.out.println("- Sequence Identity: " + SEQUENCE_IDENTITY_WEIGHT);
        System.out.println("- Bit Score: " + BIT_SCORE_WEIGHT);
        System.out.println("- E-Value: " + EVALUE_WEIGHT);
        System.out.println("- Overall Similarity: " + OVERALL_SIMILARITY_WEIGHT);
        System.out.println("- Codon Phase Score: " + CODON_PHASE_WEIGHT);
        System.out.println("- DTW Score: " + DTW_SCORE_WEIGHT);
        System.out.println("- Edit Distance Similarity: " + EDIT_DISTANCE_WEIGHT);
        System.out.println("- CDS Count Similarity: " + CDS_COUNT_WEIGHT);
        System.out.println("- Total Length Similarity: " + TOTAL_LENGTH_WEIGHT);
        System.out.println("- Hit Count Adjustment: -0.15 (< 5 hits), -0.05 (5-9 hits), +0.05 (10+ hits)");
        System.out.println("- Quality Category Penalty: up to -0.10 for LOW quality records");
        System.out.println();
    }
}
