/*
 * Drives each phylogenetics panel along one path: openFromMenu builds it from the main window's
 * menu, setPath fills its path fields, and start clicks its start button and waits until the
 * button is enabled again, failing if any message came up. Inputs are written into the per-test
 * temporary folder, either as the fixed GAPPY alignment or as the five seeded proteins. Text
 * outputs are read back directly or parsed by read. Drawing panels are checked through graphs,
 * which saves each new frame's drawing as SVG and disposes the frame, so the open windows must be
 * listed before start.
 */
package brasalor.GUIexcutors.BioSoftPipeWrapper;

import static brasalor.GUIexcutors.PanelTestSupport.clickAndWaitUntilEnabled;
import static brasalor.GUIexcutors.PanelTestSupport.field;
import static brasalor.GUIexcutors.PanelTestSupport.openFromMenu;
import static brasalor.GUIexcutors.PanelTestSupport.setPath;
import static brasalor.GUIexcutors.PanelTestSupport.textYs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alvaria.Ab1TestFiles;
import brasalor.bioDoer.DualNameToNewickTree.PrepareDB;
import gartero.engine.JIGBasePanel;

import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The alignment, trimming, tree and viewer panels opened from the main window's menu and run on
 * small input (outside programs from the bin folder).
 */
class PhylogeneticsPanelsTest {

    /**
     * LEFT (12 residues) and RIGHT (8) flank the two varied columns, so every GAPPY row is 12 + 2
     * + 8 = 22 long and columns 13 and 14 are the S and T between them; TRIMMED drops the T in s1
     * and s2 and the second dash in s3 and s4, leaving 21 columns.
     */
    static final String LEFT = "MKVLAAGHWTRE";
    static final String RIGHT = "PLKNVDEF";
    /** Four sequences; column 13 is gapped in one of them, column 14 in two. */
    static final String GAPPY = ">s1\n" + LEFT + "ST" + RIGHT + "\n>s2\n" + LEFT + "ST" + RIGHT
            + "\n>s3\n" + LEFT + "S-" + RIGHT + "\n>s4\n" + LEFT + "--" + RIGHT + "\n";
    /** GAPPY without column 14. */
    static final String TRIMMED = GAPPY.replace("T" + RIGHT, RIGHT).replace("-" + RIGHT, RIGHT);

    /**
     * JUnit gives each test a new empty folder here, so fixed names reused across tests (g.fa,
     * t.fa, graph0.svg) never collide.
     */
    @TempDir
    Path dir;

    /** Five related proteins, aligned: p3 lacks three residues. */
    static Map<String, String> proteins() {
        // The fixed seed makes every call return the same map, which assertAlignsAllProteins
        // relies on when it calls proteins() again to compare.
        Random r = new Random(3);
        String aa = "ACDEFGHIKLMNPQRSTVWY";
        // A random 50-residue ancestor; each sequence below is a mutated copy of it.
        char[] base = new char[50];
        for (int i = 0; i < base.length; i++) {
            base[i] = aa.charAt(r.nextInt(20));
        }
        Map<String, String> seqs = new LinkedHashMap<>();
        for (int s = 1; s <= 5; s++) {
            char[] seq = base.clone();
            // Sequence s gets 3·s random substitutions (3 for p1, 15 for p5), so the five diverge
            // by different amounts; a position may be hit twice or get the same residue back.
            for (int k = 0; k < 3 * s; k++) {
                seq[r.nextInt(seq.length)] = aa.charAt(r.nextInt(20));
            }
            // p3 keeps its first 20 and last 27 residues with positions 20–22 turned into gaps, so
            // every entry stays 50 long and p3 is 47 residues once ungapped.
            seqs.put("p" + s, s == 3 ? new String(seq, 0, 20) + "---" + new String(seq, 23, 27) : new String(seq));
        }
        return seqs;
    }

