/*
 * Runs a BLAST comparison of a query FASTA set against a subject FASTA set and writes the result
 * to outputPath. handle checks the three paths, rejects an existing directory as output and
 * creates the output's parent. buildCompareTwoSeqSet then loads the paths and the settings onto a
 * new CompareTwoSeqSet, with defaults overridden by params.options. compare() returns a
 * ResultType. SUCCESS becomes a result map; every other value becomes an exception, either
 * IllegalArgumentException for the whitespace and missing-tool cases or IllegalStateException for
 * the rest.
 */
package brasalor.rpc.handler;

import brasalor.bioDoer.BLAST.CompareTwoSeqSet;
import brasalor.rpc.RpcHandler;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * CompareTwoSeqSet 的 RPC handler。
 */
public final class BlastCompareTwoSeqSetHandler implements RpcHandler {

    /** 短查询序列模式下追加的 BLAST 参数 */
    private static final String SHORT_QUERY_BLAST_OPTS = " -word_size 7 -gapopen 5 -gapextend 2 -penalty -3 -reward 1";

    @Override
    public Object handle(String method, Map<String, Object> params) throws Exception {
        if (params == null) {
            throw new IllegalArgumentException("params is required");
        }

        String queryPath = getString(params, "queryPath");
        String subjectPath = getString(params, "subjectPath");
        String outputPath = getString(params, "outputPath");

        if (queryPath == null || queryPath.trim().isEmpty()) {
            throw new IllegalArgumentException("queryPath is required");
        }
        if (subjectPath == null || subjectPath.trim().isEmpty()) {
            throw new IllegalArgumentException("subjectPath is required");
        }
        if (outputPath == null || outputPath.trim().isEmpty()) {
            throw new IllegalArgumentException("outputPath is required");
        }

        File queryFile = RpcPaths.inside(queryPath, "queryPath");
        File subjectFile = RpcPaths.inside(subjectPath, "subjectPath");
        File outFile = RpcPaths.inside(outputPath, "outputPath");

        if (!queryFile.isFile() || !queryFile.canRead()) {
            throw new IllegalArgumentException("queryPath is not a readable file: " + queryPath);
        }
        if (!subjectFile.isFile() || !subjectFile.canRead()) {
            throw new IllegalArgumentException("subjectPath is not a readable file: " + subjectPath);
        }

        // An existing directory is rejected so that compare is never asked to write over one. A
        // path that does not exist yet is allowed.
        if (outFile.exists() && outFile.isDirectory()) {
            throw new IllegalArgumentException("outputPath must be a file path, not a directory: " + outputPath);
        }
        File outDir = outFile.getParentFile();
        if (outDir != null && !outDir.exists() && !outDir.mkdirs()) {
            throw new IllegalArgumentException("outputPath parent directory cannot be created: " + outputPath);
        }

        // The getPath strings of the resolved Files are passed on, not the raw params, so
        // CompareTwoSeqSet uses whatever RpcPaths.inside produced.
        CompareTwoSeqSet ctss = buildCompareTwoSeqSet(params, queryFile.getPath(), subjectFile.getPath(), outFile.getPath());

        CompareTwoSeqSet.ResultType rt;
        // IO and interruption failures from compare become IllegalStateException, with the
        // original exception as the cause. Other exceptions pass through unchanged.
        try {
            rt = ctss.compare();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("BLAST compare failed: " + e.getMessage(), e);
        }

        // Only SUCCESS yields a normal reply. Every other ResultType leaves this method as an
        // exception.
        if (rt == CompareTwoSeqSet.ResultType.SUCCESS) {
            Map<String, Object> result = new HashMap<>();
            result.put("ok", true);
            result.put("outputPath", outFile.getAbsolutePath());
            result.put("resultType", "SUCCESS");
            result.put("message", "Done");
            return result;
        }

        // 非成功：映射为可读错误
        String msg = "BLAST failed: " + rt.name();
        // For example, WhiteSpaceInDBFile gives the message "Subject or query file name contains
        // invalid/whitespace characters. BLAST failed: WhiteSpaceInDBFile".
        if (rt == CompareTwoSeqSet.ResultType.WhiteSpaceInDBFile) {
            throw new IllegalArgumentException("Subject or query file name contains invalid/whitespace characters. " + msg);
        }
        // Both missing-tool results share one message, so the caller can tell them apart only by
        // the enum name appended at the end.
        if (rt == CompareTwoSeqSet.ResultType.NoBlastProgInEnvironment
                || rt == CompareTwoSeqSet.ResultType.NoMakeBlastDBInEnvironment) {
            throw new IllegalArgumentException("BLAST+ not in PATH or makeblastdb not found. " + msg);
        }
        // Any other non-success value is reported only by its enum name, as a state error rather
        // than an argument error.
        throw new IllegalStateException(msg);
    }

