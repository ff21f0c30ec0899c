/*
 * Runs a one-step maximum-likelihood tree pipeline on a protein FASTA through OneStepMLTree and
 * returns the path where the tree file is expected. handle checks and resolves the input file and
 * the output directory. buildOneStepMLTree turns the optional options map into setter calls over
 * defaults, and process runs the pipeline. Any exception from process is rewrapped: a message that
 * looks like a missing or failed external command becomes IllegalArgumentException, and any other
 * becomes IllegalStateException.
 */
package brasalor.rpc.handler;

import brasalor.bioIO.BioSoftPipeServer.OneStepMLTree;
import brasalor.rpc.RpcHandler;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * JSON-RPC handler for One-Step Build a Tree: runs MUSCLE → TrimAl → IQ-Tree.
 * Uses brasalor.bioIO.BioSoftPipeServer.OneStepMLTree.
 * <p>
 * Params:
 * <ul>
 *   <li>inputPath (required): path to input file (protein FASTA)</li>
 *   <li>outputPath (required): path to output directory</li>
 *   <li>options (optional): ultraFastBS (bool), bbTime (int), freeRate (bool),
 *       ascertainmentBias (bool), model (string, "Auto" or model name), threads (int or "auto"), redo (bool)</li>
 * </ul>
 * <p>
 * Returns: ok, outputPath, treeFilePath, message.
 * <p>
 * Default options (when omitted): ultraFastBS=true, bbTime=5000, freeRate=false,
 * ascertainmentBias=false, model="Auto", threads=2, redo=true.
 */
public final class OneStepBuildATreeHandler implements RpcHandler {

    private static final int DEFAULT_THREADS = 2;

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
        File outDir = RpcPaths.inside(outputPath, "outputPath");

        if (!inFile.isFile() || !inFile.canRead()) {
            throw new IllegalArgumentException("inputPath is not a readable file: " + inputPath);
        }

        // The output path may be absent or an existing directory; an existing regular file is
        // refused. When the path is absent, only its parent is created here; the directory itself
        // is not made before process runs.
        if (outDir.exists() && !outDir.isDirectory()) {
            throw new IllegalArgumentException("outputPath must be a directory path when it already exists: " + outputPath);
        }
        if (!outDir.exists()) {
            File parent = outDir.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IllegalArgumentException("outputPath parent directory cannot be created: " + outputPath);
            }
        }

        // The resolved paths are passed as strings and wrapped in new File objects inside
        // buildOneStepMLTree. Option errors such as a non-numeric bbTime throw here, before the
        // pipeline starts.
        OneStepMLTree osmt = buildOneStepMLTree(params, inFile.getPath(), outDir.getPath());
        try {
            osmt.process();
        } catch (IOException | InterruptedException e) {
            String msg = e.getMessage() != null ? e.getMessage() : e.toString();
            if (isLikelyPathOrCommandError(msg)) {
                throw new IllegalArgumentException("MUSCLE, trimAl, or IQ-Tree not found in PATH or failed: " + msg, e);
            }
            throw new IllegalStateException("One-step ML tree pipeline failed: " + msg, e);
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : e.toString();
            if (isLikelyPathOrCommandError(msg)) {
                throw new IllegalArgumentException("MUSCLE, trimAl, or IQ-Tree not found in PATH or failed: " + msg, e);
            }
            throw new IllegalStateException("One-step ML tree pipeline failed: " + msg, e);
        }

        // The tree path is a fixed file name under the output directory and is returned under both
        // outputPath and treeFilePath. Its existence is not checked before returning.
        String treePath = outDir.getAbsolutePath() + File.separator + "TBtools.IQtree.treefile";
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("ok", true);
        result.put("outputPath", treePath);
        result.put("treeFilePath", treePath);
        result.put("message", "Done");
        return result;
    }

    /**
     * Matching is by lowercase substring, so any message containing "command", such as one quoting
     * a command line, counts as a path or command error. A null message never matches.
     */
    private static boolean isLikelyPathOrCommandError(String msg) {
        if (msg == null) return false;
        String s = msg.toLowerCase();
        return s.contains("not found") || s.contains("not in path") || s.contains("command") || s.contains("cannot run");
    }

    private static OneStepMLTree buildOneStepMLTree(Map<String, Object> params, String inputPath, String outputPath) {
        OneStepMLTree osmt = new OneStepMLTree();
        osmt.setInPepFile(new File(inputPath));
        osmt.setOutFilePrefix(new File(outputPath));

        boolean ultraFastBS = true;
        int bbTime = 5000;
        boolean freeRate = false;
        boolean ascertainmentBias = false;
        String model = "Auto";
        int threads = DEFAULT_THREADS;
        boolean redo = true;

        Object optionsObj = params.get("options");
        if (optionsObj instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) optionsObj;
            // A boolean option takes effect only for a real Boolean. If the key is present with
            // the string "true" or null, the option becomes false, even where the default is true,
            // as for ultraFastBS and redo.
            if (m.containsKey("ultraFastBS")) ultraFastBS = Boolean.TRUE.equals(m.get("ultraFastBS"));
            // bbTime accepts a Number, truncated by intValue, or a numeric string. A non-numeric
            // string makes Integer.parseInt throw NumberFormatException, and null or blank keeps
            // 5000.
            if (m.containsKey("bbTime")) {
                Object v = m.get("bbTime");
                if (v instanceof Number) bbTime = ((Number) v).intValue();
                else if (v != null && !v.toString().trim().isEmpty()) bbTime = Integer.parseInt(v.toString().trim());
            }
            if (m.containsKey("freeRate")) freeRate = Boolean.TRUE.equals(m.get("freeRate"));
            if (m.containsKey("ascertainmentBias")) ascertainmentBias = Boolean.TRUE.equals(m.get("ascertainmentBias"));
            if (m.containsKey("model")) {
                Object v = m.get("model");
                if (v != null) {
                    String s = v.toString().trim();
                    // A null model keeps "Auto". A blank string or any casing of "auto" is
                    // normalised to "Auto"; any other name is passed on trimmed.
                    model = "Auto".equalsIgnoreCase(s) || s.isEmpty() ? "Auto" : s;
                }
            }
            if (m.containsKey("threads")) {
                Object v = m.get("threads");
                if (v instanceof Number) threads = ((Number) v).intValue();
                else if (v != null && !v.toString().trim().isEmpty()) {
                    String s = v.toString().trim();
                    // The string "auto" in any casing maps to 0 threads. A Number such as 4.0
                    // becomes 4, and any other string goes through Integer.parseInt.
                    if ("auto".equalsIgnoreCase(s)) threads = 0;
                    else threads = Integer.parseInt(s);
                }
            }
            if (m.containsKey("redo")) redo = Boolean.TRUE.equals(m.get("redo"));
        }

        // Every setting is applied whether or not it was overridden, so none of these fields keeps
        // the value OneStepMLTree starts with.
        osmt.setUltraFastBS(ultraFastBS);
        osmt.setBbTime(bbTime);
        osmt.setFreeRate(freeRate);
        osmt.setAscertainmentBias(ascertainmentBias);
        osmt.setModel(model);
        osmt.setThreads(threads);
        osmt.setRedo(redo);
        return osmt;
    }

    private static String getString(Map<String, Object> params, String key) {
        Object v = params.get(key);
        return v == null ? null : v.toString();
    }
}
