/*
 * Holds the outcome of one comparison: its name, the full and filtered result files, four gene
 * counts and the time the object was built. Fields are filled through independent setters after
 * construction, and nothing keeps the counts consistent with each other or with the files;
 * getSummary and toString only format whatever values are present.
 */
package org.obnelix.gui.models;

import java.io.File;
import java.util.Date;

/**
 * Represents the result of a single differential expression comparison.
 * Contains metadata about the analysis and file references to the output.
 *
 * Corresponds to result files created by DiffAnalysis.runAnalysis().
 */
public class AnalysisResult {
    private String comparisonName;
    private File allResultsFile;
    private File filteredResultsFile;
    private int totalGenes;
    private int significantGenes;
    private int upregulatedGenes;
    private int downregulatedGenes;
    private Date timestamp;

    public AnalysisResult(String comparisonName) {
        this.comparisonName = comparisonName;
        // The time stamp marks when the object was created, not when the result files were
        // written, and it has no setter, so it never changes afterwards.
        this.timestamp = new Date();
    }

    // Getters and setters

    public String getComparisonName() {
        return comparisonName;
    }

    public File getAllResultsFile() {
        return allResultsFile;
    }

    public void setAllResultsFile(File allResultsFile) {
        this.allResultsFile = allResultsFile;
    }

    public File getFilteredResultsFile() {
        return filteredResultsFile;
    }

    public void setFilteredResultsFile(File filteredResultsFile) {
        this.filteredResultsFile = filteredResultsFile;
    }

    public int getTotalGenes() {
        return totalGenes;
    }

    public void setTotalGenes(int totalGenes) {
        this.totalGenes = totalGenes;
    }

    public int getSignificantGenes() {
        return significantGenes;
    }

    public void setSignificantGenes(int significantGenes) {
        this.significantGenes = significantGenes;
    }

    public int getUpregulatedGenes() {
        return upregulatedGenes;
    }

    public void setUpregulatedGenes(int upregulatedGenes) {
        this.upregulatedGenes = upregulatedGenes;
    }

    public int getDownregulatedGenes() {
        return downregulatedGenes;
    }

    public void setDownregulatedGenes(int downregulatedGenes) {
        this.downregulatedGenes = downregulatedGenes;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Get a summary string of analysis statistics.
     * @return Multi-line summary
     */
    public String getSummary() {
        // The percentage is significant over total times 100, so 50 of 2000 prints as 2.50%; a
        // total of zero or less prints 0.00 instead of dividing. Lines end with a bare newline
        // character on every platform, and the date uses Date.toString in the default time zone.
        return String.format(
            "Total genes: %d\n" +
            "Significant genes: %d (%.2f%%)\n" +
            "  Upregulated: %d\n" +
            "  Downregulated: %d\n" +
            "Analysis date: %s",
            totalGenes,
            significantGenes,
            totalGenes > 0 ? (100.0 * significantGenes / totalGenes) : 0.0,
            upregulatedGenes,
            downregulatedGenes,
            timestamp.toString()
        );
    }

    @Override
    public String toString() {
        return comparisonName + " (" + significantGenes + " significant genes)";
    }
}
