/*
 * Builds a Swing form of spinners and one checkbox for primer design parameters and arranges them
 * in four titled groups stacked vertically. The constructor must run initComponents before
 * layoutComponents, because the layout adds the fields that initComponents creates.
 * validateParameters checks that each min/opt/max range is in order and shows one error dialog for
 * the first range that fails. getSettings and getThalArgs read the spinner values at the moment
 * they are called and do not call validateParameters themselves.
 */
package org.qualetec.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

import org.qualetec.algorithms.thal.ThermalArgs;
import org.qualetec.libprimer3.P3GlobalSettings;
import org.qualetec.libprimer3.ThalArgHolder;

/**
 * Panel for configuring Primer3 parameters.
 */
public class ParameterPanel extends JPanel {

    // Primer params
    private JSpinner primerMinSize, primerOptSize, primerMaxSize;
    /**
     * Melting temperature bounds in degrees Celsius, matching the unit label placed next to them
     * in the layout.
     */
    private JSpinner tmMin, tmOpt, tmMax;
    /**
     * GC content bounds in percent, matching the "%" unit label.
     */
    private JSpinner gcMin, gcOpt, gcMax;

    // Product params
    private JSpinner productMinSize, productMaxSize;
    /**
     * How many primer pairs to report for each sequence, from 1 to 10.
     */
    private JSpinner numReturn;

    // Reaction conditions
    private JSpinner saltConc, divalentConc, dntpConc, dnaConc;

    // Advanced
    private JCheckBox thermodynamicAlignment;
    /**
     * Longest allowed mononucleotide run in a primer, from 3 to 10.
     */
    private JSpinner maxPolyX;

