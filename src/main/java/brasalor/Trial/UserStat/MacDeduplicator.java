/*
 * Removes near-duplicate MAC lists within each date from a text file whose lines hold a date,
 * whitespace, then comma-separated MAC addresses. main passes the records from readRecords to
 * deduplicate and gives the survivors to writeRecords, which writes each kept line back unchanged.
 * Within one date, a record is dropped when isSimilar finds that it shares more than THRESHOLD of
 * the smaller MAC set with any record already kept for that date. Records on different dates are
 * never compared.
 */
package brasalor.Trial.UserStat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * MacDeduplicator 类
 * <p>
 * 对按日期分组的 MAC 记录行进行去重，
 * 同一日期下与已保留记录相似的记录视为重复并被丢弃。
 */
public class MacDeduplicator {
    /**
     * 去重阈值：交集占比超过此值则视为同一设备
     */
    private static final double THRESHOLD = 0.75;

    /**
     * 程序入口：
     * 1. 验证命令行参数
     * 2. 读取输入文件
     * 3. 去重并写出
     *
     * @param args 命令行参数，第一个为输入文件路径，第二个可选输出文件路径
     */
    public static void main(String[] args) {
        // With no arguments two built-in paths are used, so the usage check below can only fail
        // for more than two arguments.
        if (args.length == 0) {
            args = new String[]{"C:\\Users\\user\\Desktop\\品资所工作\\课题工作\\TBtools-10年开发\\图稿\\fix.date.2.macArr.tab.xls",
                    "C:\\Users\\user\\Desktop\\品资所工作\\课题工作\\TBtools-10年开发\\图稿\\fix.date.2.macArr.tab.deDailyDuplicates.xls"
            };
        }
        if (args.length < 1 || args.length > 2) {
            System.err.println("用法: java MacDeduplicator <输入文件路径> [输出文件路径]");
            System.exit(1);
        }
        Path inputPath = Paths.get(args[0]);
        // A missing second argument leaves the output path null, which writeRecords takes as a
        // request to print to standard output.
        Path outputPath = args.length == 2 ? Paths.get(args[1]) : null;
        try {
            // 1. 读取所有记录
            List<Record> records = readRecords(inputPath);
            // 2. 执行去重
            List<Record> deduped = deduplicate(records);
            // 3. 写出去重结果
            writeRecords(deduped, outputPath);
        } catch (IOException e) {
            // I/O failures in any of the three steps are only printed, and main then returns
            // normally.
            e.printStackTrace();
        }
    }

    /**
     * 内部记录类，保存每行的日期、原始字符串及标准化 MAC 集合
     */
    private static class Record {
        String date;          // 日期字段
        /**
         * Kept untrimmed, so the output reproduces the input line exactly.
         */
        String rawLine;       // 原始行内容
        /**
         * Set semantics collapse repeats after normalisation, so "a1,A1,b2" counts as two MACs.
         */
        Set<String> macs;     // 归一化后的 MAC 集合

        Record(String date, String rawLine, Set<String> macs) {
            this.date = date;
            this.rawLine = rawLine;
            this.macs = macs;
        }
    }

