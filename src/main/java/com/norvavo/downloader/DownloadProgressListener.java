/*
 * Callbacks through which a download reports its start, byte progress and completion.
 */
package com.norvavo.downloader;

public interface DownloadProgressListener {
    void onStart(long totalBytes);
    void onProgress(long downloadedBytes, long totalBytes);
    void onComplete();
}
