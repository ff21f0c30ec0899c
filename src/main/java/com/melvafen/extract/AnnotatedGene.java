package com.melvafen.extract;

/**
 * A named CDS of one species with its nucleotide sequence, as CdsGeneExtractor gives it.
 */
public class AnnotatedGene {
    private final String name;
    private final String sequence;

    public AnnotatedGene(String name, String sequence) {
        this.name = name;
        this.sequence = sequence;
    }

    public String getName() { return name; }

    public String getSequence() { return sequence; }

    public boolean hasSequence() {
        return sequence != null && !sequence.isEmpty();
    }
}
