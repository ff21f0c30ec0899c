// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.callback.Callback;
import com.teamdev.jxbrowser.download.Download;

import java.nio.file.Path;

/** Asked when a loaded address is a file download; the download starts once the callback returns. */
public interface StartDownloadCallback extends Callback {

    void on(Params params, Action tell);

    interface Params {

        Download download();
    }

    interface Action {

        void download(Path target);
    }
}
