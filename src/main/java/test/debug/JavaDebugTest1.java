/*
 * Runs one dimer calculation of AAAAAAAA against TTTTTTTT through the Java thermal alignment
 * library and prints dS, dH, dG and t in the same "dS = … dH = … dG = … t = …" layout that
 * SimpleTestCases parses from ntthal.
 */
package test.debug;

import java.nio.file.Paths;

import org.qualetec.algorithms.thal.ThermalAlignmentAPI;
import org.qualetec.algorithms.thal.ThermalResults;

public class JavaDebugTest1 {

    private static String getConfigPath() {
        // At a filesystem root getParent() returns null and this throws, which main catches and
        // prints.
        return Paths.get("").toAbsolutePath().getParent()
            .resolve("primer3/src/primer3_config").toString();
    }

    public static void main(String[] args) {
        try {
            String configPath = getConfigPath();
            ThermalAlignmentAPI.builder()
                    .parameterDirectory(configPath)
                    .build();

            System.out.println("=== JAVA DEBUG OUTPUT FOR TEST 1 ===");

            ThermalResults result = ThermalAlignmentAPI.calculateDimer("AAAAAAAA", "TTTTTTTT");

            System.out.println("\n=== FINAL RESULT ===");
            System.out.printf("dS = %.2f dH = %.0f dG = %.0f t = %.2f%n",
                             result.ds, result.dh, result.dg, result.temp);

        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
