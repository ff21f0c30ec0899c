// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.permission;

import com.teamdev.jxbrowser.callback.Callback;

/** With no page scripts, no permission is ever requested, so a permission callback is never called. */
public final class Permissions {

    public <C extends Callback> void set(Class<C> type, C callback) {
    }
}
