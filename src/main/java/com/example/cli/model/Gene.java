/*
 * Models a gene as a location and strand plus an ordered list of coding segments, with its type
 * recomputed each time a segment is added. Length and frame checks sum over every segment, while
 * start and stop codon checks delegate to the first and last segments in insertion order. Segments
 * are not sorted by position or reordered by strand, so callers must add them in the order those
 * checks expect.
 */
package com.example.cli.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 基因模型类 - 表示基因结构和属性
 */
public class Gene {
    private String geneId;
    private String chromosome;
    private long startPosition;
    private long endPosition;
    private String strand; // "+" or "-"
    private List<CDS> cdsList;
    /**
     * Stays null until the first addCDS, because the constructor never calls updateGeneType.
     */
    private GeneType type;
    
    public enum GeneType {
        MULTI_EXON,   // 多外显子基因
        SINGLE_EXON,  // 单外显子基因
        SINGLETON     // 单基因
    }
    
    public Gene(String geneId, String chromosome, long startPosition, long endPosition, String strand) {
        this.geneId = geneId;
        this.chromosome = chromosome;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.strand = strand;
        this.cdsList = new ArrayList<>();
    }
    
    public void addCDS(CDS cds) {
        cdsList.add(cds);
        // Recomputed after every add so the type always matches the current list size.
        updateGeneType();
    }
    
    private void updateGeneType() {
        // One segment gives SINGLE_EXON and two or more give MULTI_EXON; SINGLETON is chosen only
        // for an empty list.
        if (cdsList.size() == 1) {
            type = GeneType.SINGLE_EXON;
        } else if (cdsList.size() > 1) {
            type = GeneType.MULTI_EXON;
        } else {
            type = GeneType.SINGLETON;
        }
    }
    
    public int getTotalCDSLength() {
        return cdsList.stream().mapToInt(CDS::getLength).sum();
    }
    
    public boolean hasValidCodingSequence() {
        // The summed length must be a whole number of codons and at least one codon, e.g. segments
        // of 4 and 5 bases total 9 and pass, while an empty list totals 0 and fails.
        return getTotalCDSLength() % 3 == 0 && getTotalCDSLength() >= 3;
    }
    
    /**
     * 从实际序列中判断是否有有效起始密码子
     */
    public boolean hasValidStartCodon(String sequence) {
        if (cdsList.isEmpty()) return false;
        // Insertion order decides which segment is first, not the lowest coordinate.
        CDS firstCDS = cdsList.get(0); // 列表中的第一个CDS
        return firstCDS.hasValidStartCodon(sequence);
    }
    
    /**
     * 从实际序列中判断是否有有效终止密码子
     */
    public boolean hasValidStopCodon(String sequence) {
        if (cdsList.isEmpty()) return false;
        CDS lastCDS = cdsList.get(cdsList.size() - 1); // 列表中的最后一个CDS
        return lastCDS.hasValidStopCodon(sequence);
    }
    
    // Getters
    public String getGeneId() { return geneId; }
    public String getChromosome() { return chromosome; }
    public long getStartPosition() { return startPosition; }
    public long getEndPosition() { return endPosition; }
    public String getStrand() { return strand; }
    /**
     * Returns the live list, so elements added through it bypass updateGeneType and leave the type
     * stale.
     */
    public List<CDS> getCdsList() { return cdsList; }
    public GeneType getType() { return type; }
}
