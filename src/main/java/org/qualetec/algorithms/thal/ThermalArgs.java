package org.qualetec.algorithms.thal;

import org.qualetec.util.Primer3Constants;

/**
 * Reaction conditions and alignment type for one thermodynamic alignment.
 *
 * <p>type: 1 = any, 2 = end1, 3 = end2, 4 = hairpin (Primer3Constants.THAL_*).
 * Concentrations: mv, dv, dntp in mM, dnaConc in nM; temp in °C.</p>
 */
public class ThermalArgs {

    public int type;
    public int maxLoop;
    public double mv;
    public double dv;
    public double dntp;
    public double dnaConc;
    public double temp;

    /**
     * Default conditions: any alignment, loops up to 30, 50 mM Na+, no Mg2+/dNTP, 50 nM oligo, 37 °C.
     */
    public ThermalArgs() {
        this(Primer3Constants.THAL_ANY, Primer3Constants.MAX_LOOP, 50.0, 0.0, 0.0, 50.0, 37.0);
    }

    public ThermalArgs(int type, int maxLoop, double mv, double dv, double dntp, double dnaConc, double temp) {
        this.type = type;
        this.maxLoop = maxLoop;
        this.mv = mv;
        this.dv = dv;
        this.dntp = dntp;
        this.dnaConc = dnaConc;
        this.temp = temp;
    }

    /**
     * @return null when the arguments are usable, otherwise the reason they are not
     */
    public String validate() {
        if (type < Primer3Constants.THAL_ANY || type > Primer3Constants.THAL_HAIRPIN) {
            return "Illegal type of alignment: " + type;
        }
        if (maxLoop < Primer3Constants.MIN_LOOP || maxLoop > Primer3Constants.MAX_LOOP) {
            return "Illegal value for max loop: " + maxLoop;
        }
        if (!(dnaConc > 0)) {
            return "Illegal value for DNA concentration: " + dnaConc;
        }
        if (!(mv >= 0) || !(dv >= 0) || !(dntp >= 0)) {
            return "Illegal value for salt or dNTP concentration";
        }
        if (!Double.isFinite(temp)) {
            return "Illegal value for temperature: " + temp;
        }
        return null;
    }

    /** Copy of these conditions with another alignment type. */
    ThermalArgs withType(int newType) {
        return new ThermalArgs(newType, maxLoop, mv, dv, dntp, dnaConc, temp);
    }
}
