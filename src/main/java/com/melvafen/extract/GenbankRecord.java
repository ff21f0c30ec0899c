/*
 * Holds one parsed GenBank entry as mutable fields: header strings and a list of gene features
 * that starts empty and grows through addGene.
 */
package com.melvafen.extract;

import java.util.ArrayList;
import java.util.List;

/**
 * One GenBank entry as read by GenbankParser: header fields and its gene and CDS features.
 */
public class GenbankRecord {
    private String locus;
    private String definition;
    private String accession;
    private String organism;
    private String organelle;
    private List<Gene> genes = new ArrayList<>();

    public GenbankRecord() {}

    public String getLocus() { return locus; }
    public void setLocus(String locus) { this.locus = locus; }

    public void setDefinition(String definition) { this.definition = definition; }

    public void setAccession(String accession) { this.accession = accession; }

    /**
     * SpeciesGeneExtractor keys a record with a null organism by its locus instead.
     */
    public String getOrganism() { return organism; }
    public void setOrganism(String organism) { this.organism = organism; }

    public void setOrganelle(String organelle) { this.organelle = organelle; }

    public void addGene(Gene gene) { genes.add(gene); }
    public List<Gene> getGenes() { return genes; }
    /**
     * Replaces the list object itself, so later addGene calls append to the list passed in, and
     * getGenes returns that same list, not a copy.
     */
    public void setGenes(List<Gene> genes) { this.genes = genes; }
}
