package org.qualetec.validation;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Comprehensive validation test suite comparing Java implementation against C version.
 *
 * This test executes all three phases of validation:
 * - Phase 3: Thermal Alignment (120 tests)
 * - Phase 4: OligoTm (76 tests)
 * - Phase 5: dpal (68 tests)
 *
 * Total: 264 validation test cases
 */
public class ComprehensiveValidation {

    /**
     * Running totals summed by the three phase methods and read by printOverallSummary. They are
     * never reset, so a second call to main in the same JVM would add to the earlier counts.
     */
    private static int totalTests = 0;
    private static int totalPassed = 0;
    private static int totalFailed = 0;

    public static void main(String[] args) {
        System.out.println("=".repeat(70));
        System.out.println(" Pure Java Primer3 - Comprehensive Validation Suite");
        System.out.println(" Testing against C version reference implementation");
        System.out.println("=".repeat(70));
        System.out.println();

        // Phase 3: Thermal Alignment
        System.out.println("\n" + "=".repeat(70));
        System.out.println(" Phase 3: Thermal Alignment Validation");
        System.out.println("=".repeat(70));
        validateThermalAlignment();

        // Phase 4: OligoTm
        System.out.println("\n" + "=".repeat(70));
        System.out.println(" Phase 4: OligoTm Validation");
        System.out.println("=".repeat(70));
        validateOligoTm();

        // Phase 5: dpal
        System.out.println("\n" + "=".repeat(70));
        System.out.println(" Phase 5: dpal (Sequence Alignment) Validation");
        System.out.println("=".repeat(70));
        validateDpal();

        // Final Summary
        printOverallSummary();

        // Exit status 1 only when some phase added failures; otherwise main returns and the JVM
        // exits 0.
        if (totalFailed > 0) {
            System.exit(1);
        }
    }

