/*
 * Reads SSL settings from a Java properties file into an ApiConfiguration and writes them back
 * out. Loading follows a fixed order: the file's ssl.strategy preset is applied first, then any
 * explicit boolean and trust-store keys overwrite what the preset set, and finally
 * SSLStrategyManager checks the result. Saving goes the other way: it asks SSLStrategyManager for
 * the strategy that fits the current flags and writes that name with each flag spelled out, so a
 * saved file loads back to the same three flags. All members are static, and the logger is the
 * only state.
 */
package com.dravitor.blastclient.config;

import com.dravitor.blastclient.core.ApiConfiguration;
import com.dravitor.blastclient.exception.BlastApiException;
import com.dravitor.blastclient.util.LoggerUtil;
import com.dravitor.blastclient.util.SSLStrategyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;

/**
 * SSL Configuration Loader
 * 从配置文件加载SSL设置的工具类
 */
public class SSLConfigLoader {

    private static final Log logger = LoggerUtil.getLogger(SSLConfigLoader.class);

    private static final String DEFAULT_SSL_CONFIG_FILE = "ssl-config.properties";
    private static final String DEFAULT_CONFIG_DIR = "config";

    // SSL配置属性键名
    public static final String SSL_STRATEGY_KEY = "ssl.strategy";
    public static final String SSL_VALIDATE_CERTS_KEY = "ssl.validate.certificates";
    public static final String SSL_TRUST_SELF_SIGNED_KEY = "ssl.trust.self.signed";
    public static final String SSL_DISABLE_HOSTNAME_VERIFICATION = "ssl.disable.hostname.verification";
    public static final String SSL_CUSTOM_TRUST_STORE_PATH = "ssl.trust.store.path";
    public static final String SSL_CUSTOM_TRUST_STORE_PASSWORD = "ssl.trust.store.password";
    public static final String SSL_CERTIFICATE_PATH = "ssl.certificate.path";
    public static final String SSL_CERTIFICATE_PASSWORD = "ssl.certificate.password";

    /**
     * 从默认配置文件加载SSL配置
     * @return 配置好的ApiConfiguration实例
     * @throws BlastApiException 配置加载失败
     */
    public static ApiConfiguration loadSSLConfiguration() throws BlastApiException {
        // Resolves against the process working directory, e.g. config/ssl-config.properties on
        // Unix-like systems.
        return loadSSLConfiguration(DEFAULT_CONFIG_DIR + File.separator + DEFAULT_SSL_CONFIG_FILE);
    }

    /**
     * 从指定配置文件加载SSL配置
     * @param configFilePath 配置文件路径
     * @return 配置好的ApiConfiguration实例
     * @throws BlastApiException 配置加载失败
     */
    public static ApiConfiguration loadSSLConfiguration(String configFilePath) throws BlastApiException {
        LoggerUtil.info(logger, "Loading SSL configuration from: " + configFilePath);

        // Checking first gives a plain not-found message instead of a FileNotFoundException from
        // the stream below.
        if (!Files.exists(Paths.get(configFilePath))) {
            throw new BlastApiException("SSL configuration file not found: " + configFilePath);
        }

        Properties properties = new Properties();

        // The stream is closed before parsing into a configuration starts, so a later failure
        // never leaves the file open.
        try (InputStream input = new FileInputStream(configFilePath)) {
            properties.load(input);
            LoggerUtil.debug(logger, "SSL configuration file loaded successfully");
        } catch (IOException e) {
            LoggerUtil.error(logger, "Failed to load SSL configuration file: " + configFilePath, e);
            throw new BlastApiException("Failed to load SSL configuration file", e);
        }

        return createConfigurationFromProperties(properties);
    }

