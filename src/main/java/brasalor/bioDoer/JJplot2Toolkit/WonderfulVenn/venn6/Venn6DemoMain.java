package brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn.venn6;

import java.io.File;
import java.util.HashSet;

/**
 * Small {@link Venn6} demo: fills six overlapping pools and opens the in-canvas window.
 *
 * <p>Optional CLI: first arg is a file path passed to {@link Venn6#setOutGraph(java.io.File)}.
 * System property {@code venn6.labelPreviewIds=true} shows region masks instead of counts.
 */
public final class Venn6DemoMain {

    /**
     * Populates demo string sets, optionally sets an output path, then renders the Venn graph.
     *
     * @param  args optional first argument: path for {@link Venn6#setOutGraph(java.io.File)}; if absent, shows a window
     * @throws Exception if rendering fails (propagated from {@link Venn6#getVennGraph()})
     */
    public static void main(final String[] args) throws Exception {
        // Worked masks: "7" is in A, B, C, D giving 15. "1" is in A, D, E giving 25. "3" is in B,
        // D, E giving 26. "w" is in E, F giving 48. "2" is in A, B giving 3.
        HashSet<String> curA = new HashSet<String>();
        curA.add("0");
        curA.add("1");
        curA.add("2");
        curA.add("7");
        HashSet<String> curB = new HashSet<String>();
        curB.add("3");
        curB.add("2");
        curB.add("7");
        curB.add("B");
        HashSet<String> curC = new HashSet<String>();
        curC.add("4");
        curC.add("5");
        curC.add("7");
        curC.add("C");
        HashSet<String> curD = new HashSet<String>();
        curD.add("1");
        curD.add("3");
        curD.add("7");
        curD.add("D");
        HashSet<String> curE = new HashSet<String>();
        curE.add("1");
        curE.add("3");
        curE.add("ws");
        curE.add("w");
        HashSet<String> curF = new HashSet<String>();
        curF.add("ppp");
        curF.add("w");
        curF.add("aa");
        curF.add("x");

        Venn6 venn6 = new Venn6();
        venn6.setInArrA(curA);
        venn6.setInArrB(curB);
        venn6.setInArrC(curC);
        venn6.setInArrD(curD);
        venn6.setInArrE(curE);
        venn6.setInArrF(curF);

        // Titles must differ, since each one keys its set and is matched back to a bit.
        venn6.setTitleA("A");
        venn6.setTitleB("B");
        venn6.setTitleC("C");
        venn6.setTitleD("D");
        venn6.setTitleE("E");
        venn6.setTitleF("F");

        // Must run before getVennGraph, or every label shows 0.
        venn6.getOverlap();
        // Any first argument saves the image and suppresses the window.
        if (args.length > 0) {
            File out = new File(args[0]);
            venn6.setOutGraph(out);
        }
        // Only the exact string "true" turns preview on.
        if (System.getProperty("venn6.labelPreviewIds", "false").equals("true")) {
            venn6.setLabelPreviewIds(true);
        }
        venn6.getVennGraph();
    }
}
