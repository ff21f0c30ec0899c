/*
 * Runs one coding-potential calculation through CPC2Standalone on a hard-coded CDS file, writes
 * the result to a hard-coded path, then prints that path and the elapsed time. The nocl flag
 * selects a bundled resource file instead of the local input. Any exception is printed and the
 * program ends without rethrowing.
 */
package brasalor.bioDoer.GXFUtils.GSAssess.quickDev;

import org.fennoria.pku.cpc2.CPC2Standalone;

/**
 * Command Line for Coding Potential Calculator 2.
 */
public class CodingPotentialCalculator2 {

	public static void main(String[] args) {
        try {


            String I = "I:\\Reference Genome\\GSAman\\testAthGSA\\TAIR10_out\\TAIR10_chr_all.fas.cds";
            String O = "I:\\Reference Genome\\GSAman\\testAthGSA\\TAIR10_out\\TAIR10_chr_all.fas.cds.stat.1.txt";
            boolean bothDirections = true;
            boolean output = true;
            boolean nocl = false;

            CPC2Standalone cpc2 = new CPC2Standalone();

            long startTime = System.currentTimeMillis();

            if(nocl) {
                String fileName = "/data/example.fa";
                // A true bothDirections passes the string "-" as the second argument and false
                // passes "+".
                cpc2.calculatePotentialFromResource(fileName, bothDirections ? "-" : "+", output, O);
            }else {
                cpc2.calculatePotential(I, bothDirections ? "-" : "+", output, O);
            }

            long endTime   = System.currentTimeMillis();

            System.out.println("[INFO] Done! Output: " + O + ".txt");
            // The elapsed milliseconds are shown as seconds, so 2500 ms prints as 2.5s.
            System.out.println("[INFO] Time cost: " + (endTime - startTime) / 1000.0 + "s");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
