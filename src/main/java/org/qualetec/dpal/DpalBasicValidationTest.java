/*
 * Replays a fixed set of alignment cases and checks each score against an expected value.
 * runValidationTests reads one case line and one expected-score line at a time, in step, and hands
 * each pair to runSingleTest. runSingleTest builds DpalArgs from the case's mode letter, calls
 * Dpal.align, and records a pass or a fail in static counters shared with main. main prints the
 * totals and exits with status 1 when any case fails or a file cannot be read.
 */
package org.qualetec.dpal;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Basic validation test for Dpal implementation.
 * 构建通过后验证前68个测试用例
 */
public class DpalBasicValidationTest {

    private static final String INPUT_FILE = "/mnt/j/ClaudeCodeDev/Primer3_JavaVersion_Gemini/primer3/test/dpal_input";
    private static final String OUTPUT_FILE = "/mnt/j/ClaudeCodeDev/Primer3_JavaVersion_Gemini/primer3/test/dpal_score_output";
    /**
     * Tolerance on the scaled score: a raw score of 1450 becomes 14.50, which passes against an
     * expected 14.495 but fails against 14.48.
     */
    private static final double EPSILON = 0.01;
    /**
     * Also the denominator of the printed totals, so the rate stays out of 68 even when the files
     * hold fewer lines.
     */
    private static final int BASIC_TEST_COUNT = 68;

    /**
     * Static, so they are only meaningful for a single run of main.
     */
    private static int passCount = 0;
    private static int failCount = 0;
    private static double maxError = 0.0;

    public static void main(String[] args) {
        System.out.println("=".repeat(50));
        System.out.println(" Dpal Basic Validation (First 68 Tests)");
        System.out.println("=".repeat(50) + "\n");

        try {
            runValidationTests();
        } catch (IOException e) {
            System.err.println("Error reading test files: " + e.getMessage());
            System.exit(1);
        }

        // 输出结果
        System.out.println("\n" + "=".repeat(50));
        System.out.println(" RESULTS");
        System.out.println("=".repeat(50));
        System.out.printf(" Passed:     %d / %d tests%n", passCount, BASIC_TEST_COUNT);
        System.out.printf(" Failed:     %d / %d tests%n", failCount, BASIC_TEST_COUNT);
        System.out.printf(" Match rate: %.1f%%%n", 100.0 * passCount / BASIC_TEST_COUNT);
        System.out.printf(" Max error:  %.2f%n", maxError);
        System.out.println("=".repeat(50) + "\n");

        // Success requires exactly 68 passes; a short input file leaves passCount below this and
        // takes the failure exit.
        if (passCount == BASIC_TEST_COUNT) {
            System.out.println("✅ All basic tests passed! Phase 5 validation complete.");
        } else {
            System.out.printf("⚠️  %d tests failed. Review implementation.%n", failCount);
            System.exit(1);
        }
    }

    private static void runValidationTests() throws IOException {
        // Line k of the expected-score file belongs to line k of the input file, so both readers
        // advance together.
        try (BufferedReader inputReader = new BufferedReader(new FileReader(INPUT_FILE));
                BufferedReader outputReader = new BufferedReader(new FileReader(OUTPUT_FILE))) {
            String inputLine;
            int testNumber = 0;

            // 只读取前68个测试用例
            while ((inputLine = inputReader.readLine()) != null && testNumber < BASIC_TEST_COUNT) {
                testNumber++;
                String outputLine = outputReader.readLine();

                // A missing expected score counts as a failure, and the input line is not aligned.
                if (outputLine == null) {
                    System.err.printf("Test %d: Missing output line%n", testNumber);
                    failCount++;
                    continue;
                }

                // 解析输入
                String[] parts = inputLine.trim().split("\\s+");
                // Each line is split on whitespace into sequence one, sequence two and a mode
                // token; further tokens are ignored.
                if (parts.length < 3) {
                    System.err.printf("Test %d: Invalid input format%n", testNumber);
                    failCount++;
                    continue;
                }

                String seq1 = parts[0];
                String seq2 = parts[1];
                // Only the first character of the mode token selects the alignment type.
                char mode = parts[2].charAt(0);

                // 解析期望分数
                try {
                    double expectedScore = Double.parseDouble(outputLine.trim());

                    // 运行单个测试
                    runSingleTest(testNumber, seq1, seq2, mode, expectedScore);

                } catch (NumberFormatException e) {
                    System.err.printf("Test %d: Invalid score format%n", testNumber);
                    failCount++;
                }
            }
        }
    }

    private static void runSingleTest(int testNum, String seq1, String seq2,
                                    char mode, double expectedScore) {
        // 固定的比对参数
        int gap = -100;    // gap opening penalty
        // Only the 'g' mode uses this value; the single-penalty factories copy gap into the
        // extension penalty as well.
        int gapl = -100;   // gap extension penalty
        int maxgap = 3;    // max gap size

        // 根据mode创建参数
        DpalArgs args;
        switch (mode) {
            case 'l':
                args = DpalArgs.createLocal(gap);
                break;
            case 'L':
                args = DpalArgs.createLocalEnd(gap);
                break;
            case 'g':
                args = DpalArgs.createGlobal(gap, gapl);
                break;
            case 'G':
            // 'e' is treated the same as 'G'.
            case 'e':
                args = DpalArgs.createGlobalEnd(gap);
                break;
            default:
                System.err.printf("Test %d: Unknown mode '%c'%n", testNum, mode);
                failCount++;
                return;
        }

        // Must follow the factory call, because every factory sets an unlimited gap length (-1)
        // that this replaces.
        args.setMaxGap(maxgap);
        args.setScoringMatrix(DpalScoringMatrix.NTDPAL_MATRIX);

        // 执行比对
        DpalResults result = Dpal.align(seq1, seq2, args);

        // An error result is a failure and is printed without any score comparison.
        if (!result.isValid()) {
            System.out.printf("✗ Test %d: ERROR - %s%n", testNum, result.getMsg());
            System.out.printf("  Seq1: %s%n", seq1);
            System.out.printf("  Seq2: %s%n", seq2);
            System.out.printf("  Mode: %c%n", mode);
            failCount++;
            return;
        }

        // 比较结果
        double actualScore = result.getScore() / 100.0;
        // Dividing by 100.0 brings the integer matrix score onto the decimal scale of the expected
        // file.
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
            // Progress is printed on every tenth pass, with the percentage based on the case
            // number rather than on the pass count.
            if (passCount % 10 == 0) {
                System.out.printf("✓ Test %d passed (%.1f%% complete)%n",
                    testNum, 100.0 * testNum / BASIC_TEST_COUNT);
            }
        }

        // The maximum is taken over failing cases as well as passing ones, but not over cases that
        // ended early.
        if (error > maxError) {
            maxError = error;
        }
    }
}
