/*
 * Parses FASTA text into entries of an ID and a cleaned sequence. It also offers static helpers to
 * write entries back as FASTA, reverse-complement a sequence, check its alphabet and compute GC
 * content. parse splits the text into trimmed lines, starts a new entry at each '>' header using
 * extractId, and joins the lines that follow; cleanSequence then reduces them to A, C, G, T and N
 * in either case. parseFile reads a file line by line and hands the joined text to parse.
 */
package org.qualetec.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * FASTA格式解析器
 */
public class FastaParser {
    
    /**
     * FASTA条目
     */
    public static class FastaEntry {
        private final String id;
        private final String sequence;
        
        public FastaEntry(String id, String sequence) {
            this.id = id;
            this.sequence = sequence;
        }
        
        public String getId() {
            return id;
        }
        
        public String getSequence() {
            return sequence;
        }
        
        @Override
        public String toString() {
            // Gives a short label such as '>gene1 (120 bp)'.
            return ">" + id + " (" + sequence.length() + " bp)";
        }
    }
    
    /**
     * 从文本解析FASTA格式
     * @param fastaText FASTA格式文本
     * @return FASTA条目列表
     */
    public static List<FastaEntry> parse(String fastaText) {
        List<FastaEntry> entries = new ArrayList<>();
        // Null or whitespace-only input returns an empty list rather than null.
        if (fastaText == null || fastaText.trim().isEmpty()) {
            return entries;
        }
        
        // Splits on LF or CRLF; trimming each line below also removes any stray CR.
        String[] lines = fastaText.split("\\r?\\n");
        String currentId = null;
        StringBuilder currentSeq = new StringBuilder();
        
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty()) continue;
            
            // Lines seen before the first header add to currentSeq but are dropped here, because
            // currentId is still null and the builder is then replaced.
            if (line.startsWith(">")) {
                // 保存前一个条目
                if (currentId != null && currentSeq.length() > 0) {
                    // The check uses the raw length before cleaning, so a header followed only by
                    // characters such as 'XYZ' yields an entry with an empty sequence, while a
                    // header with no sequence lines yields none. Duplicate IDs are kept as
                    // separate entries.
                    entries.add(new FastaEntry(currentId, cleanSequence(currentSeq.toString())));
                }
                // 开始新条目
                String header = line.substring(1).trim();
                // For example, '>  gene1 some description' gives the ID 'gene1', and a bare '>'
                // gives 'unknown'.
                currentId = extractId(header);
                currentSeq = new StringBuilder();
            } else {
                // 序列行
                currentSeq.append(line);
            }
        }
        
        // 保存最后一个条目
        if (currentId != null && currentSeq.length() > 0) {
            // The last entry has no following header to flush it, so the same rule is applied once
            // more after the loop.
            entries.add(new FastaEntry(currentId, cleanSequence(currentSeq.toString())));
        }
        
        return entries;
    }
    
    /**
     * 从文件解析FASTA格式
     * @param file FASTA文件
     * @return FASTA条目列表
     * @throws IOException 文件读取错误
     */
    public static List<FastaEntry> parseFile(File file) throws IOException {
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Re-joining the lines with LF normalises line endings before parse splits them
                // again.
                content.append(line).append("\n");
            }
        }
        return parse(content.toString());
    }
    
    /**
     * 提取序列ID
     * 支持格式: "id description" 或 "id"
     */
    private static String extractId(String header) {
        if (header == null || header.isEmpty()) {
            return "unknown";
        }
        // 取第一个空格前的部分作为ID
        String[] parts = header.split("\\s+", 2);
        return parts[0];
    }
    
    /**
     * 清理序列（移除空白字符和非ATGCN字符）
     */
    private static String cleanSequence(String sequence) {
        // Case is preserved, and all other letters, gaps and digits are dropped: 'ACgt-RN1'
        // becomes 'ACgtN'.
        return sequence.replaceAll("\\s+", "").replaceAll("[^ATGCNatgcn]", "");
    }
    
    /**
     * 验证序列是否有效（只包含ATGCN）
     */
    public static boolean isValidSequence(String sequence) {
        if (sequence == null || sequence.isEmpty()) {
            return false;
        }
        // Upper-casing first makes lowercase bases valid as well, and the anchored + pattern
        // rejects any other character.
        return sequence.toUpperCase().matches("^[ATGCN]+$");
    }
    
    /**
     * 将条目列表转换为FASTA格式字符串
     * @param entries FASTA条目列表
     * @param lineWidth 每行字符数（0表示不换行）
     * @return FASTA格式字符串
     */
    public static String format(List<FastaEntry> entries, int lineWidth) {
        StringBuilder sb = new StringBuilder();
        for (FastaEntry entry : entries) {
            sb.append(">").append(entry.getId()).append("\n");
            String seq = entry.getSequence();
            // A lineWidth of 0 or less writes each sequence on a single line. A width of 60 on a
            // 130-base sequence gives lines of 60, 60 and 10, and an empty sequence writes only
            // its header.
            if (lineWidth > 0) {
                for (int i = 0; i < seq.length(); i += lineWidth) {
                    int end = Math.min(i + lineWidth, seq.length());
                    sb.append(seq, i, end).append("\n");
                }
            } else {
                sb.append(seq).append("\n");
            }
        }
        return sb.toString();
    }
    
    /**
     * 反向互补序列
     * @param sequence 输入序列
     * @return 反向互补序列
     */
    public static String reverseComplement(String sequence) {
        StringBuilder rc = new StringBuilder();
        String upper = sequence.toUpperCase();
        // Walks from the end and complements each base, so the output is upper case. Characters
        // other than A, C, G, T and N are copied unchanged to the mirrored position: 'acgX' gives
        // 'XCGT'.
        for (int i = upper.length() - 1; i >= 0; i--) {
            char c = upper.charAt(i);
            switch (c) {
                case 'A': rc.append('T'); break;
                case 'T': rc.append('A'); break;
                case 'G': rc.append('C'); break;
                case 'C': rc.append('G'); break;
                case 'N': rc.append('N'); break;
                default: rc.append(c); break;
            }
        }
        return rc.toString();
    }
    
    /**
     * 计算GC含量
     * @param sequence 输入序列
     * @return GC含量百分比（0-100）
     */
    public static double calculateGcContent(String sequence) {
        if (sequence == null || sequence.isEmpty()) {
            return 0.0;
        }
        String upper = sequence.toUpperCase();
        int gcCount = 0;
        // Only A, C, G and T count toward the denominator, so N and other characters are ignored:
        // 'GCNA' gives 2 of 3, about 66.67.
        int totalCount = 0;
        for (char c : upper.toCharArray()) {
            if (c == 'G' || c == 'C') {
                gcCount++;
                totalCount++;
            } else if (c == 'A' || c == 'T') {
                totalCount++;
            }
        }
        // Input made only of N or other non-ACGT characters arrives here with totalCount 0 and
        // returns 0.0 rather than dividing by zero.
        if (totalCount == 0) return 0.0;
        return 100.0 * gcCount / totalCount;
    }
}
