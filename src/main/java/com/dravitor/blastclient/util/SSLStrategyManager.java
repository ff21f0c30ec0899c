package com.dravitor.blastclient.util;

import com.dravitor.blastclient.core.ApiConfiguration;
import com.dravitor.blastclient.exception.BlastApiException;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;

/**
 * SSL strategy manager for managing SSL contexts and hostname verification.
 * 
 * This manager provides centralized SSL strategy management including different
 * SSL contexts for different scenarios, hostname verification strategies,
 * and trust policies with clear configuration options.
 */
public class SSLStrategyManager {
    private static final Log logger = LoggerUtil.getLogger(SSLStrategyManager.class);
    
    /**
     * Enumeration of available SSL strategies.
     */
    public enum SSLStrategy {
        DEFAULT,           // Standard SSL validation
        TRUST_ALL,         // Trust all certificates (development only)
        SELF_SIGNED,       // Accept self-signed certificates
        CUSTOM_TRUST_STORE, // Use custom trust store
        SPECIFIC_CERTIFICATE // Trust specific certificate only
    }
    
    /**
     * Create SSL context based on strategy and configuration.
     * 
     * @param strategy SSL strategy to use
     * @param config API configuration
     * @return Configured SSL context
     * @throws BlastApiException if SSL context creation fails
     */
    public static SSLContext createSSLContext(SSLStrategy strategy, ApiConfiguration config) throws BlastApiException {
        LoggerUtil.debug(logger, "Creating SSL context with strategy: " + strategy);
        
        try {
            switch (strategy) {
                case DEFAULT:
                    return createDefaultSSLContext();
                case TRUST_ALL:
                    return createTrustAllSSLContext();
                case SELF_SIGNED:
                    return createSelfSignedSSLContext();
                case CUSTOM_TRUST_STORE:
                    return createCustomTrustStoreSSLContext(config);
                case SPECIFIC_CERTIFICATE:
                    return createSpecificCertificateSSLContext(config);
                default:
                    throw new BlastApiException("Unsupported SSL strategy: " + strategy);
            }
        } catch (Exception e) {
            LoggerUtil.error(logger, "Failed to create SSL context with strategy: " + strategy, e);
            throw new BlastApiException("SSL context creation failed", e);
        }
    }
    
