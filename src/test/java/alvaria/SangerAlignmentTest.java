package alvaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "Multi. Ab1 Align": two synthetic Sanger traces aligned to a reference with MUSCLE and drawn as
 * SVG, as the window's preview and export run it.
 */
class SangerAlignmentTest {

    @TempDir
    Path dir;

    /** A minimal ABIF file with the tags the reader takes: FWO_, PBAS2, PLOC2, PCON2, DATA9-12. */
    private File writeAb1(String name, String bases) throws Exception {
        String order = "GATC";
        int n = bases.length();
        short[][] traces = new short[4][n * 10 + 10];
        short[] peaks = new short[n];
        for (int i = 0; i < n; i++) {
            peaks[i] = (short) (i * 10 + 5);
            short[] trace = traces[order.indexOf(bases.charAt(i))];
            for (int d = -4; d <= 4; d++) {
                trace[peaks[i] + d] += (short) (1000 * Math.exp(-d * d / 4.0));
            }
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int base = 128;
        byte[] quality = new byte[n];
        java.util.Arrays.fill(quality, (byte) 40);
        Object[][] items = {{"PBAS", 2, 2, 1, bases.getBytes(StandardCharsets.US_ASCII)}, {"PCON", 2, 2, 1, quality},
            {"PLOC", 2, 4, 2, peaks}, {"DATA", 9, 4, 2, traces[0]}, {"DATA", 10, 4, 2, traces[1]},
            {"DATA", 11, 4, 2, traces[2]}, {"DATA", 12, 4, 2, traces[3]}};
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(index);
        DataOutputStream body = new DataOutputStream(data);
        for (Object[] it : items) {
            int offset = base + body.size();
            int count;
            if (it[4] instanceof byte[]) {
                count = ((byte[]) it[4]).length;
                body.write((byte[]) it[4]);
            } else {
                short[] values = (short[]) it[4];
                count = values.length;
                for (short v : values) {
                    body.writeShort(v);
                }
            }
            d.writeBytes((String) it[0]);
            d.writeInt((Integer) it[1]);
            d.writeShort((Integer) it[2]);
            d.writeShort((Integer) it[3]);
            d.writeInt(count);
            d.writeInt(count * (Integer) it[3]);
            d.writeInt(offset);
            d.writeInt(0);
        }
        d.writeBytes("FWO_");
        d.writeInt(1);
        d.writeShort(2);
        d.writeShort(1);
        d.writeInt(4);
        d.writeInt(4);
        d.writeBytes(order);
        d.writeInt(0);

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(file);
        f.writeBytes("ABIF");
        f.writeShort(101);
        f.writeBytes("tdir");
        f.writeInt(1);
        f.writeShort(1023);
        f.writeShort(28);
        f.writeInt(items.length + 1);
        f.writeInt(index.size());
        f.writeInt(base + data.size());
        f.writeInt(0);
        f.write(new byte[base - file.size()]);
        f.write(data.toByteArray());
        f.write(index.toByteArray());
        File out = dir.resolve(name).toFile();
        Files.write(out.toPath(), file.toByteArray());
        return out;
    }

    @Test
    void alignsTracesToReferenceAndExportsSvg() throws Exception {
        // The alignment runs MUSCLE 3 found as "muscle" on the PATH (the external-programs setup provides it).
        Random random = new Random(5);
        StringBuilder ref = new StringBuilder();
        for (int i = 0; i < 150; i++) {
            ref.append("ACGT".charAt(random.nextInt(4)));
        }
        Files.writeString(dir.resolve("ref.fa"), ">ref\n" + ref + "\n");
        String sample2 = ref.substring(40, 140);
        sample2 = sample2.substring(0, 30) + (sample2.charAt(30) == 'A' ? 'C' : 'A') + sample2.substring(31);
        List<String> ab1 = List.of(writeAb1("s1.ab1", ref.substring(10, 110)).getPath(), writeAb1("s2.ab1", sample2).getPath());

        UnifiedMultiTrackVisualizer visualizer = new UnifiedMultiTrackVisualizer();
        visualizer.setReferenceFile(dir.resolve("ref.fa").toString());
        visualizer.setAb1Files(ab1);
        assertTrue(visualizer.generateGlobalVisualization().getElementList().size() > 100);

        File svg = dir.resolve("out.svg").toFile();
        visualizer.exportToSVG(svg.getPath());
        String text = Files.readString(svg.toPath());
        assertTrue(text.contains("<svg") && text.contains("s1") && text.contains("s2"), text.substring(0, Math.min(300, text.length())));
        // Each track greys the reference columns its read does not cover: s1 lies on 10-109, s2 on 40-139.
        TreeMap<Double, char[]> tracks = new TreeMap<>();
        Matcher gap = Pattern.compile("d=\"M([\\d.]+),([\\d.]+) L([\\d.]+),[^\"]*\" fill=\"rgb\\(240,240,240\\)\"").matcher(text);
        while (gap.find()) {
            double x = Double.parseDouble(gap.group(1));
            char[] row = tracks.computeIfAbsent(Double.parseDouble(gap.group(2)), y -> "+".repeat(150).toCharArray());
            row[(int) Math.round((x - 300) / (Double.parseDouble(gap.group(3)) - x))] = '-';
        }
        assertEquals(List.of("-".repeat(10) + "+".repeat(100) + "-".repeat(40), "-".repeat(40) + "+".repeat(100) + "-".repeat(10)),
                tracks.values().stream().map(String::new).toList());
    }
}
