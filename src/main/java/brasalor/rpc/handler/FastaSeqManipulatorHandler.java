/*
 * Applies sequence transformations to a FASTA file through FastaSeqManipulatorService and writes
 * the result to outputPath. handle checks that both paths are given, that the input is a readable
 * file, and creates the output's parent directory. It builds options from params.options and calls
 * process once on the shared service. The reply holds only ok, the absolute output path and a
 * message, not any data from the transformed sequences.
 */
package brasalor.rpc.handler;

import brasalor.GUIexcutors.FastaExtractor.FastaSeqManipulatorOptions;
import brasalor.GUIexcutors.FastaExtractor.FastaSeqManipulatorService;
import brasalor.rpc.RpcHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * FastaSeqManipulator 的 RPC handler。
 * <p>方法：FastaSeqManipulator.process</p>
 */
public final class FastaSeqManipulatorHandler implements RpcHandler {

    private static final String METHOD = "FastaSeqManipulator.process";

    /**
     * One service instance is reused by every call to handle on this handler.
     */
    private final FastaSeqManipulatorService service = new FastaSeqManipulatorService();

    @Override
    public Object handle(String method, Map<String, Object> params) throws Exception {
        if (params == null) {
            throw new IllegalArgumentException("params is required");
        }
        String inputPath = getString(params, "inputPath");
        String outputPath = getString(params, "outputPath");
        // Blank or whitespace-only paths are rejected here, before any File is created.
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
        // A null parent means the output is a bare file name, so no directory is created.
        // Otherwise a missing parent is created, and failure to create it is reported as an
        // argument error.
        if (outDir != null && !outDir.exists()) {
            if (!outDir.mkdirs()) {
                throw new IllegalArgumentException("outputPath parent directory cannot be created: " + outputPath);
            }
        }

        FastaSeqManipulatorOptions options = buildOptions(params.get("options"));
        // Any return value of process is not used, and the reply is built from outFile. Failures
        // reach the caller only as exceptions from process.
        service.process(inFile, outFile, options);

        Map<String, Object> result = new HashMap<>();
        result.put("ok", true);
        result.put("outputPath", outFile.getAbsolutePath());
        result.put("message", "Done");
        return result;
    }

    /**
     * Starts with every flag false and 80 bases per line. Only the Boolean true turns a flag on.
     * Each flag is set on its own, so upperCase and lowerCase, or onlyIds and onlySeqs, can both
     * be true; how they combine is up to the service.
     */
    private static FastaSeqManipulatorOptions buildOptions(Object optionsObj) {
        FastaSeqManipulatorOptions opts = new FastaSeqManipulatorOptions();
        opts.setReverse(false);
        opts.setComplement(false);
        opts.setRna(false);
        opts.setUpperCase(false);
        opts.setLowerCase(false);
        opts.setBasesPerLine(80);
        opts.setOnlyIds(false);
        opts.setOnlySeqs(false);

        if (optionsObj instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) optionsObj;
            if (m.containsKey("reverse"))     opts.setReverse(Boolean.TRUE.equals(m.get("reverse")));
            if (m.containsKey("complement"))  opts.setComplement(Boolean.TRUE.equals(m.get("complement")));
            if (m.containsKey("rna"))         opts.setRna(Boolean.TRUE.equals(m.get("rna")));
            if (m.containsKey("upperCase"))   opts.setUpperCase(Boolean.TRUE.equals(m.get("upperCase")));
            if (m.containsKey("lowerCase"))   opts.setLowerCase(Boolean.TRUE.equals(m.get("lowerCase")));
            if (m.containsKey("onlyIds"))     opts.setOnlyIds(Boolean.TRUE.equals(m.get("onlyIds")));
            if (m.containsKey("onlySeqs"))    opts.setOnlySeqs(Boolean.TRUE.equals(m.get("onlySeqs")));
            if (m.containsKey("basesPerLine")) {
                Object v = m.get("basesPerLine");
                // Only a Number is accepted, so the string "60" leaves 80, while 60.7 becomes 60
                // through intValue. There is no range check here, so 0 or a negative number is
                // passed on as given.
                if (v instanceof Number) opts.setBasesPerLine(((Number) v).intValue());
            }
        }
        return opts;
    }

    /**
     * Returns null for a missing or null key and toString of the value otherwise.
     */
    private static String getString(Map<String, Object> params, String key) {
        Object v = params.get(key);
        return v == null ? null : v.toString();
    }
}
