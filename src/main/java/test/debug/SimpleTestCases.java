/*
 * Runs six fixed sequence pairs through both the Java thermal alignment library and the native
 * ntthal program, printing Tm, ΔG, ΔH and ΔS side by side. main builds the Java API, then for each
 * TestCase calls runComparison, which runs Java first, then starts ntthal and parses its text
 * output into one ComparisonResult. Results are tallied, with only perfect matches counting as
 * passes, and the first case that was not a perfect match is reported at the end as the starting
 * point for debugging.
 */
package test.debug;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.qualetec.algorithms.thal.ThermalAlignmentAPI;
import org.qualetec.algorithms.thal.ThermalResults;

public class SimpleTestCases {

    private static String getNtthalPath() {
        // Both paths resolve against the parent of the working directory, so the test must be
        // started from a directory that sits beside a primer3 directory.
        return Paths.get("").toAbsolutePath().getParent()
            .resolve("primer3/src/ntthal").toString();
    }

    private static String getConfigPath() {
        return Paths.get("").toAbsolutePath().getParent()
            .resolve("primer3/src/primer3_config").toString();
    }

    // Test cases
    private static class TestCase {
        String name;
        String seq1;
        String seq2;
        String description;
        String expectedBehavior;

        TestCase(String name, String seq1, String seq2, String description, String expectedBehavior) {
            this.name = name;
            this.seq1 = seq1;
            this.seq2 = seq2;
            this.description = description;
            this.expectedBehavior = expectedBehavior;
        }
    }

    /**
     * Pairs one TestCase with four C values and four Java values; unset fields stay 0.0, so for an
     * error result the diff methods use whichever side was filled.
     */
    private static class ComparisonResult {
        TestCase test;

        // C results
        double cTm;
        double cDG;
        double cDH;
        double cDS;

        // Java results
        double javaTm;
        double javaDG;
        double javaDH;
        double javaDS;

        // Comparison
        boolean success;
        String message;

        double tmDiff() { return javaTm - cTm; }
        double dgDiff() { return javaDG - cDG; }

        /**
         * Perfect means Tm within 0.01 degrees and ΔG within 1 cal/mol; for example diffs of 0.005
         * and 0.4 pass, while 0.02 and 0.4 do not.
         */
        boolean isPerfectMatch() {
            return Math.abs(tmDiff()) < 0.01 && Math.abs(dgDiff()) < 1.0;
        }

        String getStatus() {
            if (isPerfectMatch()) return "✅ PERFECT MATCH";
            // Close is the band below 1 degree and 100 cal/mol; it is only printed, and main still
            // counts such a case as failed.
            if (Math.abs(tmDiff()) < 1.0 && Math.abs(dgDiff()) < 100) return "⚠️  CLOSE";
            return "❌ FAILED";
        }
    }

