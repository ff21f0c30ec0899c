// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.permission.callback;

import com.teamdev.jxbrowser.callback.Callback;
import com.teamdev.jxbrowser.permission.PermissionType;

public interface RequestPermissionCallback extends Callback {

    void on(Params params, Action tell);

    interface Params {

        PermissionType permissionType();
    }

    interface Action {

        void grant();

        void deny();
    }
}
