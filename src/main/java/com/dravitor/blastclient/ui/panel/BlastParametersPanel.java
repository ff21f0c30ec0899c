/*
 * Swing panel where the user picks BLAST search parameters (database type, BLAST program, e-value,
 * maximum target sequences and output format) and turns them into a BlastRequest. Defaults come
 * from a BlastPanelConfiguration at construction and again on Reset, while presets overwrite a
 * subset of fields. User edits push every current value to one optional ParameterChangeListener,
 * which also receives validation results. Setters accept only values from the panel's fixed option
 * lists and ignore anything else.
 */
package com.dravitor.blastclient.ui.panel;

import com.dravitor.blastclient.config.BlastPanelConfiguration;
import com.dravitor.blastclient.model.BlastRequest;
import com.dravitor.blastclient.util.LoggerUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.apache.commons.logging.Log;

public class BlastParametersPanel extends JPanel {

    private static final Log logger = LoggerUtil.getLogger(BlastParametersPanel.class);

    private JComboBox<String> sequenceTypeCombo;
    private JComboBox<String> blastTypeCombo;
    private JTextField evalueField;
    private JSpinner maxTargetSeqsSpinner;
    private JComboBox<String> outputFormatCombo;

    private JButton resetButton;
    private JButton presetButton;

    private JPanel advancedPanel;
    private JButton toggleAdvancedButton;
    /**
     * Mirrors advancedPanel's visibility so the toggle button label and the next toggle stay in
     * step; applyConfiguration can start it as true.
     */
    private boolean advancedVisible = false;

    private final BlastPanelConfiguration config;
    /**
     * Only one listener is held; setting another replaces it, and null stops all notifications.
     */
    private ParameterChangeListener listener;

    /**
     * These arrays are both the combo contents and the lists the setters check against, so an
     * option added here becomes both selectable and settable.
     */
    private static final String[] SEQUENCE_TYPES = {"Protein", "CDS", "Genome", "Transcript"};
    private static final String[] BLAST_TYPES = {"auto", "blastn", "blastp", "tblastn", "blastx"};
    private static final String[] OUTPUT_FORMATS = {"tabular", "pairwise", "xml"};
    private static final String[] COMMON_EVALUES = {"1e-3", "1e-5", "1e-10", "1e-20", "0.001", "0.00001"};

    public BlastParametersPanel() {
        this(new BlastPanelConfiguration());
    }

    /**
     * Components must exist before setupLayout adds them and before handlers attach. Handlers are
     * attached before defaults are applied, but any events fired then reach no listener, since
     * none can be registered until the constructor returns.
     */
    public BlastParametersPanel(BlastPanelConfiguration config) {
        this.config = config != null ? config : new BlastPanelConfiguration();
        initializeComponents();
        setupLayout();
        setupEventHandlers();
        applyConfiguration();
        loadDefaultValues();
    }

    public void setParameterChangeListener(ParameterChangeListener listener) {
        this.listener = listener;
    }

    public String getDatabaseType() {
        return (String) sequenceTypeCombo.getSelectedItem();
    }

    @Deprecated
    public String getSequenceType() {
        return getDatabaseType();
    }

    /**
     * Matching is exact and case-sensitive, so "protein" or null leaves the current selection
     * unchanged instead of failing.
     */
    public void setDatabaseType(String databaseType) {
        if (databaseType != null && Arrays.asList(SEQUENCE_TYPES).contains(databaseType)) {
            sequenceTypeCombo.setSelectedItem(databaseType);
        }
    }

    @Deprecated
    public void setSequenceType(String sequenceType) {
        setDatabaseType(sequenceType);
    }

    /**
     * Blank or whitespace-only text returns null, which validateParameters accepts.
     */
    public String getEvalue() {
        String text = evalueField.getText().trim();
        return text.isEmpty() ? null : text;
    }

    public void setEvalue(String evalue) {
        if (evalue != null) {
            evalueField.setText(evalue);
        } else {
            evalueField.setText("");
        }
    }

    /**
     * The cast holds because the spinner model was built from Integer values.
     */
    public Integer getMaxTargetSeqs() {
        return (Integer) maxTargetSeqsSpinner.getValue();
    }

