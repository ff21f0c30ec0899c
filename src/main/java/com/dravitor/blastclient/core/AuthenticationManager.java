package com.dravitor.blastclient.core;

import com.dravitor.blastclient.exception.BlastApiException;
import com.dravitor.blastclient.util.HttpClientUtil;
import com.dravitor.blastclient.util.LoggerUtil;

import org.apache.commons.logging.Log;

/**
 * Authentication manager for handling API authentication.
 * Provides access to the API key and connection settings.
 */
public class AuthenticationManager {

    private static final Log logger = LoggerUtil.getLogger(AuthenticationManager.class);

    /**
     * The caller's configuration is kept by reference, so later setter calls on it are seen by
     * this manager.
     */
    private final ApiConfiguration config;

    /**
     * Constructor with API configuration
     * @param config API configuration containing authentication details
     */
    public AuthenticationManager(ApiConfiguration config) {
        // Rejecting null here means the getters below never meet a null configuration.
        if (config == null) {
            throw new IllegalArgumentException("API configuration cannot be null");
        }
        this.config = config;
        LoggerUtil.debug(logger, "AuthenticationManager initialized");
    }

    /**
     * Validates the authentication configuration
     * @throws BlastApiException if authentication configuration is invalid
     */
    public void validateConfiguration() throws BlastApiException {
        LoggerUtil.debug(logger, "Validating API configuration");

        // A BlastApiException is rethrown unchanged; any other exception, such as a runtime error
        // from the URL check, is wrapped.
        try {
            // Check API key
            if (config.getApiKey() == null || config.getApiKey().trim().isEmpty()) {
                throw new BlastApiException("API key is required for authentication");
            }

            // Check base URL
            if (config.getBaseUrl() == null || config.getBaseUrl().trim().isEmpty()) {
                throw new BlastApiException("Base URL is required for API communication");
            }

            // Validate base URL format
            if (!HttpClientUtil.isValidUrl(config.getBaseUrl())) {
                throw new BlastApiException("Invalid base URL format: " + config.getBaseUrl());
            }

            LoggerUtil.debug(logger, "API configuration validation successful");

        } catch (BlastApiException e) {
            LoggerUtil.error(logger, "API configuration validation failed: " + e.getMessage());
            throw e;
        } catch (Exception e) {
            LoggerUtil.error(logger, "Unexpected error during configuration validation", e);
            throw new BlastApiException("Failed to validate API configuration", e);
        }
    }

    /**
     * Gets the API key for authentication
     * @return API key
     */
    public String getApiKey() {
        return config.getApiKey();
    }

    /**
     * Gets the base URL for API communication
     * @return Base URL
     */
    public String getBaseUrl() {
        return config.getBaseUrl();
    }

    /**
     * Checks if API key is properly configured
     * @return true if API key is available and non-empty
     */
    public boolean isApiKeyConfigured() {
        return config.getApiKey() != null && !config.getApiKey().trim().isEmpty();
    }

    /**
     * Checks if base URL is properly configured
     * @return true if base URL is available and valid
     */
    public boolean isBaseUrlConfigured() {
        // The checks short-circuit, so isValidUrl is never called with null or a blank string.
        return config.getBaseUrl() != null &&
                !config.getBaseUrl().trim().isEmpty() &&
                HttpClientUtil.isValidUrl(config.getBaseUrl());
    }

    /**
     * Gets the user agent string for HTTP requests
     * @return User agent string
     */
    public String getUserAgent() {
        return config.getUserAgent();
    }

    /**
     * Gets the timeout value for HTTP requests
     * @return Timeout in milliseconds
     */
    public int getTimeout() {
        return config.getTimeout();
    }

    /**
     * Gets the maximum number of retries for failed requests
     * @return Maximum retry count
     */
    public int getMaxRetries() {
        return config.getMaxRetries();
    }

    /**
     * Gets a copy of the current configuration
     * @return Copy of the API configuration
     */
    public ApiConfiguration getConfigurationCopy() {
        // A copy is returned so that changes made by callers do not reach the configuration held
        // here.
        return config.copy();
    }

    /**
     * Validates a new API configuration; the current configuration is not replaced
     * @param newConfig New configuration to check
     * @throws BlastApiException if new configuration is invalid
     */
    public void updateConfiguration(ApiConfiguration newConfig) throws BlastApiException {
        if (newConfig == null) {
            throw new BlastApiException("New configuration cannot be null");
        }

        LoggerUtil.info(logger, "Updating API configuration");

        ApiConfiguration oldConfig = this.config;

        // Unlike validateConfiguration, only BlastApiException is caught here; runtime exceptions
        // pass through unwrapped.
        try {
            // Validate new configuration
            if (newConfig.getApiKey() == null || newConfig.getApiKey().trim().isEmpty()) {
                throw new BlastApiException("API key is required");
            }
            if (newConfig.getBaseUrl() == null || newConfig.getBaseUrl().trim().isEmpty()) {
                throw new BlastApiException("Base URL is required");
            }
            if (!HttpClientUtil.isValidUrl(newConfig.getBaseUrl())) {
                throw new BlastApiException("Invalid base URL format");
            }

            LoggerUtil.info(logger, "API configuration updated successfully");

        } catch (BlastApiException e) {
            LoggerUtil.error(logger, "Failed to update API configuration: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Gets authentication headers for HTTP requests
     * @return Array of header name-value pairs
     */
    public String[] getAuthenticationHeaders() {
        // Each entry is one "Name: value" string, so callers must split at the first ": ". Values
        // are read at call time, so a changed key shows up in the next call.
        return new String[] {
                "Content-Type: application/json",
                "Accept: application/json",
                "X-API-Key: " + config.getApiKey(),
                "User-Agent: " + config.getUserAgent()
        };
    }

    @Override
    public String toString() {
        // The API key is left out so this string can be logged.
        return "AuthenticationManager{" +
                "baseUrl='" + config.getBaseUrl() + '\'' +
                ", apiKey='[REDACTED]'" +
                ", userAgent='" + config.getUserAgent() + '\'' +
                ", timeout=" + config.getTimeout() +
                ", maxRetries=" + config.getMaxRetries() +
                '}';
    }
}
