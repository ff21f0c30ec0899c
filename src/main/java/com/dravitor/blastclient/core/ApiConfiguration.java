package com.dravitor.blastclient.core;

import com.dravitor.blastclient.util.LoggerUtil;

import org.apache.commons.logging.Log;

/**
 * API configuration class for managing application settings
 * Contains connection parameters and client settings
 * Enhanced with SSL/TLS security options
 */
public class ApiConfiguration {

    private static final Log logger = LoggerUtil.getLogger(ApiConfiguration.class);

    // Default configuration values
    private static final String DEFAULT_BASE_URL = "https://203.0.113.10:5000/api";
    /**
     * This default is non-blank, so a default-built configuration passes validation without a real
     * key.
     */
    private static final String DEFAULT_API_KEY = "YOUR_API_KEY";
    private static final int DEFAULT_TIMEOUT = 60000; // 60 seconds
    private static final int DEFAULT_MAX_RETRIES = 5;
    private static final String DEFAULT_USER_AGENT = "AcmeAPI/1.0";

    /**
     * Settings that point the client at a server: a JVM system property, else an environment
     * variable, else the constant above (e.g. -Ddravitor.blast.baseUrl=http://127.0.0.1:5000/api).
     */
    public static final String BASE_URL_PROPERTY = "dravitor.blast.baseUrl";
    public static final String BASE_URL_ENV = "DRAVITOR_BLAST_BASE_URL";
    public static final String API_KEY_PROPERTY = "dravitor.blast.apiKey";
    public static final String API_KEY_ENV = "DRAVITOR_BLAST_API_KEY";

    // Configuration properties
    private String baseUrl;
    private String apiKey;
    private int timeout;
    private int maxRetries;
    private String userAgent;

    // SSL/TLS security configuration
    private boolean trustSelfSignedCertificates = false;
    /**
     * The SSL fields are not constructor arguments; they start fully verifying, with validation
     * and hostname checks on and self-signed trust off, and change only through their setters.
     */
    private String customTrustStorePath = null;
    private String customTrustStorePassword = null;
    private boolean disableHostnameVerification = false;
    private boolean validateSSLCertificates = true;

    /**
     * Default constructor: base URL and API key from the settings, the rest default values
     */
    public ApiConfiguration() {
        // The delegated constructor already logs at info level, so the default constructor logs
        // twice.
        this(setting(BASE_URL_PROPERTY, BASE_URL_ENV, DEFAULT_BASE_URL),
                setting(API_KEY_PROPERTY, API_KEY_ENV, DEFAULT_API_KEY),
                DEFAULT_TIMEOUT, DEFAULT_MAX_RETRIES, DEFAULT_USER_AGENT);
        LoggerUtil.info(logger, "Initialized API configuration with default settings");
    }

    /**
     * Reads a setting from the system property, then the environment variable; blank values count
     * as unset.
     */
    private static String setting(String property, String env, String fallback) {
        String value = System.getProperty(property);
        if (value == null || value.trim().isEmpty()) {
            value = System.getenv(env);
        }
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    /**
     * Constructor with base URL and API key
     * @param baseUrl Base URL for the API
     * @param apiKey API authentication key
     */
    public ApiConfiguration(String baseUrl, String apiKey) {
        this(baseUrl, apiKey, DEFAULT_TIMEOUT, DEFAULT_MAX_RETRIES, DEFAULT_USER_AGENT);
    }

    /**
     * Constructor with all parameters
     * @param baseUrl Base URL for the API
     * @param apiKey API authentication key
     * @param timeout Connection timeout in milliseconds
     * @param maxRetries Maximum number of retry attempts
     * @param userAgent User agent string for HTTP requests
     */
    public ApiConfiguration(String baseUrl, String apiKey, int timeout, int maxRetries, String userAgent) {
        // Fields are assigned before validation; if a value is rejected, the constructor throws
        // IllegalArgumentException and no instance is returned.
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
        this.timeout = timeout;
        this.maxRetries = maxRetries;
        this.userAgent = userAgent;

        // Validate configuration
        validateConfiguration();

        LoggerUtil.info(logger, "API configuration initialized - URL: " + baseUrl +
                ", Timeout: " + timeout + "ms");
    }

    /**
     * Validates the configuration parameters
     * @throws IllegalArgumentException if configuration is invalid
     */
    private void validateConfiguration() {
        // Whitespace-only strings count as empty. Timeout must be at least 1 ms, while zero
        // retries is allowed.
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            throw new IllegalArgumentException("Base URL cannot be null or empty");
        }
        if (apiKey == null || apiKey.trim().isEmpty()) {
            throw new IllegalArgumentException("API key cannot be null or empty");
        }
        if (timeout <= 0) {
            throw new IllegalArgumentException("Timeout must be positive");
        }
        if (maxRetries < 0) {
            throw new IllegalArgumentException("Max retries cannot be negative");
        }
        if (userAgent == null || userAgent.trim().isEmpty()) {
            throw new IllegalArgumentException("User agent cannot be null or empty");
        }
    }

