/*
 * Runs the eggNOG-mapper panel end to end against a tiny database built in the program's home
 * folder: DIAMOND indexes two reference proteins, an annotation table covers one of them, and the
 * panel maps two query fragments and writes annotations, hits and the GO helper table. diamond
 * must be on the PATH, and the database folder is removed afterwards only if this test created it.
 */
package brasalor.GUIexcutors.BioSoftPipeWrapper;

import static brasalor.GUIexcutors.PanelTestSupport.clickAndWaitForMessage;
import static brasalor.GUIexcutors.PanelTestSupport.create;
import static brasalor.GUIexcutors.PanelTestSupport.field;
import static brasalor.GUIexcutors.PanelTestSupport.onEdt;
import static brasalor.GUIexcutors.PanelTestSupport.setPath;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brasalor.GUIexcutors.TBtools;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EggnogMapperGUIPanelTest {

    private static final String P1 = "MEDQVGFGFRPNDEELVGHYLRNKIEGNTSRDVEVAISEVNICSYDPWNLRFQSKYKSRDAMWYFFSRRENNKGNRQSRTTVSGKWKLTGESVEVKDQWG";
    private static final String P2 = "MAASEHRCVGCGFRVKSLFIQYSPGNIRLMKCGNCKEVADEYIECERMIIFIDLILHRPKVYRHVLYNAINPATVNIQHLLWKLVFAYLLLDCYRSLLLRKS";

    @TempDir
    Path dir;
    File scopeDir;
    boolean createdScope;

    @AfterEach
    void removeDatabase() throws Exception {
        // A database folder that existed before the test is left alone.
        if (createdScope) {
            try (Stream<Path> s = Files.walk(scopeDir.toPath())) {
                // Reverse path order puts files before the folders holding them, so each folder is
                // empty when deleted.
                s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }

    /**
     * A two-protein Viridiplantae database in the program's home (DIAMOND index, annotation table,
     * taxa file): each query's best hit becomes its seed ortholog, its annotation row is written,
     * and the helper splits out the GO table.
     */
    @Test
    void mapsProteinsAgainstALocalDatabase() throws Exception {
        scopeDir = new File(new File(TBtools.USERHOME(), "eggnog_mapper_db"), "Viridiplantae");
        // Checked before createDirectories, after which the folder would always exist.
        createdScope = !scopeDir.exists();
        Files.createDirectories(scopeDir.toPath());
        Path ref = Files.writeString(dir.resolve("ref.fa"), ">3702.AT1G01010.1\n" + P1 + "\n>3702.AT1G01020.1\n" + P2 + "\n");
        // Builds the DIAMOND index named Viridiplantae inside the scope folder; its output is
        // discarded and only the exit code is checked.
        Process mk = new ProcessBuilder("diamond", "makedb", "--in", ref.toString(), "-d",
                new File(scopeDir, "Viridiplantae").getPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, mk.waitFor());
        // Only the first reference has an annotation row, and the taxa file is left empty.
        Files.writeString(scopeDir.toPath().resolve("eggnog.db"), "#name\tDescription\tPreferred_name\tGOs\n"
                + "3702.AT1G01010.1\tNAC domain protein\tNAC001\tGO:0003677,GO:0005634\n");
        Files.writeString(scopeDir.toPath().resolve("eggnog.taxa.db"), "");
        // Queries are the first 80 residues of P1 and the first 70 of P2, so each one's best hit
        // is the protein it was cut from.
        Files.writeString(dir.resolve("q.fa"), ">q1\n" + P1.substring(0, 80) + "\n>q2\n" + P2.substring(0, 70) + "\n");

        EggnogMapperGUIPanel p = create(EggnogMapperGUIPanel::new);
        setPath(p, "fastaPanel", dir.resolve("q.fa"));
        setPath(p, "outputDirPanel", dir.resolve("out"));
        onEdt(() -> {
            ((JComboBox<?>) field(p, "taxCombo")).setSelectedItem("Viridiplantae");
            ((JTextField) field(p, "outputPrefixField")).setText("run");
            return null;
        });

        assertTrue(clickAndWaitForMessage((JButton) field(p, "startButton"), 120000).startsWith("eggNOG-mapper finished.\nHelper tables"));
        List<String> anno = Files.readAllLines(dir.resolve("out/run.emapper.annotations"));
        // Index 0 holds the header, so rows 1 and 2 are q1 and q2.
        assertTrue(anno.get(1).startsWith("q1\t3702.AT1G01010.1\t"), anno.toString());
        assertTrue(anno.get(1).contains("\tNAC domain protein\tNAC001\tGO:0003677,GO:0005634\t"), anno.get(1));
        // q2 still gets its seed ortholog although the annotation table has no row for its hit.
        assertTrue(anno.get(2).startsWith("q2\t3702.AT1G01020.1\t"), anno.toString());
        assertTrue(Files.readString(dir.resolve("out/run.emapper.hits")).contains("q2\t3702.AT1G01020.1\t"));
        // q2 is absent from the GO table because its hit has no annotation row.
        assertEquals(List.of("q1\tGO:0003677,GO:0005634"), Files.readAllLines(dir.resolve("out/run.emapper.GO.txt")));
    }
}
