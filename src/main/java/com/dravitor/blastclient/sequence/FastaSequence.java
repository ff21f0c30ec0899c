package com.dravitor.blastclient.sequence;

import com.dravitor.blastclient.util.LoggerUtil;

import org.apache.commons.logging.Log;

/**
 * Represents a FASTA format sequence with description, type, and validation.
 */
public class FastaSequence {

    private static final Log logger = LoggerUtil.getLogger(FastaSequence.class);

    private final String id;
    private final String sequence;
    private final String type;
    private final String description;
    private final int length;

    /**
     * Creates a new FASTA sequence.
     *
     * @param id          the sequence identifier
     * @param sequence    the sequence string
     * @param type        the sequence type (DNA, RNA, Protein)
     */
    public FastaSequence(String id, String sequence, String type) {
        this(id, sequence, type, null);
    }

    /**
     * Creates a new FASTA sequence with optional description.
     *
     * @param id          the sequence identifier
     * @param sequence    the sequence string
     * @param type        the sequence type (DNA, RNA, Protein)
     * @param description optional description
     */
    public FastaSequence(String id, String sequence, String type, String description) {
        // Each argument must have non-blank content, or IllegalArgumentException is thrown. The id
        // is checked first, then the sequence, then the type.
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("Sequence ID cannot be null or empty");
        }
        if (sequence == null || sequence.trim().isEmpty()) {
            throw new IllegalArgumentException("Sequence cannot be null or empty");
        }
        if (type == null || type.trim().isEmpty()) {
            throw new IllegalArgumentException("Sequence type cannot be null or empty");
        }

        this.id = id.trim();
        // Only the ends are trimmed, so inner whitespace stays and is counted in length. The
        // constructor's checks ensure length is at least 1.
        this.sequence = sequence.trim().toUpperCase();
        // The type keeps its case; the is* checks compare ignoring case.
        this.type = type.trim();
        // A blank description is stored as "" rather than null, and hasDescription reports false
        // for it.
        this.description = description != null ? description.trim() : null;
        this.length = this.sequence.length();

