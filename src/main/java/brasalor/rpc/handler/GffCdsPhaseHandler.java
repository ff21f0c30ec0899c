/*
 * Runs CDS phase processing on one GFF/GTF file and splits its output into three files: correct
 * transcripts, problematic transcripts and a report. handle checks that all four paths are present
 * and resolves them through RpcPaths.inside. It checks that the input is readable and creates each
 * output's parent directory. Only then does it build GffCdsPhaseProcessor with all four files and
 * call processFile once. The counts in the returned ProcessingResult are copied into a nested
 * stats map, which is returned next to the absolute output paths.
 */
package brasalor.rpc.handler;

import brasalor.bioDoer.GXFUtils.GffCdsPhase.GffCdsPhaseProcessor;
import brasalor.rpc.RpcHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * JSON-RPC handler for GFF/GTF CDS phase processing and splitting,
 * using GffCdsPhaseProcessor.processFile().
 * <p>
 * Method: GffCdsPhase.process
 * <p>
 * Params:
 * <ul>
 *   <li>inputPath (required): path to GFF/GTF file</li>
 *   <li>outputCorrectPath (required): output path for correct transcripts</li>
 *   <li>outputProblematicPath (required): output path for problematic transcripts</li>
 *   <li>reportPath (required): output path for report file</li>
 * </ul>
 * <p>
 * Returns: ok, outputCorrectPath, outputProblematicPath, reportPath, stats (object).
 */
public final class GffCdsPhaseHandler implements RpcHandler {

    private static final String METHOD = "GffCdsPhase.process";

    @Override
    public Object handle(String method, Map<String, Object> params) throws Exception {
        if (params == null) {
            throw new IllegalArgumentException("params is required");
        }
        String inputPath = getString(params, "inputPath");
        String outputCorrectPath = getString(params, "outputCorrectPath");
        String outputProblematicPath = getString(params, "outputProblematicPath");
        String reportPath = getString(params, "reportPath");

        // All four presence checks run before any path is resolved or any file is checked. So a
        // request with a nonexistent inputPath and no reportPath fails with "reportPath is
        // required", not with the unreadable-input message.
        if (inputPath == null || inputPath.trim().isEmpty()) {
            throw new IllegalArgumentException("inputPath is required");
        }
        if (outputCorrectPath == null || outputCorrectPath.trim().isEmpty()) {
            throw new IllegalArgumentException("outputCorrectPath is required");
        }
        if (outputProblematicPath == null || outputProblematicPath.trim().isEmpty()) {
            throw new IllegalArgumentException("outputProblematicPath is required");
        }
        if (reportPath == null || reportPath.trim().isEmpty()) {
            throw new IllegalArgumentException("reportPath is required");
        }

        File inFile = RpcPaths.inside(inputPath, "inputPath");
        File outCorrect = RpcPaths.inside(outputCorrectPath, "outputCorrectPath");
        File outProblematic = RpcPaths.inside(outputProblematicPath, "outputProblematicPath");
        File outReport = RpcPaths.inside(reportPath, "reportPath");

        // Only the input must already exist; each output needs only a parent directory that exists
        // or can be created.
        if (!inFile.isFile() || !inFile.canRead()) {
            throw new IllegalArgumentException("inputPath is not a readable file: " + inputPath);
        }

        // Parents are created in the order correct, problematic, report. If a later one fails, the
        // directories already made for earlier ones stay on disk.
        ensureParent(outCorrect, outputCorrectPath);
        ensureParent(outProblematic, outputProblematicPath);
        ensureParent(outReport, reportPath);

        GffCdsPhaseProcessor processor = new GffCdsPhaseProcessor(inFile, outCorrect, outProblematic, outReport);
        GffCdsPhaseProcessor.ProcessingResult pr = processor.processFile();

        // The five counts are copied exactly as the ProcessingResult getters return them, under
        // keys matching the getter names. The client reads them from result.stats, not from the
        // top level of the result.
        Map<String, Object> stats = new HashMap<String, Object>();
        stats.put("totalTranscriptCount", pr.getTotalTranscriptCount());
        stats.put("validTranscriptCount", pr.getValidTranscriptCount());
        stats.put("problematicTranscriptCount", pr.getProblematicTranscriptCount());
        stats.put("correctRecordCount", pr.getCorrectRecordCount());
        stats.put("problematicRecordCount", pr.getProblematicRecordCount());

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("ok", true);
        result.put("outputCorrectPath", outCorrect.getAbsolutePath());
        result.put("outputProblematicPath", outProblematic.getAbsolutePath());
        result.put("reportPath", outReport.getAbsolutePath());
        result.put("stats", stats);
        return result;
    }

    /**
     * Creates any missing parent directories of file; a bare name (null parent) or an existing
     * parent passes without change. The error message carries the raw request string, not the
     * resolved File, so the client sees the value it sent.
     */
    private static void ensureParent(File file, String pathForError) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IllegalArgumentException("Parent directory cannot be created: " + pathForError);
        }
    }

    /**
     * Any non-null value becomes text through toString; a missing key and an explicit null both
     * give null, which the caller treats as absent.
     */
    private static String getString(Map<String, Object> params, String key) {
        Object v = params.get(key);
        return v == null ? null : v.toString();
    }
}
