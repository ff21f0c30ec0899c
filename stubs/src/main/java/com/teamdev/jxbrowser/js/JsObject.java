// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.js;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class JsObject {

    private final Map<String, Object> properties = new ConcurrentHashMap<>();

    public void putProperty(String name, Object value) {
        properties.put(name, value);
    }
}
