/*
 * Runs BLAT in the calling thread through Blat.runCommandLine with the request's argument array,
 * timing the call.
 */
package org.zenriria.blat.api;

import java.util.Objects;

import org.zenriria.blat.main.Blat;

public final class BlatRunner {
    public BlatRunResult run(BlatRequest request) {
        Objects.requireNonNull(request, "request");
        long startNanos = System.nanoTime();
        int exitCode = Blat.runCommandLine(request.toArgArray());
        // Integer division truncates, so a run under one millisecond reports 0.
        long elapsedMillis = (System.nanoTime() - startNanos) / 1_000_000L;
        return new BlatRunResult(request, exitCode, elapsedMillis);
    }

    /**
     * Converts a nonzero exit code into BlatRunException.
     */
    public BlatRunResult runOrThrow(BlatRequest request) throws BlatRunException {
        BlatRunResult result = run(request);
        if (!result.isSuccess()) {
            throw new BlatRunException(result);
        }
        return result;
    }
}
