/*
 * Classifies each column of a finished multiple alignment as an insertion, deletion or mixed gap
 * column relative to a designated reference sequence, and converts between alignment columns and
 * ungapped reference coordinates. analyzeGaps is the single column scan that the range query, the
 * per-type position lists and the statistics are all built from, and it is rerun from scratch on
 * each of those calls. The held alignment result is the only shared state, and the class only
 * reads from it. The gap character throughout is '-'.
 */
package alvaria;

import cysavik.SequenceAligner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 处理比对中的 gap (indels)
 * 功能：检测 gap、分析插入/缺失、计算 gap 统计
 */
public class GapHandler {
    
    /**
     * Source of the aligned sequences, the reference id and the alignment length; set once by the
     * constructor and never replaced.
     */
    private SequenceAligner.AlignmentResult alignmentResult;
    
    /**
     * There is no null check, so a null result only fails when a method first reads from it.
     */
    public GapHandler(SequenceAligner.AlignmentResult alignmentResult) {
        this.alignmentResult = alignmentResult;
    }
    
    /**
     * Gap 信息数据类
     */
    public static class GapInfo {
        /**
         * 0-based column index in the aligned strings, not a position in any ungapped sequence;
         * alignmentToReferencePosition converts it.
         */
        private int alignmentPosition;  // 在比对空间中的位置
        private GapType gapType;        // Gap 类型
        /**
         * For INSERTION columns this holds the sequences that carry a base, and for DELETION and
         * MIXED columns the sequences that carry '-'; as filled by analyzePositionForGaps the
         * reference id is never in it.
         */
        private Set<String> affectedSequences;  // 受影响的序列ID
        
        public GapInfo(int alignmentPosition, GapType gapType) {
            this.alignmentPosition = alignmentPosition;
            this.gapType = gapType;
            this.affectedSequences = new HashSet<>();
        }
        
        public int getAlignmentPosition() { return alignmentPosition; }
        public GapType getGapType() { return gapType; }
        /**
         * Returns the live set, so a caller that adds to it changes this GapInfo.
         */
        public Set<String> getAffectedSequences() { return affectedSequences; }
        
        /**
         * Adding an id that is already present has no effect, because the backing collection is a
         * set.
         */
        public void addAffectedSequence(String sequenceId) {
            affectedSequences.add(sequenceId);
        }
        
        @Override
        public String toString() {
            return String.format("Gap at position %d (%s) affecting %d sequences", 
                alignmentPosition, gapType, affectedSequences.size());
        }
        
        /**
         * Gap 类型枚举
         */
        public enum GapType {
            INSERTION,  // 插入（参考序列在该位置为 gap）
            DELETION,   // 缺失（参考序列有碱基，少数序列为 gap）
            MIXED       // 参考序列有碱基，但 gap 序列不少于非 gap 序列
        }
    }
    
    /**
     * Gap 统计数据类
     */
    public static class GapStatistics {
        /**
         * These are counts of gap columns, not of gap characters; as filled by
         * calculateGapStatistics, totalGaps equals insertions + deletions + mixed.
         */
        private int totalGaps;
        private int insertions;
        private int deletions;
        private int mixed;  // 混合类型 gap 的位置数
        
        public GapStatistics(int totalGaps, int insertions, int deletions, int mixed) {
            this.totalGaps = totalGaps;
            this.insertions = insertions;
            this.deletions = deletions;
            this.mixed = mixed;
        }
        
        public int getTotalGaps() { return totalGaps; }
        public int getInsertions() { return insertions; }
        public int getDeletions() { return deletions; }
        public int getMixed() { return mixed; }
        
        @Override
        public String toString() {
            return String.format("Gap Statistics: Total=%d, Insertions=%d, Deletions=%d, Mixed=%d", 
                totalGaps, insertions, deletions, mixed);
        }
    }
    
    /**
     * 检测指定范围内的 gap 位置
     */
    public List<Integer> detectGapsInRange(int startPosition, int endPosition) {
        // The whole alignment is scanned before filtering, so the cost does not shrink with the
        // range; both bounds are inclusive, so the range 0 to 50 can return up to 51 columns.
        List<GapInfo> allGaps = analyzeGaps();
        List<Integer> gapPositions = new ArrayList<>();
        
        for (GapInfo gap : allGaps) {
            int pos = gap.getAlignmentPosition();
            if (pos >= startPosition && pos <= endPosition) {
                gapPositions.add(pos);
            }
        }
        
        Collections.sort(gapPositions);
        return gapPositions;
    }
    