    /**
     * A null argument leaves the spinner unchanged, unlike setEvalue, where null clears the field.
     */
    public void setMaxTargetSeqs(Integer maxTargetSeqs) {
        if (maxTargetSeqs != null) {
            maxTargetSeqsSpinner.setValue(maxTargetSeqs);
        }
    }

    public String getBlastType() {
        return (String) blastTypeCombo.getSelectedItem();
    }

    public void setBlastType(String blastType) {
        if (blastType != null && Arrays.asList(BLAST_TYPES).contains(blastType)) {
            blastTypeCombo.setSelectedItem(blastType);
        }
    }

    public String getOutputFormat() {
        return (String) outputFormatCombo.getSelectedItem();
    }

    public void setOutputFormat(String outputFormat) {
        if (outputFormat != null && Arrays.asList(OUTPUT_FORMATS).contains(outputFormat)) {
            outputFormatCombo.setSelectedItem(outputFormat);
        }
    }

    /**
     * Only the e-value is checked, and an empty one passes. The listener is told the outcome
     * either way, so every call produces one validation callback.
     */
    public boolean validateParameters() {
        String evalue = getEvalue();
        if (evalue != null && !isValidEvalue(evalue)) {
            notifyParameterValidation(false, "Invalid e-value format: " + evalue);
            return false;
        }

        notifyParameterValidation(true, "Parameters are valid");
        return true;
    }

    public void resetToDefaults() {
        loadDefaultValues();
        LoggerUtil.info(logger, "Parameters reset to defaults");
    }

    /**
     * Copies only database type, e-value and max targets; BLAST type and output format keep their
     * current selections, and a null request changes nothing.
     */
    public void loadFromBlastRequest(BlastRequest request) {
        if (request != null) {
            setDatabaseType(request.getDatabaseType());
            setEvalue(request.getEvalue());
            setMaxTargetSeqs(request.getMaxTargetSeqs());
            LoggerUtil.info(logger, "Parameters loaded from BlastRequest");
        }
    }

    /**
     * Returns null if validation fails or the constructor throws; either way the listener gets a
     * failure message. Arguments must follow the constructor's order: species, type, sequence,
     * e-value, max targets, BLAST program.
     */
    public BlastRequest createBlastRequest(String species, String sequence) {
        // A passing check here already sends a "Parameters are valid" callback, so if the
        // constructor below throws, the listener sees success followed by failure.
        if (!validateParameters()) {
            return null;
        }

        try {
            BlastRequest request = new BlastRequest(
                species,
                getSequenceType(),
                sequence,
                getEvalue(),
                getMaxTargetSeqs(),
                getBlastType()
            );

            LoggerUtil.info(logger, "Created BlastRequest with current parameters");
            return request;
        } catch (Exception e) {
            LoggerUtil.error(logger, "Failed to create BlastRequest", e);
            notifyParameterValidation(false, "Failed to create request: " + e.getMessage());
            return null;
        }
    }

    private void initializeComponents() {
        sequenceTypeCombo = new JComboBox<>(SEQUENCE_TYPES);
        sequenceTypeCombo.setToolTipText("Select the type of sequence");

        blastTypeCombo = new JComboBox<>(BLAST_TYPES);
        blastTypeCombo.setToolTipText("BLAST program type (auto = automatic detection)");

        evalueField = new JTextField(10);
        evalueField.setToolTipText("E-value threshold (e.g., 1e-3, 0.001)");

        // Starts at 10 and allows whole numbers from 1 to 1000 in steps of 1.
        SpinnerNumberModel spinnerModel = new SpinnerNumberModel(10, 1, 1000, 1);
        maxTargetSeqsSpinner = new JSpinner(spinnerModel);
        maxTargetSeqsSpinner.setToolTipText("Maximum number of target sequences to return");

        outputFormatCombo = new JComboBox<>(OUTPUT_FORMATS);
        outputFormatCombo.setToolTipText("Select output format");

        resetButton = new JButton("Reset");
        resetButton.setToolTipText("Reset all parameters to defaults");

        presetButton = new JButton("Presets");
        presetButton.setToolTipText("Load parameter presets");

        // The down arrow marks the collapsed state; toggleAdvancedOptions and applyConfiguration
        // switch it to the up arrow when the section is shown.
        toggleAdvancedButton = new JButton("Advanced ▼");
        toggleAdvancedButton.setToolTipText("Show/hide advanced options");

        advancedPanel = new JPanel(new GridBagLayout());
        advancedPanel.setBorder(BorderFactory.createTitledBorder("Advanced Options"));
        advancedPanel.setVisible(false);
    }

