/*
 * Checked exception for a run that finished with a nonzero exit code, carrying the full result and
 * naming the code in its message.
 */
package org.zenriria.blat.api;

public final class BlatRunException extends Exception {
    private final BlatRunResult result;

    public BlatRunException(BlatRunResult result) {
        super("BLAT exited with code " + result.getExitCode()
                + ". See current stdout/stderr for details.");
        this.result = result;
    }

    public BlatRunResult getResult() {
        return result;
    }
}