    /**
     * 分析全部比对中的 gap 信息
     */
    public List<GapInfo> analyzeGaps() {
        // The reference id must be a key of this map, and every aligned string must be at least
        // alignmentLength long, or charAt fails in analyzePositionForGaps.
        Map<String, String> alignedSeqs = alignmentResult.getAlignedSequences();
        String referenceId = alignmentResult.getReferenceId();
        int alignmentLength = alignmentResult.getAlignmentLength();
        
        List<GapInfo> gaps = new ArrayList<>();
        
        // Columns are visited in ascending order, so the result is ordered by alignment position;
        // columns with no '-' in any sequence are left out.
        for (int pos = 0; pos < alignmentLength; pos++) {
            GapInfo gapInfo = analyzePositionForGaps(pos, alignedSeqs, referenceId);
            if (gapInfo != null) {
                gaps.add(gapInfo);
            }
        }
        
        return gaps;
    }
    
    /**
     * 分析单个比对位置的 gap 信息
     */
    private GapInfo analyzePositionForGaps(int position, Map<String, String> alignedSeqs, String referenceId) {
        // The reference is also an entry of alignedSeqs, so its own character is counted in one of
        // the two sets below along with the samples.
        char refBase = alignedSeqs.get(referenceId).charAt(position);
        
        Set<String> sequencesWithGaps = new HashSet<>();
        Set<String> sequencesWithoutGaps = new HashSet<>();
        
        // 统计各序列在该位置的状态
        for (Map.Entry<String, String> entry : alignedSeqs.entrySet()) {
            String seqId = entry.getKey();
            String seq = entry.getValue();
            char base = seq.charAt(position);
            
            if (base == '-') {
                sequencesWithGaps.add(seqId);
            } else {
                sequencesWithoutGaps.add(seqId);
            }
        }
        
        // 如果没有 gap，不是 indel 位置
        if (sequencesWithGaps.isEmpty()) {
            return null;
        }
        
        // 判断 gap 类型
        GapInfo.GapType gapType;
        // A column that is '-' in every sequence also lands here and yields an INSERTION whose
        // affected set is empty.
        if (refBase == '-') {
            // 参考序列有 gap，查询序列有碱基 = 插入
            gapType = GapInfo.GapType.INSERTION;
            GapInfo gapInfo = new GapInfo(position, gapType);
            for (String seqId : sequencesWithoutGaps) {
                gapInfo.addAffectedSequence(seqId);
            }
            return gapInfo;
        } else {
            // 参考序列有碱基，查询序列有 gap = 缺失
            if (sequencesWithoutGaps.size() > sequencesWithGaps.size()) {
                // The reference's own base counts on the non-gap side. For a reference plus three
                // samples where one sample has '-', it is 3 non-gap against 1 gap, so DELETION;
                // with two samples gapped it is 2 against 2, and the tie becomes MIXED.
                gapType = GapInfo.GapType.DELETION;
            } else {
                // 混合情况
                gapType = GapInfo.GapType.MIXED;
            }
            GapInfo gapInfo = new GapInfo(position, gapType);
            for (String seqId : sequencesWithGaps) {
                gapInfo.addAffectedSequence(seqId);
            }
            return gapInfo;
        }
    }
    
    /**
     * 获取插入位置列表
     */
    public List<Integer> getInsertionPositions() {
        return getGapPositionsByType(GapInfo.GapType.INSERTION);
    }
    
    /**
     * 获取缺失位置列表
     */
    public List<Integer> getDeletionPositions() {
        return getGapPositionsByType(GapInfo.GapType.DELETION);
    }
    
    /**
     * 按类型获取 gap 位置
     */
    private List<Integer> getGapPositionsByType(GapInfo.GapType type) {
        // Filters a fresh full scan by exact type, so MIXED columns appear in neither the
        // insertion list nor the deletion list.
        List<GapInfo> allGaps = analyzeGaps();
        List<Integer> positions = new ArrayList<>();
        
        for (GapInfo gap : allGaps) {
            if (gap.getGapType() == type) {
                positions.add(gap.getAlignmentPosition());
            }
        }
        
        Collections.sort(positions);
        return positions;
    }
    
    /**
     * 获取指定样本的 gap 数量
     */
    public int countGapsInSample(String sampleId) {
        // An unknown sample id returns 0, the same as a sample with no gaps. Every '-' is counted,
        // including runs at either end of the aligned string.
        String alignedSeq = alignmentResult.getAlignedSequence(sampleId);
        if (alignedSeq == null) {
            return 0;
        }
        
        int gapCount = 0;
        for (int i = 0; i < alignedSeq.length(); i++) {
            if (alignedSeq.charAt(i) == '-') {
                gapCount++;
            }
        }
        
        return gapCount;
    }
    