    /**
     * Writes one header line and one sequence line per entry in map order and returns the written
     * file; with ungap set, gaps are stripped so the aligners get raw sequences.
     */
    static Path fasta(Path file, Map<String, String> seqs, boolean ungap) throws Exception {
        StringBuilder sb = new StringBuilder();
        seqs.forEach((id, seq) -> sb.append('>').append(id).append('\n').append(ungap ? seq.replace("-", "") : seq).append('\n'));
        return Files.writeString(file, sb);
    }

    static Map<String, String> read(Path file) throws Exception {
        Map<String, String> seqs = new LinkedHashMap<>();
        String id = null;
        for (String line : Files.readAllLines(file)) {
            if (line.startsWith(">")) {
                // A header starts a new entry with an empty sequence and following lines are
                // appended, so wrapped sequences are joined; a repeated header resets that entry's
                // sequence but keeps its first place in the map.
                seqs.put(id = line.substring(1).trim(), "");
            } else {
                seqs.merge(id, line.trim(), String::concat);
            }
        }
        return seqs;
    }

    /** Opens the panel from the menu and sets its input and output. */
    static <T> T open(String panelClass, Path in, Path out) throws Exception {
        // Panel class names are given relative to brasalor.GUIexcutors, for example
        // "BioSoftPipeWrapper.TrimalGUIPanel".
        T panel = openFromMenu("brasalor.GUIexcutors." + panelClass);
        setPath(panel, "inPanel", in);
        setPath(panel, "outPanel", out);
        return panel;
    }

    /** Runs the panel; no message may come up. */
    static void start(Object panel) throws Exception {
        // The returned list must be empty once the button is enabled again; the long limit of
        // 300000 leaves room for the outside alignment and tree programs.
        assertEquals(List.of(), clickAndWaitUntilEnabled(field(panel, "startButton"), 300000));
    }

    /** The SVG of each graph window opened since the windows before, closing them. */
    List<String> graphs(List<Window> before) throws Exception {
        // Waiting for an empty task lets events already queued on the event thread, such as
        // showing the windows the run opened, finish before the windows are listed.
        SwingUtilities.invokeAndWait(() -> { });
        List<String> svgs = new ArrayList<>();
        for (Window w : Window.getWindows()) {
            // Only frames that are showing and were not open before count; each must hold a scroll
            // pane as its first child with a JIGBasePanel as its view, or the casts fail.
            if (w.isShowing() && !before.contains(w) && w instanceof JFrame) {
                JScrollPane sp = (JScrollPane) ((JFrame) w).getContentPane().getComponent(0);
                // Files are numbered by how many drawings were saved so far: graph0.svg,
                // graph1.svg and so on.
                File svg = dir.resolve("graph" + svgs.size() + ".svg").toFile();
                ((JIGBasePanel) sp.getViewport().getView()).save2Graph(svg);
                svgs.add(Files.readString(svg.toPath()));
                // Disposing each frame keeps it out of later graphs calls and later tests.
                SwingUtilities.invokeAndWait(w::dispose);
            }
        }
        return svgs;
    }

    void assertAlignsAllProteins(String panelClass) throws Exception {
        Path out = dir.resolve(panelClass + ".aln");
        // The aligner gets the five proteins without gaps, so p3 arrives 47 residues long and must
        // be padded.
        start(open(panelClass, fasta(dir.resolve("p.fa"), proteins(), true), out));
        Map<String, String> aln = read(out);
        // Set equality: the same five ids, in any order.
        assertEquals(proteins().keySet(), aln.keySet());
        for (String id : aln.keySet()) {
            // Removing gaps on both sides checks that the aligner only inserted gaps and changed
            // no residue; every row must also be as long as p1.
            assertEquals(proteins().get(id).replace("-", ""), aln.get(id).replace("-", ""));
            assertEquals(aln.get("p1").length(), aln.get(id).length());
        }
        // p3 lacks three residues the others have, so its row should hold a run of at least three
        // gaps; the whole alignment is printed on failure.
        assertTrue(aln.get("p3").contains("---"), aln.toString());
    }

