package com.dravitor.blastclient.sequence;

import com.dravitor.blastclient.exception.SequenceProcessingException;
import com.dravitor.blastclient.util.LoggerUtil;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

/**
 * Parses FASTA format sequences and extracts sequence information.
 */
public class FastaParser {

    /**
     * Only uppercase letters are listed, because parse uppercases sequence lines before they are
     * checked. Any other letter, such as an ambiguity code, fails validation.
     */
    private static final Log logger = LoggerUtil.getLogger(FastaParser.class);

    // FASTA format patterns
    private static final Pattern FASTA_HEADER_PATTERN = Pattern.compile(
            "^>([^\\s]+)(?:\\s+(.*))?$"
    );

    // Valid characters per sequence type
    private static final String VALID_DNA_CHARS = "ATCG";
    private static final String VALID_RNA_CHARS = "AUCG";
    /** Ambiguity codes such as N, accepted in DNA and RNA but not counted as bases. */
    private static final String IUPAC_AMBIGUITY_CHARS = "NRYKMSWBDHV";
    /**
     * '*' is accepted as a stop in protein. U is absent, so a protein sequence with U is rejected.
     */
    private static final String VALID_PROTEIN_CHARS = "ACDEFGHIKLMNPQRSTVWY*";

    /**
     * Parses FASTA content and returns a list of FastaSequence objects.
     *
     * @param fastaContent the FASTA format content
     * @return list of parsed FASTA sequences
     * @throws SequenceProcessingException if parsing fails
     */
    public List<FastaSequence> parse(String fastaContent) throws SequenceProcessingException {
        LoggerUtil.logMethodStart(logger, "parse");

        if (fastaContent == null || fastaContent.trim().isEmpty()) {
            throw new SequenceProcessingException("FASTA content cannot be null or empty");
        }

        // Check if content starts with '>' (standard FASTA format)
        String processedContent = fastaContent.trim();
        // Trimming first lets whitespace before '>' pass. A raw sequence with no header gets the
        // id "TBtools" and is parsed as one record.
        if (!processedContent.startsWith(">")) {
            LoggerUtil.info(logger, "Input is not in FASTA format - auto-adding default header '>TBtools'");
            processedContent = ">TBtools\n" + processedContent;
        }

        List<FastaSequence> sequences = new ArrayList<>();

        try {
            BufferedReader reader = new BufferedReader(new StringReader(processedContent));
            StringBuilder currentSequence = new StringBuilder();
            String currentId = null;
            String currentDescription = null;
            String line;
            // Counts lines of the processed text. When a header was prepended, reported line
            // numbers are one higher than in the input.
            int lineNumber = 0;

            while ((line = reader.readLine()) != null) {
                lineNumber++;
                // Lines are trimmed, so an indented '>' still starts a header.
                line = line.trim();

                if (line.isEmpty()) {
                    continue; // Skip empty lines
                }

                if (line.startsWith(">")) {
                    // Process previous sequence if exists
                    if (currentId != null) {
                        addSequence(sequences, currentId, currentDescription,
                                currentSequence.toString(), lineNumber);
                    }

                    // Parse new header
                    FastaHeader header = parseHeader(line, lineNumber);
                    currentId = header.getId();
                    currentDescription = header.getDescription();
                    currentSequence = new StringBuilder();

                } else {
                    // This is sequence data
                    if (currentId == null) {
                        throw new SequenceProcessingException(
                                "Sequence data found before header",
                                null, null, lineNumber, "FASTA");
                    }

                    // Clean and append sequence
                    String cleanLine = line.toUpperCase().replaceAll("\\s+", "");
                    if (!cleanLine.isEmpty()) {
                        // Lines are uppercased and have inner whitespace removed, so "acg t" is
                        // stored as "ACGT".
                        currentSequence.append(cleanLine);
                    }
                }
            }

            // Process final sequence
            if (currentId != null) {
                // The last record has no following header, so it is flushed here after the loop.
                addSequence(sequences, currentId, currentDescription,
                        currentSequence.toString(), lineNumber);
            }

            // Reached when every header had no sequence lines, because empty records are skipped
            // with only a warning.
            if (sequences.isEmpty()) {
                throw new SequenceProcessingException("No valid sequences found in FASTA content");
            }

            LoggerUtil.info(logger, "Successfully parsed " + sequences.size() + " sequences from FASTA content");
            return sequences;

        } catch (SequenceProcessingException e) {
            LoggerUtil.error(logger, "Failed to parse FASTA content: " + e.getMessage());
            // Already in the checked type, so it is rethrown as is. Only other exceptions are
            // wrapped. A failure reached through parseFile is logged twice.
            throw e;
        } catch (Exception e) {
            LoggerUtil.error(logger, "Unexpected error parsing FASTA content", e);
            throw new SequenceProcessingException("Unexpected error parsing FASTA content", e);
        } finally {
            LoggerUtil.logMethodEnd(logger, "parse");
        }
    }

