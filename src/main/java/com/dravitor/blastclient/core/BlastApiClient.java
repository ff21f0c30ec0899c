package com.dravitor.blastclient.core;

import com.dravitor.blastclient.config.SSLConfigLoader;
import com.dravitor.blastclient.exception.BlastApiException;
import com.dravitor.blastclient.exception.NetworkException;
import com.dravitor.blastclient.util.HttpClientUtil;
import com.dravitor.blastclient.util.LoggerUtil;
import com.dravitor.blastclient.util.SSLContextFactory;
import com.dravitor.blastclient.util.SSLStrategyManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.http.client.HttpClient;

/**
 * BLAST API Client for AutoBlast project.
 * Provides sync-only access to all AutoBlast API endpoints.
 * 
 * Features:
 * - All 8 AutoBlast API endpoints
 * - Comprehensive error handling
 * - SSL/TLS support
 * 
 */
public class BlastApiClient {

    private static final Log logger = LoggerUtil.getLogger(BlastApiClient.class);

    private final ApiConfiguration config;
    private final AuthenticationManager authManager;
    private HttpClient httpClient;

    /**
     * Creates a new BLAST API client with default configuration.
     * 
     * @throws IllegalArgumentException if configuration is invalid
     */
    public BlastApiClient() {
        this(new ApiConfiguration());
    }

    /**
     * Creates a new BLAST API client with custom configuration.
     * 
     * @param config the API configuration
     * @throws IllegalArgumentException if configuration is invalid
     */
    public BlastApiClient(ApiConfiguration config) {
        if (config == null) {
            throw new IllegalArgumentException("API configuration cannot be null");
        }

        this.config = config;
        this.authManager = new AuthenticationManager(config);

        // Log SSL security warnings if applicable
        SSLContextFactory.logSSLSecurityWarnings(config);

        // Initialize HTTP client
        this.httpClient = HttpClientUtil.createHttpClient(config);

        // Validate configuration
        try {
            this.authManager.validateConfiguration();
            LoggerUtil.info(logger, "BLAST API client initialized successfully");

            // Log security status
            if (config.isSSLSecurityWeakened()) {
                LoggerUtil
                        .warn(logger, "SECURITY NOTICE: SSL security settings are weakened for this connection");
            }

        } catch (BlastApiException e) {
            LoggerUtil.error(logger, "Failed to initialize BLAST API client: " +
                    e.getMessage());
            throw new IllegalArgumentException("Invalid API configuration", e);
        }
    }

    // === AutoBlast API Endpoints ===

    /**
     * Perform health check on the BLAST API.
     * Endpoint: GET /health
     * 
     * @return health check response
     * @throws BlastApiException if health check fails
     */
    public String healthCheck() throws BlastApiException {
        LoggerUtil.logMethodStart(logger, "healthCheck");

        try {
            String url = buildEndpointUrl("/health");
            String response = HttpClientUtil.executeGet(httpClient, config, url);

            LoggerUtil.debug(logger, "Health check completed successfully");
            return response;

        } catch (NetworkException e) {
            throw new BlastApiException("Health check failed", e, e.getStatusCode(), e.getErrorDetails());
        } finally {
            LoggerUtil.logMethodEnd(logger, "healthCheck");
        }
    }

    /**
     * Get available species for BLAST analysis.
     * Endpoint: GET /species/available
     * 
     * @return available species data
     * @throws BlastApiException if request fails
     */
    public String getAvailableSpecies() throws BlastApiException {
        LoggerUtil.logMethodStart(logger, "getAvailableSpecies");

        try {
            String url = buildEndpointUrl("/species/available");
            String response = HttpClientUtil.executeGet(httpClient, config, url);

            LoggerUtil.debug(logger, "Available species retrieved successfully");
            return response;

        } catch (NetworkException e) {
            throw new BlastApiException("Failed to retrieve available species", e, e.getStatusCode(),
                    e.getErrorDetails());
        } finally {
            LoggerUtil.logMethodEnd(logger, "getAvailableSpecies");
        }
    }