    private void setupLayout() {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder("BLAST Parameters"));

        JPanel mainPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.anchor = GridBagConstraints.WEST;

        // One constraints object is reused for every row; GridBagLayout copies the constraints on
        // each add, so later changes to gridx and gridy do not move earlier components. Labels go
        // in column 0 and controls in column 1, rows 0 to 4.
        gbc.gridx = 0; gbc.gridy = 0;
        mainPanel.add(new JLabel("Database Type:"), gbc);
        gbc.gridx = 1;
        mainPanel.add(sequenceTypeCombo, gbc);

        gbc.gridx = 0; gbc.gridy = 1;
        mainPanel.add(new JLabel("BLAST Type:"), gbc);
        gbc.gridx = 1;
        mainPanel.add(blastTypeCombo, gbc);

        gbc.gridx = 0; gbc.gridy = 2;
        mainPanel.add(new JLabel("E-value:"), gbc);
        gbc.gridx = 1;
        mainPanel.add(evalueField, gbc);

        gbc.gridx = 0; gbc.gridy = 3;
        mainPanel.add(new JLabel("Max Target Seqs:"), gbc);
        gbc.gridx = 1;
        mainPanel.add(maxTargetSeqsSpinner, gbc);

        gbc.gridx = 0; gbc.gridy = 4;
        mainPanel.add(new JLabel("Output Format:"), gbc);
        gbc.gridx = 1;
        mainPanel.add(outputFormatCombo, gbc);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttonPanel.add(resetButton);
        buttonPanel.add(presetButton);
        buttonPanel.add(toggleAdvancedButton);

        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(mainPanel, BorderLayout.CENTER);
        topPanel.add(buttonPanel, BorderLayout.SOUTH);

