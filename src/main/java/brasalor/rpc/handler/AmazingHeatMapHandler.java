/*
 * Renders a heatmap from a matrix file, saves it to outputPath and can also open an interactive
 * window. handle checks matrixPath and outputPath, then reads optional group, tree, color and
 * showWindow settings through parseOptions into a private Options holder. It feeds those settings
 * to heatmap2, calls show() to get a panel, and writes the panel with save2Graph. When showWindow
 * is set and the environment is not headless, showHeatmapControl2Window applies the same settings
 * to a HeatmapControl2 queued on the event dispatch thread. handle returns without waiting for
 * that window.
 */
package brasalor.rpc.handler;

import brasalor.bioDoer.GarteRoToolkit.HeatMap.HeatmapControl2;
import brasalor.bioDoer.GarteRoToolkit.HeatMap.heatmap2;
import brasalor.rpc.RpcHandler;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import gartero.engine.JIGBasePanel;

/**
 * AmazingHeatMap 的 RPC handler。
 *
 * <p>说明：
 * <ul>
 *   <li>默认 headless 渲染并导出 outputPath。</li>
 *   <li>可选 options.showWindow=true：填充 HeatmapControl2 UI 字段并 showMeTheHeatMap()。</li>
 * </ul></p>
 */
public final class AmazingHeatMapHandler implements RpcHandler {

    @Override
    public Object handle(String method, Map<String, Object> params) throws Exception {
        if (params == null) {
            throw new IllegalArgumentException("params is required");
        }

        String matrixPath = getString(params, "matrixPath");
        String outputPath = getString(params, "outputPath");

        if (matrixPath == null || matrixPath.trim().isEmpty()) {
            throw new IllegalArgumentException("matrixPath is required");
        }
        if (outputPath == null || outputPath.trim().isEmpty()) {
            throw new IllegalArgumentException("outputPath is required");
        }

        // Only matrixPath and outputPath are required. The paths in options are resolved later,
        // and only when they are not blank.
        File matrixFile = RpcPaths.inside(matrixPath, "matrixPath");
        File outFile = RpcPaths.inside(outputPath, "outputPath");

        if (!matrixFile.isFile() || !matrixFile.canRead()) {
            throw new IllegalArgumentException("matrixPath is not a readable file: " + matrixPath);
        }
        File outDir = outFile.getParentFile();
        if (outDir != null && !outDir.exists() && !outDir.mkdirs()) {
            throw new IllegalArgumentException("outputPath parent directory cannot be created: " + outputPath);
        }

        // parseOptions fills every string field with "" when a value is missing, so the blank
        // checks below see empty strings rather than nulls.
        Options opts = parseOptions(params.get("options"));

        // Headless 默认路径
        heatmap2 ht = new heatmap2();
        ht.setInExpFile(matrixFile);

        // An optional group or color file that is not a readable file is skipped without error,
        // unlike matrixPath. The path still goes through RpcPaths.inside first, so anything that
        // call throws still reaches the caller.
        if (opts.rowGroupPath != null && !opts.rowGroupPath.trim().isEmpty()) {
            File f = RpcPaths.inside(opts.rowGroupPath, "rowGroupPath");
            if (f.isFile() && f.canRead()) ht.setRowGroupFile(f);
        }
        if (opts.colGroupPath != null && !opts.colGroupPath.trim().isEmpty()) {
            File f = RpcPaths.inside(opts.colGroupPath, "colGroupPath");
            if (f.isFile() && f.canRead()) ht.setColGroupFile(f);
        }
        // Newick trees are passed as trimmed text, not as file paths, so they do not go through
        // RpcPaths.inside.
        if (opts.rowNwk != null && !opts.rowNwk.trim().isEmpty()) {
            ht.setRowTreeNwk(opts.rowNwk.trim());
        }
        if (opts.colNwk != null && !opts.colNwk.trim().isEmpty()) {
            ht.setColTreeNwk(opts.colNwk.trim());
        }
        if (opts.rowColorPath != null && !opts.rowColorPath.trim().isEmpty()) {
            File f = RpcPaths.inside(opts.rowColorPath, "rowColorPath");
            if (f.isFile() && f.canRead()) ht.setRowColorFile(f);
        }
        if (opts.colColorPath != null && !opts.colColorPath.trim().isEmpty()) {
            File f = RpcPaths.inside(opts.colColorPath, "colColorPath");
            if (f.isFile() && f.canRead()) ht.setColColorFile(f);
        }

        // show() must run before save2Graph, because the panel it returns is what gets written to
        // outFile.
        JIGBasePanel jigPanel = ht.show();
        jigPanel.save2Graph(outFile);

        // 可选：弹 HeatmapControl2 窗口（headless 环境下跳过）
        if (opts.showWindow && !GraphicsEnvironment.isHeadless()) {
            showHeatmapControl2Window(matrixFile, opts);
        }

        Map<String, Object> result = new HashMap<>();
        result.put("ok", true);
        // The reply always reports outFile's absolute path, whether or not a window was requested.
        result.put("outputPath", outFile.getAbsolutePath());
        result.put("message", "HeatMap finished");
        return result;
    }

