// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.event;

public interface Observer<E> {

    void on(E event);
}
