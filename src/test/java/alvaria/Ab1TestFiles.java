/*
 * Builds a small big-endian ABIF trace file in memory and writes it to disk: one synthetic peak
 * per base in the channel that base names, then a data block, then a directory of 28-byte entries
 * that the header points at.
 */
package alvaria;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Synthetic Sanger trace files for tests. */
public final class Ab1TestFiles {

    private Ab1TestFiles() {
    }

    /** A minimal ABIF file with the tags the reader takes: FWO_, PBAS2, PLOC2, PCON2, DATA9-12. */
    public static File writeAb1(Path dir, String name, String bases) throws Exception {
        String order = "GATC";
        int n = bases.length();
        // Each channel holds ten samples per base plus ten spare, so the last peak's reach of 10(n
        // - 1) + 9 stays inside; bases must be G, A, T or C, since any other gives index -1.
        short[][] traces = new short[4][n * 10 + 10];
        short[] peaks = new short[n];
        for (int i = 0; i < n; i++) {
            peaks[i] = (short) (i * 10 + 5);
            short[] trace = traces[order.indexOf(bases.charAt(i))];
            for (int d = -4; d <= 4; d++) {
                // A bump of height 1000 * exp(-d² / 4) over nine samples: 1000 at the peak, 367
                // two samples away after truncation to short; peaks ten apart never overlap.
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
            // Offsets are absolute file positions, because the data block starts at byte 128 after
            // the padded header.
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
            // Data size is count times element size, for example 220 bytes for a DATA channel of
            // 110 shorts.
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
        // The four order bytes fit in the offset field, where ABIF keeps data of four bytes or
        // less.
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
        // The directory sits right after the data block, so its offset is 128 plus the data
        // length.
        f.writeInt(base + data.size());
        f.writeInt(0);
        // Pads the 34-byte header with zeros up to byte 128.
        f.write(new byte[base - file.size()]);
        f.write(data.toByteArray());
        f.write(index.toByteArray());
        File out = dir.resolve(name).toFile();
        Files.write(out.toPath(), file.toByteArray());
        return out;
    }
}