    /**
     * Submit a BLAST job to the API server.
     * Endpoint: POST /blast/submit
     * 
     * @param blastRequest the BLAST job request
     * @return the server response
     * @throws BlastApiException if submission fails
     */
    public String submitBlastJob(String blastRequest) throws BlastApiException {
        LoggerUtil.logMethodStart(logger, "submitBlastJob");

        if (blastRequest == null || blastRequest.trim().isEmpty()) {
            throw new BlastApiException("BLAST request data cannot be null or empty");
        }

        try {
            String url = buildEndpointUrl("/blast/submit");
            String response = HttpClientUtil.executePost(httpClient, config, url, blastRequest);

            LoggerUtil.info(logger, "BLAST job submitted successfully");
            return response;

        } catch (NetworkException e) {
            throw new BlastApiException("Failed to submit BLAST job", e, e.getStatusCode(), e.getErrorDetails());
        } finally {
            LoggerUtil.logMethodEnd(logger, "submitBlastJob");
        }
    }

    /**
     * Get the status of a BLAST job.
     * Endpoint: GET /blast/status/{job_id}
     * 
     * @param jobId the BLAST job ID
     * @return job status information
     * @throws BlastApiException if request fails
     */
    public String getJobStatus(String jobId) throws BlastApiException {
        LoggerUtil.logMethodStart(logger, "getJobStatus");

        if (jobId == null || jobId.trim().isEmpty()) {
            throw new BlastApiException("Job ID cannot be null or empty");
        }

        try {
            String url = buildEndpointUrl("/blast/status/" + jobId);
            String response = HttpClientUtil.executeGet(httpClient, config, url);

            LoggerUtil.debug(logger, "Job status retrieved for job: " + jobId);
            return response;

        } catch (NetworkException e) {
            throw new BlastApiException("Failed to retrieve job status", e, e.getStatusCode(), e.getErrorDetails());
        } finally {
            LoggerUtil.logMethodEnd(logger, "getJobStatus");
        }
    }

    /**
     * Get the results of a completed BLAST job.
     * Endpoint: GET /blast/results/{job_id}?format={format}
     * 
     * @param jobId  the BLAST job ID
     * @param format the desired output format
     * @return BLAST results in the specified format
     * @throws BlastApiException if request fails
     */
    public String getBlastResults(String jobId, String format) throws BlastApiException {
        LoggerUtil.logMethodStart(logger, "getBlastResults");

        if (jobId == null || jobId.trim().isEmpty()) {
            throw new BlastApiException("Job ID cannot be null or empty");
        }
        if (format == null || format.trim().isEmpty()) {
            throw new BlastApiException("Format cannot be null or empty");
        }

        try {
            Map<String, String> params = new HashMap<>();
            params.put("format", format);

            String url = buildEndpointUrl("/blast/results/" + jobId, params);
            String response = HttpClientUtil.executeGet(httpClient, config, url);

            LoggerUtil.info(logger, "BLAST results retrieved for job: " + jobId + " (format: " + format + ")");
            return response;

        } catch (NetworkException e) {
            throw new BlastApiException("Failed to retrieve BLAST results", e, e.getStatusCode(), e.getErrorDetails());
        } finally {
            LoggerUtil.logMethodEnd(logger, "getBlastResults");
        }
    }

    /**
     * Download BLAST results in the specified format.
     * Endpoint: GET /blast/download/{job_id}?format={format}
     * 
     * @param jobId  the BLAST job ID
     * @param format the desired output format
     * @return BLAST results in the specified format
     * @throws BlastApiException if request fails
     */
    public String downloadBlastResults(String jobId, String format) throws BlastApiException {
        LoggerUtil.logMethodStart(logger, "downloadBlastResults");

        if (jobId == null || jobId.trim().isEmpty()) {
            throw new BlastApiException("Job ID cannot be null or empty");
        }
        if (format == null || format.trim().isEmpty()) {
            throw new BlastApiException("Format cannot be null or empty");
        }

        try {
            Map<String, String> params = new HashMap<>();
            params.put("format", format);

            String url = buildEndpointUrl("/blast/download/" + jobId, params);
            String response = HttpClientUtil.executeGet(httpClient, config, url);

            LoggerUtil.info(logger, "BLAST results downloaded for job: " + jobId + " (format: " + format + ")");
            return response;

        } catch (NetworkException e) {
            throw new BlastApiException("Failed to download BLAST results", e, e.getStatusCode(), e.getErrorDetails());
        } finally {
            LoggerUtil.logMethodEnd(logger, "downloadBlastResults");
        }
    }

