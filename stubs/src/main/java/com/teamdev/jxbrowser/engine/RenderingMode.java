// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.engine;

public enum RenderingMode {
    OFF_SCREEN,
    HARDWARE_ACCELERATED
}
