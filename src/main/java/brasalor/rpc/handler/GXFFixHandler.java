/*
 * Checks the two path parameters of an RPC call and resolves them through RpcPaths.inside. It then
 * checks that the input is a readable file, creates the output's parent directory, runs GXFFix on
 * the two files and reports the absolute output path. Each failed check raises
 * IllegalArgumentException before GXFFix is created.
 */
package brasalor.rpc.handler;

import brasalor.bioDoer.GXFUtils.GXFfixer.GXFFix;
import brasalor.rpc.RpcHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * JSON-RPC handler for GXF Fix: runs GXFFix on a GTF/GFF3 file.
 * <p>
 * Params:
 * <ul>
 *   <li>inputPath (required): path to GTF or GFF3 file</li>
 *   <li>outputPath (required): path to write fixed GTF/GFF3</li>
 * </ul>
 * <p>
 * Returns: ok, outputPath, message.
 */
public final class GXFFixHandler implements RpcHandler {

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
        // Both paths pass through RpcPaths.inside before any file system check, so the checks and
        // GXFFix use the File it returns, not the raw request string.
        File inFile = RpcPaths.inside(inputPath, "inputPath");
        File outFile = RpcPaths.inside(outputPath, "outputPath");
        if (!inFile.isFile() || !inFile.canRead()) {
            throw new IllegalArgumentException("inputPath is not a readable file: " + inputPath);
        }
        // A bare file name has no parent, so getParentFile returns null and nothing is created; an
        // existing parent is left as it is.
        File outDir = outFile.getParentFile();
        if (outDir != null && !outDir.exists() && !outDir.mkdirs()) {
            throw new IllegalArgumentException("outputPath parent directory cannot be created: " + outputPath);
        }

        // process takes no arguments, so input and output must be set on the instance before it is
        // called.
        GXFFix gf = new GXFFix();
        gf.setInGXF(inFile);
        gf.setOutGXF(outFile);
        gf.process();

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("ok", true);
        result.put("outputPath", outFile.getAbsolutePath());
        result.put("message", "GXF Fix finished");
        return result;
    }

    /**
     * Any non-null value becomes text through toString, so a number 5 becomes "5"; a missing key
     * and an explicit null both give null.
     */
    private static String getString(Map<String, Object> params, String key) {
        Object v = params.get(key);
        return v == null ? null : v.toString();
    }
}
