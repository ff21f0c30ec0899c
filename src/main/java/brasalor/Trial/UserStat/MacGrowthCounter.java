/*
 * Counts, for each date, how many lines bring a MAC set not similar to any set kept earlier in the
 * file. main walks the records from readRecords in file order and asks isDuplicateGlobal to
 * compare each against every previously kept record, whatever its date. Survivors are appended to
 * globalKept and tallied per date in dailyNew. The per-date table always goes to standard output,
 * and the kept lines are also written to the second path when one is given.
 */
package brasalor.Trial.UserStat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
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
 * 全局去重后按日期统计“唯一首次出现”的 MAC 数量。
 * 逻辑：
 * 1. 模仿 MacDeduplicator 的读取、归一化和相似度判定流程；
 * 2. 在全局层面去重：与任何之前已保留记录相似度 > THRESHOLD 即视为重复；
 * 3. 对每条通过全局去重的记录，按其 date 字段累加 +1；
 * 4. 最终按日期首次出现的顺序输出唯一新设备数量。
 */
public class MacGrowthCounter {
    /**
     * 相似度阈值：交集占比大于该值则视为同一设备
     */
    private static final double THRESHOLD = 0.75;

    public static void main(String[] args) {
        if (args.length == 0) {
            args = new String[]{"C:\\Users\\user\\Desktop\\品资所工作\\课题工作\\TBtools-10年开发\\图稿\\fix.date.2.macArr.tab.xls",
                    "C:\\Users\\user\\Desktop\\品资所工作\\课题工作\\TBtools-10年开发\\图稿\\fix.date.2.macArr.tab.deGlobalDuplicates.xls"
            };
        }
        if (args.length < 1 || args.length > 2) {
            System.err.println("用法: java MacGrowthCounter <输入文件> [<唯一设备输出文件>]");
            System.exit(1);
        }
        Path inputFile = Paths.get(args[0]);
        Path uniqueOut = args.length == 2 ? Paths.get(args[1]) : null;
        try {
            // 读取所有记录
            List<Record> records = readRecords(inputFile);
            // Insertion order follows the first date that gains a new device, and a date whose
            // lines all duplicate earlier records gets no row.
            Map<String, Integer> dailyNew = new LinkedHashMap<>();
            List<Record> globalKept = new ArrayList<>();

            for (Record r : records) {
                // Because globalKept spans all dates, a device is credited only to the earliest
                // date a similar set was kept. For example, {A,B,C,D} kept on d1 makes {A,B,C,D,E}
                // on d2 a duplicate (4/4 = 1.0 > 0.75), so d2 gets no count for it.
                if (!isDuplicateGlobal(r.macs, globalKept)) {
                    // 无全局重复，计为新设备
                    globalKept.add(r);
                    dailyNew.merge(r.date, 1, Integer::sum);
                }
            }
            // 输出每日新设备数
            System.out.println("Date\tNewDevices");
            for (Map.Entry<String, Integer> e : dailyNew.entrySet()) {
                System.out.printf("%s\t%d%n", e.getKey(), e.getValue());
            }
            // 可选：写出唯一设备记录
            if (uniqueOut != null) {
                try (BufferedWriter bw = Files.newBufferedWriter(uniqueOut)) {
                    for (Record r : globalKept) {
                        bw.write(r.rawLine);
                        bw.newLine();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static class Record {
        String date;
        String rawLine;
        Set<String> macs;

        Record(String date, String rawLine, Set<String> macs) {
            this.date = date;
            this.rawLine = rawLine;
            this.macs = macs;
        }
    }

    private static List<Record> readRecords(Path path) throws IOException {
        List<Record> list = new ArrayList<>();
        try (BufferedReader br = Files.newBufferedReader(path)) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                String[] parts = line.trim().split("\\s+", 2);
                if (parts.length < 2) continue;
                String date = parts[0];
                Set<String> macs = Arrays.stream(parts[1].split(","))
                        .map(String::trim)
                        .filter(s -> !s.isEmpty())
                        .map(MacGrowthCounter::normalizeMac)
                        .collect(Collectors.toSet());
                list.add(new Record(date, line, macs));
            }
        }
        return list;
    }

    /**
     * This is a linear scan over every kept record that stops at the first similar one, so a run
     * costs up to records × kept comparisons.
     */
    private static boolean isDuplicateGlobal(Set<String> curr, List<Record> globalKept) {
        for (Record prev : globalKept) {
            if (isSimilar(curr, prev.macs)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSimilar(Set<String> a, Set<String> b) {
        int intersect = 0;
        for (String m : a) if (b.contains(m)) intersect++;
        int minSize = Math.min(a.size(), b.size());
        // Empty sets give minSize 0 and are never similar, so a line whose MAC field yields no
        // MACs always counts as a new device.
        return (minSize > 0) && ((double) intersect / minSize > THRESHOLD);
    }

    private static String normalizeMac(String raw) {
        return raw.trim().toUpperCase().replace(":", "-");
    }
}
