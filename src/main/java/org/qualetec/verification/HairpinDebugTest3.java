/*
 * Computes the hairpin free energy for one fixed sequence with 50 mM monovalent salt, no divalent
 * salt, 0.8 dNTP, 50 DNA concentration and 37 degrees. It prints the result next to an expected
 * value in cal/mol.
 */
package org.qualetec.verification;

import org.qualetec.algorithms.thal.ThermalAlignmentAPI;
import org.qualetec.algorithms.thal.ThermalArgs;
import org.qualetec.algorithms.thal.ThermalResults;

public class HairpinDebugTest3 {
    public static void main(String[] args) {
        String sequence = "AAAACCCGCTTTGCTAGCTACG";
        double expectedDg = -587.43;  // C primer3 result (cal/mol)

        // Only these five fields are set, so any other ThermalArgs field keeps whatever value the
        // constructor gives it.
        ThermalArgs targs = new ThermalArgs();
        targs.mv = 50.0;
        targs.dv = 0.0;
        targs.dntp = 0.8;
        targs.dnaConc = 50.0;
        targs.temp = 37.0;

        System.out.println("Testing sequence: " + sequence);
        System.out.println("Expected dG: " + expectedDg + " cal/mol");
        System.out.println();

        ThermalResults result = ThermalAlignmentAPI.calculateHairpin(sequence, targs);

        System.out.println();
        System.out.println("Result dG: " + result.dg + " cal/mol");
        // Only the absolute difference is printed. No threshold decides pass or fail.
        System.out.println("Error: " + Math.abs(result.dg - expectedDg) + " cal/mol");
    }
}
