package com.dravitor.blastclient.exception;

/**
 * Raised by the BLAST client when input is rejected or an API call fails.
 * For a failed HTTP call it keeps the status code and the response body.
 */
public class BlastApiException extends Exception {

    private final int errorCode;
    private final String errorDetails;

    public BlastApiException(String message) {
        this(message, null, 0, null);
    }

    public BlastApiException(String message, Throwable cause) {
        this(message, cause, 0, null);
    }

    public BlastApiException(String message, Throwable cause, int errorCode, String errorDetails) {
        super(message, cause);
        this.errorCode = errorCode;
        this.errorDetails = errorDetails;
    }

    /**
     * @return the HTTP status code of the failed call, or 0 when there was none
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * @return the response body of the failed call, or null
     */
    public String getErrorDetails() {
        return errorDetails;
    }
}
