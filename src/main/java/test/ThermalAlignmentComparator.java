/*
 * Compares primer-dimer thermodynamics computed by the Java ThermalAlignmentAPI with those printed
 * by the ntthal executable, for every primer pair found in primer3 output files. main builds the
 * API from a config directory beside the working directory and collects pairs from each
 * *_output.txt file through parsePrimer3Output. For each pair it calls comparePrimerPair, which
 * runs both calculations and stores the values and the Java-minus-C differences in a
 * ThermalComparisonResult. generateReport then counts results per status, averages the differences
 * and prints an overall verdict from the share of non-significant results. The static javaAPI
 * field must be built before any comparison runs.
 */
package test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.qualetec.algorithms.thal.ThermalAlignmentAPI;
import org.qualetec.algorithms.thal.ThermalResults;

/**
 * 热力学对齐计算对比验证工具
 *
 * 对比C版本(ntthal)和Java版本(ThermalAlignmentAPI)的计算结果
 */
public class ThermalAlignmentComparator {

    // Path to ntthal binary (relative to test project)
    private static String getNtthalPath() {
        // Both this and getConfigPath resolve against the parent of the current working directory,
        // so ntthal and its config are found only when the program starts from a directory that
        // sits beside the primer3 tree.
        java.nio.file.Path basePath = java.nio.file.Paths.get("").toAbsolutePath();
        return basePath.getParent().resolve("primer3/src/ntthal").toString();
    }

    // Directory containing the primer3 output files
    private static final String PRIMER3_OUTPUT_DIR = "test_results/qpcr_comparison";

    // Java API instance
    private static ThermalAlignmentAPI javaAPI;

    /**
     * Get the primer3_config directory path (relative to test project)
     */
    private static String getConfigPath() {
        java.nio.file.Path basePath = java.nio.file.Paths.get("").toAbsolutePath();
        return basePath.getParent().resolve("primer3/src/primer3_config").toString();
    }

    /**
     * 引物对信息
     */
    private static class PrimerPair {
        /**
         * Fields stay null or 0 when their key is absent from the file; only the two sequences are
         * checked before a pair is kept.
         */
        String seqId;
        int index;
        String leftSeq;
        double leftTm;
        String rightSeq;
        double rightTm;
        int productSize;

        @Override
        public String toString() {
            return String.format("%s[%d]: L=%s R=%s (%dbp)",
                seqId, index, leftSeq, rightSeq, productSize);
        }
    }

    /**
     * 计算结果对比
     */
    private static class ThermalComparisonResult {
        /**
         * C and Java values use -999999 to mark a failed or unparsable calculation, and every
         * difference is Java minus C.
         */
        PrimerPair pair;
        double cTm, cDG, cDH, cDS;
        double javaTm, javaDG, javaDH, javaDS;

        // 差异(Java - C)
        double tmDiff, dgDiff, dhDiff, dsDiff;

        // 相对差异(%)
        double tmRelDiff, dgRelDiff;

        /**
         * A -999999 marker on either Tm forces the result to count as significant, whatever the
         * computed differences are.
         */
        boolean isSignificant() {
            // 判断差异是否显著（大于阈值）
            return Math.abs(tmDiff) > 1.0 || Math.abs(dgRelDiff) > 5.0
                || javaTm == -999999 || cTm == -999999;
        }

        String getStatus() {
            // Significant results are caught first, then the tiers are checked from tightest to
            // loosest and the first match wins, so each result gets exactly one of the four statuses.
            if (isSignificant()) {
                return "SIGNIFICANT_DIFF";
            } else if (Math.abs(tmDiff) < 0.1 && Math.abs(dgRelDiff) < 1.0) {
                return "EXCELLENT";
            } else if (Math.abs(tmDiff) < 0.5 && Math.abs(dgRelDiff) < 3.0) {
                return "GOOD";
            } else {
                return "ACCEPTABLE";
            }
        }
    }

    /**
     * new char[times] holds only '\0' characters, and each is replaced by str, so repeat("=", 3)
     * gives "===" and times 0 gives an empty string.
     */
    private static String repeat(String str, int times) {
        return new String(new char[times]).replace("\0", str);
    }

