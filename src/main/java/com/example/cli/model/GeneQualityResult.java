/*
 * Carries the scoring outcome for one query gene: a score, a pair count and the pair statistics
 * that support it. It is a plain mutable holder, filled either through setters after the empty
 * constructor or all at once through the full one. Nothing ties pairCount to the size of
 * supportingPairs; callers keep them consistent.
 */
package com.example.cli.model;

import java.util.List;

/**
 * 基因质量评价结果
 */
public class GeneQualityResult {

    private String queryGene;
    private double qualityScore;
    private int pairCount;
    private List<GenePairStat> supportingPairs;

    public GeneQualityResult() {
    }

    /**
     * The list reference is stored as given, so later changes to that list show through this
     * result.
     */
    public GeneQualityResult(String queryGene, double qualityScore, int pairCount, List<GenePairStat> supportingPairs) {
        this.queryGene = queryGene;
        this.qualityScore = qualityScore;
        this.pairCount = pairCount;
        this.supportingPairs = supportingPairs;
    }

    public String getQueryGene() {
        return queryGene;
    }

    public void setQueryGene(String queryGene) {
        this.queryGene = queryGene;
    }

    public double getQualityScore() {
        return qualityScore;
    }

    public void setQualityScore(double qualityScore) {
        this.qualityScore = qualityScore;
    }

    public int getPairCount() {
        return pairCount;
    }

    public void setPairCount(int pairCount) {
        this.pairCount = pairCount;
    }

    public List<GenePairStat> getSupportingPairs() {
        return supportingPairs;
    }

    public void setSupportingPairs(List<GenePairStat> supportingPairs) {
        this.supportingPairs = supportingPairs;
    }

    @Override
    public String toString() {
        // Rounds the score to four decimals and leaves supportingPairs out of the text.
        return "GeneQualityResult{" +
            "queryGene='" + queryGene + '\'' +
            ", qualityScore=" + String.format("%.4f", qualityScore) +
            ", pairCount=" + pairCount +
            '}';
    }
}
