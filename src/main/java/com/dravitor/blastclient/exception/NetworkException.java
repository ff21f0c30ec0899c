package com.dravitor.blastclient.exception;

/**
 * Raised by HttpClientUtil when an HTTP call fails: a network error or a non-2xx status, with
 * the response body as error details.
 */
public class NetworkException extends Exception {

    private int statusCode;
    /** Time until the response arrived, in milliseconds (0 when there was no response). */
    private final long responseTimeMs;
    private String errorDetails;

    public NetworkException(String message, Throwable cause) {
        this(message, cause, 0, 0L);
    }

    public NetworkException(String message, Throwable cause, int statusCode, long responseTimeMs) {
        super(message, cause);
        this.statusCode = statusCode;
        this.responseTimeMs = responseTimeMs;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }
}
