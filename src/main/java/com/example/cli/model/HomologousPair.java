/*
 * Links a reference gene to a query gene under a pair id, with an evolutionary distance that
 * defaults to 0.0 and is the only value changeable after construction. A pair counts as valid only
 * when both genes are present and each has at least one coding segment. The description formats
 * the id and coordinates of both genes side by side.
 */
package com.example.cli.model;

/**
 * 同源对类 - 表示参考基因和查询基因的同源关系
 */
public class HomologousPair {
    private Gene referenceGene;  // 参考基因
    private Gene queryGene;      // 查询基因
    private String pairId;
    private double evolutionaryDistance;
    
    public HomologousPair(String pairId, Gene referenceGene, Gene queryGene) {
        this.pairId = pairId;
        this.referenceGene = referenceGene;
        this.queryGene = queryGene;
        this.evolutionaryDistance = 0.0; // 默认值
    }
    
    public HomologousPair(String pairId, Gene referenceGene, Gene queryGene, double evolutionaryDistance) {
        this.pairId = pairId;
        this.referenceGene = referenceGene;
        this.queryGene = queryGene;
        this.evolutionaryDistance = evolutionaryDistance;
    }
    
    /**
     * 验证同源对的基本有效性
     */
    public boolean isValidPair() {
        if (referenceGene == null || queryGene == null) return false;
        // A gene with no coding segments makes the pair invalid, so later codon or length checks
        // have something to read.
        if (referenceGene.getCdsList().isEmpty() || queryGene.getCdsList().isEmpty()) return false;
        return true;
    }
    
    /**
     * 获取同源对描述信息
     */
    public String getPairDescription() {
        // Dereferences both genes, so a pair with a null gene throws NullPointerException here;
        // check isValidPair first.
        return String.format("%s (%s:%d-%d) vs %s (%s:%d-%d)",
            referenceGene.getGeneId(), referenceGene.getChromosome(), 
            referenceGene.getStartPosition(), referenceGene.getEndPosition(),
            queryGene.getGeneId(), queryGene.getChromosome(),
            queryGene.getStartPosition(), queryGene.getEndPosition());
    }
    
    // Getters
    public String getPairId() { return pairId; }
    public Gene getReferenceGene() { return referenceGene; }
    public Gene getQueryGene() { return queryGene; }
    public double getEvolutionaryDistance() { return evolutionaryDistance; }
    
    public void setEvolutionaryDistance(double evolutionaryDistance) {
        this.evolutionaryDistance = evolutionaryDistance;
    }
}
