/*
 * Counts newly seen devices per date with a global near-duplicate filter. MACs are extracted with
 * MAC_PATTERN, stored as 48-bit long values, and candidates are found through an inverted index.
 * main feeds each record from readRecords to isDuplicate, which looks only at kept records sharing
 * at least one MAC. A non-duplicate is appended to globalKept, indexed under each of its MACs, and
 * counted in dailyNew.
 */
package brasalor.Trial.UserStat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 全局去重后按日期统计“唯一首次出现”的 MAC 数量（优化版）。
 * <p>
 * 优化要点：<br>
 * 1. 使用正则提取所有 MAC，兼容 ":" 和 "-" 分隔符及行内冗余文本；<br>
 * 2. 将 MAC 字符串解析为 long，统一大小写和连字符；<br>
 * 3. 构建 MAC 倒排索引，只与共享 MAC 的已保留记录比较；<br>
 * 4. 保持原有阈值逻辑与维度，统计每日“唯一首次”设备数。
 */
public class MacGrowthCounterOptimized {

    /**
     * 相似度阈值：当两条记录交集达到 ceil(THRESHOLD*min(|A|,|B|)) 时视为同一设备
     */
    private static final double THRESHOLD = 0.75;

    /**
     * 提取行中所有 MAC 地址的正则模式，支持 ":" 或 "-" 分隔
     */
    private static final Pattern MAC_PATTERN =
            Pattern.compile("([0-9A-Fa-f]{2}(?:[:-])){5}[0-9A-Fa-f]{2}");

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
        args = new String[]{"C:\\Users\\user\\Desktop\\品资所工作\\课题工作\\TBtools-10年开发\\图稿\\fix.date.2.macArr.tab.xls",
                "C:\\Users\\user\\Desktop\\品资所工作\\课题工作\\TBtools-10年开发\\图稿\\fix.date.2.macArr.tab.deGlobalDuplicates.1.xls"
        };
        }
        if (args.length < 1 || args.length > 2) {
            System.err.println("用法: java MacGrowthCounterOptimized <输入文件> [<唯一设备输出文件>]");
            System.exit(1);
        }
        Path inputFile = Paths.get(args[0]);
        Path uniqueOut = (args.length == 2 ? Paths.get(args[1]) : null);

        List<Record> records = readRecords(inputFile);
        List<Record> globalKept = new ArrayList<>();
        Map<Long, List<Record>> invertedIndex = new HashMap<>();
        Map<String, Integer> dailyNew = new LinkedHashMap<>();

        for (Record rec : records) {
            if (!isDuplicate(rec, invertedIndex)) {
                // 无重复，加入全局留存
                globalKept.add(rec);
                // 更新倒排索引：mac -> [rec]
                for (long mac : rec.macs) {
                    // Only kept records enter the index, so candidates are always earlier
                    // survivors, and each kept record appears once in the list of each of its
                    // MACs.
                    invertedIndex.computeIfAbsent(mac, k -> new ArrayList<>()).add(rec);
                }
                // 统计新增设备
                dailyNew.merge(rec.date, 1, Integer::sum);
            }
        }

        // 输出结果
        System.out.println("Date\tNewDevices");
        dailyNew.forEach((date, cnt) -> System.out.printf("%s\t%d%n", date, cnt));

        if (uniqueOut != null) {
            try (BufferedWriter bw = Files.newBufferedWriter(uniqueOut)) {
                for (Record r : globalKept) {
                    bw.write(r.rawLine);
                    bw.newLine();
                }
            }
        }
    }

    /**
     * 表示解析后的一条记录
     */
    private static class Record {
        final String date;
        final String rawLine;
        final Set<Long> macs;

        Record(String date, String rawLine, Set<Long> macs) {
            this.date = date;
            this.rawLine = rawLine;
            this.macs = macs;
        }
    }

    /**
     * 读取并预处理文件：提取日期和所有 MAC 地址，解析为长整型
     */
    private static List<Record> readRecords(Path path) throws IOException {
        List<Record> list = new ArrayList<>();
        try (BufferedReader br = Files.newBufferedReader(path)) {
            String line;
            while ((line = br.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty()) continue;

                // 按第一个空白分割日期部分和剩余 MAC 列表
                String[] parts = trimmed.split("\\s+", 2);
                if (parts.length < 2) continue;
                String date = parts[0];

                // 用正则提取所有 MAC 地址
                String rest = parts[1];
                // find() scans all text after the date, so extra words, and even mixed ':' and '-'
                // inside one address, are accepted, while anything not shaped as six hex pairs is
                // ignored.
                Matcher m = MAC_PATTERN.matcher(rest);
                Set<Long> macSet = new HashSet<>();
                while (m.find()) {
                    macSet.add(parseMacToLong(m.group()));
                }
                // Lines with no recognisable MAC are skipped entirely, so they never count as new
                // devices or reach the unique output.
                if (macSet.isEmpty()) continue;

                // The stored line is trimmed, so output lines lose surrounding whitespace.
                list.add(new Record(date, trimmed, macSet));
            }
        }
        return list;
    }

    /**
     * 判断当前记录是否与已保留记录相似，若至少有一个 MAC 共享则统计候选
     */
    private static boolean isDuplicate(Record curr,
                                       Map<Long, List<Record>> invertedIndex) {
        // 统计每个候选在 inverted index 中的共享数
        Map<Record, Integer> counter = new HashMap<>();
        int currSize = curr.macs.size();

        for (long mac : curr.macs) {
            List<Record> cands = invertedIndex.get(mac);
            if (cands == null) continue;

            // Record keeps identity equals and hashCode, so each counter entry tracks one kept
            // record, and its value is the number of MACs shared so far.
            for (Record prev : cands) {
                // 统计交集大小
                int cnt = counter.merge(prev, 1, Integer::sum);
                // 使用最小集合大小计算阈值交集数
                int thresholdCount = (int) Math.ceil(
                        THRESHOLD * Math.min(currSize, prev.macs.size()));
                // The threshold is recomputed per candidate from the smaller set. With 4 current
                // MACs and a 6-MAC candidate, ceil(0.75×4) = 3, so the third shared MAC returns
                // true at once. A 2-MAC set needs ceil(1.5) = 2 shared MACs.
                if (cnt >= thresholdCount) {
                    return true;  // 达到重复阈值
                }
            }
        }
        // Sets are never empty, so every threshold is at least 1 and a record sharing no MAC can
        // never be a duplicate.
        return false;
    }

    /**
     * 解析单个 MAC 地址字符串为长整型：
     * 去掉分隔符并解析 6 组 16 进制
     */
    private static long parseMacToLong(String raw) {
        // Long.parseLong with radix 16 accepts both letter cases, so no separate case folding is
        // needed.
        String hex = raw.replace(":", "").replace("-", "");
        // 12 位十六进制最大为 2^48-1，不会超出 long 范围
        return Long.parseLong(hex, 16);
    }
}