    /**
     * 计算 gap 统计信息
     */
    public GapStatistics calculateGapStatistics() {
        // Each GapInfo has exactly one of the three types, so every column counted in totalGaps is
        // also counted in exactly one of the per-type totals.
        List<GapInfo> allGaps = analyzeGaps();
        
        int totalGaps = allGaps.size();
        int insertions = 0;
        int deletions = 0;
        int mixed = 0;
        
        for (GapInfo gap : allGaps) {
            switch (gap.getGapType()) {
                case INSERTION:
                    insertions++;
                    break;
                case DELETION:
                    deletions++;
                    break;
                case MIXED:
                    mixed++;
                    break;
            }
        }
        
        return new GapStatistics(totalGaps, insertions, deletions, mixed);
    }
    
    /**
     * 将比对空间位置转换为参考序列位置（跳过 gap）
     */
    public int alignmentToReferencePosition(int alignmentPosition) {
        // Returns the 0-based index of this column among the reference's non-gap characters. It
        // returns -1 when the reference has '-' there, when the column is negative, or when it
        // lies past the end. For the reference "AC-GT", column 3 gives 2 because A and C precede
        // G, and column 2 gives -1.
        String referenceSeq = alignmentResult.getAlignedSequence(alignmentResult.getReferenceId());
        
        if (alignmentPosition >= referenceSeq.length()) {
            return -1;  // 超出范围
        }
        
        int refPos = 0;
        for (int i = 0; i <= alignmentPosition; i++) {
            if (referenceSeq.charAt(i) != '-') {
                if (i == alignmentPosition) {
                    return refPos;
                }
                refPos++;
            }
        }
        
        return -1;
    }
    
    /**
     * 将参考序列位置转换为比对空间位置
     */
    public int referenceToAlignmentPosition(int referencePosition) {
        // This is the inverse of alignmentToReferencePosition: it walks the reference counting
        // bases until it reaches the requested index. For "AC-GT", reference position 2 returns
        // column 3; a negative index, or one at or past the number of bases, returns -1.
        String referenceSeq = alignmentResult.getAlignedSequence(alignmentResult.getReferenceId());
        
        int currentRefPos = 0;
        for (int i = 0; i < referenceSeq.length(); i++) {
            if (referenceSeq.charAt(i) != '-') {
                if (currentRefPos == referencePosition) {
                    return i;
                }
                currentRefPos++;
            }
        }
        
        return -1;  // 未找到
    }
    
    /**
     * 测试方法
     */
    public static void main(String[] args) throws Exception {
        // Demonstration run on files under demodata, resolved against the working directory. It
        // prints the first ten gaps, the statistics, the gaps in columns 0 to 50, and the first
        // ten insertion and deletion columns.
        System.out.println("=== Testing Gap Handler ===");
        
        // 使用 demodata 中的文件进行测试
        SequenceAligner aligner = new SequenceAligner(new File("demodata/ref.fa"));
        aligner.addAb1Files(Arrays.asList(
            new File("demodata/13.P-F.10144028.W01368B01.D08.ab1"),
            new File("demodata/14.P-F.10144029.W01368B02.D09.ab1"),
            new File("demodata/5.P-F.10144020.W01368A05.C12.ab1")
        ));
        
        SequenceAligner.AlignmentResult alignment = aligner.performAlignment();
        
        // 创建 gap 处理器
        GapHandler gapHandler = new GapHandler(alignment);
        
        // 测试 gap 分析
        List<GapInfo> allGaps = gapHandler.analyzeGaps();
        System.out.println("Total gaps found: " + allGaps.size());
        
        // 显示前10个 gap
        System.out.println("\nFirst 10 gaps:");
        for (int i = 0; i < Math.min(10, allGaps.size()); i++) {
            GapInfo gap = allGaps.get(i);
            System.out.println("  " + gap);
        }
        
        // 测试统计信息
        GapStatistics stats = gapHandler.calculateGapStatistics();
        System.out.println("\n" + stats);
        
        // 测试范围检测
        List<Integer> rangeGaps = gapHandler.detectGapsInRange(0, 50);
        System.out.println("\nGaps in range 0-50: " + rangeGaps);
        
        // 测试插入和缺失位置
        List<Integer> insertions = gapHandler.getInsertionPositions();
        List<Integer> deletions = gapHandler.getDeletionPositions();
        // The subList end is clamped with Math.min, so lists shorter than ten, including empty
        // ones, print in full.
        System.out.println("Insertion positions (first 10): " + 
            insertions.subList(0, Math.min(10, insertions.size())));
        System.out.println("Deletion positions (first 10): " + 
            deletions.subList(0, Math.min(10, deletions.size())));
        
        // cleanup runs last, after every GapHandler call on the alignment this aligner produced.
        aligner.cleanup();
        
        System.out.println("\nGap analysis completed!");
    }
}
