/*
 * Aligns a reference sequence with sequences read from AB1 trace files. It writes them all into
 * one FASTA file in a private temporary directory, runs the external MUSCLE program on that file,
 * and parses the aligned FASTA that MUSCLE writes back into an ordered map. The constructor
 * creates the directory and resolves the MUSCLE command once. Callers then add AB1 data, call
 * performAlignment, and finally call cleanup, which deletes the directory with every file written
 * into it. The reference is always written under the id "Reference", and the parser moves that
 * entry to the front of the result.
 */
package cysavik;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sybeLia.EnvirmentVarTest;

public class SequenceAligner {
    
    /**
     * Used when the PATH lookup fails. It is returned even when the file does not exist, so a
     * missing program only surfaces when runMuscleAlignment tries to start the process.
     */
    private static final String FALLBACK_MUSCLE_PATH =
            "C:\\Program Files\\TBtools\\bin\\muscle.exe";

    private File referenceFile;
    /**
     * Samples in the order they were added; this order sets their record order in the input FASTA,
     * after the reference.
     */
    private List<Ab1Reader.Ab1Data> ab1DataList;
    private File tempDir;
    /**
     * Fixed once by the constructor: an absolute path found by where/which, a bare command name
     * left for the OS to resolve, or the fallback path.
     */
    private String musclePath = null;             // 最终使用的路径（或命令名）

    /**
     * 序列比对结果类
     */
    public static class AlignmentResult {
        /**
         * Filled by the parser as a LinkedHashMap in file order with "Reference" moved first;
         * getSequenceIds and getAlignmentLength depend on that order.
         */
        private Map<String, String> alignedSequences;
        private String referenceId;
        private File alignmentFile;
        
        public AlignmentResult(Map<String, String> alignedSequences, String referenceId, File alignmentFile) {
            this.alignedSequences = alignedSequences;
            this.referenceId = referenceId;
            this.alignmentFile = alignmentFile;
        }
        
        public Map<String, String> getAlignedSequences() {
            return alignedSequences;
        }
        
        public String getReferenceId() {
            return referenceId;
        }
        
        public File getAlignmentFile() {
            return alignmentFile;
        }
        
        public List<String> getSequenceIds() {
            // Returns a copy of the keys, so changing the returned list does not touch the map.
            return new ArrayList<>(alignedSequences.keySet());
        }
        
        public String getAlignedSequence(String sequenceId) {
            return alignedSequences.get(sequenceId);
        }
        
        /**
         * An id equal to the name wins. Otherwise the first id, in alignment order, that contains
         * the name or is contained in it. Null when none matches.
         */
        public String findAlignedSequence(String name) {
            if (alignedSequences.containsKey(name)) {
                return alignedSequences.get(name);
            }
            for (Map.Entry<String, String> e : alignedSequences.entrySet()) {
                // Matching works both ways. For example, name "13.P-F" matches id
                // "13.P-F.10144028.W01368B01.D08" because the id contains it. Because Reference is
                // first, any name that is contained in "Reference" resolves to the reference.
                if (e.getKey().contains(name) || name.contains(e.getKey())) {
                    return e.getValue();
                }
            }
            return null;
        }
        
        public int getAlignmentLength() {
            // Takes the length of the first entry, which is the reference when one was parsed;
            // returns 0 when the file held no records.
            if (alignedSequences.isEmpty()) return 0;
            return alignedSequences.values().iterator().next().length();
        }
    }
    
    public SequenceAligner(File referenceFile) {
        this.referenceFile = referenceFile;
        this.ab1DataList = new ArrayList<>();
        // Built eagerly, so a failure to create the directory surfaces here as a RuntimeException
        // rather than at alignment time.
        this.tempDir = createTempDirectory();
        // 自动/系统PATH检测 muscle 是否可用，最后选 C:\Program Files\TBtools\bin\muscle.exe
        this.musclePath = detectMusclePath();
    }
    
    /**
     * 添加AB1数据到比对
     */
    public void addAb1Data(Ab1Reader.Ab1Data ab1Data) {
        this.ab1DataList.add(ab1Data);
    }
    
