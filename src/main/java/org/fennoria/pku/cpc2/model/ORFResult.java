/*
 * Holds one open reading frame result as six values fixed at construction and read back through
 * getters. Nothing is validated or derived. The length is stored as passed, not computed from the
 * positions or the sequence, so callers must keep these values consistent.
 */
package org.fennoria.pku.cpc2.model;

/**
 * 开放阅读框（ORF）分析结果的完整模型类。
 * 包含ORF的所有识别信息和验证结果。
 */
public class ORFResult {

    /** ORF所在的链方向 */
    private final String direction;

    /** ORF在序列中的起始位置 */
    private final int startPosition;

    /** ORF在序列中的结束位置 */
    private final int endPosition;

    /** ORF的长度（碱基数） */
    private final int length;

    /** ORF的完整性标记 */
    private final int integrity;

    /** ORF的核苷酸序列 */
    private final String orfSequence;

    public ORFResult(String direction, int startPosition, int endPosition,
                     int length, int integrity, String orfSequence) {
        this.direction = direction;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.length = length;
        this.integrity = integrity;
        this.orfSequence = orfSequence;
    }


    public String getDirection() { return direction; }
    public int getStartPosition() { return startPosition; }
    public int getEndPosition() { return endPosition; }
    public int getLength() { return length; }
    public int getIntegrity() { return integrity; }
    public String getOrfSequence() { return orfSequence; }

    @Override
    public String toString() {
        // Leaves out orfSequence, so the printed form stays short however long the frame is. The
        // sequence can only be read through getOrfSequence.
        return "ORFResult{" +
                "direction='" + direction + '\'' +
                ", startPosition=" + startPosition +
                ", endPosition=" + endPosition +
                ", length=" + length +
                ", integrity=" + integrity +
                '}';
    }
}
