/*
 * Loads, builds, saves and inspects JKS key stores used as TLS trust stores, and reads X.509
 * certificates from PEM or binary files. loadCertificatesFromPEM produces the list that
 * createTemporaryTrustStore turns into an in-memory store; saveTrustStore can write that store to
 * disk and loadTrustStore can read it back. The two validity checks and getTrustStoreInfo wrap the
 * same loading paths but catch exceptions, returning false or an empty summary instead of
 * throwing. All methods are static and share only the class logger, and each opened stream is
 * closed by try-with-resources.
 */
package com.dravitor.blastclient.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Utility class for managing trust stores and certificates for SSL/TLS connections.
 */
public class TrustStoreManager {
    
    private static final Log logger = LoggerUtil.getLogger(TrustStoreManager.class);
    
    /**
     * Load a trust store from the specified file path.
     */
    public static KeyStore loadTrustStore(String trustStorePath, String password) throws Exception {
        LoggerUtil.debug(logger, "Loading trust store from: " + trustStorePath);
        
        // Checking existence first raises a FileNotFoundException naming the path before any key
        // store work; a null path fails in Paths.get instead.
        if (!Files.exists(Paths.get(trustStorePath))) {
            throw new FileNotFoundException("Trust store file not found: " + trustStorePath);
        }
        
        KeyStore trustStore = KeyStore.getInstance("JKS");
        try (FileInputStream fis = new FileInputStream(trustStorePath)) {
            // A null password is passed through as null, so KeyStore.load reads the store without
            // verifying its integrity. A wrong non-null password makes load throw.
            char[] passwordChars = password != null ? password.toCharArray() : null;
            trustStore.load(fis, passwordChars);
        }
        
        LoggerUtil.info(logger, "Trust store loaded successfully with " + trustStore.size() + " entries");
        return trustStore;
    }
    
