/*
 * Builds BLAST panels by creating one API client, sharing it between a BLAST service and a tree
 * service, and passing both with a panel configuration into a DraviTorBLASTPanel. Every preset
 * method and the nested builder fill in a BlastPanelConfiguration and route it through
 * createPanel, which supplies missing defaults and wraps any construction failure in a
 * RuntimeException. validateConfiguration and getConfigurationInfo are separate helpers;
 * createPanel calls neither, so an unvalidated configuration still produces a panel.
 */
package com.dravitor.blastclient.ui.factory;

import com.dravitor.blastclient.config.BlastPanelConfiguration;
import com.dravitor.blastclient.core.ApiConfiguration;
import com.dravitor.blastclient.core.BlastApiClient;
import com.dravitor.blastclient.service.BlastService;
import com.dravitor.blastclient.service.TreeService;
import com.dravitor.blastclient.ui.DraviTorBLASTPanel;
import com.dravitor.blastclient.util.LoggerUtil;

import org.apache.commons.logging.Log;

public class DraviTorBLASTPanelFactory {
    
    private static final Log logger = LoggerUtil.getLogger(DraviTorBLASTPanelFactory.class);

    public static DraviTorBLASTPanel createDefaultPanel() {
        return createPanel(new BlastPanelConfiguration());
    }

    /**
     * A null configuration is replaced by a fresh default. A configuration without API settings
     * gets a default ApiConfiguration written back into it, so the caller's own object is changed.
     */
    public static DraviTorBLASTPanel createPanel(BlastPanelConfiguration config) {
        if (config == null) {
            config = new BlastPanelConfiguration();
        }

        try {
            ApiConfiguration apiConfig = config.getApiConfiguration();
            if (apiConfig == null) {
                apiConfig = new ApiConfiguration();
                config.setApiConfiguration(apiConfig);
            }

            // The one client is handed to both services, so they share its connection settings.
            BlastApiClient apiClient = new BlastApiClient(apiConfig);
            BlastService blastService = new BlastService(apiClient);
            TreeService treeService = new TreeService(apiClient);

            DraviTorBLASTPanel panel = new DraviTorBLASTPanel(blastService, treeService, config);
            
            LoggerUtil.info(logger, "DraviTorBLASTPanel created successfully with configuration: " + config);
            return panel;

        } catch (Exception e) {
            LoggerUtil.error(logger, "Failed to create DraviTorBLASTPanel", e);
            throw new RuntimeException("Failed to create BLAST panel: " + e.getMessage(), e);
        }
    }

    public static DraviTorBLASTPanel createTBtoolsPanel() {
        BlastPanelConfiguration config = BlastPanelConfiguration.createTBtoolsConfiguration();
        return createPanel(config);
    }

    /**
     * Turns off the tree, advanced options, file input and export and sets compact mode; every
     * other setting keeps its default.
     */
    public static DraviTorBLASTPanel createMinimalPanel() {
        BlastPanelConfiguration config = new BlastPanelConfiguration();
        config.setShowTreePanel(false);
        config.setShowAdvancedOptions(false);
        config.setCompactMode(true);
        config.setEnableFileInput(false);
        config.setEnableResultsExport(false);
        return createPanel(config);
    }

    public static DraviTorBLASTPanel createFullFeaturedPanel() {
        BlastPanelConfiguration config = new BlastPanelConfiguration();
        config.setShowTreePanel(true);
        config.setShowAdvancedOptions(true);
        config.setCompactMode(false);
        config.setEnableFileInput(true);
        config.setEnableResultsExport(true);
        config.setShowProgressDetails(true);
        config.setAutoExpandTree(true);
        return createPanel(config);
    }

    /**
     * Both certificate flags are set to false explicitly, so the result does not depend on
     * ApiConfiguration's defaults for them. A null or blank URL or key is passed through; only
     * validateConfiguration would reject it.
     */
    public static DraviTorBLASTPanel createPanelWithApi(String apiUrl, String apiKey) {
        ApiConfiguration apiConfig = new ApiConfiguration();
        apiConfig.setBaseUrl(apiUrl);
        apiConfig.setApiKey(apiKey);
        apiConfig.setTrustSelfSignedCertificates(false);
        apiConfig.setDisableHostnameVerification(false);

        BlastPanelConfiguration config = new BlastPanelConfiguration(apiConfig);
        return createPanel(config);
    }

    public static DraviTorBLASTPanel createTestPanel() {
        BlastPanelConfiguration config = new BlastPanelConfiguration();
        ApiConfiguration apiConfig = new ApiConfiguration();
        apiConfig.setBaseUrl("https://test-api.example.com");
        apiConfig.setApiKey("test-key");
        config.setApiConfiguration(apiConfig);
        return createPanel(config);
    }

    public static BlastPanelBuilder builder() {
        return new BlastPanelBuilder();
    }

    /**
     * Each method changes the one configuration and returns the builder for chaining; a later call
     * overwrites an earlier one for the same setting.
     */
    public static class BlastPanelBuilder {
        /**
         * build passes this same object to createPanel, so calling build twice hands both panels
         * one shared configuration, and builder calls after build still change it.
         */
        private BlastPanelConfiguration config = new BlastPanelConfiguration();

