package sybeLia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sybeLia.FileReader.BioFileReader;
import sybeLia.FileReader.BioFileReader_charSet;
import sybeLia.FileReader.CharsetDetector;

class SybeLiaToolsTest {

    @TempDir
    Path dir;

    @Test
    void argsParserTakesPairsDefaultsAndPresetValues() {
        ArgsParser ap = newParser();
        assertTrue(ap.parseArgs(new String[]{"--in", "a.txt", "--out", "b.txt"}));
        assertEquals("a.txt", ap.getValue("--in"));
        assertEquals("20", ap.getValue("--hitNum"));

        ap = newParser();
        assertFalse(ap.parseArgs(new String[]{"--in", "a.txt"}));
        assertTrue(ap.getErrInfo().contains("--out"));
        assertTrue(ap.getHelpinfo().contains("--hitNum"));

        ap = newParser();
        ap.setValue("--out", "preset.txt");
        assertTrue(ap.parseArgs(new String[]{"--in", "a.txt", "--hitNum", "5"}));
        assertEquals("preset.txt", ap.getValue("--out"));
        assertEquals("5", ap.getValue("--hitNum"));

        assertFalse(newParser().parseArgs(new String[]{"--in", "a", "--out", "b", "--bogus", "c"}));
        assertFalse(newParser().parseArgs(new String[]{"--in", "a", "--out"}));
    }

    private static ArgsParser newParser() {
        ArgsParser ap = new ArgsParser();
        ap.addArgs("--in", "input");
        ap.addArgs("--out", "output");
        ap.addArgs("--hitNum", "hits", "20");
        return ap;
    }

    @Test
    void commandExecutorReportsOutputAndExitCode() throws Exception {
        CommandResult cr = CommandExecutor.excuCommandWithPipe(
                new ArrayList<>(Arrays.asList("bash", "-c", "echo out; echo err >&2; exit 3")));
        assertEquals("out\n", cr.getStdout());
        assertEquals("err\n", cr.getStderr());
        assertEquals(3, cr.getExitID());
        assertEquals(127, CommandExecutor.excuCommand("no_such_program_here").getExitID());

        // A working directory that does not exist must not stop the process from starting.
        CommandStream cs = new CommandStream();
        CommandExecutor.excuCommandWithPipeWithDirectoyWithGetStreamSTDOUTandSTERR(
                new ArrayList<>(Arrays.asList("bash", "-c", "echo started")), null, dir.resolve("missing").toString(), cs);
        assertEquals("started", cs.getStdOutBr().readLine());
        assertEquals(0, cs.getProcess().waitFor());
    }

    @Test
    void findFilesMatchesWholeNamesAndWildcards() throws Exception {
        Files.createDirectories(dir.resolve("bin/sub"));
        for (String f : new String[]{"bin/java", "bin/javac", "bin/xjava", "a.plugin", "bin/sub/b.plugin", "c.plugin.txt"}) {
            Files.writeString(dir.resolve(f), "x");
        }
        ArrayList<File> found = new ArrayList<>();
        FindFileUtil.findFiles(dir.toString(), "java", found);
        assertEquals(Arrays.asList(dir.resolve("bin/java").toFile()), found);
        found.clear();
        FindFileUtil.findFiles(dir.toString(), "*.plugin", found);
        assertEquals(Arrays.asList(dir.resolve("a.plugin").toFile(), dir.resolve("bin/sub/b.plugin").toFile()), found);
    }

    @Test
    void copyFileHonoursOverwriteAndSkipsDirectories() throws Exception {
        Path src = Files.writeString(dir.resolve("src.txt"), "new");
        Path dest = Files.writeString(dir.resolve("dest.txt"), "old");
        assertFalse(CopyFileUtil.copyFile(src.toString(), dest.toString(), false));
        assertEquals("old", Files.readString(dest));
        assertTrue(CopyFileUtil.copyFile(src.toString(), dest.toString(), true));
        assertEquals("new", Files.readString(dest));
        assertTrue(CopyFileUtil.copyFile(src.toString(), dir.resolve("made/copy.txt").toString(), false));
        assertFalse(CopyFileUtil.copyFile(dir.toString(), dir.resolve("dircopy").toString(), true));
    }

    @Test
    void bioFileReaderReadsPlainAndGzip() throws Exception {
        String text = "line1\nline2\n";
        Path plain = Files.writeString(dir.resolve("a.txt"), text);
        Path gz = dir.resolve("a.txt.gz");
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(gz))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        for (Path p : new Path[]{plain, gz}) {
            BioFileReader bio = new BioFileReader(p.toFile());
            assertEquals("line1", bio.readLine());
            assertEquals("line2", bio.readLine());
            assertNull(bio.readLine());
            bio.close();
        }
    }

    @Test
    void charsetDetectorTellsUtf8FromGbk() throws Exception {
        String line = "HomeDir:/home/用户/数据";
        Path utf8 = Files.write(dir.resolve("u.config"), line.getBytes(StandardCharsets.UTF_8));
        Path gbk = Files.write(dir.resolve("g.config"), line.getBytes(Charset.forName("GBK")));
        assertEquals(StandardCharsets.UTF_8, new CharsetDetector().detectCharset(utf8.toFile()));
        assertEquals(Charset.forName("GB18030"), new CharsetDetector().detectCharset(gbk.toFile()));
        BioFileReader_charSet bio = new BioFileReader_charSet(gbk.toFile());
        assertEquals(line, bio.readLine());
        bio.close();
    }
}
