// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.permission;

import com.teamdev.jxbrowser.callback.Callback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the permission callbacks; with no page scripts, no permission is ever requested. */
public final class Permissions {

    private final Map<Class<?>, Callback> callbacks = new ConcurrentHashMap<>();

    public <C extends Callback> void set(Class<C> type, C callback) {
        callbacks.put(type, callback);
    }
}
