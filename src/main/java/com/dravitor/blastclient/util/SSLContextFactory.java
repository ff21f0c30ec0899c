package com.dravitor.blastclient.util;

import com.dravitor.blastclient.core.ApiConfiguration;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.logging.Log;

/**
 * SSL context factory for creating SSL contexts based on configuration settings.
 * 
 * It provides different SSL configurations for development, production, and
 * custom certificate scenarios.
 */
public class SSLContextFactory {
    private static final Log logger = LoggerUtil.getLogger(SSLContextFactory.class);

    /**
     * Create an SSL context based on API configuration.
     * This method uses the SSLStrategyManager to determine and apply the best SSL strategy.
     * 
     * @param config API configuration
     * @return Configured SSL context
     * @throws SSLException if SSL context creation fails
     */
    public static SSLContext createSSLContext(ApiConfiguration config) throws SSLException {
        LoggerUtil.debug(logger, "Creating SSL context based on configuration");

        try {
            // Use SSL strategy manager to determine the best strategy
            SSLStrategyManager.SSLStrategy strategy = SSLStrategyManager.determineBestStrategy(config);

            // Log SSL strategy selection and security warnings
            SSLStrategyManager.logSSLSecurityWarnings(strategy, config);

            // Validate configuration before creating context
            SSLStrategyManager.validateSSLConfiguration(strategy, config);

            // Create SSL context using the strategy manager
            return SSLStrategyManager.createSSLContext(strategy, config);

        } catch (Exception e) {
            LoggerUtil.error(logger, "Failed to create SSL context", e);
            throw new SSLException("Failed to create SSL context: " + e.getMessage(), e);
        }
    }