    /**
     * Gets the Base URL
     * @return Base URL
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Sets the Base URL
     * @param baseUrl New base URL
     */
    public void setBaseUrl(String baseUrl) {
        // Setters apply the same rules as validateConfiguration; on rejection the field keeps its
        // old value.
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            throw new IllegalArgumentException("Base URL cannot be null or empty");
        }
        this.baseUrl = baseUrl;
        LoggerUtil.debug(logger, "Base URL updated to: " + baseUrl);
    }

    /**
     * Gets the API key
     * @return API key
     */
    public String getApiKey() {
        return apiKey;
    }

    /**
     * Sets the API key
     * @param apiKey New API key
     */
    public void setApiKey(String apiKey) {
        if (apiKey == null || apiKey.trim().isEmpty()) {
            throw new IllegalArgumentException("API key cannot be null or empty");
        }
        this.apiKey = apiKey;
        LoggerUtil.debug(logger, "API key updated");
    }

    /**
     * Gets the timeout value
     * @return Timeout in milliseconds
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * Sets the timeout value
     * @param timeout New timeout in milliseconds
     */
    public void setTimeout(int timeout) {
        if (timeout <= 0) {
            throw new IllegalArgumentException("Timeout must be positive");
        }
        this.timeout = timeout;
        LoggerUtil.debug(logger, "Timeout updated to: " + timeout + "ms");
    }

    /**
     * Gets the maximum number of retries
     * @return Maximum retry count
     */
    public int getMaxRetries() {
        return maxRetries;
    }

    /**
     * Sets the maximum number of retries
     * @param maxRetries New maximum retry count
     */
    public void setMaxRetries(int maxRetries) {
        if (maxRetries < 0) {
            throw new IllegalArgumentException("Max retries cannot be negative");
        }
        this.maxRetries = maxRetries;
        LoggerUtil.debug(logger, "Max retries updated to: " + maxRetries);
    }

    /**
     * Gets the user agent string
     * @return User agent string
     */
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Sets the user agent string
     * @param userAgent New user agent string
     */
    public void setUserAgent(String userAgent) {
        if (userAgent == null || userAgent.trim().isEmpty()) {
            throw new IllegalArgumentException("User agent cannot be null or empty");
        }
        this.userAgent = userAgent;
        LoggerUtil.debug(logger, "User agent updated to: " + userAgent);
    }

    // ==================== SSL Configuration Methods ====================

    /**
     * Check if trust self-signed certificates is enabled
     * @return true if trusting self-signed certificates (INSECURE)
     */
    public boolean isTrustSelfSignedCertificates() {
        return trustSelfSignedCertificates;
    }

    /**
     * Set whether to trust self-signed certificates
     * WARNING: This should only be used in development environments
     * @param trustSelfSignedCertificates true to trust self-signed certificates
     */
    public void setTrustSelfSignedCertificates(boolean trustSelfSignedCertificates) {
        this.trustSelfSignedCertificates = trustSelfSignedCertificates;
        LoggerUtil.debug(logger, "Trust self-signed certificates set to: " + trustSelfSignedCertificates);

        // The SSL setters do not check the flags against each other; they only warn when a value
        // weakens checking.
        if (trustSelfSignedCertificates) {
            LoggerUtil.warn(logger, "SECURITY WARNING: Self-signed certificate trust is enabled. " +
                    "This should only be used in development environments.");
        }
    }

    /**
     * Get custom trust store path
     * @return path to custom trust store file, or null if not set
     */
    public String getCustomTrustStorePath() {
        return customTrustStorePath;
    }

    /**
     * Set custom trust store path
     * @param customTrustStorePath path to trust store file containing certificates to trust
     */
    public void setCustomTrustStorePath(String customTrustStorePath) {
        // Null is accepted and clears the path; the file is not checked here.
        this.customTrustStorePath = customTrustStorePath;
        LoggerUtil.debug(logger, "Custom trust store path set to: " + customTrustStorePath);
    }

    /**
     * Get custom trust store password
     * @return custom trust store password, or null if not set
     */
    public String getCustomTrustStorePassword() {
        return customTrustStorePassword;
    }

    /**
     * Set custom trust store password
     * @param customTrustStorePassword password for the custom trust store
     */
    public void setCustomTrustStorePassword(String customTrustStorePassword) {
        this.customTrustStorePassword = customTrustStorePassword;
        // The password itself is never logged.
        LoggerUtil.debug(logger, "Custom trust store password set");
    }

    /**
     * Check if hostname verification is disabled
     * @return true if hostname verification is disabled (INSECURE)
     */
    public boolean isDisableHostnameVerification() {
        return disableHostnameVerification;
    }

    /**
     * Set whether to disable hostname verification
     * WARNING: This reduces security and should only be used if necessary
     * @param disableHostnameVerification true to disable hostname verification
     */
    public void setDisableHostnameVerification(boolean disableHostnameVerification) {
        this.disableHostnameVerification = disableHostnameVerification;
        LoggerUtil.debug(logger, "Hostname verification disabled: " + disableHostnameVerification);

        if (disableHostnameVerification) {
            LoggerUtil.warn(logger, "SECURITY WARNING: Hostname verification is disabled. " +
                    "This should only be used if necessary.");
        }
    }

    /**
     * Check if SSL certificate validation is enabled
     * @return true if SSL certificates are being validated
     */
    public boolean isValidateSSLCertificates() {
        return validateSSLCertificates;
    }

    /**
     * Set whether to validate SSL certificates
     * WARNING: Disabling validation creates serious security risks
     * @param validateSSLCertificates true to validate certificates (recommended)
     */
    public void setValidateSSLCertificates(boolean validateSSLCertificates) {
        this.validateSSLCertificates = validateSSLCertificates;
        LoggerUtil.debug(logger, "SSL certificate validation enabled: " + validateSSLCertificates);

        if (!validateSSLCertificates) {
            LoggerUtil.warn(logger, "SECURITY WARNING: SSL certificate validation is disabled. " +
                    "This creates serious security risks.");
        }
    }

    /**
     * Check if any security features have been weakened
     * @return true if any SSL security features are disabled
     */
    public boolean isSSLSecurityWeakened() {
        // A custom trust store alone does not count as weakened. A fresh configuration returns
        // false; after setValidateSSLCertificates(false) it returns true.
        return trustSelfSignedCertificates ||
                !validateSSLCertificates ||
                disableHostnameVerification;
    }

    /**
     * Creates a copy of this configuration
     * @return A new instance with the same settings
     */
    public ApiConfiguration copy() {
        // The copy goes through the full constructor, so it is validated and logged again. The SSL
        // fields are assigned directly to skip the setters' debug logs and security warnings.
        ApiConfiguration copy = new ApiConfiguration(baseUrl, apiKey, timeout, maxRetries, userAgent);
        copy.trustSelfSignedCertificates = this.trustSelfSignedCertificates;
        copy.customTrustStorePath = this.customTrustStorePath;
        copy.customTrustStorePassword = this.customTrustStorePassword;
        copy.disableHostnameVerification = this.disableHostnameVerification;
        copy.validateSSLCertificates = this.validateSSLCertificates;
        return copy;
    }

    @Override
    public String toString() {
        // The API key and trust store password are left out so this string can be logged.
        return "ApiConfiguration{" +
                "baseUrl='" + baseUrl + '\'' +
                ", apiKey='[REDACTED]'" +
                ", timeout=" + timeout +
                ", maxRetries=" + maxRetries +
                ", userAgent='" + userAgent + '\'' +
                ", trustSelfSignedCertificates=" + trustSelfSignedCertificates +
                ", validateSSLCertificates=" + validateSSLCertificates +
                ", disableHostnameVerification=" + disableHostnameVerification +
                ", customTrustStorePath='" + customTrustStorePath + '\'' +
                '}';
    }
}