    /**
     * 从文件中读取并解析所有记录
     *
     * @param path 输入文件路径
     * @return 解析后的 Record 列表
     * @throws IOException
     */
    private static List<Record> readRecords(Path path) throws IOException {
        List<Record> list = new ArrayList<>();
        try (BufferedReader reader = Files.newBufferedReader(path)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                // 用一个或多个空格分割日期和MAC列表
                String[] parts = line.trim().split("\\s+", 2);
                // Lines with only a date and no MAC text are dropped and never reach the output.
                if (parts.length < 2) continue;
                String date = parts[0];
                String macList = parts[1];
                // 将 MAC 字符串统一转为大写并替换 ":" 为 "-"
                Set<String> macs = Arrays.stream(macList.split(","))
                        .map(String::trim)
                        .filter(s -> !s.isEmpty())
                        .map(MacDeduplicator::normalizeMac)
                        .collect(Collectors.toSet());
                // A MAC field of only commas, such as "d1 ,,", still becomes a record, but with an
                // empty set that isSimilar never matches, so such records are always kept.
                list.add(new Record(date, line, macs));
            }
        }
        return list;
    }

    /**
     * 对记录列表执行去重，按日期分组，组内仅保留与已保留记录均不相似的记录
     *
     * @param records 待去重的所有记录
     * @return 去重后的 Record 列表
     */
    private static List<Record> deduplicate(List<Record> records) {
        // 按日期分组，保持插入顺序
        Map<String, List<Record>> byDate = records.stream()
                .collect(Collectors.groupingBy(r -> r.date, LinkedHashMap::new, Collectors.toList()));
        List<Record> result = new ArrayList<>();
        // Dates are visited in the order they first appear, so same-date lines that were apart in
        // the input come out together.
        for (Map.Entry<String, List<Record>> entry : byDate.entrySet()) {
            String date = entry.getKey();
            List<Record> recs = entry.getValue();
            List<Record> kept = new ArrayList<>();
            // This is a greedy pass whose result depends on order, because each record is compared
            // only with records already kept for this date. For example, with {A,B,C,D},
            // {A,B,C,D,E} and {E,F}, the second shares 4 of the smaller 4 (1.0) and is dropped.
            // The third is checked only against the first, shares nothing with it, and is kept.
            for (Record r : recs) {
                boolean isDuplicate = false;
                // 如果与已保留的任意一条记录相似度超过阈值，则视为重复
                for (Record k : kept) {
                    if (isSimilar(r.macs, k.macs)) {
                        isDuplicate = true;
                        break;
                    }
                }
                if (!isDuplicate) {
                    kept.add(r);
                }
            }
            result.addAll(kept);
        }
        return result;
    }

    /**
     * 将去重后的记录写出到指定目标：
     * - 如果 outputPath 非空，写到文件
     * - 否则打印到控制台
     *
     * @param records    去重后的记录列表
     * @param outputPath 输出文件路径，或 null 表示控制台输出
     * @throws IOException
     */
    private static void writeRecords(List<Record> records, Path outputPath) throws IOException {
        Writer writer;
        if (outputPath != null) {
            writer = Files.newBufferedWriter(outputPath);
        } else {
            // Without an output path, lines go to standard output in the platform default charset.
            writer = new OutputStreamWriter(System.out);
        }
        try (BufferedWriter bw = new BufferedWriter(writer)) {
            for (Record r : records) {
                bw.write(r.rawLine);
                bw.newLine();
            }
        }
    }

    /**
     * 判断两个 MAC 集合的相似度是否超过阈值
     * 相似度定义：交集大小 / 较小集合大小
     *
     * @param a 第一个 MAC 集合
     * @param b 第二个 MAC 集合
     * @return 如果相似度 > THRESHOLD，返回 true，否则 false
     */
    private static boolean isSimilar(Set<String> a, Set<String> b) {
        // 计算交集大小
        int intersection = 0;
        for (String mac : a) {
            if (b.contains(mac)) {
                intersection++;
            }
        }
        // 取较小集合大小，避免除以零
        int smallerSize = Math.min(a.size(), b.size());
        // If either set is empty, the ratio has no divisor, so empty MAC lists never match
        // anything.
        if (smallerSize == 0) {
            return false;
        }
        // Dividing by the smaller size lets a short list contained in a longer one count as
        // similar: {A,B,C} inside a 10-MAC set gives 3/3 = 1.0. Two 4-MAC sets sharing 3 give
        // exactly 0.75, which is not above THRESHOLD.
        double ratio = (double) intersection / smallerSize;
        return ratio > THRESHOLD;
    }

    /**
     * 标准化单个 MAC 地址字符串：
     * - 忽略大小写，全部转为大写
     * - 将 ":" 替换为 "-"
     *
     * @param raw 原始 MAC 字符串
     * @return 格式化后的 MAC 字符串
     */
    private static String normalizeMac(String raw) {
        // Only case and the colon separator are unified, so "aa:bb:cc:dd:ee:ff" equals
        // "AA-BB-CC-DD-EE-FF", while other spellings such as "AABBCCDDEEFF" stay distinct.
        String s = raw.toUpperCase().replace(":", "-");
        return s;
    }
}