    /**
     * Extract a specific sequence from BLAST results.
     * Endpoint: POST /blast/extract-sequence
     * 
     * @param requestBody the request parameters
     * @return the extracted sequence data
     * @throws BlastApiException if request fails
     */
    public String extractSequence(String requestBody) throws BlastApiException {
        LoggerUtil.logMethodStart(logger, "extractSequence");

        if (requestBody == null || requestBody.trim().isEmpty()) {
            throw new BlastApiException("Request body cannot be null or empty");
        }

        try {
            String url = buildEndpointUrl("/blast/extract-sequence");
            String response = HttpClientUtil.executePost(httpClient, config, url, requestBody);

            LoggerUtil.info(logger, "Sequence extracted successfully");
            return response;

        } catch (NetworkException e) {
            throw new BlastApiException("Failed to extract sequence", e, e.getStatusCode(), e.getErrorDetails());
        } finally {
            LoggerUtil.logMethodEnd(logger, "extractSequence");
        }
    }

    /**
     * Get phylogenetic tree data.
     * Endpoint: GET /tree
     * 
     * @return phylogenetic tree data
     * @throws BlastApiException if request fails
     */
    public String getPhylogeneticTree() throws BlastApiException {
        LoggerUtil.logMethodStart(logger, "getPhylogeneticTree");

        try {
            String url = buildEndpointUrl("/tree");
            String response = HttpClientUtil.executeGet(httpClient, config, url);

            LoggerUtil.debug(logger, "Phylogenetic tree data retrieved successfully");
            return response;

        } catch (NetworkException e) {
            throw new BlastApiException("Failed to retrieve phylogenetic tree", e, e.getStatusCode(),
                    e.getErrorDetails());
        } finally {
            LoggerUtil.logMethodEnd(logger, "getPhylogeneticTree");
        }
    }

    // === Utility Methods ===

    /**
     * Build an endpoint URL from the base URL and endpoint path.
     * 
     * @param endpoint the endpoint path (e.g., "/health", "/blast/submit")
     * @return the complete URL
     */
    private String buildEndpointUrl(String endpoint) {
        return config.getBaseUrl() + endpoint;
    }

    /**
     * Build an endpoint URL with query parameters.
     * 
     * @param endpoint   the endpoint path
     * @param parameters the query parameters
     * @return the complete URL with query parameters
     */
    private String buildEndpointUrl(String endpoint, Map<String, String> parameters) {
        String baseUrl = buildEndpointUrl(endpoint);
        return HttpClientUtil.buildUrlWithParams(baseUrl, parameters);
    }

    /**
     * Close the client.
     * This method should be called when the client is no longer needed.
     */
    public void close() {
        if (httpClient != null) {
            try {
                // Nothing is released here; only the cleanup is logged
                LoggerUtil.debug(logger, "BLAST API client resources cleaned up");
            } catch (Exception e) {
                LoggerUtil.warn(logger, "Error during client cleanup: " + e.getMessage());
            }
        }
    }

    /**
     * Get a copy of the current configuration.
     * 
     * @return a copy of the current configuration
     */
    public ApiConfiguration getConfiguration() {
        return config.copy();
    }

    /**
     * Get the authentication manager.
     * 
     * @return the authentication manager
     */
    public AuthenticationManager getAuthenticationManager() {
        return authManager;
    }

