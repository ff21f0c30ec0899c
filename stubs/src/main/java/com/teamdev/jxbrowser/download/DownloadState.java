// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.download;

public enum DownloadState {
    IN_PROGRESS,
    COMPLETE,
    CANCELLED,
    INTERRUPTED
}
