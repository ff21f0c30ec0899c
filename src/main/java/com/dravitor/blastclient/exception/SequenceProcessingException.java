/*
 * Carries an error from sequence checking together with optional context: the sequence identifier,
 * the line where the problem was found and the sequence kind. Constructors fill in as much of that
 * context as the caller has, and the setters let a catcher add the rest later. toString appends
 * only the parts that are set.
 */
package com.dravitor.blastclient.exception;

/**
 * 序列处理相关异常类
 * 用于处理序列验证、格式化、解析等操作中的异常
 * 
 */
public class SequenceProcessingException extends BlastApiException {

    /**
     * These stay null or zero when a constructor without location is used; toString treats null,
     * empty and non-positive values as absent.
     */
    private String sequenceId;
    private int lineNumber;
    private String sequenceType;

    /**
     * 构造函数 - 仅带消息
     * @param message 错误消息
     */
    public SequenceProcessingException(String message) {
        super(message);
    }

    /**
     * 构造函数 - 带消息和原因
     * @param message 错误消息
     * @param cause 根本原因
     */
    public SequenceProcessingException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * 构造函数 - 带消息和位置信息
     * @param message 错误消息
     * @param sequenceId 序列ID
     * @param lineNumber 行号
     */
    public SequenceProcessingException(String message, String sequenceId, int lineNumber) {
        super(message);
        this.sequenceId = sequenceId;
        this.lineNumber = lineNumber;
    }

    /**
     * 构造函数 - 完整信息
     * @param message 错误消息
     * @param cause 根本原因
     * @param sequenceId 序列ID
     * @param lineNumber 行号
     * @param sequenceType 序列类型（如：protein, nucleotide）
     */
    public SequenceProcessingException(String message, Throwable cause, String sequenceId, int lineNumber, String sequenceType) {
        // Only this constructor sets sequenceType; the others leave it null unless setSequenceType
        // is called.
        super(message, cause);
        this.sequenceId = sequenceId;
        this.lineNumber = lineNumber;
        this.sequenceType = sequenceType;
    }

    public String getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(String sequenceId) {
        this.sequenceId = sequenceId;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public String getSequenceType() {
        return sequenceType;
    }

    public void setSequenceType(String sequenceType) {
        this.sequenceType = sequenceType;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getName()).append(": ").append(getMessage());
        if (sequenceId != null && !sequenceId.isEmpty()) {
            sb.append(" (Sequence ID: ").append(sequenceId).append(")");
        }
        if (lineNumber > 0) {
            sb.append(" (Line: ").append(lineNumber).append(")");
        }
        if (sequenceType != null && !sequenceType.isEmpty()) {
            sb.append(" (Type: ").append(sequenceType).append(")");
        }
        return sb.toString();
    }
}
