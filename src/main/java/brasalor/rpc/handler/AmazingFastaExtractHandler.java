/*
 * Handles an RPC call that extracts FASTA records named in an ID list. handle reads inputPath,
 * idListPath and outputPath from params and checks that none is blank. It turns each into a File
 * through RpcPaths.inside, checks that both inputs are readable files and creates the output's
 * parent directory. It then builds extractor options from params.options, runs the shared service
 * once, and returns a map with ok, the service's output path, the extraction counts and the missed
 * IDs. A missing or unreadable input is rejected before any directory is created or the service
 * runs.
 */
package brasalor.rpc.handler;

import brasalor.GUIexcutors.FastaExtractor.AmazingFastaExtractorOptions;
import brasalor.GUIexcutors.FastaExtractor.AmazingFastaExtractorService;
import brasalor.rpc.RpcHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * AmazingFastaExtract 的 RPC handler。
 */
public final class AmazingFastaExtractHandler implements RpcHandler {

    /**
     * One service instance is created per handler and reused by every call to handle, so any state
     * it keeps is shared across calls.
     */
    private final AmazingFastaExtractorService service = new AmazingFastaExtractorService();

    @Override
    public Object handle(String method, Map<String, Object> params) throws Exception {
        if (params == null) {
            throw new IllegalArgumentException("params is required");
        }
        String inputPath = getString(params, "inputPath");
        String idListPath = getString(params, "idListPath");
        String outputPath = getString(params, "outputPath");
        // Because of trim(), a whitespace-only value such as "  " counts as missing, but the
        // untrimmed string is what goes on to RpcPaths.inside.
        if (inputPath == null || inputPath.trim().isEmpty()) {
            throw new IllegalArgumentException("inputPath is required");
        }
        if (idListPath == null || idListPath.trim().isEmpty()) {
            throw new IllegalArgumentException("idListPath is required");
        }
        if (outputPath == null || outputPath.trim().isEmpty()) {
            throw new IllegalArgumentException("outputPath is required");
        }
        // Each path goes through RpcPaths.inside with its parameter name. The resulting File, not
        // the raw string, is what the checks below test and what the service receives.
        File inFile = RpcPaths.inside(inputPath, "inputPath");
        File idListFile = RpcPaths.inside(idListPath, "idListPath");
        File outFile = RpcPaths.inside(outputPath, "outputPath");
        if (!inFile.isFile() || !inFile.canRead()) {
            throw new IllegalArgumentException("inputPath is not a readable file: " + inputPath);
        }
        if (!idListFile.isFile() || !idListFile.canRead()) {
            throw new IllegalArgumentException("idListPath is not a readable file: " + idListPath);
        }
        File outDir = outFile.getParentFile();
        // The parent is null for a bare file name with no directory part, and then nothing is
        // created. An existing parent is left alone, and a failed mkdirs becomes an argument
        // error.
        if (outDir != null && !outDir.exists() && !outDir.mkdirs()) {
            throw new IllegalArgumentException("outputPath parent directory cannot be created: " + outputPath);
        }

        // If options is absent or not a Map, all four flags stay false.
        AmazingFastaExtractorOptions options = buildOptions(params.get("options"));
        AmazingFastaExtractorService.ProcessResult pr = service.process(inFile, idListFile, outFile, options);

        // The counts and missed IDs come straight from the ProcessResult and are nested under
        // stats, apart from the top-level fields.
        Map<String, Object> stats = new HashMap<>();
        stats.put("extractedCount", pr.getExtractedCount());
        stats.put("missedCount", pr.getMissedCount());
        stats.put("missedIds", pr.getMissedIds());

        Map<String, Object> result = new HashMap<>();
        result.put("ok", true);
        // The reported path is the value the service returns, not outFile's absolute path as in
        // the other handlers.
        result.put("outputPath", pr.getOutputPath());
        result.put("stats", stats);
        result.put("message", "Done");
        return result;
    }

    /**
     * Starts with all four flags false and overrides only the keys present in the map. A flag
     * becomes true only when its value is the Boolean true. The string "true" or the number 1
     * leaves it false, and a key that is present with a null value sets it to false.
     */
    private static AmazingFastaExtractorOptions buildOptions(Object optionsObj) {
        AmazingFastaExtractorOptions opts = new AmazingFastaExtractorOptions();
        opts.setUsePattern(false);
        opts.setCaseInsensitive(false);
        opts.setDontTreatSpaceAsColSep(false);
        opts.setWholeWordMatch(false);
        if (optionsObj instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) optionsObj;
            if (m.containsKey("usePattern"))            opts.setUsePattern(Boolean.TRUE.equals(m.get("usePattern")));
            if (m.containsKey("caseInsensitive"))        opts.setCaseInsensitive(Boolean.TRUE.equals(m.get("caseInsensitive")));
            if (m.containsKey("dontTreatSpaceAsColSep")) opts.setDontTreatSpaceAsColSep(Boolean.TRUE.equals(m.get("dontTreatSpaceAsColSep")));
            if (m.containsKey("wholeWordMatch"))         opts.setWholeWordMatch(Boolean.TRUE.equals(m.get("wholeWordMatch")));
        }
        return opts;
    }

    /**
     * Converts any non-null value with toString, so the number 5 becomes "5". A missing or null
     * key gives null, which the caller reports as required.
     */
    private static String getString(Map<String, Object> params, String key) {
        Object v = params.get(key);
        return v == null ? null : v.toString();
    }
}
