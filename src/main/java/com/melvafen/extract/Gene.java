package com.melvafen.extract;

/**
 * A gene or CDS feature read by GenbankParser. The feature type is "gene", "CDS" or, after the
 * parser merges a gene with its CDS, "gene+CDS". Its /translation is the protein sequence of
 * ProteinGene.
 */
public class Gene extends ProteinGene {

    public String getTranslation() { return getProteinSequence(); }
    public void setTranslation(String translation) { setProteinSequence(translation); }
}
