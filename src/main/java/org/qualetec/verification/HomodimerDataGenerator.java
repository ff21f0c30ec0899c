/*
 * Prints self-dimer thermodynamics from ThermalAlignmentAPI.calculateDimer for a fixed list of
 * sequences, using the same conditions as the verification tests, so the Java results can be
 * recorded. It checks nothing and has no expected values.
 */
package org.qualetec.verification;

import org.qualetec.algorithms.thal.ThermalAlignmentAPI;
import org.qualetec.algorithms.thal.ThermalArgs;
import org.qualetec.algorithms.thal.ThermalResults;

/**
 * Test data generator - runs Java implementation to capture results
 */
public class HomodimerDataGenerator {
    
    public static void main(String[] args) {
        System.out.println("Generating Homodimer Test Data");
        System.out.println("================================\n");
        
        // A single ThermalArgs is built once and reused for every sequence in the loop.
        ThermalArgs targs = new ThermalArgs();
        targs.mv = 50.0;
        targs.dv = 0.0;
        targs.dntp = 0.8;
        targs.dnaConc = 50.0;
        targs.temp = 37.0;
        
        String[] testSequences = {
            "GCGCAATTGCGC",
            "ATGCATGCATGC",
            "ACGTACGTACGT",
            "GCGCGCGCGCGC",
            "ATATATATATAT",
            "AGCTAGCTAGCT",
            "GCATGCATGCATGCAT",
            "GTGACTGGAGTTCAGACGTGTGCTC",
            "CCAGTGAATTGTAATACGACTCACT"
        };
        
        for (String seq : testSequences) {
            // Passing the same string as both strands gives the homodimer. The loop prints dG and
            // dH in cal/mol and dS in cal/(K·mol), and shows result.temp under the Tm label.
            ThermalResults result = ThermalAlignmentAPI.calculateDimer(seq, seq, targs);
            
            System.out.println("Sequence: " + seq);
            System.out.println("  dG: " + String.format("%.2f cal/mol", result.dg));
            System.out.println("  dH: " + String.format("%.2f cal/mol", result.dh));
            System.out.println("  dS: " + String.format("%.2f cal/(K\u00b7mol)", result.ds));
            System.out.println("  Tm: " + String.format("%.2f\u00b0C", result.temp));
            System.out.println();
        }
    }
}
