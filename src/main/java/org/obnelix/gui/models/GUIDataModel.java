/*
 * Keeps the GUI's working state: at most one count matrix, ordered lists of sample groups and
 * comparisons, and analysis results keyed by comparison name. Every method that changes this state
 * calls notifyListeners afterwards, which runs each listener's dataChanged synchronously on the
 * calling thread. Comparisons refer to groups only by name, so removing or clearing groups also
 * drops the comparisons that mention them. Group and comparison getters hand out copies, while
 * getSampleIds and getResultNames return the underlying collections.
 */
package org.obnelix.gui.models;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Central data model for GUI state. Holds loaded count matrix, sample groups,
 * comparisons, and analysis results. Notifies listeners of changes.
 */
public class GUIDataModel {
    private CountMatrixData countMatrix;
    private List<SampleGroup> sampleGroups;
    private List<ComparisonPair> comparisons;
    /**
     * A second put under the same comparison name replaces the earlier result.
     */
    private Map<String, AnalysisResult> results;

    /**
     * Listeners are called in registration order; one added twice is called twice per change.
     */
    private List<DataModelListener> listeners;

    /**
     * Interface for listening to data model changes.
     */
    public interface DataModelListener {
        void dataChanged();
    }

    public GUIDataModel() {
        this.sampleGroups = new ArrayList<>();
        this.comparisons = new ArrayList<>();
        this.results = new HashMap<>();
        this.listeners = new ArrayList<>();
    }

    // ========== Count Matrix ==========

    public void setCountMatrix(CountMatrixData countMatrix) {
        this.countMatrix = countMatrix;
        // Replacing the matrix leaves groups, comparisons and results in place, so groups may
        // still list samples the new matrix lacks.
        notifyListeners();
    }

    public CountMatrixData getCountMatrix() {
        return countMatrix;
    }

    public boolean hasCountMatrix() {
        return countMatrix != null;
    }

    public int getGeneCount() {
        return countMatrix != null ? countMatrix.getGeneIds().size() : 0;
    }

    public int getSampleCount() {
        return countMatrix != null ? countMatrix.getSampleIds().size() : 0;
    }

    public List<String> getSampleIds() {
        return countMatrix != null ? countMatrix.getSampleIds() : Collections.emptyList();
    }

    // ========== Sample Groups ==========

    public void addSampleGroup(SampleGroup group) {
        sampleGroups.add(group);
        notifyListeners();
    }

    public void removeSampleGroup(SampleGroup group) {
        sampleGroups.remove(group);
        // Also remove any comparisons involving this group
        comparisons.removeIf(comp ->
            comp.getControl().equals(group.getName()) ||
            comp.getTreatment().equals(group.getName())
        );
        notifyListeners();
    }

    public List<SampleGroup> getSampleGroups() {
        // The list is a copy, so callers cannot reorder or resize the model's list, but the
        // SampleGroup objects themselves are shared.
        return new ArrayList<>(sampleGroups);
    }

    public int getGroupCount() {
        return sampleGroups.size();
    }

    public void clearAllGroups() {
        sampleGroups.clear();
        // Comparisons are cleared too because each one names groups that no longer exist; results
        // are kept.
        comparisons.clear();
        notifyListeners();
    }

