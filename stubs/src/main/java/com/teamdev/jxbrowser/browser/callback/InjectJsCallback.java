// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.Callback;
import com.teamdev.jxbrowser.frame.Frame;

/** Called for the main frame each time a page is loaded, before the load finishes. */
public interface InjectJsCallback extends Callback {

    Response on(Params params);

    interface Params {

        Frame frame();
    }

    enum Response {
        PROCEED;

        public static Response proceed() {
            return PROCEED;
        }
    }
}