    /**
     * 添加多个AB1文件到比对
     */
    public void addAb1Files(List<File> ab1Files) throws IOException {
        for (File ab1File : ab1Files) {
            // If one file fails to read, the IOException stops the loop, but the files read before
            // it stay in the list.
            Ab1Reader.Ab1Data ab1Data = Ab1Reader.readAb1File(ab1File);
            addAb1Data(ab1Data);
        }
    }
    
    /**
     * 执行序列比对
     */
    public AlignmentResult performAlignment() throws IOException, InterruptedException {
        // 1) 准备输入 fasta（参考 + 各个样本）
        File inputFasta = createInputFasta();
        // Fixed name inside tempDir, so a second performAlignment call overwrites the first call's
        // output.
        File outputAlignment = new File(tempDir, "alignment_output.fa");
        // 2) 运行 muscle
        runMuscleAlignment(inputFasta, outputAlignment);
        // 3) 解析结果
        return parseAlignmentResult(outputAlignment);
    }
    
    /**
     * 组合检测：先用 where/which 从系统 PATH 找 muscle，失败再用硬编码路径。
     * 返回可用的 muscle 命令名或绝对路径。
     */
    private String detectMusclePath() {
        // Picks the lookup tool: "where" run through cmd on Windows, "which" elsewhere.
        boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");

        // Windows用cmd /c，Linux/Mac直接执行命令
        String[] cmd = isWindows ?
                new String[]{"cmd", "/c", "where", "muscle"} :
                new String[]{"which", "muscle"};

        try {
            Process p = new ProcessBuilder(cmd).start();
            // Closes the child's stdin so the lookup cannot wait for input.
            p.getOutputStream().close();

            String out = readAll(p.getInputStream()).trim();
            String err = readAll(p.getErrorStream()).trim();
            int code = p.waitFor();

            System.err.println("[MUSCLE] 命令: " + Arrays.toString(cmd));
            System.err.println("[MUSCLE] 退出码: " + code);
            if (!out.isEmpty()) System.err.println("[MUSCLE] STDOUT:\n" + out);
            if (!err.isEmpty()) System.err.println("[MUSCLE] STDERR:\n" + err);


            // Diagnostic output only; its result plays no part in choosing the path.
            System.err.println("Muscle Exist:"+ EnvirmentVarTest.isCommandReturnZero("muscle -v"));

            if (code == 0 && !out.isEmpty()) {
                // 取第一行；防止 Windows 返回多行
                String first = out.split("\\R")[0].trim();
                // Uses only the first line, since where can list several matches one per line;
                // "\\R" splits on any line-break form.
                File f = new File(first);
                // A found path that is not executable falls back to the bare command name, which
                // the OS resolves when the process starts.
                if (f.exists() && f.canExecute()) {
                    System.out.println("MUSCLE检测: 使用系统PATH中的muscle (" + first + ")");
                    System.err.println("MUSCLE检测: 使用系统PATH中的muscle (" + first + ")");
                    return first;
                }

                // 找到的路径不可直接执行时，退回到命令名，交给系统继续解析
                String cmdName = isWindows ? "muscle.exe" : "muscle";
                System.out.println("MUSCLE检测: 使用系统PATH中的muscle命令");
                System.err.println("MUSCLE检测: 使用系统PATH中的muscle命令");
                return cmdName;
            }
        } catch (Exception e) {
            // Any failure, including a missing where/which tool, is logged and falls through to
            // the fallback path.
            System.err.println("[MUSCLE] 检测系统PATH异常: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        // 如果没有找到muscle，使用默认的TBtools路径
        File tbtoolsMuscle = new File(FALLBACK_MUSCLE_PATH);
        System.err.println("?????:" + tbtoolsMuscle.exists());
        // The fallback path is returned whether or not this check passes; only the log message
        // differs.
        if (tbtoolsMuscle.exists() && tbtoolsMuscle.canExecute()) {
            System.out.println("MUSCLE检测: 使用TBtools路径 - " + FALLBACK_MUSCLE_PATH);
            System.err.println("MUSCLE检测: 使用TBtools路径 - " + FALLBACK_MUSCLE_PATH);
            return FALLBACK_MUSCLE_PATH;
        }

        System.out.println("MUSCLE检测: 警告 - 未找到可用的MUSCLE程序，尝试使用默认路径");
        System.err.println("MUSCLE检测: 警告 - 未找到可用的MUSCLE程序，尝试使用默认路径");
        return FALLBACK_MUSCLE_PATH; // 仍然返回默认路径，让系统自己处理错误
    }

    private static String readAll(InputStream in) throws IOException {
        // Appends the platform line separator after each line, so multi-line output keeps its
        // breaks after the caller trims it; the stream is closed when done.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) sb.append(line).append(System.lineSeparator());
            return sb.toString();
        }
    }

    /**
     * 创建临时目录
     */
    private File createTempDirectory() {
        try {
            File temp = Files.createTempDirectory("ab1_alignment").toFile();
            // deleteOnExit only removes the directory if it is empty at exit, so the files inside
            // still rely on cleanup.
            temp.deleteOnExit();
            return temp;
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temp directory", e);
        }
    }
    
    /**
     * 创建输入fasta文件
     */
    private File createInputFasta() throws IOException {
        File fastaFile = new File(tempDir, "input_sequences.fa");

        // Recreates the file on each call. The reference is read inside the try block, so the
        // writer is closed even if that read fails.
        try (PrintWriter writer = new PrintWriter(new FileWriter(fastaFile))) {
            // 添加参考序列
            String referenceSeq = readReferenceSequence();
            writer.println(">Reference");
            writer.println(referenceSeq);
            
            // 添加AB1序列
            for (int i = 0; i < ab1DataList.size(); i++) {
                Ab1Reader.Ab1Data ab1Data = ab1DataList.get(i);
                // Sample ids come from file names. Two files with the same name give duplicate
                // ids, and the parser's map then keeps one entry whose sequence is the later
                // record's.
                String id = extractSampleName(ab1Data.getFileName());
                writer.println(">" + id);
                writer.println(ab1Data.getSequence());
            }
        }
        
        return fastaFile;
    }
    
    /**
     * 读取参考序列
     */
    private String readReferenceSequence() throws IOException {
        StringBuilder sequence = new StringBuilder();
        
        try (BufferedReader reader = new BufferedReader(new FileReader(referenceFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // All non-header lines are joined, so a reference file with several records
                // collapses into one sequence; for example ">a ACG >b TT" gives "ACGTT".
                if (!line.startsWith(">")) {
                    sequence.append(line.trim());
                }
            }
        }
        
        return sequence.toString();
    }
    
    /**
     * 提取样本名称
     */
    private String extractSampleName(String fileName) {
        // The suffix check is case-sensitive: "13.P-F.ab1" becomes "13.P-F", while "x.AB1" keeps
        // its suffix.
        if (fileName.endsWith(".ab1")) {
            return fileName.substring(0, fileName.length() - 4);
        }
        return fileName;
    }
    
    /**
     * 运行MUSCLE比对
     */
    private void runMuscleAlignment(File inputFasta, File outputAlignment) throws IOException, InterruptedException {
        // 构建muscle命令（最终 musclePath 为命令名或绝对路径）
        List<String> command = Arrays.asList(
            musclePath,
            "-in", inputFasta.getAbsolutePath(),
            "-out", outputAlignment.getAbsolutePath()
        );


        System.out.println("MUSCLE执行: 正在使用路径 '" + musclePath + "' 进行序列比对");
        System.err.println("MUSCLE执行: 正在使用路径 '" + musclePath + "' 进行序列比对");

        // Passing the command as a list keeps paths that contain spaces, such as the fallback
        // path, as single arguments.
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(tempDir);
        // Merges stderr into stdout so one reader drains all output and the child does not block
        // on a full stderr pipe.
        pb.redirectErrorStream(true);
        
        Process process = pb.start();
        
        // 读取输出（调试信息）
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            // Reads until MUSCLE closes its output; waitFor then collects the exit code.
            while ((line = reader.readLine()) != null) {
                System.out.println("MUSCLE: " + line);
            }
        }
        
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("MUSCLE alignment failed with exit code: " + exitCode);
        }
        
        // Also covers a zero exit code that wrote no alignment file.
        if (!outputAlignment.exists()) {
            throw new IOException("MUSCLE output file not created: " + outputAlignment.getAbsolutePath());
        }
    }
    