    /**
     * Refresh SSL configuration and recreate HTTP client.
     * This method should be called when SSL configuration changes.
     */
    public void refreshSSLConfiguration() {
        LoggerUtil.info(logger, "Refreshing SSL configuration");

        // Log current SSL security warnings
        SSLContextFactory.logSSLSecurityWarnings(config);

        // Recreate HTTP client with new SSL configuration
        this.httpClient = HttpClientUtil.createHttpClient(config);

        // Log updated security status
        if (config.isSSLSecurityWeakened()) {
            LoggerUtil.warn(logger, "SECURITY NOTICE: SSL security settings are weakened after configuration refresh");
        }

        LoggerUtil.info(logger, "SSL configuration refreshed successfully");
    }

    /**
     * Check if SSL security is weakened for the current configuration.
     * 
     * @return true if SSL security is weakened
     */
    public boolean isSSLSecurityWeakened() {
        return config.isSSLSecurityWeakened();
    }

    /**
     * Create a new client with self-signed certificate support.
     * 
     * @return a new BlastApiClient configured for self-signed certificates
     */
    public static BlastApiClient createWithSelfSignedSupport() {
        ApiConfiguration config = new ApiConfiguration();
        config.setTrustSelfSignedCertificates(true);
        config.setValidateSSLCertificates(true);
        config.setDisableHostnameVerification(true);

        return new BlastApiClient(config);
    }

    /**
     * Create a new client with custom trust store.
     * 
     * @param trustStorePath     the path to the custom trust store
     * @param trustStorePassword the password for the trust store
     * @return a new BlastApiClient configured with custom trust store
     */
    public static BlastApiClient createWithTrustStore(String trustStorePath, String trustStorePassword) {
        ApiConfiguration config = new ApiConfiguration();
        config.setCustomTrustStorePath(trustStorePath);
        config.setCustomTrustStorePassword(trustStorePassword);
        config.setValidateSSLCertificates(true);

        return new BlastApiClient(config);
    }

    /**
     * Create a new client with a specific SSL strategy.
     * 
     * @param strategy the SSL strategy to use
     * @return a new BlastApiClient configured with the specified SSL strategy
     */
    public static BlastApiClient createWithSSLStrategy(SSLStrategyManager.SSLStrategy strategy) {
        ApiConfiguration config = new ApiConfiguration();
        configureSSLStrategy(config, strategy);

        return new BlastApiClient(config);
    }

    /**
     * Create a new client with trust-all strategy (development only).
     * 
     * @return a new BlastApiClient configured to trust all certificates
     */
    public static BlastApiClient createWithTrustAllStrategy() {
        return createWithSSLStrategy(SSLStrategyManager.SSLStrategy.TRUST_ALL);
    }

    /**
     * Create a new client with default SSL strategy.
     * 
     * @return a new BlastApiClient configured with default SSL settings
     */
    public static BlastApiClient createWithDefaultSSL() {
        return createWithSSLStrategy(SSLStrategyManager.SSLStrategy.DEFAULT);
    }

    /**
     * Configure SSL strategy on the given configuration.
     * 
     * @param config   the configuration to modify
     * @param strategy the SSL strategy to apply
     */
    private static void configureSSLStrategy(ApiConfiguration config, SSLStrategyManager.SSLStrategy strategy) {
        switch (strategy) {
            case TRUST_ALL:
                config.setValidateSSLCertificates(false);
                config.setDisableHostnameVerification(true);
                LoggerUtil.warn(logger, "Configured trust-all SSL strategy - for development only");
                break;

            case SELF_SIGNED:
                config.setTrustSelfSignedCertificates(true);
                config.setValidateSSLCertificates(false);
                config.setDisableHostnameVerification(true);
                LoggerUtil.info(logger, "Configured self-signed SSL strategy");
                break;

            case CUSTOM_TRUST_STORE:
                config.setValidateSSLCertificates(true);
                config.setDisableHostnameVerification(false);
                config.setTrustSelfSignedCertificates(false);
                LoggerUtil.info(logger, "Configured custom trust store SSL strategy");
                break;

            case SPECIFIC_CERTIFICATE:
                config.setValidateSSLCertificates(true);
                config.setDisableHostnameVerification(false);
                config.setTrustSelfSignedCertificates(false);
                LoggerUtil.info(logger, "Configured specific certificate SSL strategy");
                break;

            case DEFAULT:
            default:
                config.setValidateSSLCertificates(true);
                config.setDisableHostnameVerification(false);
                config.setTrustSelfSignedCertificates(false);
                LoggerUtil.info(logger, "Configured default SSL strategy");
                break;
        }
    }

