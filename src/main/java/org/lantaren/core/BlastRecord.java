/*
 * Plain mutable holder for one similarity hit between two genes and its score, with optional
 * molecule-pair, pair id and node fields.
 */
package org.lantaren.core;

/**
 * Represents a BLAST result record
 */
public class BlastRecord {
    private String gene1;
    private String gene2;
    private String molPair;
    private int pairId;
    private int node;
    private double score;
    
    public BlastRecord() {}
    
    /**
     * Leaves molPair null and pairId and node at 0.
     */
    public BlastRecord(String gene1, String gene2, double score) {
        this.gene1 = gene1;
        this.gene2 = gene2;
        this.score = score;
    }
    
    /**
     * Sets every field; neither constructor checks its arguments.
     */
    public BlastRecord(String gene1, String gene2, String molPair, int pairId, int node, double score) {
        this.gene1 = gene1;
        this.gene2 = gene2;
        this.molPair = molPair;
        this.pairId = pairId;
        this.node = node;
        this.score = score;
    }
    
    public String getGene1() {
        return gene1;
    }
    
    public void setGene1(String gene1) {
        this.gene1 = gene1;
    }
    
    public String getGene2() {
        return gene2;
    }
    
    public void setGene2(String gene2) {
        this.gene2 = gene2;
    }
    
    public String getMolPair() {
        return molPair;
    }
    
    public void setMolPair(String molPair) {
        this.molPair = molPair;
    }
    
    public int getPairId() {
        return pairId;
    }
    
    public void setPairId(int pairId) {
        this.pairId = pairId;
    }
    
    public int getNode() {
        return node;
    }
    
    public void setNode(int node) {
        this.node = node;
    }
    
    public double getScore() {
        return score;
    }
    
    public void setScore(double score) {
        this.score = score;
    }
    
    @Override
    public String toString() {
        // Prints only the two gene names and the score, rounded to two decimals, so a score of
        // 123.456 shows as 123.46.
        return String.format("BlastRecord{gene1='%s', gene2='%s', score=%.2f}", gene1, gene2, score);
    }
}