    /**
     * Create default SSL context using system defaults.
     * 
     * @return Default SSL context
     * @throws Exception if context creation fails
     */
    private static SSLContext createDefaultSSLContext() throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, null, null); // Use system defaults
        
        LoggerUtil.debug(logger, "Default SSL context created");
        return sslContext;
    }
    
    /**
     * Create SSL context that trusts all certificates (DEVELOPMENT ONLY).
     * WARNING: This creates significant security vulnerabilities and should never be used in production.
     * 
     * @return Permissive SSL context
     * @throws Exception if context creation fails
     */
    private static SSLContext createTrustAllSSLContext() throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        
        // Create a trust manager that accepts all certificates
        TrustManager[] trustAllCerts = new TrustManager[] {
            new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    // Accept all client certificates
                }
                
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    // Accept all server certificates
                }
                
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }
        };
        
        sslContext.init(null, trustAllCerts, new SecureRandom());
        
        LoggerUtil.warn(logger, "SECURITY WARNING: Trust-all SSL context created - for development only");
        return sslContext;
    }
    
    /**
     * Create SSL context that handles self-signed certificates.
     * 
     * @return Self-signed certificate-friendly SSL context
     * @throws Exception if context creation fails
     */
    private static SSLContext createSelfSignedSSLContext() throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        
        // Standard validation is tried first; self-signed certificates are the only fallback
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        X509TrustManager found = null;
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                found = (X509TrustManager) tm;
                break;
            }
        }
        final X509TrustManager defaultTrustManager = found;
        
        // Create a trust manager that accepts self-signed certificates
        TrustManager[] trustManagers = new TrustManager[] {
            new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    // Accept client certificates
                }
                
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    if (defaultTrustManager != null) {
                        try {
                            defaultTrustManager.checkServerTrusted(chain, authType);
                            return;
                        } catch (CertificateException e) {
                            // Not trusted by default; check for a self-signed certificate below
                        }
                    }
                    // Accept self-signed server certificates only
                    if (chain == null || chain.length != 1) {
                        throw new CertificateException("Server certificate chain is not a single self-signed certificate");
                    }
                    X509Certificate cert = chain[0];
                    if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                        throw new CertificateException("Server certificate is not self-signed");
                    }
                    try {
                        cert.verify(cert.getPublicKey());
                    } catch (GeneralSecurityException e) {
                        throw new CertificateException("Server certificate signature is not valid", e);
                    }
                    cert.checkValidity();
                    LoggerUtil.debug(logger, "Accepting server certificate: " + 
                        cert.getSubjectDN());
                }
                
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }
        };
        
        sslContext.init(null, trustManagers, new SecureRandom());
        
        LoggerUtil.warn(logger, "Self-signed certificate SSL context created");
        return sslContext;
    }
    
    /**
     * Create SSL context using custom trust store.
     * 
     * @param config API configuration with custom trust store settings
     * @return SSL context with custom trust store
     * @throws Exception if context creation fails
     */
    private static SSLContext createCustomTrustStoreSSLContext(ApiConfiguration config) throws Exception {
        String trustStorePath = config.getCustomTrustStorePath();
        String trustStorePassword = config.getCustomTrustStorePassword();
        
        if (trustStorePath == null || trustStorePath.trim().isEmpty()) {
            throw new BlastApiException("Custom trust store path not specified");
        }
        
        LoggerUtil.debug(logger, "Loading custom trust store: " + trustStorePath);
        
        // Load custom trust store using TrustStoreManager
        KeyStore trustStore = TrustStoreManager.loadTrustStore(trustStorePath, trustStorePassword);
        
        // Create trust manager factory with custom trust store
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        
        // Create SSL context with custom trust managers
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
        
        LoggerUtil.info(logger, "Custom trust store SSL context created with " + 
            trustStore.size() + " certificates");
        return sslContext;
    }
    
    /**
     * Create SSL context for the specific certificate strategy.
     * Currently delegates to the self-signed context.
     * 
     * @param config API configuration with specific certificate settings
     * @return SSL context from the self-signed approach
     * @throws Exception if context creation fails
     */
    private static SSLContext createSpecificCertificateSSLContext(ApiConfiguration config) throws Exception {
        LoggerUtil.info(logger, "Specific certificate strategy not fully implemented, using self-signed approach");
        return createSelfSignedSSLContext();
    }
    
    /**
     * Create hostname verifier based on strategy and configuration.
     * 
     * @param strategy SSL strategy
     * @param config API configuration
     * @return Configured hostname verifier
     */
    public static HostnameVerifier createHostnameVerifier(SSLStrategy strategy, ApiConfiguration config) {
        switch (strategy) {
            case TRUST_ALL:
            case SELF_SIGNED:
                LoggerUtil.warn(logger, "Creating permissive hostname verifier for strategy: " + strategy);
                return (hostname, session) -> true;
                
            case CUSTOM_TRUST_STORE:
            case SPECIFIC_CERTIFICATE:
                if (config.isDisableHostnameVerification()) {
                    LoggerUtil.warn(logger, "Hostname verification disabled by configuration");
                    return (hostname, session) -> true;
                }
                // Fall through to default for other strategies
                
            case DEFAULT:
            default:
                LoggerUtil.debug(logger, "Using default hostname verifier for strategy: " + strategy);
                return HttpsURLConnection.getDefaultHostnameVerifier();
        }
    }
    
    /**
     * Determine the most appropriate SSL strategy based on configuration.
     * 
     * @param config API configuration
     * @return Recommended SSL strategy
     */
    public static SSLStrategy determineBestStrategy(ApiConfiguration config) {
        // Check for development mode indicators
        if (!config.isValidateSSLCertificates()) {
            return SSLStrategy.TRUST_ALL;
        }
        
        if (config.getCustomTrustStorePath() != null) {
            return SSLStrategy.CUSTOM_TRUST_STORE;
        }
        
        if (config.isTrustSelfSignedCertificates()) {
            return SSLStrategy.SELF_SIGNED;
        }
        
        // Default to standard validation
        return SSLStrategy.DEFAULT;
    }
    
    /**
     * Validate SSL configuration and provide recommendations.
     * 
     * @param strategy SSL strategy being used
     * @param config API configuration
     * @throws BlastApiException if configuration is invalid
     */
    public static void validateSSLConfiguration(SSLStrategy strategy, ApiConfiguration config) throws BlastApiException {
        LoggerUtil.debug(logger, "Validating SSL configuration for strategy: " + strategy);
        
        // Check for security warnings
        switch (strategy) {
            case TRUST_ALL:
                LoggerUtil.warn(logger, "SECURITY WARNING: Trust-all strategy should only be used in development");
                break;
                
            case SELF_SIGNED:
                LoggerUtil.info(logger, "Self-signed certificate strategy selected");
                break;
                
            case CUSTOM_TRUST_STORE:
                String trustStorePath = config.getCustomTrustStorePath();
                if (trustStorePath == null || trustStorePath.trim().isEmpty()) {
                    throw new BlastApiException("Custom trust store path is required for custom trust store strategy");
                }
                
                if (!TrustStoreManager.isTrustStoreValid(trustStorePath)) {
                    throw new BlastApiException("Custom trust store is not valid or accessible: " + trustStorePath);
                }
                break;
                
            case SPECIFIC_CERTIFICATE:
                LoggerUtil.info(logger, "Specific certificate validation not fully implemented");
                break;
                
            case DEFAULT:
                LoggerUtil.debug(logger, "Default SSL strategy selected");
                break;
        }
        
        LoggerUtil.debug(logger, "SSL configuration validation passed for strategy: " + strategy);
    }
    
    /**
     * Log SSL security warnings based on configuration.
     * 
     * @param strategy SSL strategy being used
     * @param config API configuration
     */
    public static void logSSLSecurityWarnings(SSLStrategy strategy, ApiConfiguration config) {
        switch (strategy) {
            case TRUST_ALL:
                LoggerUtil.warn(logger, "\u26a0\ufe0f  HIGH SECURITY RISK: Trust-all SSL strategy accepts all certificates");
                break;
                
            case SELF_SIGNED:
                LoggerUtil.warn(logger, "\u26a0\ufe0f  SECURITY RISK: Self-signed SSL strategy accepts unverified certificates");
                break;
                
            case CUSTOM_TRUST_STORE:
                LoggerUtil.info(logger, "\u2139\ufe0f  Using custom trust store SSL strategy");
                break;
                
            case SPECIFIC_CERTIFICATE:
                LoggerUtil.info(logger, "\u2139\ufe0f  Using specific certificate SSL strategy");
                break;
                
            case DEFAULT:
                LoggerUtil.info(logger, "\u2705 Using default SSL strategy (recommended for production)");
                break;
        }
        
        if (config.isDisableHostnameVerification()) {
            LoggerUtil.warn(logger, "\u26a0\ufe0f  SECURITY RISK: Hostname verification is disabled");
        }
    }
}
