// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.callback;

/** Marker of every callback that a browser, navigation or engine part accepts. */
public interface Callback {
}
