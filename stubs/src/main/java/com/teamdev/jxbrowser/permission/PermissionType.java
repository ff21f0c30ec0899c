// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.permission;

public enum PermissionType {
    CLIPBOARD_READ_WRITE,
    CLIPBOARD_SANITIZED_WRITE
}