    /**
     * All setup runs inside invokeLater, so the Swing components are built on the event dispatch
     * thread and this method returns at once. Any exception is wrapped in a RuntimeException on
     * that thread and never reaches the RPC caller, whose handle call has already returned. The
     * optional files are resolved and checked again here by the same rules as in the headless
     * branch.
     */
    private static void showHeatmapControl2Window(File matrixFile, Options opts) {
        EventQueue.invokeLater(() -> {
            try {
                HeatmapControl2 hc = new HeatmapControl2();
                hc.setInFile(matrixFile);
                if (opts.rowGroupPath != null && !opts.rowGroupPath.trim().isEmpty()) {
                    File f = RpcPaths.inside(opts.rowGroupPath, "rowGroupPath");
                    if (f.isFile() && f.canRead()) hc.setInRowGroupFile(f);
                }
                if (opts.colGroupPath != null && !opts.colGroupPath.trim().isEmpty()) {
                    File f = RpcPaths.inside(opts.colGroupPath, "colGroupPath");
                    if (f.isFile() && f.canRead()) hc.setInColGroupFile(f);
                }
                if (opts.rowNwk != null && !opts.rowNwk.trim().isEmpty()) {
                    hc.setRowNwkTree(opts.rowNwk.trim());
                }
                if (opts.colNwk != null && !opts.colNwk.trim().isEmpty()) {
                    hc.setColNwkTree(opts.colNwk.trim());
                }
                if (opts.rowColorPath != null && !opts.rowColorPath.trim().isEmpty()) {
                    File f = RpcPaths.inside(opts.rowColorPath, "rowColorPath");
                    if (f.isFile() && f.canRead()) hc.setInRowColorFile(f);
                }
                if (opts.colColorPath != null && !opts.colColorPath.trim().isEmpty()) {
                    File f = RpcPaths.inside(opts.colColorPath, "colColorPath");
                    if (f.isFile() && f.canRead()) hc.setInColColorFile(f);
                }
                hc.showMeTheHeatMap();
            } catch (Exception e) {
                throw new RuntimeException("HeatmapControl2 failed", e);
            }
        });
    }

    /**
     * Every field starts at "" or false, so callers see no nulls even when options is absent or
     * not a Map. String fields take the toString of any value. showWindow accepts a Boolean, or
     * any value whose text equals "true" ignoring case. So "TRUE" and "True" enable it, while
     * "yes" and 1 do not. This is looser than the Boolean.TRUE.equals checks the other handlers
     * use.
     */
    private static Options parseOptions(Object optionsObj) {
        Options opts = new Options();
        opts.rowGroupPath = "";
        opts.colGroupPath = "";
        opts.rowNwk = "";
        opts.colNwk = "";
        opts.rowColorPath = "";
        opts.colColorPath = "";
        opts.showWindow = false;

        if (optionsObj instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) optionsObj;
            opts.rowGroupPath = m.get("rowGroupPath") != null ? m.get("rowGroupPath").toString() : "";
            opts.colGroupPath = m.get("colGroupPath") != null ? m.get("colGroupPath").toString() : "";
            opts.rowNwk = m.get("rowNwk") != null ? m.get("rowNwk").toString() : "";
            opts.colNwk = m.get("colNwk") != null ? m.get("colNwk").toString() : "";
            opts.rowColorPath = m.get("rowColorPath") != null ? m.get("rowColorPath").toString() : "";
            opts.colColorPath = m.get("colColorPath") != null ? m.get("colColorPath").toString() : "";
            Object sw = m.get("showWindow");
            opts.showWindow = sw instanceof Boolean ? (Boolean) sw : (sw != null && "true".equalsIgnoreCase(sw.toString()));
        }
        return opts;
    }

    /**
     * A plain mutable holder, filled only by parseOptions and read by handle. The window lambda
     * captures this same instance.
     */
    private static class Options {
        String rowGroupPath;
        String colGroupPath;
        String rowNwk;
        String colNwk;
        String rowColorPath;
        String colColorPath;
        boolean showWindow;
    }

    /**
     * Returns null for a missing or null key and toString for anything else, so non-string values
     * are accepted as text.
     */
    private static String getString(Map<String, Object> params, String key) {
        Object v = params.get(key);
        return v == null ? null : v.toString();
    }
}
