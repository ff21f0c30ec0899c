package org.obnelix.exceptions;

/**
 * Runtime exception for the ObneLix library.
 * 
 * Optionally carries the gene ID and the analysis stage at which the error
 * occurred, which are prefixed to the message for debugging and user feedback.
 */
public class DESeq2Exception extends RuntimeException {
    /**
     * Both fields stay null when the exception is built without context.
     */
    private final String geneId;
    private final String stage;

    public DESeq2Exception(String message) {
        super(message);
        this.geneId = null;
        this.stage = null;
    }

    public DESeq2Exception(String message, String geneId, String stage) {
        super(formatMessage(message, geneId, stage));
        this.geneId = geneId;
        this.stage = stage;
    }

    public DESeq2Exception(String message, Throwable cause) {
        super(message, cause);
        this.geneId = null;
        this.stage = null;
    }

    public DESeq2Exception(String message, String geneId, String stage, Throwable cause) {
        super(formatMessage(message, geneId, stage), cause);
        this.geneId = geneId;
        this.stage = stage;
    }

    /**
     * The gene ID is added only when a stage is also given. For example, ("fit failed", "G1",
     * "dispersion") gives "[dispersion] Gene G1: fit failed". A gene ID with a null stage leaves
     * the message unchanged.
     */
    private static String formatMessage(String message, String geneId, String stage) {
        if (geneId != null && stage != null) {
            return String.format("[%s] Gene %s: %s", stage, geneId, message);
        } else if (stage != null) {
            return String.format("[%s] %s", stage, message);
        }
        return message;
    }

    public String getGeneId() {
        return geneId;
    }

    public String getStage() {
        return stage;
    }
}
