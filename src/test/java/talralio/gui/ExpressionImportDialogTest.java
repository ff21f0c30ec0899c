package talralio.gui;

import static brasalor.GUIexcutors.PanelTestSupport.onEdt;
import static brasalor.GUIexcutors.PanelTestSupport.waitForMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import talralio.model.SpeciesInfo;

class ExpressionImportDialogTest {

    @TempDir
    Path dir;

    private static Object field(Object owner, String name) throws Exception {
        Field f = ExpressionImportDialog.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    void importsAMatrixIntoTheSpeciesFolder() throws Exception {
        Path matrix = dir.resolve("expr.tsv");
        Files.writeString(matrix, "gene\tS1\tS2\nG1\t1.5\t2\nG2\t0\t3.25\n");
        SpeciesInfo species = new SpeciesInfo("Test species", "v1", dir.resolve("species").toFile());
        ExpressionImportDialog[] dialog = new ExpressionImportDialog[1];

        SwingUtilities.invokeAndWait(() -> {
            try {
                dialog[0] = new ExpressionImportDialog(null, species);
                JTextField path = (JTextField) field(dialog[0], "filePathField");
                path.setText(matrix.toString());
                path.postActionEvent();
                ((JTextField) field(dialog[0], "experimentIdField")).setText("EXP1");
                ((JTextField) field(dialog[0], "titleField")).setText("Leaf time course");
                DefaultTableModel samples = (DefaultTableModel) field(dialog[0], "sampleTableModel");
                samples.setValueAt("ctrl", 0, 8);
                samples.setValueAt("heat", 1, 8);
                ((JButton) field(dialog[0], "importButton")).doClick();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The dialog reports success in a message box; close it when it shows.
        long deadline = System.currentTimeMillis() + 20000;
        boolean closed = false;
        while (!closed && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && "Import Complete".equals(((JDialog) w).getTitle()) && w.isShowing()) {
                    SwingUtilities.invokeAndWait(w::dispose);
                    closed = true;
                }
            }
        }
        SwingUtilities.invokeAndWait(() -> { });

        assertTrue(dialog[0].isImportSuccessful());
        Path expressionDir = dir.resolve("species").resolve("expression");
        // The experiment is listed the way the hub panel finds it, from the species' expression folder.
        assertEquals(List.of("EXP1.metadata.json"),
            List.of(species.getExpressionDir().list((d, n) -> n.endsWith(".metadata.json"))));
        assertEquals(List.of("gene_id\tS1\tS2", "G1\t1.5\t2", "G2\t0\t3.25"),
            Files.readAllLines(expressionDir.resolve("EXP1.counts.tsv")));
        JsonObject meta = JsonParser.parseString(Files.readString(expressionDir.resolve("EXP1.metadata.json")))
            .getAsJsonObject();
        assertEquals("Leaf time course", meta.get("title").getAsString());
        assertEquals(2, meta.getAsJsonArray("samples").size());
        assertEquals("heat", meta.getAsJsonObject("sampleGroups").get("S2").getAsString());
    }

    /** Opens the dialog for the species, previews the matrix and names the experiment EXP1. */
    private static ExpressionImportDialog previewed(Path matrix, SpeciesInfo species) throws Exception {
        ExpressionImportDialog dialog = onEdt(() -> new ExpressionImportDialog(null, species));
        onEdt(() -> {
            JTextField path = (JTextField) field(dialog, "filePathField");
            path.setText(matrix.toString());
            path.postActionEvent();
            ((JTextField) field(dialog, "experimentIdField")).setText("EXP1");
            ((JTextField) field(dialog, "titleField")).setText("Leaf time course");
            return null;
        });
        return dialog;
    }

    @Test
    void importTakesTheCellStillBeingEdited() throws Exception {
        Path matrix = dir.resolve("expr.tsv");
        Files.writeString(matrix, "gene\tS1\tS2\nG1\t1.5\t2\nG2\t0\t3.25\n");
        SpeciesInfo species = new SpeciesInfo("Test species", "v1", dir.resolve("species").toFile());
        ExpressionImportDialog dialog = previewed(matrix, species);
        onEdt(() -> {
            JTable samples = (JTable) field(dialog, "sampleTable");
            samples.editCellAt(1, 8);
            ((JTextField) samples.getEditorComponent()).setText("heat");
            return null;
        });
        SwingUtilities.invokeLater(((JButton) field(dialog, "importButton"))::doClick);
        assertEquals("Expression data imported successfully!", waitForMessage(20000));
        JsonObject meta = JsonParser.parseString(Files.readString(
            species.getExpressionDir().toPath().resolve("EXP1.metadata.json"))).getAsJsonObject();
        assertEquals("{\"S2\":\"heat\"}", meta.get("sampleGroups").toString());
    }

    @Test
    void importRefusesAPathChangedAfterThePreview() throws Exception {
        Path matrix = dir.resolve("expr.tsv");
        Files.writeString(matrix, "gene\tS1\tS2\nG1\t1.5\t2\n");
        Path other = dir.resolve("other.tsv");
        Files.writeString(other, "gene\tT1\nG9\t7\n");
        SpeciesInfo species = new SpeciesInfo("Test species", "v1", dir.resolve("species").toFile());
        ExpressionImportDialog dialog = previewed(matrix, species);
        onEdt(() -> {
            ((JTextField) field(dialog, "filePathField")).setText(other.toString());
            return null;
        });
        SwingUtilities.invokeLater(((JButton) field(dialog, "importButton"))::doClick);
        assertEquals("Please select a valid expression matrix file first.", waitForMessage(20000));
    }
}