    @Test
    void muscle3AlignsAllSequences() throws Exception {
        // Both Muscle panels are held to the same checks on the same input.
        assertAlignsAllProteins("BioSoftPipeWrapper.MuscleGUIPanel");
    }

    @Test
    void muscle5AlignsAllSequences() throws Exception {
        assertAlignsAllProteins("BioSoftPipeWrapper.MuscleV5GUIPanel");
    }

    @Test
    void msaTrimmerKeepsColumnsAtTheRatio() throws Exception {
        Path out = dir.resolve("t.fa");
        MSAtrimmerGUIPanel panel = open("BioSoftPipeWrapper.MSAtrimmerGUIPanel", Files.writeString(dir.resolve("g.fa"), GAPPY), out);
        // At 0.75, column 13 (3 of 4 rows with a residue) stays and column 14 (2 of 4) goes,
        // giving exactly TRIMMED, so a column whose share equals the ratio is kept.
        panel.ratioSpinner.setValue(0.75);
        start(panel);
        assertEquals(TRIMMED, Files.readString(out));
    }

    @Test
    void trimalDropsTheColumnAboveTheWidestGapJump() throws Exception {
        Path out = dir.resolve("t.fa");
        // Trimal runs with the panel's default settings and must give the same TRIMMED alignment
        // without column 14.
        start(open("BioSoftPipeWrapper.TrimalGUIPanel", Files.writeString(dir.resolve("g.fa"), GAPPY), out));
        assertEquals(TRIMMED, Files.readString(out));
    }

    @Test
    void gblocksDropsGapColumnsAndThenTheShortBlock() throws Exception {
        Path out = dir.resolve("t.fa");
        Path info = dir.resolve("info.txt");
        JGblocksGUIPanel panel = open("BioSoftPipeWrapper.JGblocksGUIPanel", Files.writeString(dir.resolve("g.fa"), GAPPY), out);
        // infoPanel receives the summary file checked below.
        setPath(panel.infoPanel, info);
        start(panel);
        // Dropping the gapped columns 13 and 14 leaves RIGHT as a separate 8-column block, which
        // is dropped too, so only the 12 LEFT columns remain.
        assertEquals(">s1\n" + LEFT + "\n>s2\n" + LEFT + "\n>s3\n" + LEFT + "\n>s4\n" + LEFT + "\n", Files.readString(out));
        // 22 = 12 + 2 + 8 sites read, 12 = the LEFT block kept.
        assertEquals("sequences\t4\ntotal_sites\t22\nvalid_sites\t12\n", Files.readString(info));
    }

    @Test
    void iqtreeWritesATreeOfAllTaxa() throws Exception {
        Path prefix = dir.resolve("tree");
        // IQ-TREE gets the gapped alignment, and the output field holds a prefix, so the tree is
        // read from tree.treefile.
        IQtreeGUIPanel panel = open("BioSoftPipeWrapper.IQtreeGUIPanel", fasta(dir.resolve("p.aln"), proteins(), false), prefix);
        // A named protein model (LG) and a single thread are set for the run.
        panel.modelField.setText("LG");
        panel.threadSpinner.setValue(1);
        start(panel);
        String tree = Files.readString(dir.resolve("tree.treefile"));
        for (String id : proteins().keySet()) {
            // Each taxon must appear followed by ':', that is, with a branch length.
            assertTrue(tree.contains(id + ":"), tree);
        }
    }

