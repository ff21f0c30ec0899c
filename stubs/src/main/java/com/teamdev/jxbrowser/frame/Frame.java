// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.frame;

import com.teamdev.jxbrowser.js.JsObject;

public final class Frame {

    private final JsObject window = new JsObject();

    /** There is no script engine: the expression "window" gives this frame's window object, all else null. */
    @SuppressWarnings("unchecked")
    public <T> T executeJavaScript(String javaScript) {
        return "window".equals(javaScript.trim()) ? (T) window : null;
    }
}
