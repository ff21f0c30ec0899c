// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.download.event;

public final class DownloadUpdated {

    private final long totalBytes;
    private final long receivedBytes;
    private final long currentSpeed;

    public DownloadUpdated(long totalBytes, long receivedBytes, long currentSpeed) {
        this.totalBytes = totalBytes;
        this.receivedBytes = receivedBytes;
        this.currentSpeed = currentSpeed;
    }

    /** 0 when the size is unknown. */
    public long totalBytes() {
        return totalBytes;
    }

    public long receivedBytes() {
        return receivedBytes;
    }

    /** Bytes per second. */
    public long currentSpeed() {
        return currentSpeed;
    }
}
