package org.obnelix.gui.models;

import java.util.List;

/**
 * Data class representing a loaded count matrix.
 * Contains gene IDs, sample IDs, and the count values.
 */
public class CountMatrixData {
    private String filePath;
    private List<String> geneIds;
    private List<String> sampleIds;
    /**
     * Row i lines up with geneIds[i] and column j with sampleIds[j]. The lists and the array are
     * stored as passed in.
     */
    private int[][] counts; // [gene][sample]

    public CountMatrixData(String filePath, List<String> geneIds,
                          List<String> sampleIds, int[][] counts) {
        this.filePath = filePath;
        this.geneIds = geneIds;
        this.sampleIds = sampleIds;
        this.counts = counts;
    }

    // Getters

    public String getFilePath() {
        return filePath;
    }

    public List<String> getGeneIds() {
        return geneIds;
    }

    public List<String> getSampleIds() {
        return sampleIds;
    }

    public int[][] getCounts() {
        return counts;
    }

    /**
     * Get count value for specific gene and sample.
     * @param geneIndex Gene index (0-based)
     * @param sampleIndex Sample index (0-based)
     * @return Count value
     */
    public int getCount(int geneIndex, int sampleIndex) {
        return counts[geneIndex][sampleIndex];
    }

    /**
     * Get counts for all samples for a specific gene.
     * @param geneIndex Gene index (0-based)
     * @return Array of counts across all samples
     */
    public int[] getGeneCounts(int geneIndex) {
        // Returns the row array itself, so writes to it change the matrix.
        return counts[geneIndex];
    }

    /**
     * Get counts for all genes for a specific sample.
     * @param sampleIndex Sample index (0-based)
     * @return Array of counts across all genes
     */
    public int[] getSampleCounts(int sampleIndex) {
        // Builds a new array. Every row needs at least sampleIndex + 1 entries, otherwise
        // ArrayIndexOutOfBoundsException is thrown.
        int[] sampleCounts = new int[geneIds.size()];
        for (int i = 0; i < geneIds.size(); i++) {
            sampleCounts[i] = counts[i][sampleIndex];
        }
        return sampleCounts;
    }

    /**
     * Find the index of a sample by ID.
     * @param sampleId Sample ID
     * @return Index, or -1 if not found
     */
    public int getSampleIndex(String sampleId) {
        // Returns the first matching position, or -1 when the ID is absent.
        return sampleIds.indexOf(sampleId);
    }

    /**
     * Find the index of a gene by ID.
     * @param geneId Gene ID
     * @return Index, or -1 if not found
     */
    public int getGeneIndex(String geneId) {
        return geneIds.indexOf(geneId);
    }
}
