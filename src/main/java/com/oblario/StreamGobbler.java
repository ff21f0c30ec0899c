/*
 * Drains one process stream on its own thread, logging each line and appending it to a buffer. The
 * owner starts the thread and calls waitForCompletion, which waits on the thread's monitor until
 * run sets finished and calls notifyAll, or until the timeout runs out. getOutput then returns the
 * lines gathered so far.
 */
package com.oblario;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Logger;

/**
 * Utility class to consume streams from processes to prevent deadlocks
 */
public class StreamGobbler extends Thread {
    private final InputStream inputStream;
    private final Logger logger;
    private final String streamType;
    private final StringBuilder outputBuffer;
    private volatile boolean finished = false;

    public StreamGobbler(InputStream inputStream, Logger logger, String streamType) {
        this.inputStream = inputStream;
        this.logger = logger;
        this.streamType = streamType;
        this.outputBuffer = new StringBuilder();
        // A daemon thread, so a reader still blocked on an open stream does not keep the JVM
        // alive.
        this.setDaemon(true);
        this.setName("StreamGobbler-" + streamType);
    }

    @Override
    public void run() {
        // Uses the platform default charset; closing the reader also closes the process stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Log all output for debugging
                logger.info("Diamond " + streamType + ": " + line);
                
                // Store output for later analysis if needed
                synchronized (outputBuffer) {
                    outputBuffer.append(line).append("\n");
                }
            }
        } catch (IOException e) {
            logger.warning("Error reading " + streamType + " stream: " + e.getMessage());
        } finally {
            // Set in finally, so both end of stream and a read error release waiters.
            finished = true;
            synchronized (this) {
                this.notifyAll();
            }
        }
    }

    /**
     * Wait for the stream reading to complete with timeout
     */
    public boolean waitForCompletion(long timeoutMs) {
        synchronized (this) {
            long startTime = System.currentTimeMillis();
            // Waits in slices of at most 1000 ms and rechecks the flag each time: a timeoutMs of
            // 2500 gives waits of up to 1000, 1000 and 500 ms. An interrupt returns false at once,
            // with the flag restored.
            while (!finished && (System.currentTimeMillis() - startTime) < timeoutMs) {
                long remaining = timeoutMs - (System.currentTimeMillis() - startTime);
                if (remaining <= 0) {
                    break;
                }
                try {
                    this.wait(Math.min(1000, remaining));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return finished;
        }
    }

    /**
     * Get all captured output
     */
    public String getOutput() {
        synchronized (outputBuffer) {
            return outputBuffer.toString();
        }
    }

    /**
     * Check if stream reading is finished
     */
    public boolean isFinished() {
        return finished;
    }
}