    @Test
    void plantTreePlacesNamesByTheDatabase() throws Exception {
        // The database links genera to families, families to orders and orders up to angiosperms,
        // whose parent is null; the genus Foo has no line.
        List<String> graphs = plantTree("Oryza sativa\nZea mays\nArabidopsis thaliana\nBrassica rapa\nFoo bar\n",
                PrepareDB.ORDER_TO_TREE + "\tPoales\tmonocots", PrepareDB.ORDER_TO_TREE + "\tmonocots\tangiosperms",
                PrepareDB.ORDER_TO_TREE + "\tBrassicales\teudicots", PrepareDB.ORDER_TO_TREE + "\teudicots\tangiosperms",
                PrepareDB.ORDER_TO_TREE + "\tangiosperms\tnull", PrepareDB.FAMILY_TO_ORDER + "\tPoaceae\tPoales",
                PrepareDB.FAMILY_TO_ORDER + "\tBrassicaceae\tBrassicales", PrepareDB.GENUS_TO_FAMILY + "\tOryza\tPoaceae",
                PrepareDB.GENUS_TO_FAMILY + "\tZea\tPoaceae", PrepareDB.GENUS_TO_FAMILY + "\tArabidopsis\tBrassicaceae",
                PrepareDB.GENUS_TO_FAMILY + "\tBrassica\tBrassicaceae");

        // Genera meet at their family, the monocot and eudicot groups join at the root, spaces in
        // names become underscores, and Foo bar is left out of the tree.
        assertEquals("((Oryza_sativa,Zea_mays),(Arabidopsis_thaliana,Brassica_rapa));", Files.readString(dir.resolve("t.nwk")));
        // The unplaced genus is reported in lower case.
        assertTrue(Files.readString(dir.resolve("unplaced.txt")).contains("Unplaced Genus:foo"));
        // The run opens exactly one drawing window.
        assertEquals(1, graphs.size());
    }

    /**
     * Runs the plant tree panel from the menu on these names and a database of these lines, writing
     * t.nwk and unplaced.txt; returns the graphs it opened.
     */
    private List<String> plantTree(String names, String... dbLines) throws Exception {
        Path db = dir.resolve("db.gz");
        // Closing the stream at the end of the try block writes the gzip trailer before the panel
        // reads the file.
        try (OutputStream os = new GZIPOutputStream(Files.newOutputStream(db))) {
            // Each database line ends with a newline, the last one included.
            os.write((String.join("\n", dbLines) + "\n").getBytes());
        }
        PlantPhyloTreeRebuildGUIPanel panel = openFromMenu("brasalor.GUIexcutors.BioSoftPipeWrapper.PlantPhyloTreeRebuildGUIPanel");
        setPath(panel.dualNamePanel, Files.writeString(dir.resolve("names.txt"), names));
        setPath(panel.dbPanel, db);
        setPath(panel.treePanel, dir.resolve("t.nwk"));
        setPath(panel.unplacedPanel, dir.resolve("unplaced.txt"));
        // Windows are listed before the run so graphs returns only those the run opened.
        List<Window> before = Arrays.asList(Window.getWindows());
        start(panel);
        return graphs(before);
    }

    @Test
    void msaViewerDrawsEverySequenceTopDown() throws Exception {
        Object panel = openFromMenu("brasalor.GUIexcutors.GarteRoToolkit.SimpleMSAViewerGUIPanel");
        // Each row four times over: 88 columns, so a second block of 8 columns.
        String wide = GAPPY.replaceAll("(?m)^([^>].*)$", "$1$1$1$1");
        setPath(panel, "alignmentPanel", Files.writeString(dir.resolve("g.fa"), wide));
        List<Window> before = Arrays.asList(Window.getWindows());
        start(panel);
        String svg = graphs(before).get(0);
        // Row names and alignment characters such as W and the gap sign must each appear as a
        // whole SVG text element between '>' and '<'.
        for (String id : new String[]{">s1<", ">s2<", ">s3<", ">s4<", ">W<", ">-<"}) {
            assertTrue(svg.contains(id), id);
        }
        // The y of each row name, in drawing order: block 1 s1..s4, then block 2 s1..s4.
        List<Double> y = textYs(svg, "s\\d");
        // Eight names: four rows in each of two blocks.
        assertEquals(8, y.size());
        // s1 above s2 shows rows go top-down, and the second block's s1 below the first block's s4
        // shows the second block is drawn under the first.
        assertTrue(y.get(0) < y.get(1) && y.get(3) < y.get(4), y.toString());
    }

