/*
 * Immutable value for one share item, holding its file and folder ids, display name, relative
 * path, and whether it is a folder.
 */
package com.norvavo.downloader;

class FileEntry {
	final String fileId;
	final String name;
	final String path;
	final String folderId;
	final boolean folder;

	FileEntry(String fileId, String name, String path, String folderId, boolean folder) {
		this.fileId = fileId;
		this.name = name;
		this.path = path;
		this.folderId = folderId;
		this.folder = folder;
	}
}
