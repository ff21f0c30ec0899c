package com.melvafen.extract;

import java.util.ArrayList;
import java.util.List;

import brasalor.bioIO.ORF.Translater;

/**
 * One GenBank entry as read by ImprovedGenbankParser: header fields, all features and the ORIGIN
 * sequence, from which feature sequences are cut.
 */
public class ImprovedGenbankRecord {
    private String locus;
    private int sequenceLength;
    private String moleculeType;
    private String topology;
    private String division;
    private String date;
    private String definition;
    private String accession;
    private String version;
    private String organism;
    private String organelle;
    private final List<GenbankFeature> features = new ArrayList<>();
    private String fullSequence;

    public ImprovedGenbankRecord() {}

    public String getLocus() { return locus; }
    public void setLocus(String locus) { this.locus = locus; }

    public int getSequenceLength() { return sequenceLength; }
    public void setSequenceLength(int sequenceLength) { this.sequenceLength = sequenceLength; }

    public void setMoleculeType(String moleculeType) { this.moleculeType = moleculeType; }
    public void setTopology(String topology) { this.topology = topology; }
    public void setDivision(String division) { this.division = division; }
    public void setDate(String date) { this.date = date; }
    public void setDefinition(String definition) { this.definition = definition; }
    public void setAccession(String accession) { this.accession = accession; }
    public void setVersion(String version) { this.version = version; }

    public String getOrganism() { return organism; }
    public void setOrganism(String organism) { this.organism = organism; }
    public void setOrganelle(String organelle) { this.organelle = organelle; }

    public void addFeature(GenbankFeature feature) { features.add(feature); }
    public List<GenbankFeature> getFeatures() { return features; }

    public String getFullSequence() { return fullSequence; }
    public void setFullSequence(String fullSequence) { this.fullSequence = fullSequence; }

    /**
     * The organism, else the accession, else the locus.
     */
    public String getSpeciesName() {
        if (organism != null && !organism.isEmpty()) {
            return organism;
        }
        return accession != null ? accession : locus;
    }

    /**
     * CDS features that carry a translation.
     */
    public List<GenbankFeature> getProteinCodingFeatures() {
        List<GenbankFeature> result = new ArrayList<>();
        for (GenbankFeature feature : features) {
            if (feature.isProteinCoding()) {
                result.add(feature);
            }
        }
        return result;
    }

    /**
     * Joins the 1-based, inclusive segments in order and reverse-complements the result for a
     * complement location. Returns null without a sequence or when a segment lies outside it.
     */
    public String extractFeatureSequence(GenbankFeature feature) {
        if (fullSequence == null) {
            return null;
        }
        StringBuilder dna = new StringBuilder();
        for (GenbankFeature.LocationSegment segment : feature.getLocation().segments) {
            if (segment.start < 1 || segment.end > fullSequence.length() || segment.start > segment.end) {
                return null;
            }
            dna.append(fullSequence, segment.start - 1, segment.end);
        }
        String result = dna.toString().toUpperCase();
        return feature.getLocation().isComplement ? reverseComplement(result) : result;
    }

    /**
     * Translates whole codons with the standard code (plastids use the same); a codon with another
     * letter than ACGT gives X, and a final stop codon is left out.
     */
    public String translateToProtein(String dna) {
        if (dna == null) {
            return null;
        }
        String protein = new Translater().translate(dna);
        return protein.endsWith("*") ? protein.substring(0, protein.length() - 1) : protein;
    }

    private static String reverseComplement(String dna) {
        StringBuilder out = new StringBuilder(dna.length());
        for (int i = dna.length() - 1; i >= 0; i--) {
            char base = dna.charAt(i);
            int k = "ACGTN".indexOf(base);
            out.append(k < 0 ? 'N' : "TGCAN".charAt(k));
        }
        return out.toString();
    }
}