    /**
     * 从Properties对象创建配置
     * @param properties SSL配置属性
     * @return 配置好的ApiConfiguration实例
     * @throws BlastApiException 配置创建失败
     */
    private static ApiConfiguration createConfigurationFromProperties(Properties properties) throws BlastApiException {
        // Starts from the constructor defaults (validation on, self-signed trust and hostname
        // bypass off), which a key absent from the file keeps unless the strategy changes it.
        ApiConfiguration config = new ApiConfiguration();

        try {
            // 加载SSL策略
            String strategyValue = properties.getProperty(SSL_STRATEGY_KEY, "DEFAULT");
            // A missing key falls back to DEFAULT. A bad name throws here and the catch below
            // wraps it, so callers see the strategy message as the cause.
            SSLStrategyManager.SSLStrategy strategy = parseSSLStrategy(strategyValue);

            // 根据策略设置基础配置
            applySSLStrategy(config, strategy);

            // 加载具体的SSL选项
            loadBooleanProperty(config, properties, SSL_VALIDATE_CERTS_KEY,
                    config::setValidateSSLCertificates, config.isValidateSSLCertificates());

            // Explicit keys run after the preset and win over it: with ssl.strategy=SELF_SIGNED
            // and ssl.validate.certificates=true, validation ends enabled while self-signed trust
            // stays on.
            loadBooleanProperty(config, properties, SSL_TRUST_SELF_SIGNED_KEY,
                    config::setTrustSelfSignedCertificates, config.isTrustSelfSignedCertificates());

            loadBooleanProperty(config, properties, SSL_DISABLE_HOSTNAME_VERIFICATION,
                    config::setDisableHostnameVerification, config.isDisableHostnameVerification());

            // 加载文件路径和密码
            loadStringProperty(config, properties, SSL_CUSTOM_TRUST_STORE_PATH,
                    config::setCustomTrustStorePath, null);
            // Blank or whitespace-only paths and passwords are skipped, so those fields stay null
            // instead of becoming empty strings.
            loadStringProperty(config, properties, SSL_CUSTOM_TRUST_STORE_PASSWORD,
                    config::setCustomTrustStorePassword, null);

            // 加载证书相关（仅记录，不写入配置）
            loadStringProperty(config, properties, SSL_CERTIFICATE_PATH, null, null);
            // A null setter makes loadStringProperty only log these keys, so nothing from them
            // reaches the configuration.
            loadStringProperty(config, properties, SSL_CERTIFICATE_PASSWORD, null, null);

            // 验证配置
            validateSSLConfiguration(config);

            LoggerUtil.info(logger, "SSL configuration created successfully from properties");
            return config;

        } catch (Exception e) {
            LoggerUtil.error(logger, "Failed to create configuration from properties", e);
            // Every failure leaves as a BlastApiException with the original exception as its
            // cause, including an invalid strategy or a rejection from validation.
            throw new BlastApiException("Failed to create SSL configuration", e);
        }
    }

    /**
     * 解析SSL策略字符串
     */
    private static SSLStrategyManager.SSLStrategy parseSSLStrategy(String strategyValue) throws BlastApiException {
        try {
            // Upper-casing lets "trust_all" or "Trust_All" match TRUST_ALL. Trailing spaces kept
            // by Properties.load are not removed here, so "DEFAULT " is rejected.
            return SSLStrategyManager.SSLStrategy.valueOf(strategyValue.toUpperCase());
        } catch (IllegalArgumentException e) {
            // The message lists every enum constant, so the user sees the accepted names.
            throw new BlastApiException("Invalid SSL strategy: " + strategyValue +
                    ". Valid values: " + Arrays.toString(SSLStrategyManager.SSLStrategy.values()));
        }
    }

    /**
     * 应用SSL策略到配置
     */
    private static void applySSLStrategy(ApiConfiguration config, SSLStrategyManager.SSLStrategy strategy) {
        switch (strategy) {
            // trustSelfSigned keeps whatever the config already holds, which is false for the
            // fresh instance built in createConfigurationFromProperties.
            case TRUST_ALL:
                config.setValidateSSLCertificates(false);
                config.setDisableHostnameVerification(true);
                // 不设置trustSelfSigned
                break;

            case SELF_SIGNED:
                config.setTrustSelfSignedCertificates(true);
                config.setValidateSSLCertificates(false);
                config.setDisableHostnameVerification(true);
                break;

            // Only validation is forced on. The hostname and self-signed flags keep their current
            // values, and the store path and password come from keys loaded afterwards.
            case CUSTOM_TRUST_STORE:
                config.setValidateSSLCertificates(true);
                // 自定义信任库路径和密码将在后续设置
                break;

            case SPECIFIC_CERTIFICATE:
                config.setValidateSSLCertificates(true);
                break;

            // Also catches any constant not listed above, setting all three flags to the strict
            // values.
            case DEFAULT:
            default:
                config.setValidateSSLCertificates(true);
                config.setDisableHostnameVerification(false);
                config.setTrustSelfSignedCertificates(false);
                break;
        }

        LoggerUtil.debug(logger, "Applied SSL strategy: " + strategy);
    }

    /**
     * 加载布尔属性
     */
    private static void loadBooleanProperty(ApiConfiguration config, Properties properties,
                                            String key, Consumer<Boolean> setter, boolean defaultValue) {
        // An absent key leaves the setter uncalled, so the value set by the strategy stays in
        // place.
        String value = properties.getProperty(key);
        if (value != null) {
            try {
                // parseBoolean ignores case and maps anything other than "true" to false, so "yes"
                // or "1" turns the flag off.
                boolean boolValue = Boolean.parseBoolean(value);
                setter.accept(boolValue);
                LoggerUtil.debug(logger, "Loaded boolean property: " + key + " = " + boolValue);
            } catch (Exception e) {
                LoggerUtil.warn(logger, "Invalid boolean value for " + key + ": " + value +
                        ", using default: " + defaultValue);
            }
        }
    }

