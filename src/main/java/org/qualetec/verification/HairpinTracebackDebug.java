/*
 * Computes the hairpin free energy for one lowercase sequence, under the same salt, dNTP, DNA and
 * temperature settings as the other hairpin checks. It prints the dG and its absolute difference
 * from an expected value in cal/mol.
 */
package org.qualetec.verification;

import org.qualetec.algorithms.thal.ThermalAlignmentAPI;
import org.qualetec.algorithms.thal.ThermalArgs;
import org.qualetec.algorithms.thal.ThermalResults;

public class HairpinTracebackDebug {
    public static void main(String[] args) {
        // The sequence is passed to calculateHairpin in lowercase, exactly as written, with no
        // case conversion here.
        String sequence = "ccgcagtaagctgcgg";
        double expectedDg = -5011.14;  // C primer3 result (cal/mol)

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
        // The output is the absolute error only. It does not print a pass or fail verdict.
        System.out.println("Error: " + Math.abs(result.dg - expectedDg) + " cal/mol");
    }
}
