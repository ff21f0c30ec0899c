/*
 * Runs the two LantaRen panels end to end on tiny generated data in a temporary folder and checks
 * the files they write. The quick panel is opened through the main window's menu and given a
 * hand-built gene-position table and an all-against-all BLAST table. The one-step panel is built
 * directly and given two ten-gene genomes with their GFF3 from writeGenome. Both tests fill the
 * path fields with PanelTestSupport.setPath, then press start through clickAndWait, which returns
 * once the button is enabled again and the event queue has drained.
 */
package brasalor.GUIexcutors;

import static brasalor.GUIexcutors.PanelTestSupport.clickAndWaitUntilEnabled;
import static brasalor.GUIexcutors.PanelTestSupport.setPath;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The two LantaRen panels run through their start buttons on small generated input. */
class LantaRenPanelsTest {

    @TempDir
    Path dir;

    static void clickAndWait(JButton start) throws Exception {
        // Waits up to two minutes for the button to be enabled again, answering "No" to confirm
        // dialogs and closing message dialogs meanwhile.
        clickAndWaitUntilEnabled(start, 120000);
        // Twice: done() may still be running, and what it hands on to the event queue runs after it.
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    void quickLantaRenFindsTheBlockAndTypesEveryGeneFromAnAllAgainstAllTable() throws Exception {
        StringBuilder gff = new StringBuilder();
        StringBuilder blast = new StringBuilder();
        // Two chromosomes of 15 genes each, in four tab-separated columns (chromosome, gene,
        // start, end): gene i lies at i*1000 on aa1 and at i*2000 on bb1, so a3 spans 3000–3500
        // and b3 spans 6000–6500.
        for (int i = 1; i <= 15; i++) {
            gff.append("aa1\ta").append(i).append('\t').append(i * 1000).append('\t').append(i * 1000 + 500).append('\n');
            gff.append("bb1\tb").append(i).append('\t').append(i * 2000).append('\t').append(i * 2000 + 500).append('\n');
            // A 12-column BLAST tabular hit ending in e-value and bit score; every gene gets one
            // against itself.
            String hit = "\t90.0\t100\t10\t0\t1\t100\t1\t100\t1e-50\t200\n";
            blast.append("a" + i + "\ta" + i + hit).append("b" + i + "\tb" + i + hit);
            // Only pairs 1 to 8 hit across, in both directions, which gives the eight-pair block;
            // a11 to a15 and b9 to b15 keep only their self-hits, so b15 is expected as a
            // singleton.
            if (i <= 8) {
                blast.append("a" + i + "\tb" + i + hit).append("b" + i + "\ta" + i + hit);
            }
        }
        // a9 and a10, neighbours on aa1, hit only each other and themselves.
        blast.append("a9\ta10\t80.0\t100\t20\t0\t1\t100\t1\t100\t1e-30\t150\n");
        Path gffFile = Files.writeString(dir.resolve("ab.gff"), gff);
        Path blastFile = Files.writeString(dir.resolve("ab.blast"), blast);
        Path out = dir.resolve("out");
        QuickLantaRenPureJavaGUIPanel panel = PanelTestSupport.openFromMenu(QuickLantaRenPureJavaGUIPanel.class.getName());
        setPath(panel.blastPanel, blastFile);
        setPath(panel.gffPanel, gffFile);
        setPath(panel.outDirPanel, out);
        panel.prefixField.setText("ab");

        clickAndWait(panel.startButton);

        assertTrue(Files.readString(out.resolve("ab.collinearity")).contains("N=8 aa1&bb1 plus"));
        String types = Files.readString(out.resolve("ab.genetype.tab.xls"));
        assertTrue(types.contains("a1\tWGD or Segmental\n") && types.contains("a9\tTandem\n") && types.contains("b15\tSingleton\n"), types);
        assertTrue(Files.readString(out.resolve("ab.TBtools.TDF.tab.xls")).contains("a10"));
        assertTrue(panel.statusLabel.getText().startsWith("Finished"));
    }

    /** A genome of ten genes in a row (the same proteins in every genome) and its GFF3. */
    private void writeGenome(String name, String chr, long seed) throws Exception {
        Random rnd = new Random(seed);
        // Seeded with 7 in every call, so gene g draws the same codons in both genomes; only the
        // 300 spacer bases before each gene, from the seed-dependent rnd, differ.
        Random prot = new Random(7);
        String[] codons = {"GCT", "TGT", "GAT", "GAA", "TTT", "GGT", "CAT", "ATT", "AAA", "CTT", "ATG", "AAT", "CCT", "CAA", "CGT", "TCT", "ACT", "GTT", "TGG", "TAT"};
        StringBuilder seq = new StringBuilder();
        StringBuilder gff = new StringBuilder("##gff-version 3\n");
        for (int g = 1; g <= 10; g++) {
            for (int i = 0; i < 300; i++) {
                seq.append("ACGT".charAt(rnd.nextInt(4)));
            }
            // 1-based position of the ATG: for g=1 the start is 301 and the end is 756 (3+450+3
            // coding bases), so gene 2 starts at 1057.
            int start = seq.length() + 1;
            seq.append("ATG");
            for (int i = 0; i < 150; i++) {
                seq.append(codons[prot.nextInt(codons.length)]);
            }
            seq.append("TAA");
            int end = seq.length();
            String id = name + "g" + g;
            gff.append(String.format("%s\tt\tgene\t%d\t%d\t.\t+\t.\tID=%s%n", chr, start, end, id));
            gff.append(String.format("%s\tt\tmRNA\t%d\t%d\t.\t+\t.\tID=%s.1;Parent=%s%n", chr, start, end, id, id));
            gff.append(String.format("%s\tt\texon\t%d\t%d\t.\t+\t.\tParent=%s.1%n", chr, start, end, id));
            gff.append(String.format("%s\tt\tCDS\t%d\t%d\t.\t+\t0\tParent=%s.1%n", chr, start, end, id));
        }
        seq.append("ACGTACGTAC");
        Files.writeString(dir.resolve(name + ".fa"), ">" + chr + "\n" + seq + "\n");
        Files.writeString(dir.resolve(name + ".gff3"), gff);
    }

    @Test
    void oneStepLantaRenLinksTheGenesOfTwoTinyGenomes() throws Exception {
        writeGenome("x", "chr1", 1);
        writeGenome("y", "chrA", 2);
        Path wk = dir.resolve("wk");
        OneStepLantaRenPureJavaGUIPanel panel = new OneStepLantaRenPureJavaGUIPanel();
        setPath(panel.genome1Panel, dir.resolve("x.fa"));
        setPath(panel.gxf1Panel, dir.resolve("x.gff3"));
        setPath(panel.genome2Panel, dir.resolve("y.fa"));
        setPath(panel.gxf2Panel, dir.resolve("y.gff3"));
        setPath(panel.wkDirPanel, wk);

        clickAndWait(panel.startButton);

        StringBuilder links = new StringBuilder();
        for (int g = 1; g <= 10; g++) {
            links.append("G1_xg").append(g).append(".1\tG2_yg").append(g).append(".1\n");
        }
        // The whole file is compared: gene g of x pairs with gene g of y by mRNA id, prefixed G1_
        // and G2_, in order and with no other lines.
        assertEquals(links.toString(), Files.readString(wk.resolve("x.fa.vs.y.fa.geneLinks.tab.xls")));
        // The synteny plot of the two genomes opens once the files are written.
        boolean plotShown = false;
        // Each showing frame with "synteny" in its title is disposed, so it does not stay open for
        // later tests.
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w instanceof Frame && ((Frame) w).getTitle().contains("synteny")) {
                plotShown = true;
                SwingUtilities.invokeAndWait(w::dispose);
            }
        }
        assertTrue(plotShown);
    }
}
