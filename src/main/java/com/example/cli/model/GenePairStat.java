/*
 * Holds one gene pair's row as plain mutable fields: an id, the two gene names and a quality
 * category, the alignment counts and coordinates, the hit's identity, e-value and bit score, and
 * six structure-similarity scores. Nothing is derived or checked here; each setter stores its
 * argument unchanged and each getter returns the field as stored.
 */
package com.example.cli.model;

/**
 * One row of a quality distribution file: the DIAMOND hit of a gene pair and its structure
 * similarity scores.
 */
public class GenePairStat {
    /**
     * Identity of the row: the pair id, the query and subject gene names, and the category label
     * the row is grouped under.
     */
    private String pairId;
    private String queryGene;
    private String subjectGene;
    private String qualityCategory;
    /**
     * Integer hit columns: alignment length, mismatch and gap-open counts, then start and end
     * positions on the query and on the subject.
     */
    private int alignmentLength;
    private int mismatches;
    private int gapOpens;
    private int queryStart;
    private int queryEnd;
    private int subjectStart;
    private int subjectEnd;
    /**
     * Hit quality as doubles; an e-value can be far below 1, so it is kept as a double rather than
     * rounded.
     */
    private double sequenceIdentity;
    private double eValue;
    private double bitScore;
    /**
     * Structure-similarity scores of the pair; the setters accept any double, so whether a score
     * is a fraction or a percentage depends only on what the filling code stores.
     */
    private double overallSimilarity;
    private double codonPhaseScore;
    private double dtwScore;
    private double cdsCountSimilarity;
    private double totalLengthSimilarity;
    private double editDistanceSimilarity;

    /**
     * Assigns nothing, so until a setter runs the string fields are null and every numeric field
     * is 0.
     */
    public GenePairStat() {
    }

    public void setPairId(String pairId) { this.pairId = pairId; }
    public String getQueryGene() { return queryGene; }
    public void setQueryGene(String queryGene) { this.queryGene = queryGene; }
    public void setSubjectGene(String subjectGene) { this.subjectGene = subjectGene; }
    public String getQualityCategory() { return qualityCategory; }
    public void setQualityCategory(String qualityCategory) { this.qualityCategory = qualityCategory; }
    public void setAlignmentLength(int alignmentLength) { this.alignmentLength = alignmentLength; }
    public void setMismatches(int mismatches) { this.mismatches = mismatches; }
    public void setGapOpens(int gapOpens) { this.gapOpens = gapOpens; }
    public void setQueryStart(int queryStart) { this.queryStart = queryStart; }
    public void setQueryEnd(int queryEnd) { this.queryEnd = queryEnd; }
    public void setSubjectStart(int subjectStart) { this.subjectStart = subjectStart; }
    public void setSubjectEnd(int subjectEnd) { this.subjectEnd = subjectEnd; }
    public double getSequenceIdentity() { return sequenceIdentity; }
    public void setSequenceIdentity(double sequenceIdentity) { this.sequenceIdentity = sequenceIdentity; }
    public double getEValue() { return eValue; }
    public void setEValue(double eValue) { this.eValue = eValue; }
    public double getBitScore() { return bitScore; }
    public void setBitScore(double bitScore) { this.bitScore = bitScore; }
    public double getOverallSimilarity() { return overallSimilarity; }
    public void setOverallSimilarity(double overallSimilarity) { this.overallSimilarity = overallSimilarity; }
    public double getCodonPhaseScore() { return codonPhaseScore; }
    public void setCodonPhaseScore(double codonPhaseScore) { this.codonPhaseScore = codonPhaseScore; }
    public double getDtwScore() { return dtwScore; }
    public void setDtwScore(double dtwScore) { this.dtwScore = dtwScore; }
    public double getCdsCountSimilarity() { return cdsCountSimilarity; }
    public void setCdsCountSimilarity(double cdsCountSimilarity) { this.cdsCountSimilarity = cdsCountSimilarity; }
    public double getTotalLengthSimilarity() { return totalLengthSimilarity; }
    public void setTotalLengthSimilarity(double totalLengthSimilarity) { this.totalLengthSimilarity = totalLengthSimilarity; }
    public double getEditDistanceSimilarity() { return editDistanceSimilarity; }
    public void setEditDistanceSimilarity(double editDistanceSimilarity) { this.editDistanceSimilarity = editDistanceSimilarity; }
}
