/*
 * Bundles a list of file entries, a user id and a completeness flag into one return value with
 * final fields.
 */
package com.norvavo.downloader;

import java.util.List;

class BrowserListResult {
    final List<FileEntry> entries;
    final String userId;
    final boolean complete;

    BrowserListResult(List<FileEntry> entries, String userId, boolean complete) {
        this.entries = entries;
        this.userId = userId;
        this.complete = complete;
    }
}
