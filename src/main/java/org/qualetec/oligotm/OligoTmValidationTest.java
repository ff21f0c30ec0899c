/*
 * Reads a tab-separated table of sequences, model codes, salt conditions and expected melting
 * temperatures, recomputes each row with OligoTm.oligotm, and counts how many agree within an
 * absolute tolerance. main calls runValidationTests, which parses each row and hands it to
 * runSingleTest. Both methods update the static pass and fail counters and the largest-error
 * record, and main prints them at the end. The process exits with status 1 on a read error or on
 * any failure.
 */
package org.qualetec.oligotm;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Comprehensive validation test for OligoTm Java implementation
 * Compares Java output against C reference values from oligotm.txt
 *
 * This test expects 75 test cases and checks that the Java implementation
 * matches each reference value within EPSILON.
 */
public class OligoTmValidationTest {

    /**
     * Absolute tolerance in degrees Celsius; a computed Tm must lie within 0.00001 of the table
     * value to pass.
     */
    private static final double EPSILON = 1e-5;
    private static final String TEST_FILE = "/mnt/j/ClaudeCodeDev/Primer3_JavaVersion_Gemini/primer3/test/oligotm.txt";

    private static int passCount = 0;
    private static int failCount = 0;
    /**
     * Holds the largest absolute difference seen so far and a label naming the row that produced
     * it; both start at zero and empty.
     */
    private static double maxError = 0.0;
    private static String maxErrorCase = "";

    public static void main(String[] args) {
        System.out.println("========================================");
        System.out.println(" OligoTm Validation Test");
        System.out.println(" Comparing against C reference values");
        System.out.println("========================================\n");

        try {
            runValidationTests();
        } catch (IOException e) {
            System.err.println("Error reading test file: " + e.getMessage());
            System.exit(1);
        }

        System.out.println("\n========================================");
        System.out.println(" RESULTS");
        System.out.println("========================================");
        System.out.printf(" Passed:       %d / %d tests%n", passCount, passCount + failCount);
        System.out.printf(" Failed:       %d / %d tests%n", failCount, passCount + failCount);
        // If no row was counted, this divides 0.0 by 0 and prints NaN.
        System.out.printf(" Match rate:   %.1f%%%n", 100.0 * passCount / (passCount + failCount));
        System.out.printf(" Max error:    %.6f°C (%s)%n", maxError, maxErrorCase);
        System.out.printf(" Tolerance:    %.6f°C%n", EPSILON);
        System.out.println("========================================\n");

        if (failCount > 0) {
            System.exit(1); // Fail the test if any validations fail
        }
    }

    private static void runValidationTests() throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(TEST_FILE));
        String line;
        int lineNumber = 0;

        // Skip header line
        line = reader.readLine();
        // lineNumber counts physical lines, including the header and blank lines, so the "Test"
        // numbers printed later use lineNumber - 1.
        lineNumber++;

        // Process each test case
        while ((line = reader.readLine()) != null) {
            lineNumber++;
            // Blank lines are skipped without counting as a pass or a failure.
            if (line.trim().isEmpty()) continue;

            String[] parts = line.split("\t");
            // Short rows are logged but not counted as failures, so they lower the total instead
            // of the match rate.
            if (parts.length < 7) {
                System.err.printf("Line %d: Invalid format (expected 7 fields, got %d)%n",
                                  lineNumber, parts.length);
                continue;
            }

            try {
                String sequence = parts[0];
                // The columns are read in a fixed order: sequence, model code, salt correction
                // code, salt, divalent and dNTP concentrations, then the expected Tm; any extra
                // columns are ignored.
                int tm_model = Integer.parseInt(parts[1]);
                int salt_correction = Integer.parseInt(parts[2]);
                double salt_conc = Double.parseDouble(parts[3]);
                double divalent_conc = Double.parseDouble(parts[4]);
                double dntp_conc = Double.parseDouble(parts[5]);
                double expected_tm = Double.parseDouble(parts[6]);

                runSingleTest(lineNumber, sequence, tm_model, salt_correction,
                              salt_conc, divalent_conc, dntp_conc, expected_tm);

            } catch (NumberFormatException e) {
                // A malformed number counts as a failure, unlike a short row.
                System.err.printf("Line %d: Parse error - %s%n", lineNumber, e.getMessage());
                failCount++;
            }
        }

        reader.close();
    }

    private static void runSingleTest(int lineNumber, String sequence,
                                       int tm_model, int salt_correction,
                                       double salt_conc, double divalent_conc,
                                       double dntp_conc, double expected_tm) {
        // Convert TM model enum
        TmMethod method;
        // Codes 0 to 2 map to the three models; any other code fails the row before any
        // calculation.
        switch (tm_model) {
            case 0: method = TmMethod.BRESLAUER_AUTO; break;
            case 1: method = TmMethod.SANTALUCIA_AUTO; break;
            case 2: method = TmMethod.SANTALUCIA_2004; break;
            default:
                System.err.printf("Line %d: Unknown TM model %d%n", lineNumber, tm_model);
                failCount++;
                return;
        }

        // Convert salt correction enum
        SaltCorrectionType saltCorr;
        switch (salt_correction) {
            case 0: saltCorr = SaltCorrectionType.SCHILDKRAUT; break;
            case 1: saltCorr = SaltCorrectionType.SANTALUCIA; break;
            case 2: saltCorr = SaltCorrectionType.OWCZARZY; break;
            default:
                System.err.printf("Line %d: Unknown salt correction %d%n",
                                  lineNumber, salt_correction);
                failCount++;
                return;
        }

        // Run Java implementation
        TmResult result = OligoTm.oligotm(
            sequence,
            50.0,
            salt_conc,
            divalent_conc,
            dntp_conc,
            0.0,
            0.6,
            0.0,
            method,
            saltCorr,
            0.0
        );

        // An invalid result is counted as a failure and returns early, so it never affects the
        // maximum-error record.
        if (!result.isValid()) {
            System.out.printf("✗ Test %d: FAILED - returned ERROR%n", lineNumber - 1);
            System.out.printf("  Seq: %s%n", sequence);
            failCount++;
            return;
        }

        double actual_tm = result.tm;
        double error = Math.abs(actual_tm - expected_tm);

        // Strictly greater than, so an error exactly equal to EPSILON still passes.
        if (error > EPSILON) {
            System.out.printf("✗ Test %d: FAILED%n", lineNumber - 1);
            System.out.printf("  Seq:      %s%n", sequence);
            System.out.printf("  Method:   %s%n", method);
            System.out.printf("  Salt:     %s%n", saltCorr);
            System.out.printf("  Expected: %.6f°C%n", expected_tm);
            System.out.printf("  Actual:   %.6f°C%n", actual_tm);
            System.out.printf("  Error:    %.6f°C (tolerance: %.6f)%n", error, EPSILON);
            failCount++;
        } else {
            passCount++;
            if (passCount % 10 == 0) {
                // The percentage divides by a fixed 75, the row count the table is expected to
                // hold, so it can go past 100 if the table has more rows.
                System.out.printf("✓ Test %d passed (%.2f%% complete)%n",
                                  lineNumber - 1, 100.0 * (passCount + failCount) / 75);
            }
        }

        // Track maximum error
        if (error > maxError) {
            // Rows that failed the tolerance also update the record, so the reported maximum
            // includes failures.
            maxError = error;
            maxErrorCase = String.format("Test %d (%s)", lineNumber - 1, sequence);
        }
    }
}
