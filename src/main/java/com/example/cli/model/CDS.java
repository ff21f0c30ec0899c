/*
 * Holds one coding segment's inclusive coordinates, phase and ordinal number, and derives lengths
 * and checks from them. Length counts both ends, the effective length subtracts the phase, and
 * phase continuity with a following segment builds on that effective length. The codon checks read
 * only the sequence string passed in, never the stored coordinates.
 */
package com.example.cli.model;

/**
 * CDS类 - 表示基因中的一个编码片段
 */
public class CDS {
    private long startPosition;
    private long endPosition;
    private int phase;
    private int cdsNumber;
    
    public CDS(long startPosition, long endPosition, int phase, int cdsNumber) {
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.phase = phase;
        this.cdsNumber = cdsNumber;
    }
    
    /**
     * 获取CDS长度
     */
    public int getLength() {
        // Both ends are counted, so 100-102 gives 3; the long difference is narrowed to int by the
        // cast.
        return (int)(endPosition - startPosition + 1);
    }
    
    /**
     * 获取相位值
     */
    public int getPhase() {
        return phase;
    }
    
    /**
     * 验证CDS相位是否有效（只能是0,1,2）
     */
    public boolean hasValidPhase() {
        return phase >= 0 && phase <= 2;
    }
    
    /**
     * 验证起始密码子（从实际序列中判断）
     */
    public boolean hasValidStartCodon(String sequence) {
        if (sequence == null || sequence.length() < 3) return false;
        // Only the first three characters are read, upper-cased so case does not matter; a null or
        // shorter sequence has already returned false.
        String startCodon = sequence.substring(0, 3).toUpperCase();
        return "ATG".equals(startCodon); // 标准起始密码子
    }
    
    /**
     * 验证终止密码子（从实际序列中判断）
     */
    public boolean hasValidStopCodon(String sequence) {
        if (sequence == null || sequence.length() < 3) return false;
        // Reads the final three characters, so the sequence is expected to end exactly at the stop
        // codon.
        String stopCodon = sequence.substring(sequence.length() - 3).toUpperCase();
        return "TAA".equals(stopCodon) || "TAG".equals(stopCodon) || "TGA".equals(stopCodon);
    }
    
    /**
     * 获取编码区有效长度（相位处理后的长度）
     */
    public int getEffectiveCodingLength() {
        // Drops the phase bases at the segment start, e.g. length 10 with phase 1 gives 9.
        return getLength() - phase;
    }
    
    /**
     * 判断与下一个CDS的相位是否一致
     */
    public boolean isPhaseConsistent(CDS nextCDS) {
        if (nextCDS == null) return true; // 最后一个CDS
        // Bases left over after whole codons must be completed by the next segment's phase:
        // effective length 10 leaves 1, so (3-1)%3 expects phase 2; a remainder of 0 expects phase
        // 0 through the outer %3.
        int remainderBases = getEffectiveCodingLength() % 3;
        return (3 - remainderBases) % 3 == nextCDS.phase;
    }
    
    // Getters
    public long getStartPosition() { return startPosition; }
    public long getEndPosition() { return endPosition; }
    public int getCdsNumber() { return cdsNumber; }
    
    @Override
    public String toString() {
        return String.format("CDS[%d: %d-%d, phase=%d]", 
            cdsNumber, startPosition, endPosition, phase);
    }
}
