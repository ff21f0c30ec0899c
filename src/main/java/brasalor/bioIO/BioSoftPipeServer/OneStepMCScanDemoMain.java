/*
 * Runs the one-step LantaRen pipeline on a fixed pair of genomes and their GFF3 files, then may
 * show the result as a synteny plot. main checks the demo directory, creates runtest_output and
 * checks the four inputs. It then configures OneStepLantaRenPureJava and calls process.
 * showMultipleSpeciesSynteny finds the output files through a prefix built from the genome file
 * names and builds the plot on the Swing event thread. A missing directory or input, or an output
 * directory that can't be made, exits with status 1.
 */
package brasalor.bioIO.BioSoftPipeServer;

import brasalor.bioDoer.GarteRoToolkit.Synteny.HighlightGeneStyle;
import brasalor.bioDoer.GarteRoToolkit.Synteny.MultipleSpeciesSyteny;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import gartero.OtherTools.JIGUtils;
import gartero.engine.JIGBasePanel;
import gartero.engine.JIGSubPanel;

/**
 * 独立演示入口：一步法 LantaRen + {@link MultipleSpeciesSyteny}。参数可选第1参为数据目录，
 * {@code --no-viz} / {@code -n} 不打开图形窗口（仅跑流程并写 runtest_output）。
 */
public final class OneStepMCScanDemoMain {

    private OneStepMCScanDemoMain() {
    }

    public static void main(String[] args) throws Exception {
        boolean showViz = true;
        List<String> posArgs = new ArrayList<>();
        // Only the first positional argument is used, and any other dash option is ignored. For
        // example, "-n mydir" turns off the window and uses mydir.
        for (String a : args) {
            if ("--no-viz".equals(a) || "-n".equals(a)) {
                showViz = false;
            } else if (!a.startsWith("-")) {
                posArgs.add(a);
            }
        }

        File demoDir = new File(posArgs.isEmpty()
                ? "J:/TBtools Demo Data/5.Graphics/14.One Step LantaRen"
                : posArgs.get(0));
        if (!demoDir.isDirectory()) {
            System.err.println("Demo directory not found: " + demoDir.getAbsolutePath());
            System.exit(1);
        }

        File outDir = new File(demoDir, "runtest_output");
        // mkdirs failing matters only when the directory did not already exist.
        if (!outDir.exists() && !outDir.mkdirs()) {
            System.err.println("Cannot create output dir: " + outDir.getAbsolutePath());
            System.exit(1);
        }

        File g1 = new File(demoDir, "Ananas_comosus.genome.fna");
        File g2 = new File(demoDir, "Oryza_sativa.genome.fna");
        File gx1 = new File(demoDir, "Ananas_comosus.genome.gff3");
        File gx2 = new File(demoDir, "Oryza_sativa.genome.gff3");

        for (File f : new File[]{g1, g2, gx1, gx2}) {
            if (!f.isFile()) {
                System.err.println("Missing input file: " + f.getAbsolutePath());
                System.exit(1);
            }
        }

        System.err.println("Demo dir: " + demoDir.getAbsolutePath());
        System.err.println("Output:   " + outDir.getAbsolutePath());
        System.err.println("This run uses full genomes; expect a long runtime (BLAST/Diamond + LantaRen).");

        OneStepLantaRenPureJava step = new OneStepLantaRenPureJava();
        step.setWkDirectory(outDir);
        step.setInGenome_1(g1);
        step.setInGenome_2(g2);
        step.setInGxf_1(gx1);
        step.setInGxf_2(gx2);
        // Uses half the available processors, with a minimum of 2: 8 cores give 4, and 2 cores
        // give 1, which is raised to 2.
        step.setNumberOfThread(Math.max(2, Runtime.getRuntime().availableProcessors() / 2));

        long t0 = System.currentTimeMillis();
        step.process();
        // Integer division truncates the elapsed time to whole seconds.
        System.err.println("Done in " + (System.currentTimeMillis() - t0) / 1000 + " s");

        if (showViz) {
            showMultipleSpeciesSynteny(outDir, g1, g2);
        } else {
            System.err.println("[Demo] Skipping visualization (--no-viz). Output files are under: " + outDir.getAbsolutePath());
        }
    }

