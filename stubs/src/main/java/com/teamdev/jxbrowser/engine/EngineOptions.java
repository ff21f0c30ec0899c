// Plain stand-in for the JxBrowser engine, compiled so the project's code runs without it.
package com.teamdev.jxbrowser.engine;

import java.nio.file.Path;

/** Only the user data folder matters here: there is no renderer, engine switch or debugging port. */
public final class EngineOptions {

    private final Path userDataDir;

    private EngineOptions(Builder builder) {
        this.userDataDir = builder.userDataDir;
    }

    public static Builder newBuilder(RenderingMode renderingMode) {
        return new Builder();
    }

    Path userDataDir() {
        return userDataDir;
    }

    public static final class Builder {

        private Path userDataDir;

        private Builder() {
        }

        public Builder userDataDir(Path userDataDir) {
            this.userDataDir = userDataDir;
            return this;
        }

        public Builder addSwitch(String engineSwitch) {
            return this;
        }

        public Builder remoteDebuggingPort(int port) {
            return this;
        }

        public EngineOptions build() {
            return new EngineOptions(this);
        }
    }
}
