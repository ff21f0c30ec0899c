/*
 * Searches PATH for each fixed tool id and records the file found, or null, in a PathCheckReport.
 * On Windows the ".exe" name is tried first and the bare name second. Only regular files count, so
 * a directory with a tool's name is reported missing. The format methods turn the report into text
 * for display.
 */
package brasalor.bioDoer.DependencyCheck;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import sybeLia.SystemCommander;

/**
 * Checks that the outside programs the tools start by name are on PATH. lantaren and
 * duplicate_gene_classifier are optional: the program carries its own Java versions of them.
 */
public class TBtoolsExternalToolsPathCheck {

    /**
     * The report keeps entries in insertion order, so this array sets the order of the formatted
     * lines.
     */
    private static final String[] TOOL_IDS = {"diamond", "makeblastdb", "blastn", "blastp", "blastx", "tblastn",
        "muscle", "trimal", "iqtree", "lantaren", "duplicate_gene_classifier"};

    public static PathCheckReport checkAll() {
        boolean win = SystemCommander.getOsType() == SystemCommander.OsType.Windows;
        PathCheckReport report = new PathCheckReport();
        for (String id : TOOL_IDS) {
            File found = null;
            try {
                found = ExecutablePathProbe.findFirstOnPathForFileName(win ? id + ".exe" : id);
                // Falls back to the bare name on Windows, for a tool on PATH without the .exe
                // suffix.
                if (found == null && win) {
                    found = ExecutablePathProbe.findFirstOnPathForFileName(id);
                }
            } catch (IOException e) {
                // counted as missing
            }
            // exists() in the probe also matches directories; isFile() turns those into null so
            // they count as missing.
            report.put(id, found != null && found.isFile() ? found : null);
        }
        return report;
    }

    /**
     * @param onlyMissing when true only the missing tools are listed
     */
    public static String formatReport(PathCheckReport report, boolean onlyMissing) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, File> e : report.getResults().entrySet()) {
            // With onlyMissing, found tools are skipped; missing tools are listed in both modes.
            if (e.getValue() != null && !onlyMissing) {
                sb.append("[OK]      ").append(e.getKey()).append(": ").append(e.getValue().getAbsolutePath()).append('\n');
            } else if (e.getValue() == null) {
                sb.append("[MISSING] ").append(e.getKey()).append('\n');
            }
        }
        // The summary line is always appended last, without a trailing newline.
        sb.append(report.isAllFound() ? "All tools found on PATH."
                : report.getMissingIds().size() + " tool(s) not found on PATH.");
        return sb.toString();
    }

    public static String formatMissingNamesOnly(PathCheckReport report) {
        return String.join("\n", report.getMissingIds());
    }
}
