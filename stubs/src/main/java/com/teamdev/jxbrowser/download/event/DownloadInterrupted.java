// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.download.event;

public final class DownloadInterrupted {

    private final DownloadInterruptReason reason;

    public DownloadInterrupted(DownloadInterruptReason reason) {
        this.reason = reason;
    }

    public DownloadInterruptReason reason() {
        return reason;
    }
}
