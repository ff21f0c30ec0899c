/*
 * Keeps a share-id to user-id map in a properties file in the user's home directory, under keys
 * "userId." plus the share id. loadDefault reads it once, the getter and setter work only in
 * memory, and save writes the whole map back.
 */
package com.norvavo.downloader;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

class UserIdCache {
    private static final String PREFIX_USER = "userId.";
    private final Path path;
    private final Properties props;

    private UserIdCache(Path path, Properties props) {
        this.path = path;
        this.props = props;
    }

    /**
     * A missing or unreadable file gives a cache with no loaded entries; read errors are ignored.
     */
    static UserIdCache loadDefault() {
        Path cachePath = Paths.get(System.getProperty("user.home"), ".norvavo-userid.properties");
        Properties props = new Properties();
        if (Files.exists(cachePath)) {
            try (InputStream in = Files.newInputStream(cachePath)) {
                props.load(in);
            } catch (Exception ignored) {
            }
        }
        return new UserIdCache(cachePath, props);
    }

    String getUserId(String shareId) {
        if (shareId == null) {
            return null;
        }
        return props.getProperty(PREFIX_USER + shareId);
    }

    /**
     * Null or empty user ids are not stored, so any existing value is kept.
     */
    void putUserId(String shareId, String userId) {
        if (shareId == null || userId == null || userId.isEmpty()) {
            return;
        }
        props.setProperty(PREFIX_USER + shareId, userId);
    }

    /**
     * The whole file is rewritten even when nothing changed. Write failures are ignored, so the
     * cache is simply not persisted.
     */
    void save() {
        try {
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            try (OutputStream out = Files.newOutputStream(path)) {
                props.store(out, "Norvavo userId cache");
            }
        } catch (Exception ignored) {
        }
    }
}
