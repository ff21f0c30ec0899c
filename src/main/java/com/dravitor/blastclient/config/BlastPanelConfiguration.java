/*
 * Holds the settings of an embeddable BLAST panel as plain fields: switchable flags for optional
 * parts, fixed flags for parts that always show, a width and height, default parameter values and
 * an API configuration. The no-argument constructor gives the standalone defaults.
 * createTBtoolsConfiguration starts from those defaults and changes a handful of flags for the
 * panel placed inside the main window. Setters can be called in any order, and the caller then
 * passes the object on to the factory.
 */
package com.dravitor.blastclient.config;

import com.dravitor.blastclient.core.ApiConfiguration;

import java.awt.Color;
import java.awt.Font;

/**
 * Settings of the embeddable BLAST panel: which parts are shown, the defaults of the parameter
 * fields, and the API configuration the factory builds the services from.
 */
public class BlastPanelConfiguration {

    /** Null until set; the factory then fills in a default ApiConfiguration. */
    private ApiConfiguration apiConfiguration;

    /**
     * These defaults describe the standalone panel. Only tbtoolsMode, compactMode,
     * enableDragAndDrop and enableTBtoolsFileBrowser differ in the preset built by
     * createTBtoolsConfiguration.
     */
    private boolean tbtoolsMode = false;
    private boolean showTreePanel = true;
    private boolean showAdvancedOptions = false;
    private boolean compactMode = false;
    private boolean enableFileInput = true;
    private boolean enableResultsExport = true;
    private boolean showProgressDetails = true;
    private boolean autoExpandTree = true;
    private boolean enableDragAndDrop = false;
    private boolean enableTBtoolsFileBrowser = false;

    // The panel reaches the status and sequence parts without null checks, so these stay on.
    private final boolean showSequenceInput = true;
    private final boolean showParametersPanel = true;
    private final boolean showResultsPanel = true;
    private final boolean showStatusPanel = true;
    private final boolean enableRealTimeValidation = true;

    /**
     * The width can be changed through its setter, but the minimum height is final and has no
     * setter, so every instance reports 400.
     */
    private int treePanelWidth = 300;
    private final int minimumPanelHeight = 400;

    /** One of Protein, CDS, Genome, Transcript. */
    private String defaultSequenceType = "Protein";
    /** One of tabular, pairwise, xml. */
    private String defaultOutputFormat = "tabular";
    /**
     * Both defaults are final and have no setters, so every instance gives the same values. The
     * e-value is kept as text in the "1e-3" form, which is 0.001, rather than as a number.
     */
    private final String defaultEvalue = "1e-3";
    private final Integer defaultMaxTargetSeqs = 10;

    private Font preferredFont;
    private Color themeColor;

    /**
     * This constructor leaves apiConfiguration null, which is the case the field comment
     * describes.
     */
    public BlastPanelConfiguration() {}

    public BlastPanelConfiguration(ApiConfiguration apiConfiguration) {
        this.apiConfiguration = apiConfiguration;
    }

    /**
     * The settings of the panel shown inside the main window, the same as the factory builder's
     * tbtoolsMode(true).
     */
    public static BlastPanelConfiguration createTBtoolsConfiguration() {
        // Starts from the no-argument defaults, so showTreePanel stays true and
        // showAdvancedOptions stays false. setEnableFileInput(true) repeats the default, so in the
        // end four flags differ from a plain instance.
        BlastPanelConfiguration config = new BlastPanelConfiguration();
        config.setTbtoolsMode(true);
        config.setEnableFileInput(true);
        config.setEnableDragAndDrop(true);
        config.setEnableTBtoolsFileBrowser(true);
        config.setCompactMode(true);
        return config;
    }

    public ApiConfiguration getApiConfiguration() { return apiConfiguration; }
    /**
     * Null is accepted and puts the configuration back in the unset state.
     */
    public void setApiConfiguration(ApiConfiguration apiConfiguration) { this.apiConfiguration = apiConfiguration; }

