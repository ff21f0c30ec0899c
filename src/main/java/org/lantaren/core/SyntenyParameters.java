/*
 * Bundles the tuning values used to find synteny blocks, from match score and size through gap
 * limits, e-value cutoff and extension distance. A new instance starts from the DEFAULT_
 * constants, and callers change any field through plain setters that do no range or sign checks.
 * pivot and inSynteny have no constant; the constructor sets them inline.
 */
package org.lantaren.core;

/**
 * Parameters for synteny block identification
 */
public class SyntenyParameters {
    
    // Default parameter values
    public static final int DEFAULT_MATCH_SCORE = 50;
    /**
     * Within this class each DEFAULT_ constant is read only by the constructor, which copies it
     * into the matching field; later setter calls never touch the constants.
     */
    public static final int DEFAULT_MATCH_SIZE = 5;
    /**
     * The default gap penalty is negative while the other int defaults are positive; the setters
     * accept either sign.
     */
    public static final int DEFAULT_GAP_PENALTY = -1;
    public static final int DEFAULT_GAP_SIZE = 100;
    public static final int DEFAULT_OVERLAP_WINDOW = 5;
    public static final int DEFAULT_UNIT_DIST = 10000;
    public static final int DEFAULT_MAX_GAPS = 25;
    /**
     * The only fractional default, hence the double field it fills.
     */
    public static final double DEFAULT_E_VALUE = 1e-5;
    public static final int DEFAULT_EXTENSION_DIST = 1000;
    public static final int DEFAULT_CUTOFF_SCORE = 250;
    public static final int DEFAULT_N_PROXIMAL = 10;
    
    private int matchScore;
    private int matchSize;
    private int gapPenalty;
    private int gapSize;
    private int overlapWindow;
    private int unitDist;
    private int maxGaps;
    private double eValue;
    private int extensionDist;
    private int cutoffScore;
    private int nProximal;
    private String pivot;
    private int inSynteny;
    
    /**
     * Assigns every field, so no value is left to the language default; inSynteny is set to 0
     * explicitly.
     */
    public SyntenyParameters() {
        this.matchScore = DEFAULT_MATCH_SCORE;
        this.matchSize = DEFAULT_MATCH_SIZE;
        this.gapPenalty = DEFAULT_GAP_PENALTY;
        this.gapSize = DEFAULT_GAP_SIZE;
        this.overlapWindow = DEFAULT_OVERLAP_WINDOW;
        this.unitDist = DEFAULT_UNIT_DIST;
        this.maxGaps = DEFAULT_MAX_GAPS;
        this.eValue = DEFAULT_E_VALUE;
        this.extensionDist = DEFAULT_EXTENSION_DIST;
        this.cutoffScore = DEFAULT_CUTOFF_SCORE;
        this.nProximal = DEFAULT_N_PROXIMAL;
        this.pivot = "";
        this.inSynteny = 0;
    }
    
    // Getters and setters
    public int getMatchScore() { return matchScore; }
    public void setMatchScore(int matchScore) { this.matchScore = matchScore; }
    
    public int getMatchSize() { return matchSize; }
    public void setMatchSize(int matchSize) { this.matchSize = matchSize; }
    
    public int getGapPenalty() { return gapPenalty; }
    public void setGapPenalty(int gapPenalty) { this.gapPenalty = gapPenalty; }
    
    public int getGapSize() { return gapSize; }
    public void setGapSize(int gapSize) { this.gapSize = gapSize; }
    
    public int getOverlapWindow() { return overlapWindow; }
    public void setOverlapWindow(int overlapWindow) { this.overlapWindow = overlapWindow; }
    
    public int getUnitDist() { return unitDist; }
    public void setUnitDist(int unitDist) { this.unitDist = unitDist; }
    
    public int getMaxGaps() { return maxGaps; }
    public void setMaxGaps(int maxGaps) { this.maxGaps = maxGaps; }
    
    public double getEValue() { return eValue; }
    public void setEValue(double eValue) { this.eValue = eValue; }
    
    public int getExtensionDist() { return extensionDist; }
    public void setExtensionDist(int extensionDist) { this.extensionDist = extensionDist; }
    
    public int getCutoffScore() { return cutoffScore; }
    public void setCutoffScore(int cutoffScore) { this.cutoffScore = cutoffScore; }
    
    public int getNProximal() { return nProximal; }
    public void setNProximal(int nProximal) { this.nProximal = nProximal; }
    
    public String getPivot() { return pivot; }
    public void setPivot(String pivot) { this.pivot = pivot; }
    
    public int getInSynteny() { return inSynteny; }
    public void setInSynteny(int inSynteny) { this.inSynteny = inSynteny; }
    
    @Override
    public String toString() {
        // Reports only four of the thirteen fields; %.2e turns the default eValue 1e-5 into
        // 1.00e-05, so defaults print as matchScore=50, matchSize=5, gapPenalty=-1,
        // eValue=1.00e-05.
        return String.format("SyntenyParameters{matchScore=%d, matchSize=%d, gapPenalty=%d, eValue=%.2e}", 
                           matchScore, matchSize, gapPenalty, eValue);
    }
}
