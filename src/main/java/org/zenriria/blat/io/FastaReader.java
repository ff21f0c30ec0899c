package org.zenriria.blat.io;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.zenriria.blat.core.DnaSeq;
import org.zenriria.blat.util.DnaUtil;

/**
 * Reader for FASTA format files.
 * Handles both nucleotide and protein sequences.
 */
public class FastaReader implements Closeable {
    private BufferedReader reader;
    /**
     * One-line lookahead holding the line read but not yet consumed, or null once input is
     * exhausted. readNext relies on it holding the next header after each call.
     */
    private String nextLine;
    /**
     * Ignored in PROTEIN mode.
     */
    private boolean preserveCase;
    private SequenceMode sequenceMode;
    
    public enum SequenceMode {
        /** Nucleotide sequence; invalid bases become 'n' */
        DNA,
        /** Protein sequence; uppercased, unknown residues become 'X' */
        PROTEIN
    }
    
    /**
     * Create a FastaReader from a file path.
     * @param filename Path to FASTA file
     * @throws IOException if file cannot be opened
     */
    public FastaReader(String filename) throws IOException {
        this(new File(filename), false, SequenceMode.DNA);
    }
    
    /**
     * Create a FastaReader from a file path with sequence mode.
     * @param filename Path to FASTA file
     * @param sequenceMode How to interpret sequence characters
     * @throws IOException if file cannot be opened
     */
    public FastaReader(String filename, SequenceMode sequenceMode) throws IOException {
        this(new File(filename), false, sequenceMode);
    }
    
    /**
     * Create a FastaReader from a File.
     * @param file FASTA file
     * @throws IOException if file cannot be opened
     */
    public FastaReader(File file) throws IOException {
        this(file, false, SequenceMode.DNA);
    }
    
    /**
     * Create a FastaReader from a File with case preservation option.
     * @param file FASTA file
     * @param preserveCase If true, preserve upper/lower case and map invalid chars to 'n'/'N'
     * @throws IOException if file cannot be opened
     */
    public FastaReader(File file, boolean preserveCase) throws IOException {
        this(file, preserveCase, SequenceMode.DNA);
    }
    
    /**
     * Create a FastaReader from a File with full options.
     * @param file FASTA file
     * @param preserveCase If true, preserve upper/lower case and map invalid chars to 'n'/'N'
     * @param sequenceMode How to interpret sequence characters
     * @throws IOException if file cannot be opened
     */
    public FastaReader(File file, boolean preserveCase, SequenceMode sequenceMode) throws IOException {
        this.reader = new BufferedReader(new FileReader(file));
        this.preserveCase = preserveCase;
        this.sequenceMode = sequenceMode;
        DnaUtil.init(); // Ensure nucleotide lookup tables are initialized
        // Prime the reader with the first line
        this.nextLine = reader.readLine();
    }
    
    /**
     * Create a FastaReader from an InputStream.
     * @param in InputStream containing FASTA data
     * @param preserveCase If true, preserve upper/lower case and map invalid chars to 'n'/'N'
     * @throws IOException if stream cannot be read
     */
    public FastaReader(InputStream in, boolean preserveCase) throws IOException {
        this(in, preserveCase, SequenceMode.DNA);
    }
    
    /**
     * Create a FastaReader from an InputStream with full options.
     * @param in InputStream containing FASTA data
     * @param preserveCase If true, preserve upper/lower case and map invalid chars to 'n'/'N'
     * @param sequenceMode How to interpret sequence characters
     * @throws IOException if stream cannot be read
     */
    public FastaReader(InputStream in, boolean preserveCase, SequenceMode sequenceMode) throws IOException {
        this.reader = new BufferedReader(new InputStreamReader(in));
        this.preserveCase = preserveCase;
        this.sequenceMode = sequenceMode;
        DnaUtil.init(); // Ensure nucleotide lookup tables are initialized
        // Prime the reader with the first line
        this.nextLine = reader.readLine();
    }

    /**
     * Keeps the twenty standard residue letters and X, uppercased. Anything else, including '-'
     * gaps and letters such as B or Z, becomes 'X'.
     */
    private static char normalizeProteinChar(char c) {
        switch (Character.toUpperCase(c)) {
            case 'A': case 'C': case 'D': case 'E': case 'F':
            case 'G': case 'H': case 'I': case 'K': case 'L':
            case 'M': case 'N': case 'P': case 'Q': case 'R':
            case 'S': case 'T': case 'V': case 'W': case 'X':
            case 'Y':
                return Character.toUpperCase(c);
            default:
                return 'X';
        }
    }
    
