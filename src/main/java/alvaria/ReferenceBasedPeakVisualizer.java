/*
 * Turns a multiple-alignment result into SVG peak plots and a text report by handing the drawing
 * to SangerMappingVisualizer. generateVisualization takes the first sample in map iteration order
 * and maps its trace to segments. It turns the insertion and deletion positions into a sorted list
 * of distinct gap positions below 50, renders the first 50 bases, and copies the file the
 * visualizer wrote to the requested path. It then calls generateSummaryVisualization, which draws
 * up to three samples with fixed gap positions and finally writes the text report through
 * createTextSummary.
 */
package alvaria;

import cysavik.Ab1Reader;
import cysavik.Ab1Reader.Ab1Data;
import cysavik.BaseTraceMapper;
import cysavik.BaseTraceMapper.BaseTraceSegment;
import cysavik.SangerMappingVisualizer;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 参比序列基础的峰可视化器
 * 基于MSA比对结果，在峰图中标记插入和缺失位置
 * 委托给SangerMappingVisualizer来完成实际的可视化工作
 */
public class ReferenceBasedPeakVisualizer {
    
    /**
     * 生成基于比对结果的峰可视化图
     * @param analysis MSA比对分析结果
     * @param outputPath 输出SVG文件路径
     */
    public void generateVisualization(MultiSequenceAlignmentAnalyzer.AlignmentAnalysis analysis, 
                                     String outputPath) throws Exception {
        System.out.println("Generating reference-based peak visualization using existing components...");
        
        // 获取第一个样本的数据（因为我们需要AB1数据）
        if (analysis.getSampleData().isEmpty()) {
            // With no sample data the method returns early, so neither the summary plots nor the
            // text report are written.
            System.err.println("No AB1 data available for visualization");
            return;
        }
        
        // Which sample counts as first depends on the iteration order of the map that
        // getSampleData returns.
        Map.Entry<String, Ab1Reader.Ab1Data> firstSample = analysis.getSampleData().entrySet().iterator().next();
        String sampleId = firstSample.getKey();
        Ab1Reader.Ab1Data ab1Data = firstSample.getValue();
        
        System.out.printf("Creating visualization for sample: %s%n", sampleId);
        
        // 使用BaseTraceMapper创建segments
        List<BaseTraceSegment> segments = BaseTraceMapper.createMapping(ab1Data);
        
        // 计算GAP位置（基于indel位置）
        List<Integer> gapPositions = new ArrayList<>();
        
        // 插入位点（在范围内的）
        for (Integer insertion : analysis.getInsertions()) {
            // Alignment positions are used directly as segment indices and clamped to the last
            // one: with 40 segments an insertion at 120 becomes 39, and with no segments the
            // result is -1, which the check below drops.
            int mappedPos = Math.min(insertion, segments.size() - 1);
            // Only positions below 50 are kept, matching the display range set below; with 100
            // segments an insertion at 60 is dropped, but with 30 segments it is clamped to 29 and
            // kept.
            if (mappedPos >= 0 && mappedPos < 50) { // 只在前50个碱基内显示
                gapPositions.add(mappedPos);
            }
        }
        
        // 缺失位点（在范围内的）
        for (Integer deletion : analysis.getDeletions()) {
            // Deletions go through the same clamping and filtering, so an insertion and a deletion
            // at the same position end up as one entry after the next step.
            int mappedPos = Math.min(deletion, segments.size() - 1);
            if (mappedPos >= 0 && mappedPos < 50) { // 只在前50个碱基内显示
                gapPositions.add(mappedPos);
            }
        }
        
        // 去重并排序
        gapPositions = gapPositions.stream().distinct().sorted().collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
        
        System.out.printf("Adding %d GAP break points at positions: %s%n", 
            gapPositions.size(), gapPositions);
        
        // 创建SangerMappingVisualizer，使用GAP断点模式
        SangerMappingVisualizer visualizer = new SangerMappingVisualizer(
            segments, 
            sampleId, 
            gapPositions,
            ab1Data
        );
        
        // 设置GAP断点模式参数
        visualizer.setDisplayRange(0, 50); // 显示前50个碱基
        visualizer.setOriginalTraceMode(true); // 使用原始trace模式
        visualizer.setOptions(true, false, false);
        // The width multiplier is only set when there is at least one gap; otherwise the
        // visualizer keeps its own setting.
        if (!gapPositions.isEmpty()) {
            visualizer.setGapWidthMultiplier(1); // GAP断点宽度
        }
        
        // 生成可视化
        visualizer.generateVisualization();
        
        // 复制生成的文件到指定位置
        java.io.File tempFile = new java.io.File("sanger_mapping_" + sampleId + ".svg");
        // tempFile must match the name the visualizer writes in the working directory,
        // "sanger_mapping_" plus the sample id plus ".svg".
        java.io.File outputFile = new java.io.File(outputPath);
        
        // If that file is absent only an error is printed, and the summary output below is still
        // produced.
        if (tempFile.exists()) {
            try {
                // REPLACE_EXISTING overwrites any file already at outputPath; the temporary file
                // is deleted only after a successful copy, and the result of delete is not
                // checked.
                java.nio.file.Files.copy(tempFile.toPath(), outputFile.toPath(), 
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                System.out.println("Visualization saved to: " + outputPath);
                
                // Clean up temp file
                tempFile.delete();
            } catch (Exception e) {
                System.err.println("Failed to copy visualization file: " + e.getMessage());
                System.out.println("Temporary file available at: " + tempFile.getAbsolutePath());
            }
        } else {
            System.err.println("Expected visualization file not found: " + tempFile.getAbsolutePath());
        }
        
        // 为各样本生成简单的可视化
        generateSummaryVisualization(analysis, outputPath);
    }
    
    /**
     * 生成汇总可视化，显示所有样本的概览
     */
    private void generateSummaryVisualization(MultiSequenceAlignmentAnalyzer.AlignmentAnalysis analysis,
                                             String outputPath) throws Exception {
        // 为每个样本生成单独的可视化文件
        System.out.println("Generating summary visualization for all samples...");
        
        // Counts the processed samples so the loop stops after three, taken in map iteration
        // order.
        int sampleIndex = 0;
        for (Map.Entry<String, Ab1Reader.Ab1Data> entry : analysis.getSampleData().entrySet()) {
            String sampleId = entry.getKey();
            Ab1Reader.Ab1Data ab1Data = entry.getValue();
            
            if (sampleIndex >= 3) { // 限制样本数量
                break;
            }
            
            System.out.printf("Processing sample %d: %s%n", sampleIndex + 1, sampleId);
            
            // 使用BaseTraceMapper创建segments
            List<BaseTraceSegment> segments = BaseTraceMapper.createMapping(ab1Data);
            
            // 创建简单的GAP位置（用于示例）
            List<Integer> gapPositions = Arrays.asList(10, 25); // 示例GAP位置
            
            // 创建SangerMappingVisualizer
            SangerMappingVisualizer visualizer = new SangerMappingVisualizer(
                segments, 
                "sample" + (sampleIndex + 1) + "_" + sampleId,
                gapPositions,
                ab1Data
            );
            
            // 设置GAP断点模式参数
            visualizer.setDisplayRange(0, 30); // 显示前30个碱基
            // Every sample gets the same gap positions, 10 and 25, independent of the analysis,
            // and a display range of 0 to 30; these per-sample files are not copied anywhere.
            visualizer.setOriginalTraceMode(true);
            visualizer.setOptions(true, false, false);
            visualizer.setGapWidthMultiplier(1);
            
            // 生成可视化
            visualizer.generateVisualization();
            
            sampleIndex++;
        }
        
        // 也生成一个文本摘要文件
        String summaryPath = outputPath.replace(".svg", "_summary.txt");
        // For example "out.svg" becomes "out_summary.txt", while "out" has no ".svg" to replace
        // and also becomes "out_summary.txt" through the append.
        if (summaryPath.equals(outputPath)) {
            summaryPath = outputPath + "_summary.txt";
        }
        createTextSummary(analysis, summaryPath);
    }
    
    /**
     * 创建文本摘要
     */
    private void createTextSummary(MultiSequenceAlignmentAnalyzer.AlignmentAnalysis analysis,
                                  String summaryPath) throws Exception {
        // summaryPath is outputPath with every ".svg" replaced, or with "_summary.txt" appended
        // when it has no ".svg". PrintWriter creates or truncates the file, and the try block closes
        // it even on error.
        try (PrintWriter writer = new PrintWriter(summaryPath)) {
            // The header reports the reference, alignment and sample counts as the analysis object
            // returns them.
            writer.println("=== Gene Editing Analysis Summary ===");
            writer.println();
            writer.printf("Reference ID: %s%n", analysis.getReferenceId());
            writer.printf("Reference length: %d bp%n", analysis.getReferenceLength());
            writer.printf("Alignment length: %d bp%n", analysis.getAlignmentLength());
            writer.printf("Number of samples: %d%n", analysis.getNumSamples());
            writer.println();
            
            // 变异信息汇总
            writer.println("Variation Summary:");
            writer.printf("- Insertions: %d positions%n", analysis.getInsertions().size());
            writer.printf("- Deletions: %d positions%n", analysis.getDeletions().size());
            writer.printf("- Substitutions: %d positions%n", analysis.getSubstitutions().size());
            writer.println();
            
            // 插入位置
            if (!analysis.getInsertions().isEmpty()) {
                writer.println("Insertion positions (alignment coordinates):");
                List<Integer> sortedInsertions = new ArrayList<>(analysis.getInsertions());
                Collections.sort(sortedInsertions);
                
                // Only the 20 smallest insertion positions are listed, ten per line; with 25
                // insertions the last line reads "... and 5 more".
                for (int i = 0; i < Math.min(20, sortedInsertions.size()); i++) {
                    writer.printf("  %d", sortedInsertions.get(i));
                    if (i % 10 == 9) writer.println(); // 每10个位置换行
                }
                writer.println();
                if (sortedInsertions.size() > 20) {
                    writer.printf("... and %d more%n", sortedInsertions.size() - 20);
                }
                writer.println();
            }
            
            // 缺失位置
            if (!analysis.getDeletions().isEmpty()) {
                writer.println("Deletion positions (alignment coordinates):");
                List<Integer> sortedDeletions = new ArrayList<>(analysis.getDeletions());
                Collections.sort(sortedDeletions);
                
                // Deletions, like substitutions below, are listed in full on one line, with no
                // limit.
                for (int pos : sortedDeletions) {
                    writer.printf("  %d", pos);
                }
                writer.println();
                writer.println();
            }
            
            // 替换位置
            if (!analysis.getSubstitutions().isEmpty()) {
                writer.println("Substitution positions (alignment coordinates):");
                List<Integer> sortedSubstitutions = new ArrayList<>(analysis.getSubstitutions());
                Collections.sort(sortedSubstitutions);
                
                for (int pos : sortedSubstitutions) {
                    writer.printf("  %d", pos);
                }
                writer.println();
                writer.println();
            }
            
            // 样本信息
            writer.println("Sample Information:");
            // Samples are taken from the aligned-sequence keys; a sample with no AB1 entry in
            // getSampleData is listed by name only.
            for (String sampleId : analysis.getAlignedSangerSequences().keySet()) {
                writer.printf("- %s%n", sampleId);
                
                // AB1数据信息
                Ab1Data ab1Data = analysis.getSampleData().get(sampleId);
                if (ab1Data != null) {
                    writer.printf("  Sequence length: %d bp%n", ab1Data.getSequence().length());
                    writer.printf("  Peak positions: %d%n", ab1Data.getPeakPositions().length);
                }
            }
            
            writer.println();
            // The timestamp uses the default toString of Date, in the local time zone.
            writer.printf("Summary generated at: %s%n", new Date());
        }
        
        System.out.println("Text summary saved to: " + summaryPath);
    }
    
    /**
     * 设置画布尺寸（空实现，不产生任何效果）
     */
    public void setCanvasSize(double width, double height) {
    }
    
    /**
     * 设置碱基宽度（空实现，不产生任何效果）
     */
    public void setBaseWidth(double baseWidth) {
    }
    
    /**
     * 设置轨道高度（空实现，不产生任何效果）
     */
    public void setTrackHeight(double trackHeight) {
    }
    
    /**
     * 测试方法
     */
    public static void main(String[] args) throws Exception {
        // Runs nothing; it only prints where to find the full workflow.
        System.out.println("=== ReferenceBasedPeakVisualizer Test ===");
        System.out.println("This class now delegates to SangerMappingVisualizer for consistent results.");
        System.out.println("Use GeneEditVisualizationMain to test the complete workflow.");
    }
}