        public BlastPanelBuilder withApiUrl(String apiUrl) {
            // API settings are created only if absent, so withApiUrl and withApiKey can be called
            // in either order and both land in one ApiConfiguration.
            if (config.getApiConfiguration() == null) {
                config.setApiConfiguration(new ApiConfiguration());
            }
            config.getApiConfiguration().setBaseUrl(apiUrl);
            return this;
        }

        public BlastPanelBuilder withApiKey(String apiKey) {
            if (config.getApiConfiguration() == null) {
                config.setApiConfiguration(new ApiConfiguration());
            }
            config.getApiConfiguration().setApiKey(apiKey);
            return this;
        }

        public BlastPanelBuilder showTree(boolean show) {
            config.setShowTreePanel(show);
            return this;
        }

        public BlastPanelBuilder enableFileInput(boolean enable) {
            config.setEnableFileInput(enable);
            return this;
        }

        public BlastPanelBuilder enableResultsExport(boolean enable) {
            config.setEnableResultsExport(enable);
            return this;
        }

        public BlastPanelBuilder compactMode(boolean compact) {
            config.setCompactMode(compact);
            return this;
        }

        /**
         * Passing true forces file input, drag and drop, the file browser and compact mode on, so
         * compactMode(false) takes effect only if it comes after tbtoolsMode(true). Passing false
         * clears only the mode flag and leaves those four settings as they are.
         */
        public BlastPanelBuilder tbtoolsMode(boolean tbtools) {
            config.setTbtoolsMode(tbtools);
            if (tbtools) {
                config.setEnableFileInput(true);
                config.setEnableDragAndDrop(true);
                config.setEnableTBtoolsFileBrowser(true);
                config.setCompactMode(true);
            }
            return this;
        }

        public BlastPanelBuilder withDefaultSequenceType(String sequenceType) {
            config.setDefaultSequenceType(sequenceType);
            return this;
        }

        public BlastPanelBuilder withDefaultOutputFormat(String format) {
            config.setDefaultOutputFormat(format);
            return this;
        }

        public BlastPanelBuilder withTreeWidth(int width) {
            config.setTreePanelWidth(width);
            return this;
        }

        public DraviTorBLASTPanel build() {
            return createPanel(config);
        }
    }

    /**
     * Checks in order for a configuration, API settings, a base URL and an API key, and returns
     * false with a warning at the first one missing; a whitespace-only URL or key counts as
     * missing.
     */
    public static boolean validateConfiguration(BlastPanelConfiguration config) {
        if (config == null) {
            LoggerUtil.warn(logger, "Configuration is null");
            return false;
        }

        ApiConfiguration apiConfig = config.getApiConfiguration();
        if (apiConfig == null) {
            LoggerUtil.warn(logger, "API configuration is null");
            return false;
        }

        if (apiConfig.getBaseUrl() == null || apiConfig.getBaseUrl().trim().isEmpty()) {
            LoggerUtil.warn(logger, "API base URL is not configured");
            return false;
        }

        if (apiConfig.getApiKey() == null || apiConfig.getApiKey().trim().isEmpty()) {
            LoggerUtil.warn(logger, "API key is not configured");
            return false;
        }

        return true;
    }

    /**
     * The API lines appear only when API settings exist, and the key goes through maskApiKey
     * rather than being printed as is.
     */
    public static String getConfigurationInfo(BlastPanelConfiguration config) {
        if (config == null) {
            return "Configuration: null";
        }

        StringBuilder info = new StringBuilder();
        info.append("Configuration Information:\n");
        info.append("  TBtools Mode: ").append(config.isTbtoolsMode()).append("\n");
        info.append("  Show Tree Panel: ").append(config.isShowTreePanel()).append("\n");
        info.append("  Enable File Input: ").append(config.isEnableFileInput()).append("\n");
        info.append("  Enable Results Export: ").append(config.isEnableResultsExport()).append("\n");
        info.append("  Compact Mode: ").append(config.isCompactMode()).append("\n");
        info.append("  Tree Panel Width: ").append(config.getTreePanelWidth()).append("\n");
        info.append("  Default Sequence Type: ").append(config.getDefaultSequenceType()).append("\n");
        info.append("  Default Output Format: ").append(config.getDefaultOutputFormat()).append("\n");

        if (config.getApiConfiguration() != null) {
            ApiConfiguration apiConfig = config.getApiConfiguration();
            info.append("  API Base URL: ").append(apiConfig.getBaseUrl()).append("\n");
            info.append("  API Key: ").append(maskApiKey(apiConfig.getApiKey())).append("\n");
        }

        return info.toString();
    }

    /**
     * Null keys and keys of eight characters or fewer become "***". Longer keys keep their first
     * and last four characters, so "abcdefghij" becomes "abcd****ghij"; the middle is always four
     * asterisks whatever its true length.
     */
    private static String maskApiKey(String apiKey) {
        if (apiKey == null || apiKey.length() <= 8) {
            return "***";
        }
        return apiKey.substring(0, 4) + "****" + apiKey.substring(apiKey.length() - 4);
    }
}