    /**
     * Stacks the group panels top to bottom. The calls must stay in this order because
     * layoutComponents would add null components if initComponents had not run first.
     */
    public ParameterPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        initComponents();
        layoutComponents();
    }

    /**
     * Each SpinnerNumberModel takes its initial value, minimum, maximum and step. Each spinner
     * enforces only its own bounds, and a min spinner's range overlaps its max spinner's range.
     * For example, primer length min may reach 30 while max may drop to 20, so an inverted range
     * can be entered and validateParameters must catch it.
     */
    private void initComponents() {
        // Primer size
        primerMinSize = new JSpinner(new SpinnerNumberModel(18, 15, 30, 1));
        // Models built from int literals hold Integer values, which the (Integer) casts in the
        // getters rely on.
        primerOptSize = new JSpinner(new SpinnerNumberModel(20, 18, 25, 1));
        primerMaxSize = new JSpinner(new SpinnerNumberModel(25, 20, 36, 1));

        // Tm
        tmMin = new JSpinner(new SpinnerNumberModel(57.0, 50.0, 70.0, 0.5));
        // Models built from double literals hold Double values. Changing a literal between int and
        // double here would break the matching casts elsewhere.
        tmOpt = new JSpinner(new SpinnerNumberModel(60.0, 55.0, 65.0, 0.5));
        tmMax = new JSpinner(new SpinnerNumberModel(63.0, 58.0, 72.0, 0.5));

        // GC
        gcMin = new JSpinner(new SpinnerNumberModel(30.0, 20.0, 50.0, 1.0));
        gcOpt = new JSpinner(new SpinnerNumberModel(50.0, 40.0, 60.0, 1.0));
        gcMax = new JSpinner(new SpinnerNumberModel(70.0, 50.0, 80.0, 1.0));

        // Product size
        productMinSize = new JSpinner(new SpinnerNumberModel(80, 50, 500, 10));
        productMaxSize = new JSpinner(new SpinnerNumberModel(200, 100, 1000, 10));

        // Num returns
        numReturn = new JSpinner(new SpinnerNumberModel(3, 1, 10, 1));

        // Concentrations
        saltConc = new JSpinner(new SpinnerNumberModel(50.0, 10.0, 200.0, 5.0));
        // Mg2+ concentration in mM, stepping by 0.1.
        divalentConc = new JSpinner(new SpinnerNumberModel(1.5, 0.5, 5.0, 0.1));
        dntpConc = new JSpinner(new SpinnerNumberModel(0.6, 0.1, 2.0, 0.1));
        // DNA concentration is labelled nM, while the other three concentrations are labelled mM.
        dnaConc = new JSpinner(new SpinnerNumberModel(50.0, 10.0, 500.0, 10.0));

        // Advanced
        thermodynamicAlignment = new JCheckBox("Enable thermodynamic calculations", true);
        // Poly-X starts at 5 and can range from 3 to 10.
        maxPolyX = new JSpinner(new SpinnerNumberModel(5, 3, 10, 1));

        // Set preferred sizes to avoid overly wide spinners
        setSpinnerWidth(primerMinSize, 60);
        setSpinnerWidth(primerOptSize, 60);
        setSpinnerWidth(primerMaxSize, 60);
        setSpinnerWidth(tmMin, 60);
        setSpinnerWidth(tmOpt, 60);
        setSpinnerWidth(tmMax, 60);
        setSpinnerWidth(gcMin, 60);
        setSpinnerWidth(gcOpt, 60);
        setSpinnerWidth(gcMax, 60);
        setSpinnerWidth(productMinSize, 70);
        setSpinnerWidth(productMaxSize, 70);
        setSpinnerWidth(numReturn, 50);
        setSpinnerWidth(saltConc, 70);
        setSpinnerWidth(divalentConc, 60);
        setSpinnerWidth(dntpConc, 60);
        setSpinnerWidth(dnaConc, 70);
        setSpinnerWidth(maxPolyX, 50);
    }

    /**
     * Starts from the spinner's current preferred size so the computed height is kept and only the
     * width, in pixels, is replaced.
     */
    private void setSpinnerWidth(JSpinner spinner, int width) {
        Dimension d = spinner.getPreferredSize();
        d.width = width;
        spinner.setPreferredSize(d);
    }

    /**
     * Each group is its own GridBagLayout panel. Range rows use the columns label, min, "-", opt,
     * "-", max, unit. Vertical struts of 10 pixels separate the groups.
     */
    private void layoutComponents() {
        // Primer size panel
        JPanel primerPanel = new JPanel(new GridBagLayout());
        primerPanel.setBorder(new TitledBorder("Primer Parameters"));
        // One constraints object is reused and mutated between adds. This works because
        // GridBagLayout copies the constraints when a component is added.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(3, 5, 3, 5);
        // Anchor WEST keeps each component at the left of its cell instead of the default centre.
        gbc.anchor = GridBagConstraints.WEST; // Left-align labels

        gbc.gridx = 0; gbc.gridy = 0;
        primerPanel.add(new JLabel("Length:"), gbc);
        gbc.gridx = 1; primerPanel.add(primerMinSize, gbc);
        gbc.gridx = 2; primerPanel.add(new JLabel("-"), gbc);
        gbc.gridx = 3; primerPanel.add(primerOptSize, gbc);
        gbc.gridx = 4; primerPanel.add(new JLabel("-"), gbc);
        gbc.gridx = 5; primerPanel.add(primerMaxSize, gbc);
        gbc.gridx = 6; primerPanel.add(new JLabel("bp"), gbc);

        gbc.gridx = 0; gbc.gridy = 1;
        primerPanel.add(new JLabel("Tm:"), gbc);
        gbc.gridx = 1; primerPanel.add(tmMin, gbc);
        gbc.gridx = 2; primerPanel.add(new JLabel("-"), gbc);
        gbc.gridx = 3; primerPanel.add(tmOpt, gbc);
        gbc.gridx = 4; primerPanel.add(new JLabel("-"), gbc);
        gbc.gridx = 5; primerPanel.add(tmMax, gbc);
        gbc.gridx = 6; primerPanel.add(new JLabel("°C"), gbc);

        gbc.gridx = 0; gbc.gridy = 2;
        primerPanel.add(new JLabel("GC:"), gbc);
        gbc.gridx = 1; primerPanel.add(gcMin, gbc);
        gbc.gridx = 2; primerPanel.add(new JLabel("-"), gbc);
        gbc.gridx = 3; primerPanel.add(gcOpt, gbc);
        gbc.gridx = 4; primerPanel.add(new JLabel("-"), gbc);
        gbc.gridx = 5; primerPanel.add(gcMax, gbc);
        gbc.gridx = 6; primerPanel.add(new JLabel("%"), gbc);

        add(primerPanel);
        add(Box.createVerticalStrut(10));

        // Product panel
        JPanel productPanel = new JPanel(new GridBagLayout());
        productPanel.setBorder(new TitledBorder("Product Parameters"));
        // A fresh constraints object for each panel keeps settings such as gridwidth from carrying
        // over from the previous panel.
        gbc = new GridBagConstraints();
        gbc.insets = new Insets(3, 5, 3, 5);
        gbc.anchor = GridBagConstraints.WEST; // Left-align labels

        gbc.gridx = 0; gbc.gridy = 0;
        productPanel.add(new JLabel("Size:"), gbc);
        gbc.gridx = 1; productPanel.add(productMinSize, gbc);
        gbc.gridx = 2; productPanel.add(new JLabel("-"), gbc);
        gbc.gridx = 3; productPanel.add(productMaxSize, gbc);
        gbc.gridx = 4; productPanel.add(new JLabel("bp"), gbc);

        gbc.gridx = 0; gbc.gridy = 1;
        productPanel.add(new JLabel("Results:"), gbc);
        gbc.gridx = 1; productPanel.add(numReturn, gbc);
        // The caption spans columns 2 to 4, the same width as the "-", max and "bp" cells in the
        // row above.
        gbc.gridx = 2; gbc.gridwidth = 3;
        productPanel.add(new JLabel("pairs per sequence"), gbc);

        add(productPanel);
        add(Box.createVerticalStrut(10));

        // Reaction conditions panel
        JPanel reactionPanel = new JPanel(new GridBagLayout());
        reactionPanel.setBorder(new TitledBorder("Reaction Conditions"));
        gbc = new GridBagConstraints();
        gbc.insets = new Insets(3, 5, 3, 5);
        gbc.anchor = GridBagConstraints.WEST; // Left-align labels

        gbc.gridx = 0; gbc.gridy = 0;
        reactionPanel.add(new JLabel("Na+:"), gbc);
        gbc.gridx = 1; reactionPanel.add(saltConc, gbc);
        gbc.gridx = 2; reactionPanel.add(new JLabel("mM"), gbc);
        gbc.gridx = 3; gbc.gridy = 0;
        // The leading spaces in the label add a visual gap between the Na+ and Mg2+ column pairs.
        reactionPanel.add(new JLabel("   Mg2+:"), gbc);
        gbc.gridx = 4; reactionPanel.add(divalentConc, gbc);
        gbc.gridx = 5; reactionPanel.add(new JLabel("mM"), gbc);

        gbc.gridx = 0; gbc.gridy = 1;
        reactionPanel.add(new JLabel("dNTP:"), gbc);
        gbc.gridx = 1; reactionPanel.add(dntpConc, gbc);
        gbc.gridx = 2; reactionPanel.add(new JLabel("mM"), gbc);
        gbc.gridx = 3; gbc.gridy = 1;
        reactionPanel.add(new JLabel("   DNA:"), gbc);
        gbc.gridx = 4; reactionPanel.add(dnaConc, gbc);
        gbc.gridx = 5; reactionPanel.add(new JLabel("nM"), gbc);

        add(reactionPanel);
        add(Box.createVerticalStrut(10));

        // Advanced panel
        JPanel advancedPanel = new JPanel(new GridBagLayout());
        advancedPanel.setBorder(new TitledBorder("Advanced Options"));
        gbc = new GridBagConstraints();
        gbc.insets = new Insets(3, 5, 3, 5);
        gbc.anchor = GridBagConstraints.WEST; // Left-align labels

        // The checkbox spans four columns so its long text does not widen column 0 for the label
        // below it.
        gbc.gridx = 0; gbc.gridy = 0; gbc.gridwidth = 4;
        advancedPanel.add(thermodynamicAlignment, gbc);

        // gridwidth is reset to 1. Without this reset, the Max Poly-X label would also span four
        // columns.
        gbc.gridx = 0; gbc.gridy = 1; gbc.gridwidth = 1;
        advancedPanel.add(new JLabel("Max Poly-X:"), gbc);
        gbc.gridx = 1; advancedPanel.add(maxPolyX, gbc);
        gbc.gridx = 2; gbc.gridwidth = 2;
        advancedPanel.add(new JLabel("(max mononucleotide repeat)"), gbc);

        add(advancedPanel);
        // The glue absorbs any extra vertical space so the groups stay packed at the top.
        add(Box.createVerticalGlue());
    }

    /**
     * Validate all parameters.
     * @return true if valid
     */
    public boolean validateParameters() {
        // Primer size
        int minLen = (Integer) primerMinSize.getValue();
        // Values are read in min, opt, max order for the primer length check.
        int optLen = (Integer) primerOptSize.getValue();
        int maxLen = (Integer) primerMaxSize.getValue();
        // Equal values pass because only a strictly greater value fails. For example, 20/20/25 is
        // valid and 22/20/25 fails.
        if (minLen > optLen || optLen > maxLen) {
            showError("Primer length: min <= opt <= max");
            return false;
        }

        // Tm
        double minTm = (Double) tmMin.getValue();
        double optTm = (Double) tmOpt.getValue();
        double maxTm = (Double) tmMax.getValue();
        // Same ordering rule as primer length. For example, 57.0/60.0/63.0 passes and
        // 61.0/60.0/63.0 fails.
        if (minTm > optTm || optTm > maxTm) {
            showError("Tm: min <= opt <= max");
            return false;
        }

        // GC
        double minGc = (Double) gcMin.getValue();
        double optGc = (Double) gcOpt.getValue();
        double maxGc = (Double) gcMax.getValue();
        // Same ordering rule as above, applied to GC percent.
        if (minGc > optGc || optGc > maxGc) {
            showError("GC content: min <= opt <= max");
            return false;
        }

        // Product size
        int minProduct = (Integer) productMinSize.getValue();
        int maxProduct = (Integer) productMaxSize.getValue();
        // There is no optimum for product size, so only min <= max is checked. For example, 80 and
        // 200 pass, and 300 and 200 fail.
        if (minProduct > maxProduct) {
            showError("Product size: min <= max");
            return false;
        }

        // Each check returns on its first failure, so the user sees at most one dialog per call.
        return true;
    }

    private void showError(String message) {
        // The dialog is modal and owned by this panel, so the call blocks until the user dismisses
        // it.
        JOptionPane.showMessageDialog(this, "Invalid parameters: " + message,
            "Validation Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Get P3GlobalSettings configured with current parameters.
     */
    public P3GlobalSettings getSettings() {
        // Starts from the forPcrPrimers preset and overwrites only the fields this form covers.
        // Every other field keeps the preset's value.
        P3GlobalSettings pa = P3GlobalSettings.forPcrPrimers();

        // Primer size
        pa.primerArgs.minSize = (Integer) primerMinSize.getValue();
        pa.primerArgs.optSize = (Integer) primerOptSize.getValue();
        pa.primerArgs.maxSize = (Integer) primerMaxSize.getValue();

        // Tm
        pa.primerArgs.minTm = (Double) tmMin.getValue();
        pa.primerArgs.optTm = (Double) tmOpt.getValue();
        pa.primerArgs.maxTm = (Double) tmMax.getValue();

        // GC
        pa.primerArgs.minGc = (Double) gcMin.getValue();
        pa.primerArgs.optGcContent = (Double) gcOpt.getValue();
        pa.primerArgs.maxGc = (Double) gcMax.getValue();

        // Product size (single interval)
        pa.numIntervals = 1;
        // A single product size range: prMin[0] pairs with prMax[0], and numIntervals 1 matches
        // the array length.
        pa.prMin = new int[] { (Integer) productMinSize.getValue() };
        pa.prMax = new int[] { (Integer) productMaxSize.getValue() };

        // Num return
        pa.numReturn = (Integer) numReturn.getValue();

        // Reaction conditions
        pa.primerArgs.saltConc = (Double) saltConc.getValue();
        // The concentrations go into primerArgs, where PrimerDesignWorker.createThalArgs reads
        // them back.
        pa.primerArgs.divalentConc = (Double) divalentConc.getValue();
        pa.primerArgs.dntpConc = (Double) dntpConc.getValue();
        pa.primerArgs.dnaConc = (Double) dnaConc.getValue();

        // Advanced
        pa.thermodynamicOligoAlignment = thermodynamicAlignment.isSelected();
        // Each call builds a new settings object, so later edits to the form do not change an
        // object already returned.
        pa.primerArgs.maxPolyX = (Integer) maxPolyX.getValue();

        return pa;
    }

    /**
     * Get ThalArgHolder configured with current parameters.
     */
    public ThalArgHolder getThalArgs() {
        // Builds four ThermalArgs that share the form's four concentrations and the fixed values
        // 30 and 37.0, and differ only in their first argument. PrimerDesignWorker.createThalArgs
        // builds the same four objects from settings, so the two methods must change together to
        // stay consistent.
        ThalArgHolder thalArgs = new ThalArgHolder();

        double saltC = (Double) saltConc.getValue();
        double divalentC = (Double) divalentConc.getValue();
        double dntpC = (Double) dntpConc.getValue();
        double dnaC = (Double) dnaConc.getValue();

        thalArgs.any = new ThermalArgs(1, 30, saltC, divalentC, dntpC, dnaC, 37.0);
        thalArgs.end1 = new ThermalArgs(2, 30, saltC, divalentC, dntpC, dnaC, 37.0);
        thalArgs.end2 = new ThermalArgs(3, 30, saltC, divalentC, dntpC, dnaC, 37.0);
        thalArgs.hairpinTh = new ThermalArgs(4, 30, saltC, divalentC, dntpC, dnaC, 37.0);

        return thalArgs;
    }

    // Getter methods for individual parameters
    public int getPrimerMinSize() { return (Integer) primerMinSize.getValue(); }
    /**
     * Each getter reads the live spinner value without validation. The casts match the model types
     * chosen in initComponents.
     */
    public int getPrimerOptSize() { return (Integer) primerOptSize.getValue(); }
    public int getPrimerMaxSize() { return (Integer) primerMaxSize.getValue(); }
    public double getTmMin() { return (Double) tmMin.getValue(); }
    public double getTmOpt() { return (Double) tmOpt.getValue(); }
    public double getTmMax() { return (Double) tmMax.getValue(); }
    public double getGcMin() { return (Double) gcMin.getValue(); }
    public double getGcOpt() { return (Double) gcOpt.getValue(); }
    public double getGcMax() { return (Double) gcMax.getValue(); }
    public int getProductMinSize() { return (Integer) productMinSize.getValue(); }
    public int getProductMaxSize() { return (Integer) productMaxSize.getValue(); }
    public int getNumReturn() { return (Integer) numReturn.getValue(); }
    public double getSaltConc() { return (Double) saltConc.getValue(); }
    public double getDivalentConc() { return (Double) divalentConc.getValue(); }
    public double getDntpConc() { return (Double) dntpConc.getValue(); }
    public double getDnaConc() { return (Double) dnaConc.getValue(); }
    public boolean isThermodynamicAlignment() { return thermodynamicAlignment.isSelected(); }
    public int getMaxPolyX() { return (Integer) maxPolyX.getValue(); }
}