        LoggerUtil.debug(logger, "Created FastaSequence - ID: " + this.id +
                ", Type: " + this.type + ", Length: " + this.length);
    }

    // Getters
    public String getId() { return id; }
    public String getSequence() { return sequence; }
    public String getType() { return type; }
    public String getDescription() { return description; }
    public int getLength() { return length; }

    /**
     * Checks if this sequence has a description.
     *
     * @return true if description is not null and not empty
     */
    public boolean hasDescription() {
        return description != null && !description.isEmpty();
    }

    /**
     * Checks if this sequence is DNA type.
     *
     * @return true if type is DNA
     */
    public boolean isDna() {
        return "DNA".equalsIgnoreCase(type);
    }

    /**
     * Checks if this sequence is RNA type.
     *
     * @return true if type is RNA
     */
    public boolean isRna() {
        return "RNA".equalsIgnoreCase(type);
    }

    /**
     * Checks if this sequence is Protein type.
     *
     * @return true if type is Protein
     */
    public boolean isProtein() {
        return "PROTEIN".equalsIgnoreCase(type);
    }

    /**
     * Returns the FASTA header line for this sequence.
     *
     * @return FASTA header string
     */
    public String getFastaHeader() {
        // Example: id "seq1" with description "human" gives ">seq1 human".
        StringBuilder header = new StringBuilder(">");
        header.append(id);
        if (hasDescription()) {
            header.append(" ").append(description);
        }
        return header.toString();
    }

    /**
     * Formats this sequence in FASTA format with line breaks.
     *
     * @param lineLength maximum characters per line (0 for no breaks)
     * @return FASTA formatted string
     */
    public String toFastaString(int lineLength) {
        StringBuilder fasta = new StringBuilder();

        // Add header
        fasta.append(getFastaHeader()).append("\n");

        // Add sequence with line breaks
        if (lineLength <= 0) {
            fasta.append(sequence);
        } else {
            // Example: a 10-residue sequence with lineLength 4 gives "ABCD\nEFGH\nIJ". No newline
            // follows the last line.
            for (int i = 0; i < sequence.length(); i += lineLength) {
                int end = Math.min(i + lineLength, sequence.length());
                fasta.append(sequence.substring(i, end));
                if (end < sequence.length()) {
                    fasta.append("\n");
                }
            }
        }

        return fasta.toString();
    }

    /**
     * Returns the sequence in FASTA format with default 80-character lines.
     *
     * @return FASTA formatted string
     */
    public String toFastaString() {
        return toFastaString(80);
    }

    /**
     * Creates a copy of this sequence with a different ID.
     *
     * @param newId new sequence ID
     * @return new FastaSequence with modified ID
     */
    public FastaSequence withId(String newId) {
        // The copy goes back through the constructor, so a null or blank newId throws
        // IllegalArgumentException.
        return new FastaSequence(newId, this.sequence, this.type, this.description);
    }

    /**
     * Creates a copy of this sequence with a different description.
     *
     * @param newDescription new description
     * @return new FastaSequence with modified description
     */
    public FastaSequence withDescription(String newDescription) {
        return new FastaSequence(this.id, this.sequence, this.type, newDescription);
    }

    /**
     * Gets the GC content for DNA/RNA sequences.
     *
     * @return GC content as percentage (0-100), or -1 if not applicable
     */
    public double getGcContent() {
        if (!isDna() && !isRna()) {
            return -1.0; // Not applicable for protein sequences
        }

        int gcCount = 0;
        for (char c : sequence.toCharArray()) {
            // The stored sequence is uppercase, so checking only uppercase letters is enough.
            // Other characters still count in the denominator. Example: "GCAT" gives 2 / 4 * 100 =
            // 50.0.
            if (c == 'G' || c == 'C') {
                gcCount++;
            }
        }

        return (double) gcCount / length * 100.0;
    }

    /**
     * Gets the molecular weight estimate as the sum of per-residue weights.
     * Nucleotide sequences use nucleotide weights, protein sequences amino acid weights.
     *
     * @return estimated molecular weight in Daltons, or -1 if not applicable or zero
     */
    public double getMolecularWeight() {
        double weight = 0.0;
        if (!isDna() && !isRna()) {
            // The weights are summed per residue, and unknown characters add 0. Example: "AG"
            // gives 89.09 + 75.07 = 164.16.
            if (isProtein()) {
                for (char c : sequence.toCharArray()) {
                    switch (c) {
                        case '*': weight += 0.0; break;     // Stop codon
                        case 'A': weight += 89.09; break;   // Alanine
                        case 'C': weight += 121.16; break;  // Cysteine
                        case 'D': weight += 133.1; break;   // Aspartic acid
                        case 'E': weight += 147.13; break;  // Glutamic acid
                        case 'F': weight += 165.19; break;  // Phenylalanine
                        case 'G': weight += 75.07; break;   // Glycine
                        case 'H': weight += 155.16; break;  // Histidine
                        case 'I': weight += 131.17; break;  // Isoleucine
                        case 'K': weight += 146.19; break;  // Lysine
                        case 'L': weight += 131.17; break;  // Leucine
                        case 'M': weight += 149.21; break;  // Methionine
                        case 'N': weight += 132.12; break;  // Asparagine
                        case 'P': weight += 115.13; break;  // Proline
                        case 'Q': weight += 146.15; break;  // Glutamine
                        case 'R': weight += 174.2; break;   // Arginine
                        case 'S': weight += 105.09; break;  // Serine
                        case 'T': weight += 119.12; break;  // Threonine
                        case 'V': weight += 117.15; break;  // Valine
                        case 'W': weight += 204.23; break;  // Tryptophan
                        case 'Y': weight += 181.19; break;  // Tyrosine
                        default: break;
                    }
                }
            }
        } else {
            // DNA and RNA share one table, with T and U both present. Example: "ACGT" gives 313.21
            // + 289.18 + 329.21 + 304.2 = 1235.8.
            for (char c : sequence.toCharArray()) {
                switch (c) {
                    case 'A': weight += 313.21; break;
                    case 'C': weight += 289.18; break;
                    case 'G': weight += 329.21; break;
                    case 'T': weight += 304.2; break;
                    case 'U': weight += 306.17; break;
                    default: break;
                }
            }
        }

        // A total of zero maps to -1. A sequence made only of '*' or unlisted characters cannot be
        // told apart from an unsupported type.
        return weight > 0.0 ? weight : -1.0;
    }

    @Override
    public String toString() {
        return "FastaSequence{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", length=" + length +
                ", hasDescription=" + hasDescription() +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FastaSequence that = (FastaSequence) o;
        // The description is not compared, so sequences that differ only in description are equal.
        // hashCode uses the same three fields.
        return id.equals(that.id) &&
                sequence.equals(that.sequence) &&
                type.equals(that.type);
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + sequence.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }
}
