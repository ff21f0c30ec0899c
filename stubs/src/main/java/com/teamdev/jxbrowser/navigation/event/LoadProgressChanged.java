// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.navigation.event;

public final class LoadProgressChanged {

    private final double progress;

    public LoadProgressChanged(double progress) {
        this.progress = progress;
    }

    /** From 0 to 1. */
    public double progress() {
        return progress;
    }
}
