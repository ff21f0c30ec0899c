/*
 * Holds one annotated coding gene: its name, product, feature type, location text, amino acid and
 * DNA sequences, strand and join flags, and a length taken from the location. All fields are
 * mutable and set through setters. Equality and hashing depend only on the name, so two genes with
 * the same name but different sequences count as equal and collapse to one entry in a hash-based
 * set.
 */
package com.melvafen.extract;

/**
 * Represents a protein-coding gene with its amino acid sequence.
 */
public class ProteinGene {
    private String name;
    private String product;
    private String featureType;
    private String location;
    private String proteinSequence;
    private String dnaSequence;
    private boolean isComplement;
    private boolean isJoined;
    /**
     * Set separately by whoever parses the location. Nothing here derives it from the location
     * string, so it can differ from getDnaLength.
     */
    private int locationLength; // Length from location coordinates
    
    public ProteinGene() {}
    
    /**
     * Fields not passed here keep Java defaults: null strings, false flags and a zero location
     * length.
     */
    public ProteinGene(String name, String proteinSequence) {
        this.name = name;
        this.proteinSequence = proteinSequence;
    }
    
    // Getters and setters
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    
    public String getProduct() { return product; }
    public void setProduct(String product) { this.product = product; }
    
    public String getFeatureType() { return featureType; }
    public void setFeatureType(String featureType) { this.featureType = featureType; }
    
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    
    public String getProteinSequence() { return proteinSequence; }
    public void setProteinSequence(String proteinSequence) { this.proteinSequence = proteinSequence; }
    
    public String getDnaSequence() { return dnaSequence; }
    public void setDnaSequence(String dnaSequence) { this.dnaSequence = dnaSequence; }
    
    public boolean isComplement() { return isComplement; }
    public void setComplement(boolean complement) { isComplement = complement; }
    
    public boolean isJoined() { return isJoined; }
    public void setJoined(boolean joined) { isJoined = joined; }
    
    public int getLocationLength() { return locationLength; }
    public void setLocationLength(int locationLength) { this.locationLength = locationLength; }
    
    /**
     * Check if gene has a protein sequence available
     */
    public boolean hasProteinSequence() {
        // A sequence that is null, empty or whitespace only counts as absent. For example, "  "
        // gives false.
        return proteinSequence != null && !proteinSequence.trim().isEmpty();
    }
    
    /**
     * Check if gene has a DNA sequence available
     */
    public boolean hasDnaSequence() {
        return dnaSequence != null && !dnaSequence.trim().isEmpty();
    }
    
    /**
     * Get the length of the protein sequence
     */
    public int getProteinLength() {
        // The presence test trims, but the length does not. A sequence such as " MK " reports 4.
        return hasProteinSequence() ? proteinSequence.length() : 0;
    }
    
    /**
     * Get the length of the DNA sequence
     */
    public int getDnaLength() {
        return hasDnaSequence() ? dnaSequence.length() : 0;
    }
    
    @Override
    public String toString() {
        return String.format("ProteinGene{name='%s', product='%s', proteinLen=%d, dnaLen=%d, complement=%s, joined=%s}",
                name, product, getProteinLength(), getDnaLength(), isComplement, isJoined);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ProteinGene that = (ProteinGene) obj;
        // Two genes whose names are both null are equal. All other fields, sequences included, are
        // ignored.
        return name != null ? name.equals(that.name) : that.name == null;
    }
    
    @Override
    public int hashCode() {
        // Matches equals by hashing only the name, with 0 for a null name.
        return name != null ? name.hashCode() : 0;
    }
}
