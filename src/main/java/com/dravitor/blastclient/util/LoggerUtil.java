package com.dravitor.blastclient.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Custom logger that wraps Apache Commons Logging and adds application-specific prefixes
 */
public class LoggerUtil {
    
    private static final String APPLICATION_NAME = "SeqSuiteAPI";
    /**
     * Every message passed through these helpers starts with "[SeqSuiteAPI] ".
     */
    private static final String LOG_PREFIX = "[" + APPLICATION_NAME + "] ";
    
    /**
     * Get a logger instance for the given class
     */
    public static Log getLogger(Class<?> clazz) {
        // Returns a plain commons-logging Log. Messages logged on it directly carry no prefix.
        return LogFactory.getLog(clazz);
    }
    
    /**
     * Log info message with application prefix
     */
    public static void info(Log logger, String message) {
        // The prefix is joined to the message before the level check, so this string is built even
        // when the level is disabled.
        logger.info(LOG_PREFIX + message);
    }
    
    /**
     * Log debug message with application prefix
     */
    public static void debug(Log logger, String message) {
        logger.debug(LOG_PREFIX + message);
    }
    
    /**
     * Log warning message with application prefix
     */
    public static void warn(Log logger, String message) {
        logger.warn(LOG_PREFIX + message);
    }
    
    /**
     * Log error message with application prefix
     */
    public static void error(Log logger, String message) {
        logger.error(LOG_PREFIX + message);
    }
    
    /**
     * Log error message with application prefix and throwable
     */
    public static void error(Log logger, String message, Throwable throwable) {
        logger.error(LOG_PREFIX + message, throwable);
    }
    
    /**
     * Log method entry with application prefix
     */
    public static void logMethodStart(Log logger, String methodName) {
        // Goes through debug(), so the prefix is added exactly once.
        debug(logger, "Starting " + methodName);
    }
    
    /**
     * Log method exit with application prefix
     */
    public static void logMethodEnd(Log logger, String methodName) {
        debug(logger, "Completed " + methodName);
    }
    
    /**
     * Log method performance with application prefix
     */
    public static void logMethodDuration(Log logger, String methodName, long durationMs) {
        debug(logger, "Completed " + methodName + " in " + durationMs + "ms");
    }
    
    /**
     * Log API request with application prefix
     */
    public static void logApiRequest(Log logger, String method, String url) {
        info(logger, "API Request: " + method + " " + url);
    }
    
    /**
     * Log API response with application prefix
     */
    public static void logApiResponse(Log logger, int statusCode, long responseTime) {
        info(logger, "API Response: " + statusCode + " (" + responseTime + "ms)");
    }
    
    /**
     * Log sequence operation with application prefix
     */
    public static void logSequenceOperation(Log logger, String operation, String sequenceId) {
        debug(logger, "Sequence " + operation + ": " + sequenceId);
    }
}
