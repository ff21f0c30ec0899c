/*
 * Records a finished run: its request, exit code and wall time in milliseconds; exit code 0 counts
 * as success.
 */
package org.zenriria.blat.api;

import java.util.List;
import java.util.Objects;

public final class BlatRunResult {
    private final BlatRequest request;
    private final int exitCode;
    private final long elapsedMillis;

    /**
     * Package-private, so results are only created inside this package, as BlatRunner does.
     */
    BlatRunResult(BlatRequest request, int exitCode, long elapsedMillis) {
        this.request = Objects.requireNonNull(request, "request");
        this.exitCode = exitCode;
        this.elapsedMillis = elapsedMillis;
    }

    public BlatRequest getRequest() {
        return request;
    }

    public int getExitCode() {
        return exitCode;
    }

    public long getElapsedMillis() {
        return elapsedMillis;
    }

    public boolean isSuccess() {
        return exitCode == 0;
    }

    /**
     * Rebuilt from the request on every call.
     */
    public List<String> getArguments() {
        return request.toArguments();
    }
}
