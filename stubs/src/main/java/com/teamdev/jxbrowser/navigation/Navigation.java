// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.callback.Callback;
import com.teamdev.jxbrowser.event.Observer;

public interface Navigation {

    void loadUrl(String url);

    void goBack();

    void goForward();

    <E> void on(Class<E> eventType, Observer<E> observer);

    <C extends Callback> void set(Class<C> type, C callback);
}
