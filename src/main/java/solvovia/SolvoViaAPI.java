package solvovia;

import java.io.IOException;
import java.util.List;
import javax.swing.SwingUtilities;

/**
 * Entry points for other code: open the viewer window, or read a BAM file's summary, first records
 * and region records without a window.
 */
public class SolvoViaAPI {

    private SolvoViaAPI() {
    }

    /** Opens the viewer window; with a path, loads that BAM file into it. */
    public static void openGUI(String bamPath) {
        SwingUtilities.invokeLater(() -> {
            MainFrame frame = new MainFrame();
            frame.setVisible(true);
            if (bamPath != null) {
                frame.loadBAMFileFromAPI(bamPath);
            }
        });
    }

    public static BAMFileInfo getFileInfo(String bamPath) throws IOException {
        try (BAMReader reader = new BAMReader(bamPath)) {
            return new BAMFileInfo(bamPath, new BAMHeader(reader.getHeader()), reader.isIndexed());
        }
    }

    public static List<BAMRecord> readRecords(String bamPath, int max) throws IOException {
        try (BAMReader reader = new BAMReader(bamPath)) {
            return reader.readRecords(max);
        }
    }

    /**
     * Records overlapping chr:start-end (1-based), at most max.
     *
     * @throws IllegalArgumentException when the BAM file has no index
     */
    public static List<BAMRecord> queryRegion(String bamPath, String chr, int start, int end, int max) throws IOException {
        try (BAMReader reader = new BAMReader(bamPath)) {
            return reader.queryRegion(chr, start, end, max);
        }
    }

    /** Summary of a BAM file. */
    public static class BAMFileInfo {
        private final String filePath;
        private final BAMHeader header;
        private final boolean indexed;

        BAMFileInfo(String filePath, BAMHeader header, boolean indexed) {
            this.filePath = filePath;
            this.header = header;
            this.indexed = indexed;
        }

        public String getFilePath() {
            return filePath;
        }

        public int getChromosomeCount() {
            return header.getChromosomeNames().size();
        }

        public long getTotalGenomeSize() {
            return header.getTotalGenomeSize();
        }

        public boolean isIndexed() {
            return indexed;
        }

        public String getVersion() {
            return header.getVersion();
        }

        public String getSortOrder() {
            return header.getSortOrder();
        }

        public List<String> getChromosomeNames() {
            return header.getChromosomeNames();
        }
    }
}
