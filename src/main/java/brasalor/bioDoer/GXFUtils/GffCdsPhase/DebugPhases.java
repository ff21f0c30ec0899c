/*
 * Prints a table that checks five hard-coded positive-strand CDS segments against the phase rule,
 * then prints a fixed analysis text. Each segment's length is end minus start plus one. The
 * expected phase comes from the total length of all earlier segments, which is added to only after
 * each row is printed.
 */
package brasalor.bioDoer.GXFUtils.GffCdsPhase;

/**
 * Debug phase calculation for the CDS segments
 */
public class DebugPhases {
    public static void main(String[] args) {
        System.out.println("=== Phase Calculation Debug ===");
        System.out.println("Transcript: Aco000001.1 (positive strand)");
        System.out.println("CDS\tStart\tEnd\tLength\tActual Phase\tCumulative\tExpected Phase\tCorrect?");

        // CDS segments of the transcript in positive strand order
        long[] starts = {6447616, 6448455, 6448601, 6449162, 6449350};
        long[] ends = {6447636, 6448494, 6448689, 6449244, 6449413};
        int[] actualPhases = {0, 0, 2, 0, 1};

        // Running length of the segments before the current one; it must grow only after the row
        // is printed, or each row would count its own length.
        long cumulative = 0;

        for (int i = 0; i < starts.length; i++) {
            long length = ends[i] - starts[i] + 1;
            // Here the expected value is (3 - running length before the segment mod 3) mod 3. For CDS3
            // that is (3 - 61 % 3) % 3 = 2, matching the recorded phase of 2.
            int expectedPhase = (int) ((3 - cumulative % 3) % 3);
            boolean correct = (actualPhases[i] == expectedPhase);

            System.out.printf("CDS%d\t%d\t%d\t%d\t%d\t\t%d\t\t%d\t\t%s%n",
                    i + 1, starts[i], ends[i], length, actualPhases[i],
                    cumulative, expectedPhase, correct ? "YES" : "NO");

            cumulative += length;
        }

        // For the listed values the lengths 21, 40, 89, 83 and 64 sum to 297, which is 99 whole
        // codons.
        System.out.println("Total CDS length: " + cumulative + " (divisible by 3: " +
                (cumulative % 3 == 0 ? "YES" : "NO") + ")");

        System.out.println();
        System.out.println("=== Analysis ===");
        // These lines are fixed text and are not derived from the loop, so they no longer match if
        // the arrays change.
        System.out.println("- CDS1: length=21, cumulative=0, expected phase=0, actual phase=0 ✓");
        System.out.println("- CDS2: length=40, cumulative=21, expected phase=0, actual phase=0 ✓");
        System.out.println("- CDS3: length=89, cumulative=61, expected phase=2, actual phase=2 ✓");
        System.out.println("- CDS4: length=83, cumulative=150, expected phase=0, actual phase=0 ✓");
        System.out.println("- CDS5: length=64, cumulative=233, expected phase=1, actual phase=1 ✓");
        System.out.println();
        System.out.println("No phase errors expected, and the tool reports 0.");
    }
}
