/*
 * Runs SolvoViaAPI calls one after another against a single BAM path: opening the GUI, reading
 * file metadata, reading the first records and querying a region. Each call after the GUI step
 * sits in its own try block, so a failure is printed and the later steps still run.
 */
package solvovia.example;

import solvovia.SolvoViaAPI;
import solvovia.BAMRecord;

import java.util.List;

/**
 * BAM预览API使用示例
 * 展示如何在其他应用中使用BAMPreview功能
 */
public class SolvoViaExample {

    public static void main(String[] args) {
        // 示例1: 打开GUI界面预览BAM文件
        System.out.println("=== 示例1: 打开GUI界面 ===");
        SolvoViaAPI.openGUI(null);

        // The path is relative, so the file is looked up from the process working directory.
        String bamFilePath = "PBL212601.bam";
        System.out.println("=== 示例2: 加载指定BAM文件 ===");

        // 示例3: 使用API获取BAM文件信息
        try {
            System.out.println("\n=== 示例3: 读取BAM文件信息 ===");
            SolvoViaAPI.BAMFileInfo fileInfo = SolvoViaAPI.getFileInfo(bamFilePath);

            System.out.println("文件路径: " + fileInfo.getFilePath());
            System.out.println("染色体数量: " + fileInfo.getChromosomeCount());
            System.out.println("基因组大小: " + fileInfo.getTotalGenomeSize() + " bp");
            System.out.println("是否有索引: " + fileInfo.isIndexed());
            System.out.println("版本: " + fileInfo.getVersion());
            System.out.println("排序方式: " + fileInfo.getSortOrder());
            System.out.println("染色体列表: " + fileInfo.getChromosomeNames());

        } catch (Exception e) {
            System.err.println("读取BAM文件信息失败: " + e.getMessage());
        }

        // 示例4: 读取BAM文件前几条记录
        try {
            System.out.println("\n=== 示例4: 读取BAM记录 ===");
            // Requests 5 records. The loop uses the size actually returned rather than 5.
            List<BAMRecord> records = SolvoViaAPI.readRecords(bamFilePath, 5);

            System.out.println("读取到 " + records.size() + " 条记录:");
            for (int i = 0; i < records.size(); i++) {
                BAMRecord record = records.get(i);
                // Numbering starts at 1 for display, while the list index starts at 0.
                System.out.printf("记录 %d: %s\n", i + 1, record.toString());
                System.out.printf("  - 位置: %s\n", record.getFormattedPosition());
                System.out.printf("  - 序列长度: %d bp\n", record.getReadLength());
                System.out.printf("  - 映射质量: %d\n", record.getMappingQuality());
                System.out.printf("  - CIGAR: %s\n", record.getCigarString());
                System.out.println();
            }

        } catch (Exception e) {
            System.err.println("读取BAM记录失败: " + e.getMessage());
        }

        // 示例5: 查询特定区域的记录 (需要索引文件)
        try {
            System.out.println("\n=== 示例5: 区域查询 ===");
            // Queries chr1 from 1000 to 2000 with 3 as the last argument. The printed count is
            // whatever the returned list holds.
            List<BAMRecord> regionRecords = SolvoViaAPI.queryRegion(
                    bamFilePath, "chr1", 1000, 2000, 3);

            System.out.println("在 chr1:1000-2000 区域找到 " + regionRecords.size() + " 条记录");
            for (BAMRecord record : regionRecords) {
                System.out.println("  - " + record.toString());
            }

        } catch (IllegalArgumentException e) {
            // IllegalArgumentException must be caught before its superclass Exception, or this
            // handler would be unreachable and fail to compile. Its message is reported as a
            // missing index.
            System.err.println("区域查询需要索引文件: " + e.getMessage());
        } catch (Exception e) {
            System.err.println("区域查询失败: " + e.getMessage());
        }
    }
}
