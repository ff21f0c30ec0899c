package com.melvafen.extract;

/**
 * A gene or CDS feature read by GenbankParser. The feature type is "gene", "CDS" or, after the
 * parser merges a gene with its CDS, "gene+CDS".
 */
public class Gene {
    private String name;
    private String product;
    private String featureType;
    private String location;
    private String translation;
    private boolean complement;

    public Gene() {}

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getProduct() { return product; }
    public void setProduct(String product) { this.product = product; }

    public String getFeatureType() { return featureType; }
    public void setFeatureType(String featureType) { this.featureType = featureType; }

    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }

    public String getTranslation() { return translation; }
    public void setTranslation(String translation) { this.translation = translation; }

    public void setComplement(boolean complement) { this.complement = complement; }

    /**
     * A blank translation counts as absent.
     */
    public boolean hasProteinSequence() {
        return translation != null && !translation.trim().isEmpty();
    }
}
