/*
 * Prints a table that recomputes the expected phase of each CDS in a fixed list of lengths, using
 * the same cumulative-length rule as PhaseValidator.calculateExpectedPhases, and compares it with
 * a hard-coded phase list, then prints the total length and whether it divides by 3.
 */
package brasalor.bioDoer.GXFUtils.GffCdsPhase;

/**
 * Test to verify phase calculation logic.
 */
public class TestPhaseCalculation {
    
    public static void main(String[] args) {
        System.out.println("=== Phase Calculation Test ===");
        
        // AT1G01010.1-like example
        long[] lengths = {154, 281, 120, 390, 153, 192};
        int[] actualPhases = {0, 2, 0, 0, 0, 0};
        
        System.out.println("Testing AT1G01010.1-like transcript:");
        System.out.println("CDS\tLength\tCumulative\tRemainder\tExpected\tActual\tMatch");
        
        long cumulative = 0;
        for (int i = 0; i < lengths.length; i++) {
            int expectedPhase;
            if (i == 0) {
                expectedPhase = 0;
            } else {
                int remainder = (int) (cumulative % 3);
                // Before CDS 2 the cumulative length is 154, remainder 1, so the expected phase is
                // 2, matching the hard-coded 2.
                expectedPhase = remainder == 0 ? 0 : (3 - remainder);
            }
            
            boolean match = (expectedPhase == actualPhases[i]);
            
            System.out.printf("%d\t%d\t%d\t\t%d\t\t%d\t\t%d\t%s%n",
                i + 1, lengths[i], cumulative, (int) (cumulative % 3), 
                expectedPhase, actualPhases[i], match ? "✓" : "✗");
            
            // Added after printing, so each row shows only the length of the preceding CDS.
            cumulative += lengths[i];
        }
        
        // Here the total is 1290, which divides by 3.
        System.out.println("\nTotal CDS length: " + cumulative + " (divisible by 3: " + (cumulative % 3 == 0) + ")");
    }
}