    /**
     * Each option overrides its default only when the key is present and its value is non-null.
     * Values are trimmed and handed to the setters as text, without any check of their format.
     */
    private static CompareTwoSeqSet buildCompareTwoSeqSet(
            Map<String, Object> params,
            String queryPath,
            String subjectPath,
            String outputPath
    ) {
        CompareTwoSeqSet ctss = new CompareTwoSeqSet();
        ctss.setQueryFasta(queryPath);
        ctss.setSubjectFasta(subjectPath);
        ctss.setOutBlastResult(outputPath);

        // These defaults apply when options is absent: 2 threads, e-value 1e-5, 500 hits, 250
        // alignments, automatic BLAST type, outfmt 5 and no extra options.
        int threadNum = 2;
        String evalue = "1e-5";
        String numOfHits = "500";
        String numOfAlignments = "250";
        String blastType = ""; // "" means Auto
        String outFmt = "5";
        String otherMakeDbOpts = "";
        String otherBlastOpts = "";

        boolean useShortQueryParams = false;

        Object optionsObj = params.get("options");
        if (optionsObj instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) optionsObj;

            // threadNum accepts a Number, truncated by intValue so that 3.9 becomes 3, or numeric
            // text. Text such as "four" makes Integer.parseInt throw NumberFormatException, which
            // escapes handle. A blank or null value keeps 2.
            if (m.containsKey("threadNum")) {
                Object v = m.get("threadNum");
                if (v instanceof Number) {
                    threadNum = ((Number) v).intValue();
                } else if (v != null && !v.toString().trim().isEmpty()) {
                    threadNum = Integer.parseInt(v.toString().trim());
                }
            }

            if (m.containsKey("evalue")) {
                Object v = m.get("evalue");
                if (v != null) evalue = v.toString().trim();
            }
            if (m.containsKey("numOfHits")) {
                Object v = m.get("numOfHits");
                if (v != null) numOfHits = v.toString().trim();
            }
            if (m.containsKey("numOfAlignments")) {
                Object v = m.get("numOfAlignments");
                if (v != null) numOfAlignments = v.toString().trim();
            }

            if (m.containsKey("blastType")) {
                Object v = m.get("blastType");
                if (v != null) {
                    String bt = v.toString().trim();
                    // "Auto" in any case, for example "AUTO", is turned into the empty value. Any
                    // other text is passed on unchanged.
                    blastType = "Auto".equalsIgnoreCase(bt) ? "" : bt;
                }
            }
            if (m.containsKey("outFmt")) {
                Object v = m.get("outFmt");
                if (v != null) outFmt = v.toString().trim();
            }
            if (m.containsKey("otherMakeDbOpts")) {
                Object v = m.get("otherMakeDbOpts");
                if (v != null) otherMakeDbOpts = v.toString().trim();
            }
            if (m.containsKey("otherBlastOpts")) {
                Object v = m.get("otherBlastOpts");
                if (v != null) otherBlastOpts = v.toString().trim();
            }

            if (m.containsKey("useShortQueryParams")) {
                // Only the Boolean true enables short-query mode; the string "true" does not.
                useShortQueryParams = Boolean.TRUE.equals(m.get("useShortQueryParams"));
            }
        }

        // This step runs after parsing, so it overrides any evalue the caller sent. For example,
        // otherBlastOpts "-dust no" becomes "-dust no -word_size 7 -gapopen 5 -gapextend 2
        // -penalty -3 -reward 1". When otherBlastOpts is empty, trim removes the constant's
        // leading space.
        if (useShortQueryParams) {
            // 短序列容错：放宽 E-value；用 word_size+罚分参数控制特异性
            evalue = "1000";
            otherBlastOpts = (otherBlastOpts + SHORT_QUERY_BLAST_OPTS).trim();
        }

        ctss.setThreadNum(threadNum);
        ctss.setEvalue(evalue);
        ctss.setNumberOfBlastHit(numOfHits);
        ctss.setNumberOfAlignment(numOfAlignments);
        ctss.setSpecifiedBlastType(blastType);
        ctss.setOutFmt(outFmt);
        ctss.setOtherMakeDbOpts(otherMakeDbOpts);
        // The combined extra BLAST options, including any short-query additions, are handed to
        // setOtherBlastDbOpts.
        ctss.setOtherBlastDbOpts(otherBlastOpts);
        return ctss;
    }

    /**
     * Returns null for a missing or null key, and toString of the value otherwise.
     */
    private static String getString(Map<String, Object> params, String key) {
        Object v = params.get(key);
        return v == null ? null : v.toString();
    }
}
