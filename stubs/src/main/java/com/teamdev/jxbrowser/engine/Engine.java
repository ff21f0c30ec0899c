// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.permission.Permissions;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Engine {

    private static final Set<Path> DIRS_IN_USE = ConcurrentHashMap.newKeySet();

    private final Path userDataDir;
    private final List<Browser> browsers = new CopyOnWriteArrayList<>();
    private final Permissions permissions = new Permissions();

    private Engine(Path userDataDir) {
        this.userDataDir = userDataDir;
    }

    public static Engine newInstance(RenderingMode renderingMode) {
        return newInstance(EngineOptions.newBuilder(renderingMode).build());
    }

    public static Engine newInstance(EngineOptions options) {
        Path dir = options.userDataDir() == null ? null : options.userDataDir().toAbsolutePath().normalize();
        if (dir != null && !DIRS_IN_USE.add(dir)) {
            throw new UserDataDirectoryAlreadyInUseException("User data directory already in use: " + dir);
        }
        return new Engine(dir);
    }

    public Browser newBrowser() {
        Browser browser = new Browser();
        browsers.add(browser);
        return browser;
    }

    public Permissions permissions() {
        return permissions;
    }

    /**
     * Closing leaves newBrowser working here, unlike JxBrowser, whose closed engine refuses
     * further calls.
     */
    public void close() {
        browsers.forEach(Browser::close);
        browsers.clear();
        if (userDataDir != null) {
            DIRS_IN_USE.remove(userDataDir);
        }
    }
}