    public static void main(String[] args) {
        // repeat("=", 79) plus the leading "=" gives an 80-character rule.
        System.out.println("=" + repeat("=", 79));
        System.out.println("SIMPLE PROGRESSIVE TEST CASES");
        System.out.println("C (ntthal) vs Java (ThermalAlignment)");
        System.out.println("=" + repeat("=", 79));
        System.out.println();

        // Initialize Java API
        ThermalAlignmentAPI javaAPI;
        try {
            String configPath = getConfigPath();
            System.out.println("Initializing Java API...");
            System.out.println("  Config path: " + configPath);
            // If building the API from the config directory throws, main prints the error and
            // returns before any test runs.
            javaAPI = ThermalAlignmentAPI.builder()
                                         .parameterDirectory(configPath)
                                         .build();
            System.out.println("  ✅ Java API initialized");
            System.out.println();
        } catch (Exception e) {
            System.err.println("❌ Failed to initialize Java API: " + e.getMessage());
            e.printStackTrace();
            return;
        }

        // Define test cases - progressively more complex
        TestCase[] tests = {
            new TestCase("Test 1: Perfect AT Complement",
                        "AAAAAAAA",
                        "TTTTTTTT",
                        "8 A-T base pairs - simplest possible perfect duplex",
                        "Strong negative Tm (very stable duplex), large negative ΔG"),

            new TestCase("Test 2: Perfect GC Complement",
                        "GGGGGGGG",
                        "CCCCCCCC",
                        "8 G-C base pairs - stronger than A-T due to 3 hydrogen bonds",
                        "More negative Tm than Test 1 (even more stable)"),

            new TestCase("Test 3: Mixed Perfect Complement",
                        "ATCGATCG",
                        "CGATCGAT",
                        "Mixed A-T and G-C pairs in alternating pattern",
                        "Moderate negative Tm (stable but less than pure GC)"),

            new TestCase("Test 4: The Working Case",
                        "ACGCTCGCCTCTCTCTATCT",
                        "CCGCCCTCTTATTCGTCCTC",
                        "Aco012234.1[3] - the ONLY case that passed in full test",
                        "Tm = -58.72°C, ΔG = -1618 cal/mol (EXACT match required)"),

            new TestCase("Test 5: Single Mismatch",
                        "AAAAAAAA",
                        "TTTTATTT",
                        "7 A-T pairs + 1 A-A mismatch in middle",
                        "Slightly less stable than Test 1"),

            new TestCase("Test 6: Non-Complementary",
                        "AAAAAAAA",
                        "AAAAAAAA",
                        "All A's - no Watson-Crick base pairing possible",
                        "No stable structure, high positive Tm or minimal structure")
        };

        // passed counts only perfect matches, while failed counts close, failed and error results
        // alike, so each test adds exactly one to one of the two.
        int passed = 0;
        int failed = 0;
        ComparisonResult firstFailure = null;

        for (TestCase testCase : tests) {
            System.out.println(testCase.name);
            System.out.println("-" + repeat("-", 79));
            System.out.println("Seq1: " + testCase.seq1);
            System.out.println("Seq2: " + testCase.seq2);
            System.out.println("Description: " + testCase.description);
            System.out.println("Expected: " + testCase.expectedBehavior);
            System.out.println();

            ComparisonResult result = runComparison(testCase, javaAPI);

            // success only means both runs produced numbers; whether they agree is decided by
            // isPerfectMatch below.
            if (result.success) {
                System.out.printf("C ntthal:   Tm=%9.2f°C  ΔG=%10.0f cal/mol  ΔH=%10.0f  ΔS=%8.2f%n",
                                result.cTm, result.cDG, result.cDH, result.cDS);
                System.out.printf("Java thal:  Tm=%9.2f°C  ΔG=%10.0f cal/mol  ΔH=%10.0f  ΔS=%8.2f%n",
                                result.javaTm, result.javaDG, result.javaDH, result.javaDS);
                System.out.printf("Difference: Tm=%+9.2f°C  ΔG=%+10.0f cal/mol  ΔH=%+10.0f  ΔS=%+8.2f%n",
                                result.tmDiff(), result.dgDiff(),
                                result.javaDH - result.cDH, result.javaDS - result.cDS);
                System.out.println();
                System.out.println("Result: " + result.getStatus());

                if (result.isPerfectMatch()) {
                    passed++;
                } else {
                    failed++;
                    // Only the first non-perfect or error case, in array order, is kept for the
                    // summary.
                    if (firstFailure == null) {
                        firstFailure = result;
                    }
                }
            } else {
                System.out.println("❌ ERROR: " + result.message);
                failed++;
                if (firstFailure == null) {
                    firstFailure = result;
                }
            }

            System.out.println();
            System.out.println();
        }

        // Summary
        System.out.println("=" + repeat("=", 79));
        System.out.println("SUMMARY");
        System.out.println("=" + repeat("=", 79));
        System.out.printf("Total tests: %d%n", tests.length);
        System.out.printf("✅ Passed (perfect match): %d%n", passed);
        System.out.printf("❌ Failed: %d%n", failed);
        System.out.println();

        if (firstFailure != null) {
            System.out.println("🎯 FIRST FAILURE:");
            System.out.println("  " + firstFailure.test.name);
            System.out.println("  Seq1: " + firstFailure.test.seq1);
            System.out.println("  Seq2: " + firstFailure.test.seq2);
            System.out.printf("  Tm difference: %+.2f°C%n", firstFailure.tmDiff());
            System.out.printf("  ΔG difference: %+.0f cal/mol%n", firstFailure.dgDiff());
            System.out.println();
            System.out.println("👉 Use this case for detailed debugging with instrumented code!");
        }

        if (passed == tests.length) {
            System.out.println("🎉 ALL TESTS PASSED! Java implementation matches C version perfectly.");
        } else {
            System.out.println("⚠️  " + failed + " test(s) failed. Proceed to detailed debugging.");
        }
    }