    @Test
    void ab1ViewerDrawsEachTraceOfTheFolder() throws Exception {
        Path traces = Files.createDirectory(dir.resolve("traces"));
        // Two short traces of different lengths, one per file, in a folder of their own.
        Ab1TestFiles.writeAb1(traces, "s1.ab1", "ACGTTGCAACGTAGGT");
        Ab1TestFiles.writeAb1(traces, "s2.ab1", "TTGACCAGTACGA");
        Object panel = openFromMenu("brasalor.GUIexcutors.GarteRoToolkit.MultipleAb1ViewerGUIPanel");
        setPath(panel, "ab1Panel", traces);
        List<Window> before = Arrays.asList(Window.getWindows());
        try {
            start(panel);
            List<String> svgs = graphs(before);
            // One window per trace file, titled by its file name, in s1, s2 order.
            assertEquals(2, svgs.size());
            assertTrue(svgs.get(0).contains("Visualization - s1.ab1") && svgs.get(1).contains("Visualization - s2.ab1"));
        } finally {
            // The engine also saves each drawing in the working folder.
            Files.deleteIfExists(Path.of("sanger_peak_s1.svg"));
            Files.deleteIfExists(Path.of("sanger_peak_s2.svg"));
        }
    }

    /** Only reached families are checked: Poaceae has no order and is unplaced, the unrelated Rosaceae is not listed. */
    @Test
    void plantTreeListsOnlyReachedFamiliesWithoutOrder() throws Exception {
        // Oryza reaches Poaceae, which has no family-to-order line; Arabidopsis reaches
        // Brassicaceae and through it Brassicales.
        plantTree("Oryza sativa\nArabidopsis thaliana\n",
                PrepareDB.ORDER_TO_TREE + "\tBrassicales\tnull", PrepareDB.FAMILY_TO_ORDER + "\tBrassicaceae\tBrassicales",
                PrepareDB.FAMILY_TO_ORDER + "\tRosaceae\tRosales", PrepareDB.GENUS_TO_FAMILY + "\tOryza\tPoaceae",
                PrepareDB.GENUS_TO_FAMILY + "\tArabidopsis\tBrassicaceae");

        // Comparing all lines rules out any extra entry; the family name is written in lower case.
        assertEquals(List.of("Unplaced Family:poaceae"), Files.readAllLines(dir.resolve("unplaced.txt")));
    }

    @Test
    void trimmersKeepARepeatedIdWhoseNewNameIsTaken() throws Exception {
        // The second "a" becomes "a1", which is already taken, so it must become "a2".
        String in = GAPPY.replace(">s1", ">a1").replace(">s2", ">a").replace(">s3", ">a");
        Path out = dir.resolve("t.fa");
        // s1, s2 and s3 become a1, a and a; s4 keeps its id. The Gblocks panel runs first.
        start(open("BioSoftPipeWrapper.JGblocksGUIPanel", Files.writeString(dir.resolve("g.fa"), in), out));
        // Rows still come out in input order, a1, a, a2, s4, each reduced to LEFT as in the
        // Gblocks test.
        assertEquals(">a1\n" + LEFT + "\n>a\n" + LEFT + "\n>a2\n" + LEFT + "\n>s4\n" + LEFT + "\n", Files.readString(out));
        // The trimmer rereads the same g.fa and overwrites t.fa, so the check below sees only its
        // output.
        MSAtrimmerGUIPanel panel = open("BioSoftPipeWrapper.MSAtrimmerGUIPanel", dir.resolve("g.fa"), out);
        panel.ratioSpinner.setValue(0.75);
        start(panel);
        // Same renaming under the trimmer's column rule: TRIMMED with s1, s2 and s3 relabelled a1,
        // a and a2.
        assertEquals(TRIMMED.replace(">s1", ">a1").replace(">s2", ">a").replace(">s3", ">a2"), Files.readString(out));
    }
}
