// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.engine;

public class UserDataDirectoryAlreadyInUseException extends RuntimeException {

    public UserDataDirectoryAlreadyInUseException(String message) {
        super(message);
    }
}
