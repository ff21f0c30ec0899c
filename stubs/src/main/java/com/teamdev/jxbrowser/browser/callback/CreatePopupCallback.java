// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.Callback;

public interface CreatePopupCallback extends Callback {

    Response on(Params params);

    interface Params {

        String targetUrl();
    }

    enum Response {
        SUPPRESS;

        public static Response suppress() {
            return SUPPRESS;
        }
    }
}
