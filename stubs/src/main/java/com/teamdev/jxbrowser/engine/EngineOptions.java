// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.engine;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class EngineOptions {

    private final RenderingMode renderingMode;
    private final Path userDataDir;
    private final List<String> switches;
    private final int remoteDebuggingPort;

    private EngineOptions(Builder builder) {
        this.renderingMode = builder.renderingMode;
        this.userDataDir = builder.userDataDir;
        this.switches = List.copyOf(builder.switches);
        this.remoteDebuggingPort = builder.remoteDebuggingPort;
    }

    public static Builder newBuilder(RenderingMode renderingMode) {
        return new Builder(renderingMode);
    }

    Path userDataDir() {
        return userDataDir;
    }

    public static final class Builder {

        private final RenderingMode renderingMode;
        private Path userDataDir;
        private final List<String> switches = new ArrayList<>();
        private int remoteDebuggingPort;

        private Builder(RenderingMode renderingMode) {
            this.renderingMode = renderingMode;
        }

        public Builder userDataDir(Path userDataDir) {
            this.userDataDir = userDataDir;
            return this;
        }

        public Builder addSwitch(String engineSwitch) {
            switches.add(engineSwitch);
            return this;
        }

        public Builder remoteDebuggingPort(int port) {
            this.remoteDebuggingPort = port;
            return this;
        }

        public EngineOptions build() {
            return new EngineOptions(this);
        }
    }
}