    /**
     * 加载字符串属性
     */
    private static void loadStringProperty(ApiConfiguration config, Properties properties,
                                           String key, Consumer<String> setter, String defaultValue) {
        String value = properties.getProperty(key);
        if (value != null && !value.trim().isEmpty()) {
            if (setter != null) {
                setter.accept(value);
            }
            // The value of any key whose name contains "password" is masked in the debug log,
            // which covers both password keys.
            LoggerUtil.debug(logger, "Loaded string property: " + key + " = " +
                    (key.toLowerCase().contains("password") ? "[REDACTED]" : value));
        }
    }

    /**
     * 验证SSL配置的一致性
     */
    private static void validateSSLConfiguration(ApiConfiguration config) throws BlastApiException {
        // The strategy being checked is recomputed from the final flags instead of taken from the
        // file, because explicit keys may have moved the config away from the preset.
        SSLStrategyManager.SSLStrategy strategy = SSLStrategyManager.determineBestStrategy(config);
        SSLStrategyManager.validateSSLConfiguration(strategy, config);

        LoggerUtil.debug(logger, "SSL configuration validation passed");
    }

    /**
     * 保存SSL配置到文件
     * @param config SSL配置
     * @param configFilePath 配置文件路径
     * @throws BlastApiException 保存失败
     */
    public static void saveSSLConfiguration(ApiConfiguration config, String configFilePath) throws BlastApiException {
        LoggerUtil.info(logger, "Saving SSL configuration to: " + configFilePath);

        Properties properties = new Properties();

        try {
            // 确定当前策略
            SSLStrategyManager.SSLStrategy strategy = SSLStrategyManager.determineBestStrategy(config);
            // name() always yields an enum constant, so parseSSLStrategy accepts it when the file
            // is reloaded.
            properties.setProperty(SSL_STRATEGY_KEY, strategy.name());

            // 保存各项设置
            properties.setProperty(SSL_VALIDATE_CERTS_KEY, String.valueOf(config.isValidateSSLCertificates()));
            // All three flags are written explicitly. On reload they override whatever the
            // strategy preset applies, so the saved flags come back unchanged.
            properties.setProperty(SSL_TRUST_SELF_SIGNED_KEY, String.valueOf(config.isTrustSelfSignedCertificates()));
            properties.setProperty(SSL_DISABLE_HOSTNAME_VERIFICATION, String.valueOf(config.isDisableHostnameVerification()));

            // Null fields are left out of the file, and the loader then leaves them null.
            if (config.getCustomTrustStorePath() != null) {
                properties.setProperty(SSL_CUSTOM_TRUST_STORE_PATH, config.getCustomTrustStorePath());
            }
            if (config.getCustomTrustStorePassword() != null) {
                properties.setProperty(SSL_CUSTOM_TRUST_STORE_PASSWORD, config.getCustomTrustStorePassword());
            }

            // 确保配置目录存在
            File configFile = new File(configFilePath);
            // A bare file name has no parent, so null here means the file goes into the working
            // directory.
            File parentDir = configFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            // 保存到文件
            try (OutputStream output = new FileOutputStream(configFilePath)) {
                // Properties.store writes a timestamp comment line after this header.
                properties.store(output, "SSL Configuration for Acme BLAST API Client");
                LoggerUtil.info(logger, "SSL configuration saved successfully");
            }

        } catch (IOException e) {
            LoggerUtil.error(logger, "Failed to save SSL configuration", e);
            throw new BlastApiException("Failed to save SSL configuration", e);
        }
    }

    /**
     * 创建默认SSL配置文件
     * @param configFilePath 配置文件路径
     * @throws BlastApiException 创建失败
     */
    public static void createDefaultSSLConfiguration(String configFilePath) throws BlastApiException {
        LoggerUtil.info(logger, "Creating default SSL configuration file: " + configFilePath);

        ApiConfiguration defaultConfig = new ApiConfiguration();
        // A new ApiConfiguration carries the strict SSL defaults. Its base URL and API key are not
        // written, because saveSSLConfiguration stores only SSL keys.
        saveSSLConfiguration(defaultConfig, configFilePath);

        LoggerUtil.info(logger, "Default SSL configuration file created");
    }
}
