/*
 * Reads a region of a packed nucleotide file, which holds two bases per byte, into a DnaSeq.
 * readSpec first splits the spec string with parseSpec into a file path, an optional sequence name
 * and an optional range. It then checks the file's leading signature to pick big- or little-endian
 * order, reads the sequence size and validates the range against it. Finally it unpacks the
 * nibbles with nibbleToBase and names the result either via defaultDbName or with the raw spec.
 * The class keeps no state and is used only through its static readSpec.
 */
package org.zenriria.blat.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.Locale;

import org.zenriria.blat.core.DnaSeq;

/**
 * Nib file reader with BLAT-compatible spec parsing.
 */
public final class NibReader {
    private static final int NIB_SIG = 1810447674;

    private NibReader() {}

    /**
     * Result of parseSpec. When the spec gives no range, start and end stay 0 and hasRange stays
     * false; seqNameInSpec stays null unless a second colon is present.
     */
    private static final class ParsedSpec {
        String originalSpec;
        String filePath;
        String seqNameInSpec;
        int start;
        int end;
        boolean hasRange;
    }

    /**
     * lastIndexOf finds the final ".nib" regardless of case, so a path that contains that text
     * earlier is not cut short. For "dir/chr1.nib:seqA:100-200" the path is "dir/chr1.nib", the
     * name is "seqA" and the range is 100 to 200. A spec with no colon right after the extension
     * is taken whole as the path.
     */
    private static ParsedSpec parseSpec(String spec) {
        String lower = spec.toLowerCase(Locale.ROOT);
        int nibIdx = lower.lastIndexOf(".nib");
        if (nibIdx < 0) {
            throw new IllegalArgumentException("Not a .nib spec: " + spec);
        }

        ParsedSpec out = new ParsedSpec();
        out.originalSpec = spec;
        out.filePath = spec;
        out.start = 0;
        out.end = 0;
        out.hasRange = false;

        if (nibIdx + 4 < spec.length() && spec.charAt(nibIdx + 4) == ':') {
            out.filePath = spec.substring(0, nibIdx + 4);
            String sub = spec.substring(nibIdx + 5);
            String rangePart;
            int secondColon = sub.indexOf(':');
            if (secondColon >= 0) {
                out.seqNameInSpec = sub.substring(0, secondColon);
                rangePart = sub.substring(secondColon + 1);
            } else {
                rangePart = sub;
            }
            int dash = rangePart.indexOf('-');
            if (dash < 0) {
                throw new IllegalArgumentException("can't parse nib file subsequence specification: ");
            }
            try {
                out.start = Integer.parseInt(rangePart.substring(0, dash));
                out.end = Integer.parseInt(rangePart.substring(dash + 1));
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException("can't parse nib file subsequence specification: ");
            }
            // A start above end is rejected only when end is non-negative; a negative end passes
            // through to readSpec, which handles it separately.
            if (out.start > out.end && out.end >= 0) {
                throw new IllegalArgumentException("can't parse nib file subsequence specification: ");
            }
            out.hasRange = true;
        }
        return out;
    }

