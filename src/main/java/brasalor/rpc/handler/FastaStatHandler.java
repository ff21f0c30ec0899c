/*
 * Computes per-sequence statistics for a FASTA file with QuickStatFasta, writes them to outputPath
 * and returns a summary. After the path checks, one QuickStatFasta is set up with the input file
 * and the getLengthOnly flag. stat() and outputSeqInfo2File then run in that order, and
 * getSummaryInfo is read for the reply.
 */
package brasalor.rpc.handler;

import brasalor.bioIO.FastX.FastaIndex.QuickStatFasta;
import brasalor.rpc.RpcHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Fasta Stat（QuickStatFasta）的 RPC handler。
 * <p>参数：inputPath（必填）、outputPath（必填）、options.getLengthOnly（可选，默认 false）</p>
 */
public final class FastaStatHandler implements RpcHandler {

    @Override
    public Object handle(String method, Map<String, Object> params) throws Exception {
        if (params == null) {
            throw new IllegalArgumentException("params is required");
        }
        String inputPath = getString(params, "inputPath");
        String outputPath = getString(params, "outputPath");
        if (inputPath == null || inputPath.trim().isEmpty()) {
            throw new IllegalArgumentException("inputPath is required");
        }
        if (outputPath == null || outputPath.trim().isEmpty()) {
            throw new IllegalArgumentException("outputPath is required");
        }

        File inFile = RpcPaths.inside(inputPath, "inputPath");
        File outFile = RpcPaths.inside(outputPath, "outputPath");
        if (!inFile.isFile() || !inFile.canRead()) {
            throw new IllegalArgumentException("inputPath is not a readable file: " + inputPath);
        }
        File outDir = outFile.getParentFile();
        if (outDir != null && !outDir.exists() && !outDir.mkdirs()) {
            throw new IllegalArgumentException("outputPath parent directory cannot be created: " + outputPath);
        }

        boolean getLengthOnly = parseGetLengthOnly(params.get("options"));

        // A new QuickStatFasta is made on each call, so nothing is shared between requests. Both
        // setters run before stat(), and stat() runs before the output call, which writes what
        // stat() gathered.
        QuickStatFasta qsf = new QuickStatFasta();
        qsf.setInFasta(inFile);
        qsf.setGetLengthOnly(getLengthOnly);
        qsf.stat();
        qsf.outputSeqInfo2File(outFile);

        Map<String, Object> result = new HashMap<>();
        result.put("ok", true);
        result.put("outputPath", outFile.getAbsolutePath());
        // The summary goes into the reply exactly as getSummaryInfo returns it, beside the output
        // path.
        result.put("summary", qsf.getSummaryInfo());
        result.put("message", "Fasta Stat finished");
        return result;
    }

    /**
     * Returns true only when options is a Map holding the Boolean true under getLengthOnly.
     * Missing options, a non-Map value or the string "true" all give false.
     */
    private static boolean parseGetLengthOnly(Object optionsObj) {
        if (optionsObj instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) optionsObj;
            return Boolean.TRUE.equals(m.get("getLengthOnly"));
        }
        return false;
    }

    /**
     * Returns null for a missing or null key and toString of the value otherwise.
     */
    private static String getString(Map<String, Object> params, String key) {
        Object v = params.get(key);
        return v == null ? null : v.toString();
    }
}
