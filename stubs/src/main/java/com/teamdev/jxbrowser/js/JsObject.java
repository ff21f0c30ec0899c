// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.js;

/** A page's JavaScript object; with no script engine, no script ever reads what is put on it. */
public final class JsObject {

    public void putProperty(String name, Object value) {
    }
}
