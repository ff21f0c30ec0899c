// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.download.event;

public enum DownloadInterruptReason {
    FILE_FAILED,
    NETWORK_FAILED,
    SERVER_FAILED
}
