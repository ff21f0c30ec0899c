/*
 * Parses a collinearity text file into CollinearityBlock objects in one pass over its lines. Each
 * header line opens a new block, and every later non-comment, non-blank row adds a gene pair to
 * the block opened most recently. checkSize runs before each new block is added and once after the
 * last line. It compares the finished block's pair count with its declared N, so a short or
 * overfull block ends in an IOException rather than a partial result.
 */
package brasalor.bioDoer.ComparativeGenomics.LantaRen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads MCScanX-style .collinearity files.
 */
public class MCScanIOUtil {

    /**
     * The groups are id, score, e-value, N, chromosome pair and an optional orientation. The
     * pattern has no end anchor, so text after the orientation is ignored. A score that is not a
     * number still matches \S+, so parseDouble then throws NumberFormatException rather than
     * IOException.
     */
    private static final Pattern HEADER = Pattern.compile(
            "^## Alignment (\\d+): score=(\\S+) e_value=(\\S+) N=(\\d+) (\\S+)(?: (plus|minus))?");

    /**
     * Blocks in file order. A header looks like "## Alignment 0: score=250.0 e_value=1e-10 N=5
     * chr1&chr2 plus", a row like "  0-  0:\tgeneA\tgeneB\t  1e-50".
     *
     * @throws IOException when a gene pair row comes before any header or a block's row count
     *         differs from its N
     */
    public static ArrayList<CollinearityBlock> readCollinearity(File inFile) throws IOException {
        ArrayList<CollinearityBlock> blocks = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(inFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("## Alignment")) {
                    Matcher m = HEADER.matcher(line);
                    if (!m.find()) {
                        throw new IOException("Bad block header: " + line);
                    }
                    // This checks the previous block, which is complete now that a new header has
                    // arrived, before the new one becomes the last element.
                    checkSize(blocks);
                    CollinearityBlock b = new CollinearityBlock();
                    b.id = Integer.parseInt(m.group(1));
                    b.score = Double.parseDouble(m.group(2));
                    b.evalue = Double.parseDouble(m.group(3));
                    b.size = Integer.parseInt(m.group(4));
                    b.chrPair = m.group(5);
                    // A header without plus or minus is recorded as "plus".
                    b.orientation = m.group(6) == null ? "plus" : m.group(6);
                    blocks.add(b);
                } else if (!line.startsWith("#") && !line.trim().isEmpty()) {
                    String[] cols = line.split("\t");
                    if (blocks.isEmpty() || cols.length < 3) {
                        throw new IOException("Gene pair row outside a block: " + line);
                    }
                    // Column 0 holds the pair index, such as "  0-  0:", and is dropped. Columns 1
                    // and 2 are trimmed and kept, and any further column, such as the pair's
                    // e-value, is ignored.
                    blocks.get(blocks.size() - 1).genePairs.add(new String[]{cols[1].trim(), cols[2].trim()});
                }
            }
        }
        // Validates the final block; a file with no headers returns an empty list.
        checkSize(blocks);
        return blocks;
    }

    private static void checkSize(ArrayList<CollinearityBlock> blocks) throws IOException {
        if (!blocks.isEmpty()) {
            CollinearityBlock last = blocks.get(blocks.size() - 1);
            if (last.genePairs.size() != last.size) {
                throw new IOException("Alignment " + last.id + " has " + last.genePairs.size() + " pairs, N=" + last.size);
            }
        }
    }
}
