// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.download;

import com.teamdev.jxbrowser.download.event.DownloadFinished;
import com.teamdev.jxbrowser.download.event.DownloadInterruptReason;
import com.teamdev.jxbrowser.download.event.DownloadInterrupted;
import com.teamdev.jxbrowser.download.event.DownloadUpdated;
import com.teamdev.jxbrowser.event.Observer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Fetches its address with java.net into the target file on a background thread. */
public final class Download {

    private final String url;
    private final String suggestedFileName;
    private final Map<Class<?>, List<Observer<?>>> observers = new ConcurrentHashMap<>();
    private DownloadState state = DownloadState.IN_PROGRESS;
    private boolean paused;

    public Download(String url) {
        this.url = url;
        this.suggestedFileName = fileName(url);
    }

    public DownloadTarget target() {
        return () -> suggestedFileName;
    }

    public <E> void on(Class<E> eventType, Observer<E> observer) {
        observers.computeIfAbsent(eventType, type -> new CopyOnWriteArrayList<>()).add(observer);
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    public synchronized void cancel() {
        if (state == DownloadState.IN_PROGRESS) {
            state = DownloadState.CANCELLED;
            notifyAll();
        }
    }

    public synchronized DownloadState state() {
        return state;
    }

    /**
     * JxBrowser's Download has no such method: there the download begins through the action of the
     * start-download callback, while here nothing is fetched until this is called.
     */
    public void start(Path target) {
        Thread thread = new Thread(() -> fetch(target), "download " + suggestedFileName);
        thread.setDaemon(true);
        thread.start();
    }

    private void fetch(Path target) {
        DownloadInterruptReason reason = DownloadInterruptReason.NETWORK_FAILED;
        try {
            // The fetch opens its own java.net connection, so no cookies or login of the browser
            // session go with it, unlike a JxBrowser download, which runs inside the browser's
            // network stack.
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400) {
                reason = DownloadInterruptReason.SERVER_FAILED;
                throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode() + " for " + url);
            }
            long total = Math.max(0, connection.getContentLengthLong());
            long received = 0;
            long startNanos = System.nanoTime();
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = connection.getInputStream()) {
                reason = DownloadInterruptReason.FILE_FAILED;
                try (OutputStream out = Files.newOutputStream(target)) {
                    while (awaitRunning()) {
                        reason = DownloadInterruptReason.NETWORK_FAILED;
                        int n = in.read(buffer);
                        if (n < 0) {
                            break;
                        }
                        reason = DownloadInterruptReason.FILE_FAILED;
                        out.write(buffer, 0, n);
                        received += n;
                        long nanos = Math.max(1, System.nanoTime() - startNanos);
                        // The speed passed is the average since the fetch began, not the current
                        // rate that JxBrowser reports: 10,000,000 bytes after 5 s gives 2,000,000
                        // bytes per second, however fast the last second was.
                        fire(new DownloadUpdated(total, received, received * 1_000_000_000L / nanos));
                    }
                }
            }
            synchronized (this) {
                if (state == DownloadState.IN_PROGRESS) {
                    state = DownloadState.COMPLETE;
                }
            }
            if (state() == DownloadState.CANCELLED) {
                Files.deleteIfExists(target);
            } else {
                fire(new DownloadFinished());
            }
        } catch (IOException e) {
            synchronized (this) {
                if (state != DownloadState.IN_PROGRESS) {
                    return;
                }
                state = DownloadState.INTERRUPTED;
            }
            System.err.println("Download of " + url + " failed: " + e);
            fire(new DownloadInterrupted(reason));
        }
    }

    /** Blocks while paused; false once cancelled. */
    private synchronized boolean awaitRunning() throws IOException {
        while (paused && state == DownloadState.IN_PROGRESS) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
        }
        return state == DownloadState.IN_PROGRESS;
    }

    @SuppressWarnings("unchecked")
    private void fire(Object event) {
        for (Observer<?> observer : observers.getOrDefault(event.getClass(), List.of())) {
            ((Observer<Object>) observer).on(event);
        }
    }

    private static String fileName(String url) {
        String path;
        try {
            path = new URI(url).getPath();
        } catch (URISyntaxException e) {
            path = url.replaceAll("[?#].*", "");
        }
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        return name.isEmpty() ? "download" : name;
    }
}