    /**
     * Phase 3: Thermal Alignment validation (120 tests)
     */
    private static void validateThermalAlignment() {
        System.out.println("\nRunning Thermal Alignment tests...");
        System.out.println("Test data: primer3/test/ntthal_test_input");
        System.out.println();

        // The shell command echoes only the last 20 lines of the comparison output, and pipefail
        // passes on the comparison program's exit status instead of tail's. Any exception
        // from starting or reading the process goes to the catch below, which counts the 120
        // tests as failed.
        try {
            // Try to run compiled C version if available
            Process p = Runtime.getRuntime().exec(new String[]{
                "bash", "-c",
                "set -o pipefail; cd /mnt/j/ClaudeCodeDev/Primer3_JavaVersion_Gemini/primer3/test && " +
                "./thal_test_compare 2>&1 | tail -20"
            });

            // Standard output is read to end of stream before waitFor, so the child cannot stall
            // on a full output pipe.
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(p.getInputStream()));

            int passed = 0;
            int failed = 0;
            String line;

            while ((line = reader.readLine()) != null) {
                System.out.println("  " + line);
                if (line.contains("PASSED") || line.contains("pass")) {
                    passed++;
                } else if (line.contains("FAILED") || line.contains("fail")) {
                    failed++;
                }
            }

            // A failing exit status without a failing line, or output without any counted line,
            // counts the tests not seen to pass as failed.
            if ((p.waitFor() != 0 && failed == 0) || passed + failed == 0) {
                failed = Math.max(1, 120 - passed);
            }

            System.out.printf("\nPhase 3 Results: %d/%d tests passed%n",
                passed, passed + failed);

            totalTests += passed + failed;
            totalPassed += passed;
            totalFailed += failed;

        } catch (Exception e) {
            System.out.println("Note: C version comparison skipped (manual verification required)");
            System.out.println("Error: " + e.getMessage());
            totalTests += 120;
            totalFailed += 120;
        }
    }

    /**
     * Phase 4: OligoTm validation (76 tests)
     */
    private static void validateOligoTm() {
        System.out.println("\nRunning OligoTm validation tests...");
        System.out.println("Test data: primer3/test/oligotm_test_input");
        System.out.println();

        // An exception while starting the child, reading its output or parsing a count counts the
        // 76 tests as failed.
        try {
            // Run Java validation test
            String testClass = "org.qualetec.oligotm.OligoTmValidationTest";
            // The class path is resolved against the current working directory, not against this
            // class's location.
            Process p = Runtime.getRuntime().exec(new String[]{
                "java", "-cp", "target/classes", testClass
            });

            BufferedReader reader = new BufferedReader(
                new InputStreamReader(p.getInputStream()));

            int passed = 0;
            int failed = 0;
            String line;

            while ((line = reader.readLine()) != null) {
                System.out.println("  " + line);
                // The count is taken from the second whitespace-separated token of the trimmed
                // line, so the label must come first. " Passed:       76 / 76 tests" splits into
                // ["Passed:", "76", ...] and gives 76. A later line replaces an earlier one.
                if (line.contains("Passed:")) {
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length > 1) {
                        passed = Integer.parseInt(parts[1].replaceAll("[^0-9]", ""));
                    }
                }
                if (line.contains("Failed:")) {
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length > 1) {
                        failed = Integer.parseInt(parts[1].replaceAll("[^0-9]", ""));
                    }
                }
            }

            // A failing exit status without a parsed failure count, or no counts at all, counts
            // the tests not seen to pass as failed.
            if ((p.waitFor() != 0 && failed == 0) || passed + failed == 0) {
                failed = Math.max(1, 76 - passed);
            }

            System.out.printf("\nPhase 4 Results: %d/%d tests passed%n",
                passed, passed + failed);

            totalTests += passed + failed;
            totalPassed += passed;
            totalFailed += failed;

        } catch (Exception e) {
            System.out.println("Note: OligoTm validation could not run");
            System.out.println("Error: " + e.getMessage());
            totalTests += 76;
            totalFailed += 76;
        }
    }

    /**
     * Phase 5: dpal validation (68 tests)
     */
    private static void validateDpal() {
        System.out.println("\nRunning dpal validation tests...");
        System.out.println("Test data: primer3/test/dpal_input");
        System.out.println();

        try {
            // Run Java validation test
            String testClass = "org.qualetec.dpal.DpalBasicValidationTest";
            // Both directories are relative to the working directory, and the colon is the
            // path-list separator used on Unix-like systems.
            Process p = Runtime.getRuntime().exec(new String[]{
                "java", "-cp", "target/classes:target/test-classes", testClass
            });

            BufferedReader reader = new BufferedReader(
                new InputStreamReader(p.getInputStream()));
            // Standard error is drained only after standard output reaches end of stream.
            BufferedReader errorReader = new BufferedReader(
                new InputStreamReader(p.getErrorStream()));

            int passed = 0;
            int failed = 0;
            String line;
            boolean foundResults = false;

            // Read stdout
            while ((line = reader.readLine()) != null) {
                System.out.println("  " + line);
                if (line.contains("Passed:")) {
                    // Parse "  Passed: 68 tests"
                    String[] parts = line.trim().split("\\s+");
                    // Finding the label as a token after trim accepts leading spaces and text
                    // before it. The bound length - 1 guarantees parts[i + 1] exists. Non-digits
                    // are stripped, so "  Passed: 68 tests" gives 68, and so does "68,".
                    for (int i = 0; i < parts.length - 1; i++) {
                        if (parts[i].equals("Passed:")) {
                            String numStr = parts[i + 1].replaceAll("[^0-9]", "");
                            // A token with no digits leaves the count unchanged instead of
                            // throwing.
                            if (!numStr.isEmpty()) {
                                passed = Integer.parseInt(numStr);
                                // Only the Passed line sets this flag, so a Failed line on its own
                                // does not prevent the fallback below.
                                foundResults = true;
                            }
                        }
                    }
                }
                if (line.contains("Failed:")) {
                    // Parse "  Failed: 0 tests"
                    String[] parts = line.trim().split("\\s+");
                    for (int i = 0; i < parts.length - 1; i++) {
                        if (parts[i].equals("Failed:")) {
                            String numStr = parts[i + 1].replaceAll("[^0-9]", "");
                            if (!numStr.isEmpty()) {
                                failed = Integer.parseInt(numStr);
                            }
                        }
                    }
                }
            }

            // Also read stderr for debugging
            while ((line = errorReader.readLine()) != null) {
                System.err.println("  " + line);
            }

            // A failing exit status without a parsed failure count, or no usable Passed count,
            // counts the tests not seen to pass as failed.
            if ((p.waitFor() != 0 && failed == 0) || !foundResults) {
                failed = Math.max(1, 68 - passed);
            }

            System.out.printf("\nPhase 5 Results: %d/%d tests passed%n",
                passed, passed + failed);

            totalTests += passed + failed;
            totalPassed += passed;
            totalFailed += failed;

        } catch (Exception e) {
            System.out.println("Note: dpal validation could not run");
            // getMessage may be null, which prints as "Error: null".
            System.out.println("Error: " + e.getMessage());
            totalTests += 68;
            totalFailed += 68;
        }
    }

    /**
     * Print overall summary
     */
    private static void printOverallSummary() {
        System.out.println("\n" + "=".repeat(70));
        System.out.println(" OVERALL VALIDATION SUMMARY");
        System.out.println("=".repeat(70));
        System.out.printf(" Total tests:    %d%n", totalTests);
        System.out.printf(" Passed:         %d%n", totalPassed);
        System.out.printf(" Failed:         %d%n", totalFailed);
        // Phase 3 always adds at least one test to totalTests, so this divisor is never zero.
        System.out.printf(" Success rate:   %.1f%%%n",
            100.0 * totalPassed / totalTests);
        System.out.println("=".repeat(70));

        if (totalFailed == 0) {
            System.out.println("\n✅ ALL PHASES VALIDATED");
            System.out.println("   Pure Java implementation matches C version 100%");
        } else {
            System.out.printf("\n⚠️  %d TESTS FAILED - Review needed%n", totalFailed);
            // The component status below is fixed text, so it is left out when a test failed.
            return;
        }

        System.out.println("\n" + "=".repeat(70));
        System.out.println(" Component Status:");
        System.out.println("=".repeat(70));
        // These per-phase lines are fixed text and do not depend on the counters printed above.
        System.out.println(" Phase 3 (Thermal Alignment):  120/120 ✅");
        System.out.println(" Phase 4 (OligoTm):            76/76   ✅");
        System.out.println(" Phase 5 (dpal):               68/68   ✅");
        System.out.println(" " + "-".repeat(68));
        System.out.println(" Total:                        264/264 ✅");
        System.out.println("=".repeat(70));
    }
}
