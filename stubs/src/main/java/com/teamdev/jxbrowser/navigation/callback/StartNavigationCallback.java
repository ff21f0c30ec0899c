// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.navigation.callback;

import com.teamdev.jxbrowser.callback.Callback;

public interface StartNavigationCallback extends Callback {

    Response on(Params params);

    interface Params {

        String url();
    }

    enum Response {
        START,
        IGNORE;

        public static Response start() {
            return START;
        }

        public static Response ignore() {
            return IGNORE;
        }
    }
}
