package org.obnelix.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Column data (sample metadata) container
 * Similar to R's DataFrame storing sample information
 */
public class ColData {
    private final List<String> sampleNames;
    private final Map<String, List<String>> factors;
    private final Map<String, List<Double>> numericData;
    
    /**
     * Constructor with sample names
     */
    public ColData(List<String> sampleNames) {
        // Copied, so later changes to the caller's list do not alter the sample names or count.
        this.sampleNames = new ArrayList<>(sampleNames);
        this.factors = new LinkedHashMap<>();
        this.numericData = new LinkedHashMap<>();
    }
    
    /**
     * Add a factor variable (categorical)
     */
    public void addFactor(String name, List<String> values) {
        // Every variable needs one value per sample, so factor values can be indexed by sample
        // column.
        if (values.size() != sampleNames.size()) {
            throw new IllegalArgumentException("Factor values length must match number of samples");
        }
        // Adding under an existing name replaces the earlier values.
        factors.put(name, new ArrayList<>(values));
    }
    
    /**
     * Add a numeric variable
     */
    public void addNumericData(String name, List<Double> values) {
        if (values.size() != sampleNames.size()) {
            throw new IllegalArgumentException("Numeric values length must match number of samples");
        }
        numericData.put(name, new ArrayList<>(values));
    }
    
    /**
     * Get a factor by name
     */
    public List<String> getFactor(String name) {
        // Returns the stored list itself, not a copy, so edits by the caller change it. Returns
        // null if the name is absent.
        return factors.get(name);
    }
    
    /**
     * Get numeric data by name
     */
    public List<Double> getNumericData(String name) {
        return numericData.get(name);
    }
    
    /**
     * Get sample names
     */
    public List<String> getSampleNames() {
        return new ArrayList<>(sampleNames);
    }
    
    /**
     * Get number of samples
     */
    public int getNumSamples() {
        return sampleNames.size();
    }
    
    /**
     * Get factor names
     */
    public Set<String> getFactorNames() {
        // Live key view of the map, in insertion order.
        return factors.keySet();
    }
    
    /**
     * Get numeric data names
     */
    public Set<String> getNumericDataNames() {
        return numericData.keySet();
    }
    
    /**
     * Check if a factor exists
     */
    public boolean hasFactor(String name) {
        return factors.containsKey(name);
    }
    
    /**
     * Get unique levels of a factor
     */
    public List<String> getFactorLevels(String name) {
        if (!hasFactor(name)) {
            throw new IllegalArgumentException("Factor not found: " + name);
        }
        
        // Get unique values while preserving order
        Set<String> uniqueLevels = new LinkedHashSet<>(factors.get(name));
        return new ArrayList<>(uniqueLevels);
    }
}