    /**
     * Drops the directory and a trailing ".nib" of any case, then appends the resolved range.
     * "/data/chr1.nib" with range 10-20 becomes "chr1:10-20", and without a range it becomes just
     * "chr1".
     */
    private static String defaultDbName(String filePath, boolean hasRange, int start, int end) {
        String base = new File(filePath).getName();
        String lower = base.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".nib")) {
            base = base.substring(0, base.length() - 4);
        }
        if (hasRange) {
            return base + ":" + start + "-" + end;
        }
        return base;
    }

    /**
     * RandomAccessFile.readInt reads big-endian, so the bytes are reversed for little-endian files
     * before the value is widened to an unsigned long.
     */
    private static long readUInt32(RandomAccessFile raf, ByteOrder order) throws IOException {
        int raw = raf.readInt();
        if (order == ByteOrder.LITTLE_ENDIAN) {
            raw = Integer.reverseBytes(raw);
        }
        return Integer.toUnsignedLong(raw);
    }

    /**
     * Values 0 to 4 give uppercase T, C, A, G and N, and the same values plus 8 give the lowercase
     * letters; every other nibble value gives 'n'.
     */
    private static byte nibbleToBase(int nibble) {
        switch (nibble & 0xF) {
            case 0: return 'T';
            case 1: return 'C';
            case 2: return 'A';
            case 3: return 'G';
            case 4: return 'N';
            case 8: return 't';
            case 9: return 'c';
            case 10: return 'a';
            case 11: return 'g';
            case 12: return 'n';
            default: return 'n';
        }
    }

    public static DnaSeq readSpec(String spec, boolean isDatabaseInput) throws IOException {
        ParsedSpec parsed = parseSpec(spec);
        try (RandomAccessFile raf = new RandomAccessFile(parsed.filePath, "r")) {
            int sigRaw = raf.readInt();
            ByteOrder order;
            if (sigRaw == NIB_SIG) {
                order = ByteOrder.BIG_ENDIAN;
            } else if (Integer.reverseBytes(sigRaw) == NIB_SIG) {
                order = ByteOrder.LITTLE_ENDIAN;
            } else {
                throw new IllegalArgumentException(parsed.filePath + " is not a good .nib file.");
            }

            // The size follows the 4-byte signature, so packed bases begin at byte offset 8, which
            // the later seek relies on.
            int seqSize = (int) readUInt32(raf, order);
            int start = parsed.start;
            int end = parsed.end;
            if (!parsed.hasRange) {
                end = seqSize;
            }

            // Reproduce BLAT's failure behavior for invalid subsequence ranges.
            if (parsed.hasRange && end < 0) {
                System.err.println("blat: nib.c:170: nibInput: Assertion `size >= 0' failed.");
                // halt stops the JVM at once with status 134, without running shutdown hooks or
                // the try-with-resources close.
                Runtime.getRuntime().halt(134);
            }
            if (parsed.hasRange && start >= end) {
                // With sizeT 8, each factor sizeT / 4 is 2, so maxAlloc is 1073741824 times 16,
                // which is 17179869184; the value is used only in the message.
                long sizeT = 8L;
                long maxAlloc = 1073741824L * (sizeT / 4) * (sizeT / 4) * ((sizeT / 4) * (sizeT / 4));
                throw new IllegalArgumentException("needLargeMem: trying to allocate 0 bytes (limit: " + maxAlloc + ")");
            }

            // For a spec without a range, start 0 and end seqSize always pass this check.
            if (start < 0 || end < 0 || start > end || end > seqSize) {
                throw new IllegalArgumentException("nib read past end of file (" + end + " " + seqSize + ") in file: " + parsed.originalSpec);
            }

            int fragSize = end - start;
            byte[] dna = new byte[fragSize];
            // Base i sits in byte i / 2, in the high nibble for even i and the low nibble for odd
            // i. For start 3 and end 8 the seek goes to offset 9, and the odd start takes the low
            // nibble of byte 9. The loop then takes both nibbles of bytes 10 and 11, and nothing
            // is left over.
            int bytePos = start >> 1;
            raf.seek(8L + bytePos);

            int outPos = 0;
            int curStart = start;
            if ((curStart & 1) != 0) {
                if (outPos < fragSize) {
                    int b = raf.readUnsignedByte();
                    dna[outPos++] = nibbleToBase(b & 0xF);
                    curStart++;
                }
            }

            // Reads whole bytes while at least two bases remain. For start 2 and end 5 it takes
            // bases 2 and 3 from byte 9, and the tail step below takes base 4 from the high nibble
            // of byte 10.
            while (outPos + 1 < fragSize) {
                int b = raf.readUnsignedByte();
                dna[outPos++] = nibbleToBase((b >> 4) & 0xF);
                dna[outPos++] = nibbleToBase(b & 0xF);
            }

            if (outPos < fragSize) {
                int b = raf.readUnsignedByte();
                dna[outPos] = nibbleToBase((b >> 4) & 0xF);
            }

            String name;
            // Database input is named by the spec's sequence name, or else by the file name plus
            // range; other input keeps the full spec string as its name.
            if (isDatabaseInput) {
                if (parsed.seqNameInSpec != null && !parsed.seqNameInSpec.isEmpty()) {
                    name = parsed.seqNameInSpec;
                } else {
                    name = defaultDbName(parsed.filePath, parsed.hasRange, start, end);
                }
            } else {
                name = spec;
            }

            return new DnaSeq(name, dna, fragSize);
        }
    }
}