    /**
     * Runs Java first and returns at once if it throws, so ntthal is started only for cases the
     * Java side could compute; success ends true only when ntthal's output is parsed.
     */
    private static ComparisonResult runComparison(TestCase testCase, ThermalAlignmentAPI javaAPI) {
        ComparisonResult result = new ComparisonResult();
        result.test = testCase;

        // Run Java
        try {
            ThermalResults javaResult = ThermalAlignmentAPI.calculateDimer(testCase.seq1, testCase.seq2);
            result.javaTm = javaResult.temp;
            result.javaDG = javaResult.dg;
            result.javaDH = javaResult.dh;
            result.javaDS = javaResult.ds;
        } catch (Exception e) {
            result.success = false;
            result.message = "Java calculation failed: " + e.getMessage();
            return result;
        }

        // Run C
        try {
            // The command is a single string that exec splits on whitespace, passing -a ANY and
            // the two sequences as -s1 and -s2.
            String cmd = String.format("%s -a ANY -s1 %s -s2 %s", getNtthalPath(), testCase.seq1, testCase.seq2);
            Process process = Runtime.getRuntime().exec(cmd);
            String output;
            // stderr and stdin are opened only so that try-with-resources closes them; the exit
            // code is never consulted, so the parsed text alone decides success.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                 InputStream err = process.getErrorStream();
                 OutputStream in = process.getOutputStream()) {
                // Each line is appended with a trailing "\n", rebuilding the output as one string
                // for the regex.
                output = reader.lines().reduce("", (a, b) -> a + b + "\n");
                process.waitFor();
            }

            // Parse output
            Pattern pattern = Pattern.compile("dS\\s+=\\s+([\\d.-]+)\\s+dH\\s+=\\s+([\\d.-]+)\\s+dG\\s+=\\s+([\\d.-]+)\\s+t\\s+=\\s+([\\d.-]+)");
            // The pattern takes the first "dS = x dH = y dG = z t = w" group with any whitespace
            // between tokens; numbers may hold only digits, dots and minus signs, so exponent
            // notation would not match.
            Matcher matcher = pattern.matcher(output);

            // Groups come in output order dS, dH, dG, t and are stored as cDS, cDH, cDG and cTm.
            if (matcher.find()) {
                result.cDS = Double.parseDouble(matcher.group(1));
                result.cDH = Double.parseDouble(matcher.group(2));
                result.cDG = Double.parseDouble(matcher.group(3));
                result.cTm = Double.parseDouble(matcher.group(4));
                result.success = true;
            } else {
                // With no match, the full raw output goes into the message so the report shows
                // what ntthal printed.
                result.success = false;
                result.message = "Failed to parse C output: " + output;
            }

        } catch (Exception e) {
            // Any exception while starting or reading the process is reported as a C failure; the
            // Java values already stored stay in the result.
            result.success = false;
            result.message = "C calculation failed: " + e.getMessage();
        }

        return result;
    }

    /**
     * Builds a string of count NUL chars and replaces each with str, so repeat("-", 3) gives
     * "---"; a negative count throws NegativeArraySizeException.
     */
    private static String repeat(String str, int count) {
        return new String(new char[count]).replace("\0", str);
    }
}
