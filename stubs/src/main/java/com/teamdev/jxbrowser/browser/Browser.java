// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.callback.StartDownloadCallback;
import com.teamdev.jxbrowser.callback.Callback;
import com.teamdev.jxbrowser.download.Download;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.navigation.callback.StartNavigationCallback;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadProgressChanged;
import com.teamdev.jxbrowser.navigation.event.LoadStarted;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the address, history, callbacks and listeners. Loading a page fires LoadStarted, calls
 * InjectJsCallback for the new main frame, then fires LoadProgressChanged and LoadFinished, all on
 * the calling thread. An address ending in .zip or .plugin is a download and is handed to the
 * StartDownloadCallback instead.
 */
public final class Browser {

    private final Map<Class<?>, Callback> callbacks = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<Observer<?>>> observers = new ConcurrentHashMap<>();
    private final List<String> history = new ArrayList<>();
    private int historyIndex = -1;
    private volatile String url = "about:blank";
    private volatile Frame mainFrame;
    private final Navigation navigation = new Navigation() {

        @Override
        public void loadUrl(String url) {
            if (open(url)) {
                history.subList(historyIndex + 1, history.size()).clear();
                history.add(url);
                historyIndex++;
            }
        }

        @Override
        public void goBack() {
            if (historyIndex > 0 && open(history.get(historyIndex - 1))) {
                historyIndex--;
            }
        }

        @Override
        public void goForward() {
            if (historyIndex + 1 < history.size() && open(history.get(historyIndex + 1))) {
                historyIndex++;
            }
        }

        @Override
        public <E> void on(Class<E> eventType, Observer<E> observer) {
            observers.computeIfAbsent(eventType, type -> new CopyOnWriteArrayList<>()).add(observer);
        }

        @Override
        public <C extends Callback> void set(Class<C> type, C callback) {
            Browser.this.set(type, callback);
        }
    };

    public Navigation navigation() {
        return navigation;
    }

    public <C extends Callback> void set(Class<C> type, C callback) {
        callbacks.put(type, callback);
    }

    public String url() {
        return url;
    }

    public Optional<Frame> mainFrame() {
        return Optional.ofNullable(mainFrame);
    }

    /** Drops the callbacks, so nothing more is injected or downloaded. */
    public void close() {
        callbacks.clear();
    }

    /** True when the address was loaded as a page. */
    private boolean open(String address) {
        StartNavigationCallback navigationCallback = callback(StartNavigationCallback.class);
        if (navigationCallback != null
                && navigationCallback.on(() -> address) == StartNavigationCallback.Response.IGNORE) {
            return false;
        }
        String path = address.replaceAll("[?#].*", "").toLowerCase(Locale.ROOT);
        if (path.endsWith(".zip") || path.endsWith(".plugin")) {
            download(address);
            return false;
        }
        fire(new LoadStarted());
        Frame frame = new Frame();
        url = address;
        mainFrame = frame;
        InjectJsCallback injectJsCallback = callback(InjectJsCallback.class);
        if (injectJsCallback != null) {
            injectJsCallback.on(() -> frame);
        }
        fire(new LoadProgressChanged(1.0));
        fire(new LoadFinished());
        return true;
    }

    private void download(String address) {
        StartDownloadCallback startDownloadCallback = callback(StartDownloadCallback.class);
        if (startDownloadCallback == null) {
            return;
        }
        Download download = new Download(address);
        Path[] target = new Path[1];
        startDownloadCallback.on(() -> download, path -> target[0] = path);
        if (target[0] != null) {
            download.start(target[0]);
        }
    }

    private <C extends Callback> C callback(Class<C> type) {
        return type.cast(callbacks.get(type));
    }

    @SuppressWarnings("unchecked")
    private void fire(Object event) {
        for (Observer<?> observer : observers.getOrDefault(event.getClass(), List.of())) {
            ((Observer<Object>) observer).on(event);
        }
    }
}