    /**
     * Read the next sequence from the FASTA file.
     * @return the next DnaSeq, or null if no more sequences
     * @throws IOException on read error
     */
    public DnaSeq readNext() throws IOException {
        // Null means end of input, so calls after the last record keep returning null.
        if (nextLine == null) {
            return null;
        }
        
        // Skip to next header if we're mid-sequence
        while (nextLine != null && !nextLine.startsWith(">")) {
            nextLine = reader.readLine();
        }
        
        // Reached when only non-header lines remained, such as text in a file with no '>' line at
        // all.
        if (nextLine == null) {
            return null;
        }
        
        // Parse header
        String header = nextLine;
        String name = parseNameFromHeader(header);
        
        // Read sequence lines
        StringBuilder seq = new StringBuilder();
        // The header is consumed here. The loop below stops on the next header and leaves it in
        // nextLine for the following call.
        nextLine = reader.readLine();
        
        while (nextLine != null && !nextLine.startsWith(">")) {
            for (int i = 0; i < nextLine.length(); i++) {
                char c = nextLine.charAt(i);
                // A line like "10 acgt acgt" contributes "acgtacgt".
                if (Character.isLetter(c) || c == '-') {
                    // Include letters and gaps
                    if (sequenceMode == SequenceMode.PROTEIN) {
                        seq.append(normalizeProteinChar(c));
                    } else if (preserveCase) {
                        // Map invalid bases to 'n'
                        byte ntChar = DnaUtil.getNtChar((byte) c);
                        // A zero from getNtChar is treated as an invalid base.
                        if (ntChar == 0) {
                            // Invalid character - map to 'n' preserving case
                            seq.append(Character.isUpperCase(c) ? 'N' : 'n');
                        } else {
                            // Keep original character (preserving case)
                            seq.append(c);
                        }
                    } else {
                        // Use the normalized base; invalid characters become 'n'
                        byte ntChar = DnaUtil.getNtChar((byte) c);
                        if (ntChar == 0) {
                            seq.append('n');
                        } else {
                            seq.append((char) ntChar);
                        }
                    }
                }
                // Skip spaces, numbers, and other non-sequence characters
            }
            nextLine = reader.readLine();
        }
        
        // A header with no sequence lines still yields a record, with length zero.
        if (seq.length() == 0) {
            System.err.println("Warning: empty sequence for " + name);
        }
        
        // getBytes uses the platform default charset, and the stored length is the byte count, not
        // the character count.
        byte[] dna = seq.toString().getBytes();
        return new DnaSeq(name, dna, dna.length);
    }
    
    /**
     * Parse sequence name from FASTA header.
     * Takes the first word after >.
     */
    private String parseNameFromHeader(String header) {
        if (header == null || !header.startsWith(">")) {
            return "";
        }
        
        // Trimming first lets "> chr1 desc" still yield "chr1". A bare ">" header yields an empty
        // name.
        String rest = header.substring(1).trim();
        
        // Find end of name (first whitespace)
        int spaceIdx = -1;
        for (int i = 0; i < rest.length(); i++) {
            if (Character.isWhitespace(rest.charAt(i))) {
                spaceIdx = i;
                break;
            }
        }
        
        // Example: ">chr1 len=100" gives "chr1". A header with no whitespace returns the whole
        // text after '>'.
        if (spaceIdx > 0) {
            return rest.substring(0, spaceIdx);
        }
        return rest;
    }
    
    /**
     * Read all sequences from the FASTA file.
     * @return list of all sequences
     * @throws IOException on read error
     */
    public List<DnaSeq> readAll() throws IOException {
        List<DnaSeq> sequences = new ArrayList<>();
        DnaSeq seq;
        while ((seq = readNext()) != null) {
            sequences.add(seq);
        }
        return sequences;
    }
    
    /**
     * Read all sequences and link them into a list.
     * @return head of linked list of sequences
     * @throws IOException on read error
     */
    public DnaSeq readAllLinked() throws IOException {
        // Returns null when there are no records. Records are chained in file order through
        // setNext.
        DnaSeq first = null;
        DnaSeq last = null;
        DnaSeq seq;
        
        while ((seq = readNext()) != null) {
            if (first == null) {
                first = seq;
            } else {
                last.setNext(seq);
            }
            last = seq;
        }
        
        return first;
    }
    
    /**
     * Close the reader and release resources.
     */
    @Override
    public void close() throws IOException {
        if (reader != null) {
            reader.close();
        }
    }
    
    /**
     * Read all sequences from a FASTA file.
     * Convenience static method for common use case.
     * @param filename Path to FASTA file
     * @return list of all sequences
     * @throws IOException on read error
     */
    public static List<DnaSeq> readFile(String filename) throws IOException {
        return readFile(filename, SequenceMode.DNA);
    }
    
    /**
     * Read all sequences from a FASTA file with specified mode.
     * @param filename Path to FASTA file
     * @param mode How to interpret sequence characters
     * @return list of all sequences
     * @throws IOException on read error
     */
    public static List<DnaSeq> readFile(String filename, SequenceMode mode) throws IOException {
        // try-with-resources closes the file even when parsing throws.
        try (FastaReader reader = new FastaReader(filename, mode)) {
            return reader.readAll();
        }
    }
    
    /**
     * Read the first sequence from a FASTA file.
     * @param filename Path to FASTA file
     * @return the first sequence, or null if file is empty
     * @throws IOException on read error
     */
    public static DnaSeq readOneSeq(String filename) throws IOException {
        // Only the first record is parsed, and later records in the file are not read.
        try (FastaReader reader = new FastaReader(filename)) {
            return reader.readNext();
        }
    }
}