    /**
     * 解析比对结果
     */
    private AlignmentResult parseAlignmentResult(File alignmentFile) throws IOException {
        Map<String, String> alignedSequences = new LinkedHashMap<>();
        String referenceId = null;
        
        try (BufferedReader reader = new BufferedReader(new FileReader(alignmentFile))) {
            String currentId = null;
            StringBuilder currentSequence = new StringBuilder();
            
            String line;
            // A header line starts a new record. Sequence lines are trimmed and concatenated, so
            // wrapped output becomes one string per id.
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(">")) {
                    // 保存前一个序列
                    if (currentId != null) {
                        // The previous record is stored only when the next header arrives. Text
                        // before the first header is appended to a builder that is then discarded,
                        // because currentId is still null.
                        alignedSequences.put(currentId, currentSequence.toString());
                    }
                    
                    // 开始新序列
                    currentId = line.substring(1).trim();
                    // The id must be exactly "Reference" after trimming. Otherwise referenceId
                    // stays null and no reordering happens.
                    if (currentId.equals("Reference")) {
                        referenceId = currentId;
                    }
                    currentSequence = new StringBuilder();
                } else {
                    currentSequence.append(line.trim());
                }
            }
            
            // 保存最后一个序列
            if (currentId != null) {
                alignedSequences.put(currentId, currentSequence.toString());
            }
        }
        
        // 确保参考序列排在第一位
        ensureReferenceFirst(alignedSequences, referenceId);
        
        return new AlignmentResult(alignedSequences, referenceId, alignmentFile);
    }
    
    /**
     * 确保参考序列排在第一位
     */
    private void ensureReferenceFirst(Map<String, String> sequences, String referenceId) {
        // A LinkedHashMap cannot move an existing entry, so the map is rebuilt with the reference
        // first. It is then cleared and refilled, so the caller's map object is the one that
        // changes.
        if (referenceId != null && sequences.containsKey(referenceId)) {
            String refSeq = sequences.remove(referenceId);
            Map<String, String> reordered = new LinkedHashMap<>();
            reordered.put(referenceId, refSeq);
            reordered.putAll(sequences);
            sequences.clear();
            sequences.putAll(reordered);
        }
    }
    
    /**
     * 清理临时文件
     */
    public void cleanup() {
        // Call this only after the result's alignment file is no longer needed, since that file
        // lives in tempDir.
        if (tempDir != null && tempDir.exists()) {
            deleteDirectory(tempDir);
        }
    }
    
    /**
     * 递归删除目录
     */
    private void deleteDirectory(File dir) {
        // Deletes children depth-first, because File.delete does not remove a non-empty directory.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteDirectory(file);
                }
            }
        }
        dir.delete();
    }
    
    /**
     * 测试方法
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        System.out.println("=== Testing Sequence Alignment ===");
        
        // 使用示例文件
        File referenceFile = new File("demodata/ref.fa");
        // The demo paths are relative, so they resolve against the working directory.
        SequenceAligner aligner = new SequenceAligner(referenceFile);
        
        // 添加AB1文件
        List<File> ab1Files = Arrays.asList(
            new File("demodata/13.P-F.10144028.W01368B01.D08.ab1"),
            new File("demodata/14.P-F.10144029.W01368B02.D09.ab1"),
            new File("demodata/5.P-F.10144020.W01368A05.C12.ab1")
        );
        
        aligner.addAb1Files(ab1Files);
        
        try {
            // 执行比对
            AlignmentResult result = aligner.performAlignment();
            
            System.out.println("\nAlignment completed successfully!");
            System.out.println("Number of sequences: " + result.getSequenceIds().size());
            System.out.println("Alignment length: " + result.getAlignmentLength());
            System.out.println("Reference ID: " + result.getReferenceId());
            
            // 显示比对结果
            System.out.println("\nSequence IDs:");
            for (String id : result.getSequenceIds()) {
                // The printed length is that of the aligned string, gaps included, so all entries
                // usually show the same number.
                System.out.println("  - " + id + " (" + result.getAlignedSequence(id).length() + " bp)");
            }
            
        } finally {
            // Runs whether the alignment succeeded or threw, so the temporary files are removed
            // either way.
            aligner.cleanup();
        }
    }
}
