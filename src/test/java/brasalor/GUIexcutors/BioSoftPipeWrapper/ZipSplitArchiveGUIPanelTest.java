/*
 * Builds a folder holding a 2.5 MB random file in a subfolder and a small text file, compresses it
 * into 1 MB parts with the panel's compress button, then extracts from one part into a new folder
 * with the decompress button and compares the files. Fields are set on the event thread through
 * onEdt, and each click waits for the panel's closing message.
 */
package brasalor.GUIexcutors.BioSoftPipeWrapper;

import static brasalor.GUIexcutors.PanelTestSupport.clickAndWaitForMessage;
import static brasalor.GUIexcutors.PanelTestSupport.create;
import static brasalor.GUIexcutors.PanelTestSupport.field;
import static brasalor.GUIexcutors.PanelTestSupport.onEdt;
import static brasalor.GUIexcutors.PanelTestSupport.setPath;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipSplitArchiveGUIPanelTest {

    @TempDir
    Path dir;

    /** 2.5 MB in 1 MB parts gives three; extracting from the middle part restores the folder. */
    @Test
    void splitZipAndExtractFromAnyPart() throws Exception {
        byte[] data = new byte[2_500_000];
        // Random bytes barely compress, so the archive stays near 2.5 MB and must span several
        // parts.
        new Random(3).nextBytes(data);
        Path src = Files.createDirectories(dir.resolve("data/sub"));
        Files.write(src.resolve("big.bin"), data);
        Files.writeString(dir.resolve("data/readme.txt"), "hello");
        ZipSplitArchiveGUIPanel p = create(ZipSplitArchiveGUIPanel::new);
        setPath(p, "sourceDirPanel", dir.resolve("data"));
        onEdt(() -> {
            ((JTextField) field(p, "outputBaseField")).setText(dir.resolve("arc").toString());
            ((JSpinner) field(p, "mbSpinner")).setValue(1);
            // onEdt expects a result, so the setup returns null.
            return null;
        });
        assertEquals("Split compress finished.", clickAndWaitForMessage((JButton) field(p, "compressButton"), 30000));
        // A full part is exactly 1,048,576 bytes; 2,500,000 bytes fill two parts and spill into a
        // third, so there is no arc.004.
        assertEquals(1024 * 1024, Files.size(dir.resolve("arc.001")));
        assertEquals(false, Files.exists(dir.resolve("arc.004")));

        Path out = Files.createDirectory(dir.resolve("out"));
        setPath(p, "archiveFilePanel", dir.resolve("arc.002"));
        setPath(p, "targetDirPanel", out);
        assertEquals("Extract finished.", clickAndWaitForMessage((JButton) field(p, "decompressButton"), 30000));
        // The folder name data is stored in the archive, so the files come back under out/data.
        assertArrayEquals(data, Files.readAllBytes(out.resolve("data/sub/big.bin")));
        assertEquals("hello", Files.readString(out.resolve("data/readme.txt")));
    }
}