    /**
     * Load certificates from a PEM file.
     */
    public static List<Certificate> loadCertificatesFromPEM(String pemFilePath) throws Exception {
        LoggerUtil.debug(logger, "Loading certificates from PEM file: " + pemFilePath);
        
        List<Certificate> certificates = new ArrayList<>();
        
        // Reads line by line as a small state machine: a BEGIN marker starts a fresh buffer, lines
        // are collected only while inCert is true, and an END marker completes and parses the
        // block. Text outside BEGIN/END pairs, such as comments or other PEM block types, is
        // ignored, and a file with no certificate blocks yields an empty list.
        try (BufferedReader reader = new BufferedReader(new FileReader(pemFilePath))) {
            StringBuilder certBuilder = new StringBuilder();
            String line;
            boolean inCert = false;
            
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("-----BEGIN CERTIFICATE-----")) {
                    inCert = true;
                    certBuilder = new StringBuilder();
                    certBuilder.append(line).append("\n");
                } else if (line.startsWith("-----END CERTIFICATE-----")) {
                    inCert = false;
                    certBuilder.append(line);
                    
                    // Parse the certificate
                    byte[] certBytes = certBuilder.toString().getBytes();
                    try (ByteArrayInputStream bis = new ByteArrayInputStream(certBytes)) {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        Certificate cert = cf.generateCertificate(bis);
                        certificates.add(cert);
                    }
                    certBuilder = new StringBuilder();
                } else if (inCert) {
                    certBuilder.append(line).append("\n");
                }
            }
        }
        
        LoggerUtil.info(logger, "Loaded " + certificates.size() + " certificates from PEM file");
        return certificates;
    }
    
    /**
     * Create a temporary trust store from a list of certificates.
     */
    public static KeyStore createTemporaryTrustStore(List<Certificate> certificates, String password) throws Exception {
        LoggerUtil.debug(logger, "Creating temporary trust store with " + certificates.size() + " certificates");
        
        KeyStore trustStore = KeyStore.getInstance("JKS");
        // A KeyStore must be initialized before entries can be set; loading from a null stream
        // creates an empty store.
        trustStore.load(null, null); // Create empty trust store
        
        // Add certificates to trust store
        int certIndex = 0;
        for (Certificate cert : certificates) {
            // Aliases follow list position, so three certificates get cert_0, cert_1 and cert_2,
            // and no entry overwrites another.
            String alias = "cert_" + certIndex++;
            trustStore.setCertificateEntry(alias, cert);
        }
        
        LoggerUtil.info(logger, "Temporary trust store created successfully");
        return trustStore;
    }
    
    /**
     * Save trust store to file.
     */
    public static void saveTrustStore(KeyStore trustStore, String filePath, String password) throws Exception {
        LoggerUtil.debug(logger, "Saving trust store to: " + filePath);
        
        File file = new File(filePath);
        File parentDir = file.getParentFile();
        // Missing parent directories are created first so the output stream can open. A bare file
        // name has no parent and is written relative to the working directory.
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        
        // FileOutputStream truncates an existing file, so saving replaces any previous store at
        // that path.
        try (FileOutputStream fos = new FileOutputStream(filePath)) {
            char[] passwordChars = password != null ? password.toCharArray() : null;
            trustStore.store(fos, passwordChars);
        }
        
        LoggerUtil.info(logger, "Trust store saved successfully to: " + filePath);
    }
    
    /**
     * Check if a trust store file is valid and readable.
     */
    public static boolean isTrustStoreValid(String trustStorePath) {
        // Blank paths are rejected before touching the file system.
        if (trustStorePath == null || trustStorePath.trim().isEmpty()) {
            return false;
        }
        
        try {
            File trustStoreFile = new File(trustStorePath);
            if (!trustStoreFile.exists() || !trustStoreFile.canRead()) {
                return false;
            }
            
            // Try to load the trust store
            KeyStore trustStore = KeyStore.getInstance("JKS");
            try (FileInputStream fis = new FileInputStream(trustStorePath)) {
                // Loading with a null password only checks that the file parses as JKS, so a store
                // whose password is unknown still counts as valid. Any failure is logged at debug
                // level and reported as false.
                trustStore.load(fis, null);
            }
            
            return true;
        } catch (Exception e) {
            LoggerUtil.debug(logger, "Trust store validation failed: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Get trust store information.
     */
    public static TrustStoreInfo getTrustStoreInfo(String trustStorePath, String password) {
        try {
            // Delegates to loadTrustStore, so a missing file or wrong password ends in the catch
            // below.
            KeyStore trustStore = loadTrustStore(trustStorePath, password);
            List<String> aliases = new ArrayList<>();
            Enumeration<String> enumeration = trustStore.aliases();
            while (enumeration.hasMoreElements()) {
                aliases.add(enumeration.nextElement());
            }
            
            return new TrustStoreInfo(
                trustStorePath,
                trustStore.size(),
                aliases
            );
        } catch (Exception e) {
            LoggerUtil.error(logger, "Failed to get trust store info: " + e.getMessage());
            // On failure the summary still carries the path but reports zero entries and no
            // aliases, which a caller reading only the count cannot tell apart from an empty
            // store.
            return new TrustStoreInfo(trustStorePath, 0, new ArrayList<>());
        }
    }
    
    /**
     * Create an empty trust store.
     */
    public static KeyStore createDefaultTrustStore() throws Exception {
        KeyStore trustStore = KeyStore.getInstance("JKS");
        // Returns an initialized store with no entries, ready for setCertificateEntry.
        trustStore.load(null, null);
        return trustStore;
    }
    
    /**
     * Validate certificate file format.
     */
    public static boolean isValidCertificateFile(String filePath) {
        if (filePath == null || filePath.trim().isEmpty()) {
            return false;
        }
        
        File file = new File(filePath);
        if (!file.exists() || !file.canRead()) {
            return false;
        }
        
        try {
            // Try to parse as PEM certificates
            if (filePath.toLowerCase().endsWith(".pem") || 
                filePath.toLowerCase().endsWith(".crt") || 
                filePath.toLowerCase().endsWith(".cer")) {
                
                // Only names ending in .pem, .crt or .cer, compared case-insensitively, try the
                // PEM reader first. An empty result falls through to the binary attempt, but a PEM
                // parse exception goes straight to the outer catch and returns false.
                if (!loadCertificatesFromPEM(filePath).isEmpty()) {
                    return true;
                }
            }
            
            // Try to parse as binary certificate
            try (FileInputStream fis = new FileInputStream(filePath)) {
                // The whole file goes to the X.509 factory, which accepts a DER-encoded
                // certificate; parsing the first certificate is enough to return true.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                cf.generateCertificate(fis);
                return true;
            }
            
        } catch (Exception e) {
            LoggerUtil.debug(logger, "Certificate file validation failed: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Information about a trust store.
     */
    public static class TrustStoreInfo {
        /**
         * Holder filled by getTrustStoreInfo; the alias list is stored as passed, not copied.
         */
        private final String path;
        private final int entryCount;
        private final List<String> aliases;
        
        public TrustStoreInfo(String path, int entryCount, List<String> aliases) {
            this.path = path;
            this.entryCount = entryCount;
            this.aliases = aliases;
        }
        
        public String getPath() { return path; }
        public int getEntryCount() { return entryCount; }
        public List<String> getAliases() { return aliases; }
        
        @Override
        public String toString() {
            // Reports how many aliases there are rather than listing them.
            return "TrustStoreInfo{path='" + path + "', entryCount=" + entryCount + 
                   ", aliases=" + aliases.size() + "}";
        }
    }
}
