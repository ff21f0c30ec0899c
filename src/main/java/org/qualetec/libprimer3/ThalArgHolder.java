package org.qualetec.libprimer3;

import org.qualetec.algorithms.thal.ThermalArgs;

/**
 * Holder for ThermalArgs instances used during thermodynamic calculations.
 */
public class ThalArgHolder {
    public ThermalArgs any;       // Any dimerization thermodynamics arguments
    public ThermalArgs end1;      // 3' end dimerization thermodynamics arguments
    public ThermalArgs end2;      // 3' end dimerization thermodynamics arguments
    public ThermalArgs hairpinTh; // Hairpin formation thermodynamics arguments
    
    /**
     * Default constructor
     */
    public ThalArgHolder() {
        // Every slot starts null and must be filled before the thermodynamic calculations use it.
        this.any = null;
        this.end1 = null;
        this.end2 = null;
        this.hairpinTh = null;
    }
    
    /**
     * Constructor with all thermal args
     */
    public ThalArgHolder(ThermalArgs any, ThermalArgs end1, 
                        ThermalArgs end2, ThermalArgs hairpinTh) {
        // The references are stored, not copied, so later changes to the passed ThermalArgs show
        // through.
        this.any = any;
        this.end1 = end1;
        this.end2 = end2;
        this.hairpinTh = hairpinTh;
    }
}
