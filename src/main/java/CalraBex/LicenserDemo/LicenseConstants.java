/*
 * Holds the service addresses, local file locations and encryption password shared by the
 * licensing code. All files live under a hidden folder in the user's home directory; JsBridge
 * writes tokens and encrypted license files there.
 */
package CalraBex.LicenserDemo;

import java.io.File;

/**
 * Centralized configuration constants for the licensing system.
 * Contains all API endpoints, file paths, and security configurations.
 */
public class LicenseConstants {
    
    // API Endpoints
    public static final String BioAnnoLink = "https://www.vendor.example";
    public static final String VerifiLicenseLink = "https://api.vendor.example/subscriptionplugin/verifiercode";
    public static final String PluginPageLink = "https://search.vendor.example/plugin";
    public static final String UserInfoLink = "https://api.vendor.example/user/get";
    public static final String LoginLink = "https://search.vendor.example/login";
    public static final String VipPlanLink = "https://vendor.example/vip-plan";
    public static final String ChatGroupLink = "https://im.vendor.example/chat";
    
    // File Paths
    public static final File HomeDir = new File(new File(System.getProperty("user.home")), ".TBtools");
    /**
     * Serialized token map written by JsBridge.setToken and read by getToken.
     */
    public static final File DataSer = new File(HomeDir, "data.ser");
    /**
     * JsBridge refuses to write license files that resolve outside this folder.
     */
    public static final File LicenseDir = new File(HomeDir, ".licenses");
    
    // Security
    public static final String EncryptPassword = "ENCRYPT_PASSWORD_PLACEHOLDER";
}