    /**
     * Parses a FASTA file and returns the sequences.
     *
     * @param filePath path to the FASTA file
     * @return list of parsed FASTA sequences
     * @throws SequenceProcessingException if parsing fails
     */
    public List<FastaSequence> parseFile(String filePath) throws SequenceProcessingException {
        LoggerUtil.logMethodStart(logger, "parseFile");

        if (filePath == null || filePath.trim().isEmpty()) {
            throw new SequenceProcessingException("File path cannot be null or empty");
        }

        try {
            Path path = Paths.get(filePath);
            // Existence and readability are checked first to give clearer messages. A read that
            // still fails is wrapped below.
            if (!Files.exists(path)) {
                throw new SequenceProcessingException("File not found: " + filePath);
            }

            if (!Files.isReadable(path)) {
                throw new SequenceProcessingException("File is not readable: " + filePath);
            }

            // The bytes are decoded with the platform default charset.
            String content = new String(Files.readAllBytes(path));
            return parse(content);

        } catch (SequenceProcessingException e) {
            LoggerUtil.error(logger, "Failed to parse FASTA file: " + e.getMessage());
            throw e;
        } catch (Exception e) {
            LoggerUtil.error(logger, "Unexpected error reading FASTA file: " + filePath, e);
            throw new SequenceProcessingException("Failed to read FASTA file: " + filePath, e);
        } finally {
            LoggerUtil.logMethodEnd(logger, "parseFile");
        }
    }

    /**
     * Adds a sequence to the list after validation.
     */
    private void addSequence(List<FastaSequence> sequences, String id, String description,
                             String sequence, int lineNumber) throws SequenceProcessingException {

        // An empty record is dropped rather than failing the parse. For example, ">x\n>y\nACGT"
        // yields only y.
        if (sequence == null || sequence.trim().isEmpty()) {
            LoggerUtil.warn(logger, "Skipping empty sequence: " + id);
            return;
        }

        // Determine sequence type
        String sequenceType = determineSequenceType(sequence);

        // Validate sequence
        validateSequence(sequence, sequenceType, id);

        // Create sequence object
        FastaSequence fastaSeq = new FastaSequence(id, sequence, sequenceType, description);
        sequences.add(fastaSeq);

        LoggerUtil.logSequenceOperation(logger, "parsed", id);
    }

    /**
     * Parses a FASTA header line.
     */
    private FastaHeader parseHeader(String headerLine, int lineNumber) throws SequenceProcessingException {
        // The id is the run of non-whitespace right after '>', and the optional description is the
        // rest. ">seq1 human gene" gives id "seq1" and description "human gene". ">" alone or ">
        // seq1" do not match and throw.
        Matcher matcher = FASTA_HEADER_PATTERN.matcher(headerLine);
        if (!matcher.matches()) {
            throw new SequenceProcessingException(
                    "Invalid FASTA header format: " + headerLine,
                    null, null, lineNumber, "FASTA");
        }

        String id = matcher.group(1);
        String description = matcher.group(2);

        if (id == null || id.trim().isEmpty()) {
            throw new SequenceProcessingException(
                    "FASTA header missing identifier",
                    null, null, lineNumber, "FASTA");
        }

        return new FastaHeader(id, description);
    }

    /**
     * Determines the sequence type (DNA, RNA, Protein) based on character content.
     */
    private String determineSequenceType(String sequence) {
        String upperSequence = sequence.toUpperCase();

        // Count different types of characters
        int dnaCount = 0;
        int rnaCount = 0;
        // Never zero here, because addSequence skips empty sequences before calling this.
        int total = upperSequence.length();

        for (char c : upperSequence.toCharArray()) {
            if (VALID_DNA_CHARS.indexOf(c) >= 0) dnaCount++;
            if (VALID_RNA_CHARS.indexOf(c) >= 0) rnaCount++;
        }

        // Determine type based on character composition
        double dnaRatio = (double) dnaCount / total;
        double rnaRatio = (double) rnaCount / total;

        // Only the nucleotide types are tested: whatever is neither RNA nor DNA is Protein.
        // The RNA branch also needs at least one U. Example: "AUUU" has an RNA ratio of 1.0, so it
        // is RNA. "MKVL" is Protein.
        if (rnaRatio > 0.8 && upperSequence.contains("U")) {
            return "RNA";
        } else if (dnaRatio > 0.8) {
            return "DNA";
        } else {
            // Default to protein if uncertain
            return "Protein";
        }
    }

    /**
     * Validates a sequence based on its type.
     */
    private void validateSequence(String sequence, String sequenceType, String sequenceId)
            throws SequenceProcessingException {

        String validChars;
        // The type name is uppercased, so "Protein" selects the PROTEIN case.
        switch (sequenceType.toUpperCase()) {
            case "DNA":
                validChars = VALID_DNA_CHARS + IUPAC_AMBIGUITY_CHARS;
                break;
            case "RNA":
                validChars = VALID_RNA_CHARS + IUPAC_AMBIGUITY_CHARS;
                break;
            case "PROTEIN":
                validChars = VALID_PROTEIN_CHARS;
                break;
            default:
                return; // Can't validate unknown types
        }

        // Check each character
        for (int i = 0; i < sequence.length(); i++) {
            char c = sequence.charAt(i);
            // The reported position is 1-based within the joined sequence, not a line or column of
            // the input.
            if (validChars.indexOf(c) == -1) {
                throw new SequenceProcessingException(
                        "Invalid character '" + c + "' found in " + sequenceType.toLowerCase() +
                                " sequence " + sequenceId + " at position " + (i + 1),
                        null, sequenceId, i + 1, sequenceType);
            }
        }
    }

    /**
     * Helper class for FASTA header information.
     */
    private static class FastaHeader {
        private final String id;
        private final String description;

        public FastaHeader(String id, String description) {
            this.id = id;
            this.description = description;
        }

        public String getId() { return id; }
        public String getDescription() { return description; }
    }
}