        add(topPanel, BorderLayout.NORTH);
        // The advanced section takes the center, so it gets any spare height below the top
        // controls.
        add(advancedPanel, BorderLayout.CENTER);
    }

    private void setupEventHandlers() {
        // Combo selections and pressing Enter in the e-value field broadcast all values and then
        // revalidate; typing in the field without Enter fires nothing.
        ActionListener parameterListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                notifyParameterChange();
                validateParameters();
            }
        };

        sequenceTypeCombo.addActionListener(parameterListener);
        blastTypeCombo.addActionListener(parameterListener);
        outputFormatCombo.addActionListener(parameterListener);
        evalueField.addActionListener(parameterListener);

        // Spinner changes broadcast values but skip validation, whose only check is on the
        // e-value.
        maxTargetSeqsSpinner.addChangeListener(e -> notifyParameterChange());

        resetButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                resetToDefaults();
            }
        });

        presetButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showPresetMenu();
            }
        });

        toggleAdvancedButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggleAdvancedOptions();
            }
        });
    }

    private void applyConfiguration() {
        if (config.isCompactMode()) {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(2, 2, 2, 2);
        }

        // Starting expanded must also set the flag and the up-arrow label, or the first toggle
        // would leave the section visible.
        if (config.isShowAdvancedOptions()) {
            advancedPanel.setVisible(true);
            advancedVisible = true;
            toggleAdvancedButton.setText("Advanced ▲");
        }

        // The setters filter these defaults: an unknown type or format keeps the current combo
        // choice, while a null default e-value empties the field.
        setSequenceType(config.getDefaultSequenceType());
        setOutputFormat(config.getDefaultOutputFormat());
        setEvalue(config.getDefaultEvalue());
        setMaxTargetSeqs(config.getDefaultMaxTargetSeqs());
    }

    /**
     * Resets only the four configured fields; the BLAST type and the advanced section's visibility
     * stay as the user left them.
     */
    private void loadDefaultValues() {
        setSequenceType(config.getDefaultSequenceType());
        setEvalue(config.getDefaultEvalue());
        setMaxTargetSeqs(config.getDefaultMaxTargetSeqs());
        setOutputFormat(config.getDefaultOutputFormat());
    }

    /**
     * Changing visibility alters the layout, so revalidate and repaint are needed for the panel to
     * resize and redraw.
     */
    private void toggleAdvancedOptions() {
        advancedVisible = !advancedVisible;
        advancedPanel.setVisible(advancedVisible);
        toggleAdvancedButton.setText(advancedVisible ? "Advanced ▲" : "Advanced ▼");
        revalidate();
        repaint();
    }

    /**
     * A new popup is built on each click and shown just below the button's lower edge.
     */
    private void showPresetMenu() {
        JPopupMenu presetMenu = new JPopupMenu();

        JMenuItem standardPreset = new JMenuItem("Standard (balanced)");
        standardPreset.addActionListener(e -> loadStandardPreset());
        presetMenu.add(standardPreset);

        JMenuItem sensitivePreset = new JMenuItem("Sensitive (strict)");
        sensitivePreset.addActionListener(e -> loadSensitivePreset());
        presetMenu.add(sensitivePreset);

        JMenuItem fastPreset = new JMenuItem("Fast (lenient)");
        fastPreset.addActionListener(e -> loadFastPreset());
        presetMenu.add(fastPreset);

        presetMenu.show(presetButton, 0, presetButton.getHeight());
    }

    /**
     * Presets set only e-value, max targets and output format, leaving database and BLAST type
     * alone; this one uses 1e-3, 10 and tabular.
     */
    private void loadStandardPreset() {
        setEvalue("1e-3");
        setMaxTargetSeqs(10);
        setOutputFormat("tabular");
        LoggerUtil.info(logger, "Loaded standard preset");
    }

    /**
     * Tighter cutoff of 1e-10, with 20 targets and pairwise output.
     */
    private void loadSensitivePreset() {
        setEvalue("1e-10");
        setMaxTargetSeqs(20);
        setOutputFormat("pairwise");
        LoggerUtil.info(logger, "Loaded sensitive preset");
    }

    /**
     * Same e-value and format as the standard preset but only 5 targets.
     */
    private void loadFastPreset() {
        setEvalue("1e-3");
        setMaxTargetSeqs(5);
        setOutputFormat("tabular");
        LoggerUtil.info(logger, "Loaded fast preset");
    }

    /**
     * Text containing e or E must split into exactly two parts, a decimal mantissa and an integer
     * exponent. "1e-5" gives "1" and "-5" and passes; "1e5e2" gives three parts and fails; "e5"
     * leaves an empty mantissa that fails to parse; "1e" yields one part because split drops
     * trailing empties, so it fails. Other text passes if Double.parseDouble accepts it, e.g.
     * "0.001".
     */
    private boolean isValidEvalue(String evalue) {
        try {
            if (evalue.contains("e") || evalue.contains("E")) {
                // Scientific notation: mantissa and integer exponent
                String[] parts = evalue.toLowerCase().split("e");
                if (parts.length != 2) return false;

                Double.parseDouble(parts[0]);
                Integer.parseInt(parts[1]);
                return true;
            } else {
                Double.parseDouble(evalue);
                return true;
            }
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * All five values are sent on any change, not just the one that changed. The e-value may be
     * sent as null.
     */
    private void notifyParameterChange() {
        if (listener != null) {
            listener.onParameterChanged("sequenceType", getSequenceType());
            listener.onParameterChanged("evalue", getEvalue());
            listener.onParameterChanged("maxTargetSeqs", getMaxTargetSeqs());
            listener.onParameterChanged("outputFormat", getOutputFormat());
            listener.onParameterChanged("blastType", getBlastType());
        }
    }

    private void notifyParameterValidation(boolean isValid, String message) {
        if (listener != null) {
            listener.onParametersValidated(isValid, message);
        }
    }
    /**
     * JPanel.setEnabled does not reach child components, so each control is switched explicitly.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        sequenceTypeCombo.setEnabled(enabled);
        blastTypeCombo.setEnabled(enabled);
        evalueField.setEnabled(enabled);
        maxTargetSeqsSpinner.setEnabled(enabled);
        outputFormatCombo.setEnabled(enabled);
        resetButton.setEnabled(enabled);
        presetButton.setEnabled(enabled);
        toggleAdvancedButton.setEnabled(enabled);
    }

    /**
     * The names sent are sequenceType, evalue, maxTargetSeqs, outputFormat and blastType. Values
     * are Strings except maxTargetSeqs, which is an Integer, and evalue may be null.
     */
    public interface ParameterChangeListener {

        void onParameterChanged(String parameterName, Object newValue);

        void onParametersValidated(boolean isValid, String message);
    }
}
