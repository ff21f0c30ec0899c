/*
 * Prints the intermediate values of a melting-temperature calculation for two oligos: the
 * divalent-to-monovalent conversion, the effective salt total, and the final oligotm result with
 * its absolute difference from a fixed expected Tm. The first oligo is the left primer expected by
 * the primer-generation check. Both cases use the same DNA, salt and divalent concentrations and
 * differ only in dNTP, 0.6 versus 1.5, and in the sequence.
 */
package org.qualetec.verification;

import org.qualetec.oligotm.OligoTm;
import org.qualetec.oligotm.SaltCorrectionType;
import org.qualetec.oligotm.TmMethod;
import org.qualetec.oligotm.TmResult;

/**
 * Diagnostic test to check intermediate Tm calculation values
 */
public class TmDiagnosticTest {
    
    public static void main(String[] args) {
        System.out.println("=================================================");
        System.out.println("  Tm Diagnostic Test - Intermediate Values");
        System.out.println("=================================================\n");
        
        String seq = "TCCTACAGCTGTGGGAAAATG";
        System.out.println("Sequence: " + seq);
        System.out.println("Length: " + seq.length());
        System.out.println();
        
        // TEST A: Check divalent_to_monovalent conversion
        double dnaConc = 50.0;
        double saltConc = 50.0;
        double divalentConc = 1.5;
        double dntpConc = 0.6;
        
        // Calculate divalent equivalent
        double divalentEquiv = OligoTm.divalentToMonovalent(divalentConc, dntpConc);
        System.out.println("divalentToMonovalent(" + divalentConc + ", " + dntpConc + ") = " + divalentEquiv);
        
        // This sum is only printed and is not passed to oligotm.
        double totalSalt = saltConc + divalentEquiv;
        System.out.println("Total effective Na+ = " + saltConc + " + " + divalentEquiv + " = " + totalSalt + " mM");
        System.out.println();
        
        // Now calculate full Tm
        TmResult result = OligoTm.oligotm(seq, dnaConc, saltConc, divalentConc, dntpConc,
                0.0, 0.6, 0.0, TmMethod.SANTALUCIA_AUTO, SaltCorrectionType.SANTALUCIA, 0.0);
        
        // The error is an absolute difference, so it does not show whether the computed Tm is
        // above or below 60.118.
        System.out.println("Final Tm: " + result.tm + "°C");
        System.out.println("Expected: 60.118°C");
        System.out.println("Error: " + Math.abs(result.tm - 60.118) + "°C");
        System.out.println();
        
        // TEST B: Try with dNTP=1.5
        System.out.println("\n=================================================");
        System.out.println("Testing WORKING sequence:");
        System.out.println("=================================================\n");
        
        String workingSeq = "GGCAGGCAGTTGGTCGGTGT";
        System.out.println("Sequence: " + workingSeq);
        System.out.println("Length: " + workingSeq.length());
        System.out.println();
        
        // Calculate divalent equivalent for dNTP=1.5
        double workingDntp = 1.5;
        // Divalent concentration is the same as in the first case, so any change in this value
        // comes from dNTP alone.
        double workingDivalentEquiv = OligoTm.divalentToMonovalent(divalentConc, workingDntp);
        System.out.println("divalentToMonovalent(" + divalentConc + ", " + workingDntp + ") = " + workingDivalentEquiv);
        
        double workingTotalSalt = saltConc + workingDivalentEquiv;
        System.out.println("Total effective Na+ = " + saltConc + " + " + workingDivalentEquiv + " = " + workingTotalSalt + " mM");
        System.out.println();
        
        TmResult workingResult = OligoTm.oligotm(workingSeq, dnaConc, saltConc, divalentConc, workingDntp,
                0.0, 0.6, 0.0, TmMethod.SANTALUCIA_AUTO, SaltCorrectionType.SANTALUCIA, 0.0);
        
        System.out.println("Final Tm: " + workingResult.tm + "°C");
        System.out.println("Expected: 59.552734°C");
        System.out.println("Error: " + Math.abs(workingResult.tm - 59.552734) + "°C");
        
        // Reprints the values already computed for both cases, without recalculating, so they can
        // be compared side by side.
        System.out.println("\n=================================================");
        System.out.println("COMPARISON:");
        System.out.println("=================================================");
        System.out.println("FAILING sequence (TCCTACAGCTGTGGGAAAATG, dNTP=0.6):");
        System.out.println("  divalent_equiv = " + divalentEquiv);
        System.out.println("  Total Na+ = " + totalSalt + " mM");
        System.out.println("  Tm = " + result.tm + "°C (error: " + Math.abs(result.tm - 60.118) + "°C)");
        System.out.println();
        System.out.println("WORKING sequence (GGCAGGCAGTTGGTCGGTGT, dNTP=1.5):");
        System.out.println("  divalent_equiv = " + workingDivalentEquiv);
        System.out.println("  Total Na+ = " + workingTotalSalt + " mM");
        System.out.println("  Tm = " + workingResult.tm + "°C (error: " + Math.abs(workingResult.tm - 59.552734) + "°C)");
    }
}