    public static void main(String[] args) {
        System.out.println(repeat("=", 80));
        System.out.println("Thermal Alignment Comparison: C (ntthal) vs Java (ThermalAlignment)");
        System.out.println(repeat("=", 80));
        System.out.println();

        try {
            // 初始化 Java API
            System.out.println("Initializing Java ThermalAlignmentAPI...");
            String configPath = getConfigPath();
            System.out.println("  Config path: " + configPath);
            // Assigned to the static field that comparePrimerPair reads, so this must run before
            // the comparison loop.
            javaAPI = ThermalAlignmentAPI.builder()
                    .parameterDirectory(configPath)
                    .build();
            System.out.println("  Java API initialized successfully");
            System.out.println();

            // 显示C版本ntthal路径
            System.out.println("C ntthal path: " + getNtthalPath());
            System.out.println();

            // 读取所有primer3输出文件
            Path outputDir = Paths.get(PRIMER3_OUTPUT_DIR);
            List<PrimerPair> allPairs = new ArrayList<>();

            System.out.println("Reading primer3 output files...");

            // try-with-resources closes the directory stream; Files.list does not specify an
            // order, so the order of pairs can differ between runs.
            try (java.util.stream.Stream<Path> listing = Files.list(outputDir)) {
                listing
                .filter(p -> p.toString().endsWith("_output.txt"))
                .forEach(file -> {
                    // The lambda cannot throw IOException, so each file's read failure is reported
                    // here and the remaining files are still read.
                    try {
                        List<PrimerPair> pairs = parsePrimer3Output(file);
                        allPairs.addAll(pairs);
                        System.out.printf("  %s: %d pairs\n", file.getFileName(), pairs.size());
                    } catch (IOException e) {
                        System.err.println("Error reading " + file + ": " + e.getMessage());
                    }
                });
            }

            System.out.printf("\nTotal primer pairs to test: %d\n\n", allPairs.size());

            List<ThermalComparisonResult> results = new ArrayList<>();

            // 对每个引物对计算热力学参数
            int count = 0;
            for (PrimerPair pair : allPairs) {
                count++;
                System.out.printf("[%d/%d] Testing %s...\n", count, allPairs.size(), pair);

                // A pair whose calculations fail is still recorded, carrying -999999 markers,
                // instead of stopping the loop.
                ThermalComparisonResult result = comparePrimerPair(pair);
                results.add(result);

                // 实时显示结果
                System.out.printf("  C ntthal:   Tm=%7.2f°C  dG=%9.0f cal/mol\n", result.cTm, result.cDG);
                System.out.printf("  Java thal:  Tm=%7.2f°C  dG=%9.0f cal/mol\n", result.javaTm, result.javaDG);
                System.out.printf("  Difference: Tm=%+7.2f°C  dG=%+9.0f cal/mol  Status: %s\n",
                    result.tmDiff, result.dgDiff, result.getStatus());
                System.out.println();
            }

            // 生成报告
            generateReport(results);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析primer3输出文件，提取引物对信息
     */
    private static List<PrimerPair> parsePrimer3Output(Path file) throws IOException {
        List<PrimerPair> pairs = new ArrayList<>();
        String content = Files.readString(file);

        // 从文件名提取序列ID
        String filename = file.getFileName().toString();
        // For example, seq1_output.txt yields the ID seq1.
        String seqId = filename.replace("_output.txt", "");

        // 正则表达式匹配引物信息
        Pattern numPattern = Pattern.compile("PRIMER_PAIR_NUM_RETURNED=(\\d+)");
        Matcher numMatcher = numPattern.matcher(content);

        // Without the returned-pair count the file yields an empty list, even if primer keys are
        // present.
        if (!numMatcher.find()) {
            return pairs;
        }

        int numPairs = Integer.parseInt(numMatcher.group(1));

        for (int i = 0; i < numPairs; i++) {
            PrimerPair pair = new PrimerPair();
            pair.seqId = seqId;
            pair.index = i;

            // 提取左引物序列
            Pattern leftSeqPattern = Pattern.compile(String.format("PRIMER_LEFT_%d_SEQUENCE=(\\w+)", i));
            Matcher leftSeqMatcher = leftSeqPattern.matcher(content);
            if (leftSeqMatcher.find()) {
                pair.leftSeq = leftSeqMatcher.group(1);
            }

            // 提取左引物Tm
            Pattern leftTmPattern = Pattern.compile(String.format("PRIMER_LEFT_%d_TM=([\\d.]+)", i));
            Matcher leftTmMatcher = leftTmPattern.matcher(content);
            if (leftTmMatcher.find()) {
                pair.leftTm = Double.parseDouble(leftTmMatcher.group(1));
            }

            // 提取右引物序列
            Pattern rightSeqPattern = Pattern.compile(String.format("PRIMER_RIGHT_%d_SEQUENCE=(\\w+)", i));
            Matcher rightSeqMatcher = rightSeqPattern.matcher(content);
            if (rightSeqMatcher.find()) {
                pair.rightSeq = rightSeqMatcher.group(1);
            }

            // 提取右引物Tm
            Pattern rightTmPattern = Pattern.compile(String.format("PRIMER_RIGHT_%d_TM=([\\d.]+)", i));
            Matcher rightTmMatcher = rightTmPattern.matcher(content);
            if (rightTmMatcher.find()) {
                pair.rightTm = Double.parseDouble(rightTmMatcher.group(1));
            }

            // 提取产物大小
            Pattern productPattern = Pattern.compile(String.format("PRIMER_PAIR_%d_PRODUCT_SIZE=(\\d+)", i));
            Matcher productMatcher = productPattern.matcher(content);
            if (productMatcher.find()) {
                pair.productSize = Integer.parseInt(productMatcher.group(1));
            }

            // Pairs missing either sequence are dropped, so the list can be shorter than
            // PRIMER_PAIR_NUM_RETURNED.
            if (pair.leftSeq != null && pair.rightSeq != null) {
                pairs.add(pair);
            }
        }

        return pairs;
    }

    /**
     * 比较单个引物对的热力学计算结果
     */
    private static ThermalComparisonResult comparePrimerPair(PrimerPair pair) {
        ThermalComparisonResult result = new ThermalComparisonResult();
        result.pair = pair;

        // 使用Java API计算
        try {
            // Any exception on the Java side is caught here, so the C calculation still runs for
            // this pair.
            ThermalResults javaResult = javaAPI.calculateDimer(pair.leftSeq, pair.rightSeq);
            result.javaTm = javaResult.temp;
            result.javaDG = javaResult.dg;
            result.javaDH = javaResult.dh;
            result.javaDS = javaResult.ds;
        } catch (Exception e) {
            System.err.println("Java calculation failed: " + e.getMessage());
            result.javaTm = -999999;
            result.javaDG = -999999;
            result.javaDH = -999999;
            result.javaDS = -999999;
        }

        // 使用ntthal二进制计算
        try {
            // Runtime.exec(String) splits this on whitespace, passing ntthal -a ANY, then -s1 and
            // -s2 each followed by one sequence.
            String cmd = String.format("%s -a ANY -s1 %s -s2 %s",
                getNtthalPath(), pair.leftSeq, pair.rightSeq);

            Process process = Runtime.getRuntime().exec(cmd);
            String output;
            // All three process streams are closed by this block; standard output is read to its
            // end before waitFor, and the exit code is never examined.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                 java.io.InputStream err = process.getErrorStream();
                 java.io.OutputStream in = process.getOutputStream()) {
                // Each line is appended with a trailing newline, starting from an empty string, so
                // a run with no output leaves an empty string and the pattern below finds no
                // match.
                output = reader.lines().reduce("", (a, b) -> a + b + "\n");

                process.waitFor();
            }

            // 解析ntthal输出: dS = -55.36 dH = -6228.90 dG = -3321.14 t = 67.78
            Pattern pattern = Pattern.compile("dS\\s+=\\s+([\\d.-]+)\\s+dH\\s+=\\s+([\\d.-]+)\\s+dG\\s+=\\s+([\\d.-]+)\\s+t\\s+=\\s+([\\d.-]+)");
            Matcher matcher = pattern.matcher(output);

            if (matcher.find()) {
                result.cDS = Double.parseDouble(matcher.group(1));
                result.cDH = Double.parseDouble(matcher.group(2));
                result.cDG = Double.parseDouble(matcher.group(3));
                result.cTm = Double.parseDouble(matcher.group(4));
            } else {
                // Output lacking the expected line is treated like a failed run.
                result.cTm = -999999;
                result.cDG = -999999;
                result.cDH = -999999;
                result.cDS = -999999;
            }
        } catch (Exception e) {
            System.err.println("C calculation failed: " + e.getMessage());
            result.cTm = -999999;
            result.cDG = -999999;
            result.cDH = -999999;
            result.cDS = -999999;
        }

        // 计算差异
        result.tmDiff = result.javaTm - result.cTm;
        result.dgDiff = result.javaDG - result.cDG;
        result.dhDiff = result.javaDH - result.cDH;
        result.dsDiff = result.javaDS - result.cDS;

        // 计算相对百分比误差
        if (Math.abs(result.cTm) > 0.1) {
            result.tmRelDiff = 100.0 * result.tmDiff / Math.abs(result.cTm);
        }
        if (Math.abs(result.cDG) > 10) {
            result.dgRelDiff = 100.0 * result.dgDiff / Math.abs(result.cDG);
        }

        return result;
    }

    /**
     * 生成综合报告
     */
    private static void generateReport(List<ThermalComparisonResult> results) {
        System.out.println(repeat("=", 80));
        System.out.println("COMPREHENSIVE COMPARISON REPORT");
        System.out.println(repeat("=", 80));
        System.out.println();

        // 统计
        int total = results.size();
        // Each count is a separate pass that calls getStatus again; since getStatus returns one of
        // these four strings, the counts sum to total.
        int excellent = (int) results.stream().filter(r -> r.getStatus().equals("EXCELLENT")).count();
        int good = (int) results.stream().filter(r -> r.getStatus().equals("GOOD")).count();
        int acceptable = (int) results.stream().filter(r -> r.getStatus().equals("ACCEPTABLE")).count();
        int significant = (int) results.stream().filter(r -> r.getStatus().equals("SIGNIFICANT_DIFF")).count();

        System.out.printf("Total comparisons: %d\n", total);
        // With an empty result list total is 0, so these double divisions print NaN instead of
        // throwing.
        System.out.printf("  EXCELLENT (Tm<0.1°C, dG<1%%):  %3d (%5.1f%%)\n",
            excellent, 100.0 * excellent / total);
        System.out.printf("  GOOD (Tm<0.5°C, dG<3%%):        %3d (%5.1f%%)\n",
            good, 100.0 * good / total);
        System.out.printf("  ACCEPTABLE (Tm<1°C, dG<5%%):    %3d (%5.1f%%)\n",
            acceptable, 100.0 * acceptable / total);
        System.out.printf("  SIGNIFICANT_DIFF:               %3d (%5.1f%%)\n",
            significant, 100.0 * significant / total);
        System.out.println();

        // 平均差异
        double avgTmDiff = results.stream().mapToDouble(r -> Math.abs(r.tmDiff)).average().orElse(0);
        // The filter mirrors the |cDG| > 10 guard in comparePrimerPair, so results whose relative
        // dG was never computed do not pull the average toward 0.
        double avgDgRelDiff = results.stream()
            .filter(r -> Math.abs(r.cDG) > 10)
            .mapToDouble(r -> Math.abs(r.dgRelDiff))
            .average().orElse(0);

        System.out.printf("Average absolute Tm difference: %.3f°C\n", avgTmDiff);
        System.out.printf("Average relative dG difference: %.2f%%\n", avgDgRelDiff);
        System.out.println();

        // 显著差异列表
        if (significant > 0) {
            System.out.println("SIGNIFICANT DIFFERENCES:");
            System.out.println(repeat("-", 80));
            results.stream()
                .filter(ThermalComparisonResult::isSignificant)
                .forEach(r -> {
                    System.out.printf("%s\n", r.pair);
                    System.out.printf("  C:    Tm=%7.2f°C  dG=%9.0f cal/mol\n", r.cTm, r.cDG);
                    System.out.printf("  Java: Tm=%7.2f°C  dG=%9.0f cal/mol\n", r.javaTm, r.javaDG);
                    System.out.printf("  Diff: Tm=%+7.2f°C  dG=%+9.0f cal/mol (%.1f%%)\n",
                        r.tmDiff, r.dgDiff, r.dgRelDiff);
                    System.out.println();
                });
        }

        System.out.println(repeat("=", 80));
        System.out.println("OVERALL ASSESSMENT");
        System.out.println(repeat("=", 80));

        // Share of results not flagged significant: 97 of 100 gives 97.0, which falls in the GOOD
        // band below. An empty list gives NaN, which fails every comparison and reaches the last
        // branch.
        double matchRate = 100.0 * (excellent + good + acceptable) / total;
        System.out.printf("Match rate (within acceptable limits): %.1f%%\n", matchRate);

        if (matchRate >= 99.0) {
            System.out.println("Status: ✅ EXCELLENT - Java implementation matches C version");
        } else if (matchRate >= 95.0) {
            System.out.println("Status: ✅ GOOD - Java implementation very close to C version");
        } else if (matchRate >= 90.0) {
            System.out.println("Status: ⚠️  ACCEPTABLE - Java implementation mostly matches C version");
        } else {
            System.out.println("Status: ❌ NEEDS IMPROVEMENT - Significant differences found");
        }

        System.out.println("\nComparison complete!");
    }
}
