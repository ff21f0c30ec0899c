// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.download;

public interface DownloadTarget {

    String suggestedFileName();
}
