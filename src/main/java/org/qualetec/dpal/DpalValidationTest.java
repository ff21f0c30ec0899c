/*
 * Replays alignment cases from an input file against expected scores in a second file, pairing
 * line n of one with line n of the other. runValidationTests reads each pair and parses the score.
 * runSingleTest turns the case's options, sequences and mode into DpalArgs, aligns, and compares
 * the rescaled score within EPSILON. Pass and fail counts and the worst error live in static
 * fields that main summarises; the process exits with status 1 on any failure or unreadable file.
 */
package org.qualetec.dpal;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Dpal Validation Test - Compare with C version
 */
public class DpalValidationTest {

    private static final String INPUT_FILE = "/mnt/j/ClaudeCodeDev/Primer3_JavaVersion_Gemini/primer3/test/dpal_input";
    private static final String OUTPUT_FILE = "/mnt/j/ClaudeCodeDev/Primer3_JavaVersion_Gemini/primer3/test/dpal_score_output";

    /**
     * Tolerance on the rescaled score: an expected 12.00 passes for any actual value from 11.99 to
     * 12.01, since only an error strictly above 0.01 fails.
     */
    private static final double EPSILON = 0.01;

    private static int passCount = 0;
    private static int failCount = 0;
    /**
     * The largest absolute score difference over every case that gave a valid result, whether it
     * passed or failed.
     */
    private static double maxError = 0.0;

    public static void main(String[] args) {
        System.out.println("=".repeat(50));
        System.out.println(" Dpal Validation Test - C Version Comparison");
        System.out.println("=".repeat(50) + "\n");

        try {
            runValidationTests();
        } catch (IOException e) {
            System.err.println("Error reading test files: " + e.getMessage());
            System.exit(1);
        }

        // Summary
        System.out.println("\n" + "=".repeat(50));
        System.out.println(" RESULTS");
        System.out.println("=".repeat(50));
        System.out.printf(" Passed:     %d tests%n", passCount);
        System.out.printf(" Failed:     %d tests%n", failCount);
        System.out.printf(" Total:      %d tests%n", passCount + failCount);
        // With zero cases run, this is a floating-point 0/0 and prints NaN rather than throwing.
        System.out.printf(" Match rate: %.1f%%%n", 100.0 * passCount / (passCount + failCount));
        System.out.printf(" Max error:  %.2f%n", maxError);
        System.out.println("=".repeat(50) + "\n");

        if (failCount > 0) {
            System.exit(1);
        }
    }

    private static void runValidationTests() throws IOException {
        try (BufferedReader inputReader = new BufferedReader(new FileReader(INPUT_FILE));
                BufferedReader outputReader = new BufferedReader(new FileReader(OUTPUT_FILE))) {
            String inputLine;
            int testNumber = 0;

            while ((inputLine = inputReader.readLine()) != null) {
                testNumber++;
                // One output line is consumed per input line, so the two files must stay in step;
                // surplus output lines after the last input are never read.
                String outputLine = outputReader.readLine();

                // A missing expected score counts as a failure, but the loop continues and reports
                // each remaining input line the same way.
                if (outputLine == null) {
                    System.err.printf("Test %d: Missing output line%n", testNumber);
                    failCount++;
                    continue;
                }

                // Parse expected score
                try {
                    double expectedScore = Double.parseDouble(outputLine.trim());
                    runSingleTest(testNumber, inputLine, expectedScore);
                } catch (NumberFormatException e) {
                    System.err.printf("Test %d: Invalid score format%n", testNumber);
                    failCount++;
                }
            }
        }
    }