    public boolean isTbtoolsMode() { return tbtoolsMode; }
    public void setTbtoolsMode(boolean tbtoolsMode) { this.tbtoolsMode = tbtoolsMode; }

    public boolean isShowTreePanel() { return showTreePanel; }
    public void setShowTreePanel(boolean showTreePanel) { this.showTreePanel = showTreePanel; }

    public boolean isShowAdvancedOptions() { return showAdvancedOptions; }
    public void setShowAdvancedOptions(boolean showAdvancedOptions) { this.showAdvancedOptions = showAdvancedOptions; }

    public boolean isCompactMode() { return compactMode; }
    public void setCompactMode(boolean compactMode) { this.compactMode = compactMode; }

    public boolean isEnableFileInput() { return enableFileInput; }
    public void setEnableFileInput(boolean enableFileInput) { this.enableFileInput = enableFileInput; }

    public boolean isEnableResultsExport() { return enableResultsExport; }
    public void setEnableResultsExport(boolean enableResultsExport) { this.enableResultsExport = enableResultsExport; }

    public boolean isShowProgressDetails() { return showProgressDetails; }
    public void setShowProgressDetails(boolean showProgressDetails) { this.showProgressDetails = showProgressDetails; }

    public void setAutoExpandTree(boolean autoExpandTree) { this.autoExpandTree = autoExpandTree; }
    public void setEnableDragAndDrop(boolean enableDragAndDrop) { this.enableDragAndDrop = enableDragAndDrop; }
    public void setEnableTBtoolsFileBrowser(boolean enableTBtoolsFileBrowser) { this.enableTBtoolsFileBrowser = enableTBtoolsFileBrowser; }

    public boolean isShowSequenceInput() { return showSequenceInput; }
    public boolean isShowParametersPanel() { return showParametersPanel; }
    public boolean isShowResultsPanel() { return showResultsPanel; }
    public boolean isShowStatusPanel() { return showStatusPanel; }
    public boolean isEnableRealTimeValidation() { return enableRealTimeValidation; }

    public int getTreePanelWidth() { return treePanelWidth; }
    public void setTreePanelWidth(int treePanelWidth) { this.treePanelWidth = treePanelWidth; }
    public int getMinimumPanelHeight() { return minimumPanelHeight; }

    public String getDefaultSequenceType() { return defaultSequenceType; }
    /**
     * Any string is stored without a check against the four listed types; a check would have to be
     * added here or in the code that reads the value.
     */
    public void setDefaultSequenceType(String defaultSequenceType) { this.defaultSequenceType = defaultSequenceType; }

    public String getDefaultOutputFormat() { return defaultOutputFormat; }
    public void setDefaultOutputFormat(String defaultOutputFormat) { this.defaultOutputFormat = defaultOutputFormat; }

    public String getDefaultEvalue() { return defaultEvalue; }
    public Integer getDefaultMaxTargetSeqs() { return defaultMaxTargetSeqs; }

    public Font getPreferredFont() { return preferredFont; }
    public Color getThemeColor() { return themeColor; }

    @Override
    public String toString() {
        // Lists the switchable settings and apiConfiguration, which is printed through its own
        // toString. The fixed flags, the fixed defaults, the font and the colour are left out.
        return "BlastPanelConfiguration{tbtoolsMode=" + tbtoolsMode +
                ", showTreePanel=" + showTreePanel +
                ", showAdvancedOptions=" + showAdvancedOptions +
                ", compactMode=" + compactMode +
                ", enableFileInput=" + enableFileInput +
                ", enableResultsExport=" + enableResultsExport +
                ", showProgressDetails=" + showProgressDetails +
                ", autoExpandTree=" + autoExpandTree +
                ", enableDragAndDrop=" + enableDragAndDrop +
                ", enableTBtoolsFileBrowser=" + enableTBtoolsFileBrowser +
                ", treePanelWidth=" + treePanelWidth +
                ", defaultSequenceType='" + defaultSequenceType + '\'' +
                ", defaultOutputFormat='" + defaultOutputFormat + '\'' +
                ", apiConfiguration=" + apiConfiguration + '}';
    }
}
