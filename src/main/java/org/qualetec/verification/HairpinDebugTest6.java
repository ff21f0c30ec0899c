/*
 * Computes the hairpin free energy for a longer fixed sequence, using the same conditions as
 * HairpinDebugTest3. It prints the length, the resulting dG and its absolute difference from an
 * expected value.
 */
package org.qualetec.verification;

import org.qualetec.algorithms.thal.ThermalAlignmentAPI;
import org.qualetec.algorithms.thal.ThermalArgs;
import org.qualetec.algorithms.thal.ThermalResults;

public class HairpinDebugTest6 {
    public static void main(String[] args) {
        String sequence = "ACTGGAAAGAGGAAGGACTGGTTGGGACATCTCTATACCTTCCTCT";
        double expectedDg = -4470.27;  // C primer3 result (cal/mol)

        // The settings match the other hairpin checks, so any difference between runs comes from
        // the sequence alone.
        ThermalArgs targs = new ThermalArgs();
        targs.mv = 50.0;
        targs.dv = 0.0;
        targs.dntp = 0.8;
        targs.dnaConc = 50.0;
        targs.temp = 37.0;

        System.out.println("Testing sequence: " + sequence);
        System.out.println("Length: " + sequence.length());
        System.out.println("Expected dG: " + expectedDg + " cal/mol");
        System.out.println();

        ThermalResults result = ThermalAlignmentAPI.calculateHairpin(sequence, targs);

        System.out.println();
        System.out.println("Result dG: " + result.dg + " cal/mol");
        // Only the error is reported, and no tolerance is applied.
        System.out.println("Error: " + Math.abs(result.dg - expectedDg) + " cal/mol");
    }
}
