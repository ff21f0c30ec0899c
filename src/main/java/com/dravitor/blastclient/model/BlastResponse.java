package com.dravitor.blastclient.model;

/**
 * Result of a finished BLAST job as handed to the panel's listeners: the result text in the
 * chosen format and a short message.
 */
public class BlastResponse {

    private final String data;
    private final String message;

    public BlastResponse(String data, String message) {
        this.data = data;
        this.message = message;
    }

    public String getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