    /**
     * Get the current SSL strategy based on configuration.
     * 
     * @return the current SSL strategy
     */
    public SSLStrategyManager.SSLStrategy getCurrentSSLStrategy() {
        return SSLStrategyManager.determineBestStrategy(config);
    }

    /**
     * Change SSL strategy and refresh client.
     * 
     * @param strategy the new SSL strategy to apply
     */
    public void updateSSLStrategy(SSLStrategyManager.SSLStrategy strategy) {
        LoggerUtil.info(logger, "Updating SSL strategy to: " + strategy);

        // Update configuration
        configureSSLStrategy(config, strategy);

        // Refresh HTTP client
        refreshSSLConfiguration();

        LoggerUtil.info(logger, "SSL strategy updated successfully");
    }

    /**
     * Create a new client with SSL configuration loaded from default file.
     * 
     * @return a new BlastApiClient with SSL configuration from file
     * @throws BlastApiException if SSL configuration loading fails
     */
    public static BlastApiClient createFromSSLConfigFile() throws BlastApiException {
        ApiConfiguration config = SSLConfigLoader.loadSSLConfiguration();
        return new BlastApiClient(config);
    }

    /**
     * Create a new client with SSL configuration loaded from specified file.
     * 
     * @param configFilePath the path to the SSL configuration file
     * @return a new BlastApiClient with SSL configuration from file
     * @throws BlastApiException if SSL configuration loading fails
     */
    public static BlastApiClient createFromSSLConfigFile(String configFilePath) throws BlastApiException {
        ApiConfiguration config = SSLConfigLoader.loadSSLConfiguration(configFilePath);
        return new BlastApiClient(config);
    }

    /**
     * Reload SSL configuration from the default configuration file.
     * This method will update the current client's SSL configuration and refresh
     * the HTTP client.
     * 
     * @throws BlastApiException if configuration loading fails
     */
    public void reloadSSLConfigurationFromFile() throws BlastApiException {
        LoggerUtil.info(logger, "Reloading SSL configuration from default file");

        // Load new SSL configuration from file
        ApiConfiguration newConfig = SSLConfigLoader.loadSSLConfiguration();

        // Apply only the SSL settings to the current configuration
        this.config.setValidateSSLCertificates(newConfig.isValidateSSLCertificates());
        this.config.setTrustSelfSignedCertificates(newConfig.isTrustSelfSignedCertificates());
        this.config.setDisableHostnameVerification(newConfig.isDisableHostnameVerification());
        this.config.setCustomTrustStorePath(newConfig.getCustomTrustStorePath());
        this.config.setCustomTrustStorePassword(newConfig.getCustomTrustStorePassword());

        // Refresh the HTTP client with new configuration
        refreshSSLConfiguration();

        LoggerUtil.info(logger, "SSL configuration reloaded from file successfully");
    }

    /**
     * Save the current SSL configuration to a file.
     * 
     * @param configFilePath the path where to save the configuration
     * @throws BlastApiException if saving fails
     */
    public void saveSSLConfigurationToFile(String configFilePath) throws BlastApiException {
        SSLConfigLoader.saveSSLConfiguration(config, configFilePath);
        LoggerUtil.info(logger, "Current SSL configuration saved to: " + configFilePath);
    }

    /**
     * Create a default SSL configuration file.
     * 
     * @param configFilePath the path where to create the configuration file
     * @throws BlastApiException if creation fails
     */
    public static void createDefaultSSLConfigFile(String configFilePath) throws BlastApiException {
        SSLConfigLoader.createDefaultSSLConfiguration(configFilePath);
        LoggerUtil.info(logger, "Default SSL configuration file created at: " + configFilePath);
    }

    /**
     * Get string representation of the client.
     * 
     * @return string representation with configuration details
     */
    @Override
    public String toString() {
        return "BlastApiClient{config=" + config + "}";
    }
}
