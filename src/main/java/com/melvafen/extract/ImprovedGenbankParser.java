/*
 * Reads GenBank flat files line by line into ImprovedGenbankRecord objects, one per LOCUS line.
 * parseFile is a single pass that tracks the open record, the open feature, any quoted qualifier
 * still being collected, and whether it is inside an ORIGIN sequence block. A record, with its
 * last feature and its sequence, is stored only when the next LOCUS line or the end of file is
 * reached. Header lines go to small regex-based setters, feature lines build GenbankFeature
 * objects with their qualifiers, and sequence lines are stripped of numbers and spaces and
 * concatenated. parseInput and parseDirectory choose which files reach parseFile and merge the
 * results.
 */
package com.melvafen.extract;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImprovedGenbankParser {
    
    /**
     * Groups are the locus name, the length in bp, three single-word fields stored as molecule
     * type, topology and division, and the remaining text; a LOCUS line with fewer words does not
     * match and leaves all of them unset.
     */
    private static final Pattern LOCUS_PATTERN = Pattern.compile(
        "^LOCUS\\s+(\\S+)\\s+(\\d+)\\s+bp\\s+(\\w+)\\s+(\\w+)\\s+(\\w+)\\s+(.+)$"
    );
    private static final Pattern DEFINITION_PATTERN = Pattern.compile("^DEFINITION\\s+(.+)");
    private static final Pattern ACCESSION_PATTERN = Pattern.compile("^ACCESSION\\s+(\\S+)");
    private static final Pattern VERSION_PATTERN = Pattern.compile("^VERSION\\s+(\\S+)");
    private static final Pattern ORGANISM_PATTERN = Pattern.compile("^\\s+ORGANISM\\s+(.+)");
    /**
     * Feature keys sit after exactly five spaces; qualifier lines are indented further, so the
     * character after the fifth space is still blank and \w+ fails there.
     */
    private static final Pattern FEATURE_PATTERN = Pattern.compile("^\\s{5}(\\w+)\\s+(.+)");
    /**
     * The name is everything up to the first '=', so flag qualifiers that carry no value do not
     * match.
     */
    private static final Pattern QUALIFIER_PATTERN = Pattern.compile("^\\s+/([^=]+)=(.+)");
    private static final Pattern ORIGIN_PATTERN = Pattern.compile("^ORIGIN");
    /**
     * A sequence line is a position number followed by bases, IUPAC ambiguity codes in either
     * case, and spaces; any other character makes the whole line fail.
     */
    private static final Pattern SEQUENCE_PATTERN = Pattern.compile("^\\s*\\d+\\s+([acgtACGTnryswkmhbvdNRYSWKMHBVD\\s]+)\\s*$");
    
    public List<ImprovedGenbankRecord> parseFile(String filename) throws IOException {
        List<ImprovedGenbankRecord> records = new ArrayList<>();
        
        try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
            String line;
            ImprovedGenbankRecord currentRecord = null;
            GenbankFeature currentFeature = null;
            // Buffer for a quoted qualifier that spans lines; it is reused across qualifiers and
            // cleared when a new one starts.
            StringBuilder multiLineQualifier = new StringBuilder();
            // Non-null only while a quoted value is open; the continuation branch below is reached
            // only in that state.
            String currentQualifierName = null;
            boolean inOriginSection = false;
            // Collects the current record's sequence only; it is replaced at every LOCUS line.
            StringBuilder fullSequence = new StringBuilder();
            
            while ((line = reader.readLine()) != null) {
                
                // New record starts
                if (line.startsWith("LOCUS")) {
                    // A new LOCUS closes the previous record: its still-open feature and any
                    // gathered sequence are attached before it is stored, since nothing else saves
                    // them.
                    if (currentRecord != null) {
                        // Finalize previous record
                        if (currentFeature != null) {
                            currentRecord.addFeature(currentFeature);
                        }
                        if (fullSequence.length() > 0) {
                            currentRecord.setFullSequence(fullSequence.toString());
                            System.out.println("  DEBUG: Set sequence for " + currentRecord.getLocus() + ": " + fullSequence.length() + " bp");
                        } else {
                            System.out.println("  DEBUG: No sequence for " + currentRecord.getLocus());
                        }
                        records.add(currentRecord);
                    }
                    // Per-record state is reset here; currentQualifierName and the qualifier
                    // buffer are not, so they are cleared only by the next feature or qualifier
                    // line.
                    currentRecord = new ImprovedGenbankRecord();
                    currentFeature = null;
                    inOriginSection = false;
                    fullSequence = new StringBuilder();
                    parseLocus(line, currentRecord);
                    continue;
                }
                
                // Sequence section starts
                if (line.startsWith("ORIGIN")) {
                    // From here until "//" every line is treated as sequence; the open feature is
                    // stored first because feature parsing does not run inside this block.
                    inOriginSection = true;
                    System.out.println("  DEBUG: Found ORIGIN section");
                    // Save current feature before switching to sequence mode
                    if (currentFeature != null && currentRecord != null) {
                        currentRecord.addFeature(currentFeature);
                        currentFeature = null;
                    }
                    continue;
                }
                
                // Handle sequence lines within ORIGIN section
                if (inOriginSection && currentRecord != null) {
                    // The "//" line ends the sequence block but not the record, which is stored
                    // only at the next LOCUS line or at end of file.
                    if (line.startsWith("//")) {
                        // End of record - sequence will be set when record is saved
                        inOriginSection = false;
                        continue;
                    }
                    
                    // Lines that fail SEQUENCE_PATTERN are logged and skipped, so the stored
                    // sequence can be shorter than the LOCUS length.
                    parseSequenceLine(line, fullSequence);
                    // Progress is printed whenever the running length is a multiple of 1000, e.g.
                    // at 3000 bp after fifty 60-base lines.
                    if (fullSequence.length() % 1000 == 0) {
                        System.out.println("  DEBUG: Sequence length so far: " + fullSequence.length());
                    }
                    continue;
                }
                
                // Lines before the first LOCUS are ignored.
                if (currentRecord == null) continue;
                
                // Skip processing if we're in sequence section
                if (inOriginSection) continue;
                
                // Parse metadata
                if (line.startsWith("DEFINITION")) {
                    parseDefinition(line, currentRecord);
                } else if (line.startsWith("ACCESSION")) {
                    parseAccession(line, currentRecord);
                } else if (line.startsWith("VERSION")) {
                    parseVersion(line, currentRecord);
                } else if (line.contains("ORGANISM")) {
                    // Any line containing ORGANISM goes to parseOrganism, which only takes it when
                    // ORGANISM_PATTERN matches the whole line.
                    parseOrganism(line, currentRecord);
                } else if (line.contains("/organism=")) {
                    // These checks run before the feature branch, so a qualifier line containing
                    // /organism= or /organelle= sets the record field and is never added to the
                    // current feature.
                    parseOrganismQualifier(line, currentRecord);
                } else if (line.contains("/organelle=")) {
                    parseOrganelleQualifier(line, currentRecord);
                }
                
                // Parse features
                else if (line.startsWith("     ")) { 
                    Matcher featureMatcher = FEATURE_PATTERN.matcher(line);
                    Matcher qualifierMatcher = QUALIFIER_PATTERN.matcher(line);
                    
                    if (featureMatcher.matches()) {
                        // New feature
                        if (currentFeature != null) {
                            currentRecord.addFeature(currentFeature);
                        }
                        String featureType = featureMatcher.group(1);
                        String location = featureMatcher.group(2);
                        currentFeature = new GenbankFeature(featureType, location);
                        // Clearing the name abandons any quoted qualifier still open, so its
                        // collected text is not saved.
                        currentQualifierName = null;
                        
                    } else if (qualifierMatcher.matches() && currentFeature != null) {
                        // Finish previous multi-line qualifier
                        finishMultiLineQualifier(currentFeature, currentQualifierName, multiLineQualifier);
                        
                        // New qualifier
                        String qualifierName = qualifierMatcher.group(1);
                        String qualifierValue = qualifierMatcher.group(2);
                        
                        // Example: /product="ATP synthase" is stored at once as ATP synthase,
                        // while /translation="MKT with no closing quote opens a multi-line value;
                        // a lone quote also opens one, since closing needs a length above 1.
                        if (qualifierValue.startsWith("\"")) {
                            if (qualifierValue.endsWith("\"") && qualifierValue.length() > 1) {
                                // Single-line quoted value
                                currentFeature.addQualifier(qualifierName, qualifierValue.substring(1, qualifierValue.length() - 1));
                                currentQualifierName = null;
                            } else {
                                // Multi-line quoted value - start collecting
                                currentQualifierName = qualifierName;
                                multiLineQualifier.setLength(0);
                                // Only the leading quote is removed here; the closing one is
                                // removed from whichever continuation line ends with it.
                                multiLineQualifier.append(qualifierValue.substring(1)); // Remove leading quote
                            }
                        } else {
                            // Unquoted value
                            currentFeature.addQualifier(qualifierName, qualifierValue);
                            currentQualifierName = null;
                        }
                        
                    } else if (currentQualifierName != null) {
                        // Continue multi-line qualifier
                        String continuation = line.trim();
                        // Continuation lines are trimmed. Text wrapped at a word boundary gets its
                        // space back; a translation is joined with nothing between its lines.
                        if (multiLineQualifier.length() > 0 && !continuation.equals("\"")
                                && !"translation".equals(currentQualifierName)) {
                            // Example: "photosystem II" then "protein D1" with its closing quote
                            // becomes photosystem II protein D1, whereas translation lines MKT and
                            // LLV become MKTLLV; a line holding only the closing quote adds no
                            // space.
                            multiLineQualifier.append(' ');
                        }
                        if (continuation.endsWith("\"")) {
                            // End of multi-line qualifier
                            multiLineQualifier.append(continuation.substring(0, continuation.length() - 1));
                            // The value is stored once the closing quote arrives; if a new
                            // qualifier line comes first, finishMultiLineQualifier stores what was
                            // collected instead.
                            currentFeature.addQualifier(currentQualifierName, multiLineQualifier.toString());
                            currentQualifierName = null;
                        } else {
                            // Continue collecting
                            multiLineQualifier.append(continuation);
                        }
                    }
                }
            }
            
            // Finalize last record
            if (currentRecord != null) {
                // Same closing steps as at a LOCUS line, needed because the last record has no
                // following LOCUS to trigger them.
                if (currentFeature != null) {
                    currentRecord.addFeature(currentFeature);
                }
                if (fullSequence.length() > 0) {
                    currentRecord.setFullSequence(fullSequence.toString());
                    System.out.println("  DEBUG: Set full sequence length: " + fullSequence.length());
                } else {
                    System.out.println("  DEBUG: No sequence data found for record: " + (currentRecord != null ? currentRecord.getLocus() : "unknown"));
                }
                records.add(currentRecord);
            }
            
        }
        
        return records;
    }
    
    /**
     * Like the other header parsers, this sets fields only when its pattern matches the whole
     * line, so a line in another layout is ignored without notice.
     */
    private void parseLocus(String line, ImprovedGenbankRecord record) {
        Matcher matcher = LOCUS_PATTERN.matcher(line);
        if (matcher.matches()) {
            record.setLocus(matcher.group(1));
            record.setSequenceLength(Integer.parseInt(matcher.group(2)));
            record.setMoleculeType(matcher.group(3));
            record.setTopology(matcher.group(4));
            record.setDivision(matcher.group(5));
            record.setDate(matcher.group(6).trim());
        }
    }
    
    private void parseDefinition(String line, ImprovedGenbankRecord record) {
        Matcher matcher = DEFINITION_PATTERN.matcher(line);
        if (matcher.matches()) {
            record.setDefinition(matcher.group(1).trim());
        }
    }
    
    private void parseAccession(String line, ImprovedGenbankRecord record) {
        Matcher matcher = ACCESSION_PATTERN.matcher(line);
        if (matcher.matches()) {
            record.setAccession(matcher.group(1));
        }
    }
    
    private void parseVersion(String line, ImprovedGenbankRecord record) {
        Matcher matcher = VERSION_PATTERN.matcher(line);
        if (matcher.matches()) {
            record.setVersion(matcher.group(1));
        }
    }
    
    /**
     * ORGANISM_PATTERN needs leading whitespace, so only the indented ORGANISM line matches.
     */
    private void parseOrganism(String line, ImprovedGenbankRecord record) {
        Matcher matcher = ORGANISM_PATTERN.matcher(line);
        if (matcher.matches()) {
            record.setOrganism(matcher.group(1).trim());
        }
    }
    
    /**
     * Fills the organism only when the ORGANISM line has not already set it; the name must sit
     * within one pair of quotes on the same line.
     */
    private void parseOrganismQualifier(String line, ImprovedGenbankRecord record) {
        Pattern organismPattern = Pattern.compile("/organism=\"([^\"]+)\"");
        Matcher matcher = organismPattern.matcher(line);
        if (matcher.find() && record.getOrganism() == null) {
            record.setOrganism(matcher.group(1));
        }
    }
    
    /**
     * Unlike the organism, every matching line overwrites the organelle, so the last one in the
     * record wins.
     */
    private void parseOrganelleQualifier(String line, ImprovedGenbankRecord record) {
        Pattern organellePattern = Pattern.compile("/organelle=\"([^\"]+)\"");
        Matcher matcher = organellePattern.matcher(line);
        if (matcher.find()) {
            record.setOrganelle(matcher.group(1));
        }
    }
    
    /**
     * Parse a sequence line using the sequence pattern
     */
    private void parseSequenceLine(String line, StringBuilder sequence) {
        // Example: "       61 atgcgt acgtac" appends atgcgtacgtac.
        Matcher matcher = SEQUENCE_PATTERN.matcher(line);
        
        if (matcher.matches()) {
            // Remove all whitespace and append sequence
            String seqData = matcher.group(1).replaceAll("\\s+", "");
            sequence.append(seqData);
        } else {
            // Debug: print lines that don't match for troubleshooting
            System.out.println("  DEBUG: Failed to match sequence line: " + 
                line.substring(0, Math.min(50, line.length())));
        }
    }
    
    /**
     * Saves a half-collected value as it stands and clears the buffer; does nothing when no quoted
     * value is open.
     */
    private void finishMultiLineQualifier(GenbankFeature feature, String qualifierName, StringBuilder multiLineValue) {
        if (qualifierName != null && feature != null) {
            feature.addQualifier(qualifierName, multiLineValue.toString());
            multiLineValue.setLength(0);
        }
    }
    
    /**
     * Parse input path - can be either a single GenBank file or a directory
     */
    public List<ImprovedGenbankRecord> parseInput(String inputPath) throws IOException {
        // A directory is handed to parseDirectory; a file must carry a GenBank extension, checked
        // case-insensitively; anything else, or a missing path, throws IOException.
        File input = new File(inputPath);
        
        if (!input.exists()) {
            throw new IOException("Input path does not exist: " + inputPath);
        }
        
        if (input.isDirectory()) {
            System.out.println("Parsing directory: " + inputPath);
            return parseDirectory(inputPath);
        } else if (input.isFile() && isGenbankFile(inputPath)) {
            System.out.println("Parsing single file: " + inputPath);
            return parseFile(inputPath);
        } else {
            throw new IOException("Input path must be a GenBank file (.gb/.gbk/.gbf) or directory: " + inputPath);
        }
    }
    
    /**
     * Check if a file is a GenBank file based on extension
     */
    public static boolean isGenbankFile(String filename) {
        // Example: "plastid.GBK" passes, "plastid.gb.txt" does not.
        if (filename == null) return false;
        String lower = filename.toLowerCase();
        return lower.endsWith(".gb") || lower.endsWith(".gbk") || lower.endsWith(".gbf");
    }
    
    public List<ImprovedGenbankRecord> parseDirectory(String directoryPath) throws IOException {
        List<ImprovedGenbankRecord> allRecords = new ArrayList<>();
        
        File inputDir = new File(directoryPath);
        if (!inputDir.exists() || !inputDir.isDirectory()) {
            throw new IOException("Directory does not exist: " + directoryPath);
        }
        
        // The filter repeats the extension test of isGenbankFile; listFiles does not descend into
        // subdirectories and returns files in no guaranteed order.
        File[] genbankFiles = inputDir.listFiles((dir, name) -> {
            String lower = name.toLowerCase();
            return lower.endsWith(".gb") || lower.endsWith(".gbk") || lower.endsWith(".gbf");
        });
        
        // listFiles returns null when the directory cannot be read, which leaves the result empty.
        if (genbankFiles != null) {
            for (File file : genbankFiles) {
                try {
                    System.out.println("Parsing file: " + file.getName());
                    List<ImprovedGenbankRecord> records = parseFile(file.getAbsolutePath());
                    System.out.println("  Found " + records.size() + " records");
                    
                    // Print species found
                    for (ImprovedGenbankRecord record : records) {
                        System.out.println("    " + record.getSpeciesName() + 
                                         " (" + record.getFeatures().size() + " features)");
                    }
                    
                    allRecords.addAll(records);
                } catch (IOException e) {
                    // A file that fails with IOException is logged and skipped, so the records of
                    // the other files are still returned.
                    System.err.println("Error parsing file " + file.getName() + ": " + e.getMessage());
                }
            }
        }
        
        return allRecords;
    }
}
