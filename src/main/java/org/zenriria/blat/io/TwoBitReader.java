/*
 * Reads DNA from a .2bit file: on open it parses the file header and builds an index of sequence
 * names to record offsets, then decodes whole sequences or one sub-range on demand. The only
 * public entry point is readSpec. It parses a "file.2bit[:name[:start-end]]" string, opens the
 * file, reads one sequence or all of them, and closes the file. The byte order found from the
 * signature word drives every later 32-bit read through readUInt32. Each sequence is unpacked at
 * two bits per base, then N runs and lowercase mask runs are applied, in that order.
 */
package org.zenriria.blat.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.zenriria.blat.core.DnaSeq;

/**
 * Reader for UCSC .2bit files.
 */
public final class TwoBitReader implements AutoCloseable {
    /**
     * Signature compared against the first word, read as-is and byte-reversed.
     */
    private static final int TWO_BIT_MAGIC = 0x1A412743;

    private final RandomAccessFile raf;
    private final String filePath;
    /**
     * Set once from the signature. readUInt32 uses it to swap bytes for little-endian files.
     */
    private final ByteOrder byteOrder;

    // name -> file offset of seq record
    private final LinkedHashMap<String, Long> index = new LinkedHashMap<>();

    private TwoBitReader(File file) throws IOException {
        this.raf = new RandomAccessFile(file, "r");
        this.filePath = file.getPath();
        try {
            // Parse master header.
            // First 32-bit value determines byte order.
            int sigRaw = raf.readInt(); // big-endian read
            // RandomAccessFile.readInt is big-endian. A direct match therefore means a big-endian
            // file, and a match only after reversing the bytes means a little-endian one.
            if (sigRaw == TWO_BIT_MAGIC) {
                this.byteOrder = ByteOrder.BIG_ENDIAN;
            } else {
                int swapped = Integer.reverseBytes(sigRaw);
                if (swapped == TWO_BIT_MAGIC) {
                    this.byteOrder = ByteOrder.LITTLE_ENDIAN;
                } else {
                    throw new IllegalArgumentException("Not a valid .2bit file: " + file.getPath());
                }
            }

            long version = readUInt32();
            if (version != 0) {
                throw new IllegalArgumentException("Unsupported .2bit version " + version + " in " + file.getPath());
            }

            long seqCount = readUInt32();
            readUInt32(); // reserved

            // Each index entry is a one-byte name length, that many ASCII name bytes, then a
            // 32-bit record offset.
            for (long i = 0; i < seqCount; i++) {
                int nameSize = raf.readUnsignedByte();
                byte[] nameBytes = new byte[nameSize];
                raf.readFully(nameBytes);
                String name = new String(nameBytes, StandardCharsets.US_ASCII);
                long offset = readUInt32();
                index.put(name, offset);
            }
        } catch (IOException | RuntimeException e) {
            try {
                raf.close();
            } catch (IOException suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        raf.close();
    }

    private long readUInt32() throws IOException {
        int raw = raf.readInt();
        if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
            raw = Integer.reverseBytes(raw);
        }
        // Widening as unsigned keeps values at or above 2^31 positive. For example, raw 0xFFFFFFFF
        // gives 4294967295.
        return Integer.toUnsignedLong(raw);
    }

    private int readBlockCount() throws IOException {
        long count = readUInt32();
        long remaining = raf.length() - raf.getFilePointer();
        // Each block has a start and a size, 4 bytes each.
        if (count > remaining / 8) {
            throw new IOException("Block count " + count + " exceeds file size in " + filePath);
        }
        return (int) count;
    }

    /**
     * Holds the result of parseSpec. start and end are either both null or both set.
     */
    private static final class ParsedSpec {
        String fileName;
        String seqName;
        Integer start;
        Integer end;
    }

    private static ParsedSpec parseSpec(String spec) {
        // The ".2bit" search ignores case, but fileName keeps the original spelling. Only the
        // first occurrence counts, and any text after it that does not start with ':' is ignored.
        String lower = spec.toLowerCase(Locale.ROOT);
        int idx = lower.indexOf(".2bit");
        if (idx < 0) {
            throw new IllegalArgumentException("Not a .2bit spec: " + spec);
        }
        ParsedSpec out = new ParsedSpec();
        out.fileName = spec.substring(0, idx + ".2bit".length());
        String rest = spec.substring(idx + ".2bit".length());
        if (rest.isEmpty() || !rest.startsWith(":")) {
            return out;
        }
        // Parse after ":"; tolerate trailing ":" and optional ranges.
        rest = rest.substring(1);
        if (rest.isEmpty()) {
            return out;
        }
        // Example: "g.2bit:chr1:5-10" gives seqName "chr1", start 5 and end 10. "g.2bit:chr1"
        // gives only the name, and "g.2bit:chr1:" gives the name with no range.
        int secondColon = rest.indexOf(':');
        if (secondColon < 0) {
            out.seqName = rest;
            return out;
        }
        out.seqName = rest.substring(0, secondColon);
        String range = rest.substring(secondColon + 1);
        if (range.isEmpty()) {
            return out;
        }
        // A range needs a dash with numbers on both sides; spaces around the numbers are trimmed.
        // Any other form, or text that does not parse as an int, throws IllegalArgumentException.
        int dash = range.indexOf('-');
        if (dash < 0) {
            throw new IllegalArgumentException("invalid twoBit sequence specification: \"" + rest + "\"");
        }
        String startStr = range.substring(0, dash).trim();
        String endStr = range.substring(dash + 1).trim();
        if (startStr.isEmpty() || endStr.isEmpty()) {
            throw new IllegalArgumentException("invalid twoBit sequence specification: \"" + rest + "\"");
        }
        try {
            out.start = Integer.parseInt(startStr);
            out.end = Integer.parseInt(endStr);
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("invalid twoBit sequence specification: \"" + rest + "\"");
        }
        return out;
    }

    /**
     * Reads either an entire .2bit file or a specific sequence. Specs have the form
     * {@code file.2bit}, {@code file.2bit:seqName} or {@code file.2bit:seqName:start-end};
     * a range needs both {@code start} and {@code end}.
     */
    public static List<DnaSeq> readSpec(String spec) throws IOException {
        ParsedSpec parsed = parseSpec(spec);
        File file = new File(parsed.fileName);
        try (TwoBitReader reader = new TwoBitReader(file)) {
            // A null or empty name reads every sequence. Any range parsed alongside an empty name
            // is then ignored.
            if (parsed.seqName == null || parsed.seqName.isEmpty()) {
                return reader.readAll();
            }
            List<DnaSeq> out = new ArrayList<>(1);
            out.add(reader.readOne(parsed.seqName, parsed.start, parsed.end));
            return out;
        }
    }

    private List<DnaSeq> readAll() throws IOException {
        List<DnaSeq> out = new ArrayList<>(index.size());
        for (String seqName : index.keySet()) {
            out.add(readOne(seqName, null, null));
        }
        return out;
    }

    private DnaSeq readOne(String seqName, Integer start, Integer end) throws IOException {
        Long offset = index.get(seqName);
        if (offset == null) {
            throw new IllegalArgumentException(seqName + " is not in " + filePath);
        }
        // Each record is dnaSize, the N blocks, the mask blocks, a reserved word, and then the
        // packed bases.
        raf.seek(offset);

        long dnaSizeRaw = readUInt32();
        if (dnaSizeRaw > Integer.MAX_VALUE - 8) {
            throw new IOException("Sequence size " + dnaSizeRaw + " too large in " + filePath);
        }
        int dnaSize = (int) dnaSizeRaw;
        int nBlockCount = readBlockCount();
        int[] nStarts = new int[nBlockCount];
        int[] nSizes = new int[nBlockCount];
        for (int i = 0; i < nBlockCount; i++) {
            // Starts and sizes are stored as raw ints here. Integer.toUnsignedLong recovers the
            // unsigned value when the blocks are applied below.
            nStarts[i] = (int) readUInt32();
        }
        for (int i = 0; i < nBlockCount; i++) {
            nSizes[i] = (int) readUInt32();
        }

        int maskBlockCount = readBlockCount();
        int[] maskStarts = new int[maskBlockCount];
        int[] maskSizes = new int[maskBlockCount];
        for (int i = 0; i < maskBlockCount; i++) {
            maskStarts[i] = (int) readUInt32();
        }
        for (int i = 0; i < maskBlockCount; i++) {
            maskSizes[i] = (int) readUInt32();
        }

        // reserved
        readUInt32();

        // Four bases fit in each byte, so the size rounds up. For example, dnaSize 10 needs
        // (10+3)/4 = 3 bytes.
        int packedSize = (int) ((dnaSizeRaw + 3) / 4);
        if (packedSize > raf.length() - raf.getFilePointer()) {
            throw new IOException("Sequence size " + dnaSize + " exceeds file size in " + filePath);
        }
        byte[] packed = new byte[packedSize];
        raf.readFully(packed);

        // Decode packed DNA.
        byte[] dna = decodePackedDna(packed, dnaSize);

        // Apply N blocks.
        for (int i = 0; i < nBlockCount; i++) {
            // Block ends are clamped to dnaSize, so runs past the end are cut off. For example,
            // start 8 and size 5 on a 10-base sequence marks only positions 8 and 9.
            long s = Integer.toUnsignedLong(nStarts[i]);
            long e = s + Integer.toUnsignedLong(nSizes[i]);
            int from = (int) Math.min(s, dnaSize);
            int to = (int) Math.min(e, dnaSize);
            for (int p = from; p < to; p++) {
                dna[p] = (byte) 'n';
            }
        }

        // Uppercase bases.
        for (int i = 0; i < dnaSize; i++) {
            // Runs after the N blocks, so they become 'N'. It must come before masking, which
            // lowercases masked regions again.
            dna[i] = (byte) Character.toUpperCase((char) dna[i]);
        }

        // Apply mask blocks (lowercase / repeat-masked).
        for (int i = 0; i < maskBlockCount; i++) {
            long s = Integer.toUnsignedLong(maskStarts[i]);
            long e = s + Integer.toUnsignedLong(maskSizes[i]);
            int from = (int) Math.min(s, dnaSize);
            int to = (int) Math.min(e, dnaSize);
            for (int p = from; p < to; p++) {
                dna[p] = (byte) Character.toLowerCase((char) dna[p]);
            }
        }

        // Defaults cover the whole sequence when no range was given.
        int fragStart = (start == null) ? 0 : start;
        int fragEnd = (end == null) ? dnaSize : end;
        // Explicit ranges are validated strictly (start < end, end <= dnaSize).
        if (start != null || end != null) {
            if (fragStart >= fragEnd) {
                throw new IllegalArgumentException("twoBitReadSeqFrag in " + seqName + " start (" + fragStart
                        + ") >= end (" + fragEnd + ")");
            }
            if (fragEnd < 0 || fragEnd > dnaSize) {
                throw new IllegalArgumentException("twoBitReadSeqFrag in " + seqName + " end (" + fragEnd
                        + ") > seqSize (" + dnaSize + ")");
            }
        }
        // Also catches a negative start, which the explicit-range checks above do not test.
        if (fragStart < 0 || fragEnd < 0 || fragStart > fragEnd || fragEnd > dnaSize) {
            throw new IllegalArgumentException(
                    "Invalid .2bit range for " + seqName + ": " + fragStart + "-" + fragEnd + " (size=" + dnaSize + ")");
        }
        int fragSize = fragEnd - fragStart;
        byte[] frag = new byte[fragSize];
        System.arraycopy(dna, fragStart, frag, 0, fragSize);

        String outName = seqName;
        // A suffix is added only when an explicit range differs from the whole sequence. For
        // example, 10-20 on "chr1" gives "chr1:10-20", while 0 to dnaSize keeps "chr1".
        if ((start != null || end != null) && (fragStart != 0 || fragEnd != dnaSize)) {
            outName = seqName + ":" + fragStart + "-" + fragEnd;
        }
        return new DnaSeq(outName, frag, fragSize);
    }

    /**
     * Bases are packed most significant bits first. For example, base i=5 is in packed[1] at shift
     * (3-1)*2 = 4, and the 2-bit codes 0 to 3 map to t, c, a, g.
     */
    private static byte[] decodePackedDna(byte[] packed, int dnaSize) {
        byte[] out = new byte[dnaSize];
        for (int i = 0; i < dnaSize; i++) {
            int packedByte = packed[i / 4] & 0xFF;
            int shift = (3 - (i % 4)) * 2; // MSB first
            int val = (packedByte >> shift) & 3;
            switch (val) {
                case 0: out[i] = 't'; break;
                case 1: out[i] = 'c'; break;
                case 2: out[i] = 'a'; break;
                case 3: out[i] = 'g'; break;
                default: out[i] = 'n'; break;
            }
        }
        return out;
    }
}
