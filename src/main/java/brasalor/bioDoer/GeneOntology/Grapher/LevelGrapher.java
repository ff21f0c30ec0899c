/*
 * Reads the count table after its header and scales every bar against the largest count. It writes
 * one SVG whose height is the bar area plus 40 px above for the legend and 260 px below for the
 * slanted names. Namespaces get colours in the order they first appear, and the legend lists them
 * in that same order.
 */
package brasalor.bioDoer.GeneOntology.Grapher;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * SVG bar chart of a GO level count table (as written by LevelCounter): one bar per term, its
 * height the gene count, coloured by namespace, the term names written under the bars.
 */
public class LevelGrapher {

    /**
     * Colours repeat after five namespaces, so a sixth namespace would share the first one's
     * colour.
     */
    private static final String[] COLORS = {"#1f77b4", "#ff7f0e", "#2ca02c", "#d62728", "#9467bd"};
    private final String inTable;
    private final String outSvgPath;
    private String graphWidth = "1400";
    private String graphHeight = "400";

    public LevelGrapher(String inTable, String outSvgPath) {
        this.inTable = inTable;
        this.outSvgPath = outSvgPath;
    }

    public void setGraphWidth(String graphWidth) {
        this.graphWidth = graphWidth;
    }

    /** Height of the bar area; the names below it take extra room. */
    public void setGraphHeight(String graphHeight) {
        this.graphHeight = graphHeight;
    }

    public void makeLevelGraph() throws IOException {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(inTable))) {
            br.readLine();
            String line;
            while ((line = br.readLine()) != null) {
                String[] cols = line.split("\t");
                // Columns are namespace, name, GO id and count; shorter lines are skipped, and a
                // count that is not an integer throws when parsed below.
                if (cols.length >= 4) {
                    rows.add(cols);
                }
            }
        }
        double width = Double.parseDouble(graphWidth.trim());
        double height = Double.parseDouble(graphHeight.trim());
        double left = 60, top = 40, bottom = 260;
        // Starting at 1 keeps the division below defined when the table is empty or every count is
        // 0.
        int max = 1;
        LinkedHashMap<String, String> ns2Color = new LinkedHashMap<>();
        for (String[] r : rows) {
            max = Math.max(max, Integer.parseInt(r[3]));
            ns2Color.putIfAbsent(r[0], COLORS[ns2Color.size() % COLORS.length]);
        }
        // Bars share the width between the axis and a 20 px right margin: width 1400 and 50 rows
        // give 1320 / 50 = 26.4 px each.
        double step = rows.isEmpty() ? 0 : (width - left - 20) / rows.size();
        try (PrintWriter pw = new PrintWriter(outSvgPath, "UTF-8")) {
            pw.printf("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%.0f\" height=\"%.0f\" font-family=\"Arial\" font-size=\"11\">%n",
                    width, height + top + bottom);
            pw.printf("<line x1=\"%.1f\" y1=\"%.1f\" x2=\"%.1f\" y2=\"%.1f\" stroke=\"black\"/>%n", left, top, left, top + height);
            pw.printf("<line x1=\"%.1f\" y1=\"%.1f\" x2=\"%.1f\" y2=\"%.1f\" stroke=\"black\"/>%n", left, top + height, width - 20, top + height);
            pw.printf("<text x=\"%.1f\" y=\"%.1f\" text-anchor=\"end\">%d</text>%n", left - 4, top + 4, max);
            pw.printf("<text x=\"%.1f\" y=\"%.1f\" text-anchor=\"end\">0</text>%n", left - 4, top + height);
            pw.printf("<text transform=\"translate(15,%.1f) rotate(-90)\" text-anchor=\"middle\">Number of Genes</text>%n", top + height / 2);
            for (int i = 0; i < rows.size(); i++) {
                String[] r = rows.get(i);
                // Bar height is proportional to the count: 30 out of a maximum of 120 in a 400 px
                // area gives 100 px, drawn upward from the baseline at top + height.
                double h = height * Integer.parseInt(r[3]) / max;
                double x = left + i * step;
                // Each bar fills the middle 80% of its step, and its title shows the id, name and
                // count as a tooltip.
                pw.printf("<rect x=\"%.1f\" y=\"%.1f\" width=\"%.1f\" height=\"%.1f\" fill=\"%s\"><title>%s %s: %s</title></rect>%n",
                        x + step * 0.1, top + height - h, step * 0.8, h, ns2Color.get(r[0]), esc(r[2]), esc(r[1]), r[3]);
                // Each name is anchored at its end under the bar centre and turned -60 degrees, so
                // it reads upward to end just below its bar.
                pw.printf("<text transform=\"translate(%.1f,%.1f) rotate(-60)\" text-anchor=\"end\">%s</text>%n",
                        x + step / 2, top + height + 10, esc(r[1]));
            }
            int k = 0;
            for (String ns : ns2Color.keySet()) {
                // Legend entries sit in one row at the top, 220 px apart.
                double x = left + 10 + 220 * k++;
                pw.printf("<rect x=\"%.1f\" y=\"10\" width=\"12\" height=\"12\" fill=\"%s\"/><text x=\"%.1f\" y=\"21\">%s</text>%n",
                        x, ns2Color.get(ns), x + 16, esc(ns));
            }
            pw.println("</svg>");
        }
    }

    /**
     * Escapes the characters that would break element text; the ampersand goes first so that the
     * entities made for the others are not escaped a second time.
     */
    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