    private static void runSingleTest(int testNum, String inputLine, double expectedScore) {
        // Parse input: [-m N] [-g A] [-l A] seq1 seq2 mode
        String[] parts = inputLine.trim().split("\\s+");

        int seqStartIdx = 0;
        int gap = -100;  // Default
        int gapl = -100;
        int maxgap = 3;

        // Parse optional parameters - loop to handle all parameters
        while (seqStartIdx < parts.length && parts[seqStartIdx].startsWith("-")) {
            // Tokens are consumed as options while they start with a dash. An unrecognised flag
            // advances by one token, so any value after it becomes seq1. A known flag at the end
            // with no value is also skipped on its own.
            String param = parts[seqStartIdx];

            if (param.equals("-m") && seqStartIdx + 1 < parts.length) {
                maxgap = Integer.parseInt(parts[seqStartIdx + 1]);
                seqStartIdx += 2;
            } else if (param.equals("-g") && seqStartIdx + 1 < parts.length) {
                // The option value is scaled by -100 and truncated toward zero, so 1.5 gives -150
                // and 0.333 gives -33; the -l branch converts the same way.
                gap = (int)(Double.parseDouble(parts[seqStartIdx + 1]) * -100);
                seqStartIdx += 2;
            } else if (param.equals("-l") && seqStartIdx + 1 < parts.length) {
                gapl = (int)(Double.parseDouble(parts[seqStartIdx + 1]) * -100);
                seqStartIdx += 2;
            } else {
                // Unknown parameter, skip it
                seqStartIdx++;
            }
        }

        // Three tokens must remain after the options: seq1, seq2 and the mode. With seqStartIdx at
        // 4, at least 7 tokens are needed. Only the mode token's first character is used, and any
        // tokens after it are ignored.
        if (seqStartIdx + 2 >= parts.length) {
            System.err.printf("Test %d: Invalid format after parsing parameters%n", testNum);
            failCount++;
            return;
        }

        String seq1 = parts[seqStartIdx];
        String seq2 = parts[seqStartIdx + 1];
        char mode = parts[seqStartIdx + 2].charAt(0);

        // Check mode
        DpalArgs args;
        // gapl is used only by the 'g' mode; 'e' and 'G' both build global-end arguments. An
        // unknown mode counts as a failure without printing anything.
        switch (mode) {
            case 'g':
                args = DpalArgs.createGlobal(gap, gapl);
                break;
            case 'l':
                args = DpalArgs.createLocal(gap);
                break;
            case 'e':
                args = DpalArgs.createGlobalEnd(gap);
                break;
            case 'L':
                args = DpalArgs.createLocalEnd(gap);
                break;
            case 'G':
                args = DpalArgs.createGlobalEnd(gap);
                break;
            default:
                failCount++;
                return;
        }

        // Every mode's arguments get maxgap and NTDPAL_MATRIX after construction, before align
        // reads them.
        args.setMaxGap(maxgap);
        args.setScoringMatrix(DpalScoringMatrix.NTDPAL_MATRIX);

        // Execute alignment
        DpalResults result = Dpal.align(seq1, seq2, args);

        if (!result.isValid()) {
            System.out.printf("✗ Test %d: ERROR - %s%n", testNum, result.getMsg());
            failCount++;
            return;
        }

        // Divides the raw score by 100 to match the file's scale; a raw 1600 becomes 16.0.
        double actualScore = result.getScore() / 100.0;  // Convert back to float
        double error = Math.abs(actualScore - expectedScore);

        if (error > EPSILON) {
            System.out.printf("✗ Test %d: FAILED%n", testNum);
            System.out.printf("  Seq1: %s%n", seq1);
            System.out.printf("  Seq2: %s%n", seq2);
            System.out.printf("  Mode: %c%n", mode);
            System.out.printf("  Expected: %.2f%n", expectedScore);
            System.out.printf("  Actual:   %.2f%n", actualScore);
            System.out.printf("  Error:    %.2f%n", error);
            failCount++;
        } else {
            passCount++;
            // Passing cases are silent except on every tenth pass, which prints a progress line
            // with the running total.
            if (passCount % 10 == 0) {
                System.out.printf("✓ Test %d passed (%d tests run)%n", testNum, passCount + failCount);
            }
        }

        if (error > maxError) {
            maxError = error;
        }
    }
}