    public static void showMultipleSpeciesSynteny(File wkDir, File inGenome1, File inGenome2) {
        // Runs of whitespace become underscores. For the demo inputs the prefix is
        // Ananas_comosus.genome.fna.vs.Oryza_sativa.genome.fna, and the four result names below
        // are built from it.
        String prefix = inGenome1.getName().replaceAll("\\s+", "_") + ".vs."
                + inGenome2.getName().replaceAll("\\s+", "_");
        File geneLinks = new File(wkDir, prefix + ".geneLinks.tab.xls");
        File chrLayout = new File(wkDir, prefix + ".MultipleSynteny.ChrLayout.tab.xls");
        File genePosPlot = new File(wkDir, prefix + ".genePosForPlot.tab.xls");
        File mergedGff = new File(wkDir, prefix + ".gff");

        // The plot position file is preferred when it is present and non-empty; otherwise the
        // merged .gff is used.
        File genePos = (genePosPlot.isFile() && genePosPlot.length() > 0)
                ? genePosPlot : mergedGff;

        // Each check that fails prints the reason and returns without throwing, so the caller
        // cannot tell whether a window opened.
        if (!geneLinks.isFile() || geneLinks.length() == 0) {
            System.err.println("[Demo] Skip visualization: missing or empty " + geneLinks.getName());
            return;
        }
        if (!chrLayout.isFile() || chrLayout.length() == 0) {
            System.err.println("[Demo] Skip visualization: missing or empty " + chrLayout.getName()
                    + " (expected only when comparing two different genome files).");
            return;
        }
        if (!genePos.isFile() || genePos.length() == 0) {
            System.err.println("[Demo] Skip visualization: missing or empty gene position file.");
            return;
        }

        System.err.println("[Demo] Opening MultipleSpeciesSyteny:");
        System.err.println("  geneLinks:  " + geneLinks.getAbsolutePath());
        System.err.println("  chrLayout: " + chrLayout.getAbsolutePath());
        System.err.println("  genePos:   " + genePos.getAbsolutePath()
                + (genePos.equals(genePosPlot) ? " (6-column plot file)" : " (merged .gff)"));

        // Swing components are built on the event thread. The method returns before the frame
        // appears, and exceptions inside are only printed.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    MultipleSpeciesSyteny mss = new MultipleSpeciesSyteny();
                    mss.setGenePairInfoFile(geneLinks);
                    mss.setChrLayoutFile(chrLayout);
                    mss.setInSimplifiedGff(genePos);
                    mss.setTotalWidth(1200);
                    mss.setTotalHeight(600);
                    mss.setShowHighlightGenePos(true);
                    mss.setHighlightGeneStyle(HighlightGeneStyle.INLINE_BRACKET);

                    JIGSubPanel sub = mss.plot();
                    // quickArrange gives the size that the base panel is then built with, set to
                    // and given as its preferred size.
                    Dimension arrangeDim = JIGUtils.quickArrange(new JIGSubPanel[]{sub});
                    JIGBasePanel jbp = new JIGBasePanel((int) arrangeDim.getWidth(), (int) arrangeDim.getHeight());
                    jbp.addSubPanel(sub);
                    jbp.setPreferredSize(arrangeDim);
                    jbp.setSize(arrangeDim);

                    JFrame frame = new JFrame("OneStep LantaRen — Multiple species synteny (demo)");
                    frame.setLayout(new BorderLayout());
                    // DISPOSE_ON_CLOSE closes only this window and does not call System.exit.
                    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                    frame.add(new JScrollPane(jbp), BorderLayout.CENTER);
                    frame.add(jbp.getSaveGraphButton(), BorderLayout.SOUTH);
                    frame.pack();
                    frame.setLocationRelativeTo(null);
                    frame.setVisible(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