    /**
     * Create SSL context using specific strategy.
     * 
     * @param config SSL configuration
     * @param strategy The SSL strategy to use
     * @return Configured SSL context
     * @throws SSLException if SSL context creation fails
     */
    public static SSLContext createSSLContext(ApiConfiguration config, SSLStrategyManager.SSLStrategy strategy) throws SSLException {
        LoggerUtil.debug(logger, "Creating SSL context with specific strategy: " + strategy);

        try {
            // Log SSL strategy and security warnings
            SSLStrategyManager.logSSLSecurityWarnings(strategy, config);

            // Validate configuration
            SSLStrategyManager.validateSSLConfiguration(strategy, config);

            // Create SSL context using the specified strategy
            return SSLStrategyManager.createSSLContext(strategy, config);

        } catch (Exception e) {
            LoggerUtil.error(logger, "Failed to create SSL context with strategy: " + strategy, e);
            throw new SSLException("Failed to create SSL context: " + e.getMessage(), e);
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
        return sslContext;
    }

    /**
     * Create SSL context that trusts all certificates (for development only).
     * 
     * @return Permissive SSL context
     * @throws Exception if context creation fails
     */
    private static SSLContext createTrustAllSSLContext() throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        // Create trust manager that accepts all certificates
        TrustManager[] trustAllCerts = new TrustManager[]{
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
        return sslContext;
    }

    /**
     * Create SSL context that accepts self-signed certificates.
     * 
     * @param config API configuration with self-signed certificate settings
     * @return SSL context for self-signed certificates
     * @throws Exception if context creation fails
     */
    private static SSLContext createSelfSignedSSLContext(ApiConfiguration config) throws Exception {
        // Reuse the trust-all context, which also accepts self-signed certificates
        SSLContext sslContext = createTrustAllSSLContext();

        // Log security warning for self-signed certificate trust
        LoggerUtil.info(logger, "Self-signed certificate SSL context created successfully");
        LoggerUtil.warn(logger, "SECURITY: This SSL context trusts all certificates including invalid ones");

        return sslContext;
    }

    /**
     * Create SSL context with custom trust store.
     * 
     * @param config API configuration with custom trust store settings
     * @return SSL context with custom trust store
     * @throws Exception if context creation fails
     */
    private static SSLContext createCustomTrustStoreSSLContext(ApiConfiguration config) throws Exception {
        String trustStorePath = config.getCustomTrustStorePath();
        String trustStorePassword = config.getCustomTrustStorePassword();

        // Load custom trust store
        try (FileInputStream fis = new FileInputStream(trustStorePath)) {
            KeyStore trustStore = KeyStore.getInstance("JKS");
            trustStore.load(fis, trustStorePassword != null ? trustStorePassword.toCharArray() : null);

            // Create trust manager factory with the custom trust store
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);

            // Create SSL context with custom trust managers
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());

            LoggerUtil.info(logger, "Custom trust store SSL context created successfully with " + trustStore.size() + " certificates");
            return sslContext;
        }
    }

    /**
     * Create hostname verifier based on configuration.
     * This method uses the SSLStrategyManager to create appropriate hostname verifiers.
     * 
     * @param config API configuration
     * @return Hostname verifier
     */
    public static HostnameVerifier createHostnameVerifier(ApiConfiguration config) {
        SSLStrategyManager.SSLStrategy strategy = SSLStrategyManager.determineBestStrategy(config);
        return SSLStrategyManager.createHostnameVerifier(strategy, config);
    }

    /**
     * Create hostname verifier for specific strategy.
     * 
     * @param config API configuration
     * @param strategy SSL strategy
     * @return Hostname verifier
     */
    public static HostnameVerifier createHostnameVerifier(ApiConfiguration config, SSLStrategyManager.SSLStrategy strategy) {
        return SSLStrategyManager.createHostnameVerifier(strategy, config);
    }

    /**
     * Load certificate from input stream.
     * 
     * @param certStream Certificate input stream
     * @return X509 certificate
     * @throws Exception if certificate loading fails
     */
    private static X509Certificate loadCertificate(InputStream certStream) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate cert = cf.generateCertificate(certStream);
        return (X509Certificate) cert;
    }

    /**
     * Create SSL context for specific certificate trust.
     * 
     * @param certificateData Certificate data
     * @return SSL context that trusts only the specific certificate
     * @throws Exception if context creation fails
     */
    private static SSLContext createSpecificCertificateSSLContext(byte[] certificateData) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate cert = cf.generateCertificate(new ByteArrayInputStream(certificateData));

        // Create a key store with the specific certificate
        KeyStore trustStore = KeyStore.getInstance("JKS");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("blast-server", cert);

        // Create trust manager factory
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);

        // Create SSL context
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());

        LoggerUtil.info(logger, "Specific certificate SSL context created successfully");
        return sslContext;
    }

    /**
     * Check whether the configuration weakens SSL security.
     * 
     * @param config API configuration
     * @return true if certificate validation or hostname verification is relaxed
     */
    public static boolean isSSLSecurityWeakened(ApiConfiguration config) {
        return !config.isValidateSSLCertificates() ||
               config.isTrustSelfSignedCertificates() ||
               config.isDisableHostnameVerification();
    }

    /**
     * Log SSL configuration security warnings.
     * 
     * @param config API configuration
     */
    public static void logSSLSecurityWarnings(ApiConfiguration config) {
        if (!config.isValidateSSLCertificates()) {
            LoggerUtil.warn(logger, "SECURITY RISK: SSL certificate validation is disabled");
        }

        if (config.isTrustSelfSignedCertificates()) {
            LoggerUtil.warn(logger, "SECURITY RISK: Self-signed certificate trust is enabled");
        }

        if (config.isDisableHostnameVerification()) {
            LoggerUtil.warn(logger, "SECURITY RISK: Hostname verification is disabled");
        }

        if (isSSLSecurityWeakened(config)) {
            LoggerUtil.warn(logger, "SSL security settings are weakened. This should only be used in controlled environments.");
        }
    }

    /**
     * X509TrustManager variant declared by this factory.
     */
    public interface X509TrustManager extends javax.net.ssl.X509TrustManager {
        @Override
        void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException;

        @Override
        void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException;

        @Override
        X509Certificate[] getAcceptedIssuers();
    }
}