    public SampleGroup getGroupByName(String name) {
        for (SampleGroup group : sampleGroups) {
            // Exact, case-sensitive name match; with duplicate names the earliest group wins, and
            // null means none matched.
            if (group.getName().equals(name)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Check if a sample is assigned to any group.
     * @param sampleId Sample ID to check
     * @return true if sample is in at least one group
     */
    public boolean isSampleAssigned(String sampleId) {
        for (SampleGroup group : sampleGroups) {
            if (group.getSamples().contains(sampleId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get list of samples not yet assigned to any group.
     * @return List of unassigned sample IDs
     */
    public List<String> getUnassignedSamples() {
        if (countMatrix == null) {
            return Collections.emptyList();
        }

        // Starts from a copy of the matrix's sample ids and strips each group's members, keeping
        // matrix order. Example: matrix S1,S2,S3,S4 with groups {S1,S2} and {S2} leaves S3,S4; a
        // group sample absent from the matrix has no effect.
        List<String> unassigned = new ArrayList<>(countMatrix.getSampleIds());
        for (SampleGroup group : sampleGroups) {
            unassigned.removeAll(group.getSamples());
        }
        return unassigned;
    }

    // ========== Comparisons ==========

    public void addComparison(ComparisonPair comparison) {
        comparisons.add(comparison);
        notifyListeners();
    }

    public void removeComparison(ComparisonPair comparison) {
        comparisons.remove(comparison);
        notifyListeners();
    }

    public List<ComparisonPair> getComparisons() {
        return new ArrayList<>(comparisons);
    }

    public int getComparisonCount() {
        return comparisons.size();
    }

    public void clearAllComparisons() {
        comparisons.clear();
        notifyListeners();
    }

    // ========== Results ==========

    public void addResult(String comparisonName, AnalysisResult result) {
        results.put(comparisonName, result);
        notifyListeners();
    }

    public AnalysisResult getResult(String comparisonName) {
        return results.get(comparisonName);
    }

    public Set<String> getResultNames() {
        // This is the map's live key view, so it reflects later addResult and clearAll calls, and
        // its iteration order is not defined.
        return results.keySet();
    }

    public boolean hasResults() {
        return !results.isEmpty();
    }

    // ========== Configuration Save/Load ==========

    /**
     * Save current GUI state to JSON configuration file.
     * @param file Output file
     * @throws IOException If write fails
     */
    public void saveConfiguration(File file) throws IOException {
        // Simple hand-written JSON serialization
        try (PrintWriter writer = new PrintWriter(file)) {
            writer.println("{");
            writer.println("  \"version\": \"1.0\",");
            // A count matrix must be loaded first, since its path is read without a null check; a
            // null path is written as an empty string.
            writer.println("  \"countMatrixPath\": \"" + escapeJson(countMatrix.getFilePath()) + "\",");
            writer.println("  \"groups\": [");

            for (int i = 0; i < sampleGroups.size(); i++) {
                SampleGroup group = sampleGroups.get(i);
                writer.println("    {");
                writer.println("      \"name\": \"" + escapeJson(group.getName()) + "\",");
                writer.println("      \"samples\": [");
                List<String> samples = group.getSamples();
                for (int j = 0; j < samples.size(); j++) {
                    writer.print("        \"" + escapeJson(samples.get(j)) + "\"");
                    // A comma follows every item but the last, so the arrays stay valid JSON; an
                    // empty list writes its brackets with nothing between them.
                    if (j < samples.size() - 1) {
                        writer.print(",");
                    }
                    writer.println();
                }
                writer.println("      ]");
                writer.print("    }");
                if (i < sampleGroups.size() - 1) {
                    writer.print(",");
                }
                writer.println();
            }

            writer.println("  ],");
            writer.println("  \"comparisons\": [");

            for (int i = 0; i < comparisons.size(); i++) {
                ComparisonPair comp = comparisons.get(i);
                writer.println("    {");
                writer.println("      \"control\": \"" + escapeJson(comp.getControl()) + "\",");
                writer.println("      \"treatment\": \"" + escapeJson(comp.getTreatment()) + "\"");
                writer.print("    }");
                if (i < comparisons.size() - 1) {
                    writer.print(",");
                }
                writer.println();
            }

            writer.println("  ]");
            writer.println("}");
        }
    }

    /**
     * Load GUI state from JSON configuration file. Not supported yet.
     * @param file Input file
     * @throws IOException If read fails
     */
    public void loadConfiguration(File file) throws IOException {
        throw new UnsupportedOperationException("Configuration loading not yet implemented");
    }

    private String escapeJson(String str) {
        // Null maps to the empty string. Backslashes are doubled first so that the backslashes
        // added by the later replacements are not doubled again; a name a"b is written as a\"b.
        if (str == null) return "";
        return str.replace("\\", "\\\\")
                  .replace("\"", "\\\"")
                  .replace("\n", "\\n")
                  .replace("\r", "\\r")
                  .replace("\t", "\\t");
    }

    // ========== Listeners ==========

    public void addListener(DataModelListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DataModelListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        // Listeners run inside a plain list iteration, so a dataChanged that adds or removes a
        // listener would make this loop throw ConcurrentModificationException.
        for (DataModelListener listener : listeners) {
            listener.dataChanged();
        }
    }

    // ========== Clear All ==========

    public void clearAll() {
        // Listeners survive the reset and receive a single notification for the whole clear.
        countMatrix = null;
        sampleGroups.clear();
        comparisons.clear();
        results.clear();
        notifyListeners();
    }
}
