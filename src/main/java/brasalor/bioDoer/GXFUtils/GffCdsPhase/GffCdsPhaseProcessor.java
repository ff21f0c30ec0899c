/*
 * Corrects the CDS phase column of a GFF3 or GTF file by reading the input twice. The first
 * streaming pass groups CDS records by their first Parent into TranscriptModel objects and records
 * which transcript IDs each gene owns. PhaseValidator.correctPhases then turns each model into one
 * ValidationResult. The second pass re-reads the file, rewrites the phase of CDS records in
 * CORRECTED transcripts, and sends records to writers. The constructor used picks the output set:
 * a correct/problematic split, or a full main file plus optional corrected-only and
 * problematic-only files. An optional report is written last from the same results.
 */
package brasalor.bioDoer.GXFUtils.GffCdsPhase;

import brasalor.bioIO.GXF.AttrParser.GXFconverter;
import brasalor.bioIO.GXF.GXF;
import brasalor.bioIO.GXF.GXFReader;
import brasalor.bioIO.GXF.GXFWriter;
import brasalor.bioIO.GXF.GussorOfGtfAndGff;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Core processor for GFF3/GTF CDS phase correction
 * Processes files in transcript groups and handles phase validation/correction
 */
public class GffCdsPhaseProcessor {
    
    /**
     * One validator instance is reused for every transcript in processTranscripts.
     */
    private final PhaseValidator validator;
    private final File inputFile;
    /**
     * Set only by the two-file constructor, which opens both writers unconditionally, so neither
     * may be null in that mode.
     */
    private final File outputCorrectFile;
    private final File outputProblematicFile;
    /**
     * Non-null only through the three-file constructor; processFile tests this field to choose
     * between the two output modes.
     */
    private final File mainOutputFile;
    private final File correctedOnlyFile;
    private final File problematicOnlyFile;
    private final File reportFile;
    
    /**
     * Constructor for two-file output mode (correct and problematic records)
     */
    public GffCdsPhaseProcessor(File inputFile, File outputCorrectFile, 
                               File outputProblematicFile, File reportFile) {
        this.validator = new PhaseValidator();
        this.inputFile = inputFile;
        this.outputCorrectFile = outputCorrectFile;
        this.outputProblematicFile = outputProblematicFile;
        this.mainOutputFile = null;
        this.correctedOnlyFile = null;
        this.problematicOnlyFile = null;
        this.reportFile = reportFile;
    }
    
    /**
     * Constructor for three-file output mode (preserves format)
     */
    public GffCdsPhaseProcessor(File inputFile, File mainOutputFile, File correctedOnlyFile,
                               File problematicOnlyFile, File reportFile) {
        this.validator = new PhaseValidator();
        this.inputFile = inputFile;
        this.outputCorrectFile = null;
        this.outputProblematicFile = null;
        this.mainOutputFile = mainOutputFile;
        this.correctedOnlyFile = correctedOnlyFile;
        this.problematicOnlyFile = problematicOnlyFile;
        this.reportFile = reportFile;
    }
    
    /**
     * Process the GFF3/GTF file and perform phase correction
     * 
     * @return Processing statistics
     * @throws IOException if file operations fail
     */
    public ProcessingResult processFile() throws IOException {
        // The detected type decides, in both passes, whether each record goes through gtf2gff and
        // which format each writer is created with.
        GussorOfGtfAndGff.FileType fileType = GussorOfGtfAndGff.predictFileType(inputFile);
        // Pass 1: streaming parse to build transcript models and gene-transcript mapping
        // (Do not buffer genes/exons in memory)
        Object[] pass1 = buildTranscriptsAndGeneMapFromStream(fileType);
        // The first-pass helper returns a two-element array with transcript models at index 0 and
        // the gene-to-transcripts map at index 1; these unchecked casts depend on that order.
        Map<String, TranscriptModel> transcripts = (Map<String, TranscriptModel>) pass1[0];
        Map<String, List<String>> geneToTranscripts = (Map<String, List<String>>) pass1[1];
        // Only transcripts that had at least one CDS with a Parent get a result, so later lookups
        // for any other transcript ID return null.
        Map<String, ValidationResult> validationResults = processTranscripts(transcripts);
        // Store transcript models globally for later findTranscriptById calls
        transcriptCache.clear();
        // The cache must be filled before the second pass, because updateCdsPhase reads the
        // corrected CdsFeature phases through findTranscriptById.
        transcriptCache.putAll(transcripts);
        // Build gene sets
        Set<String> genesWithCorrectedChild = new HashSet<>();
        Set<String> genesWithProblematicChild = new HashSet<>();
        // Gene membership needs the whole file read first, since a gene line is met in the stream
        // before its transcripts are validated; e.g. gene G with t1 CORRECTED and t2 problematic
        // lands in both sets.
        for (Map.Entry<String, List<String>> e : geneToTranscripts.entrySet()) {
            String geneId = e.getKey();
            for (String tid : e.getValue()) {
                ValidationResult vr = validationResults.get(tid);
                if (vr != null) {
                    if (vr.getStatus() == ValidationResult.Status.CORRECTED) genesWithCorrectedChild.add(geneId);
                    if (vr.isProblematic()) genesWithProblematicChild.add(geneId);
                }
            }
        }
        // Streaming outputs for all modes
        int mainCount;
        int problematicCount;
        if (mainOutputFile != null) {
            // counts[0] is every record written to the main file; counts[1] counts only
            // problematic-only writes and stays 0 when that file was not given.
            int[] counts = streamWriteMainAndExtras(fileType, validationResults, geneToTranscripts, genesWithCorrectedChild, genesWithProblematicChild);
            mainCount = counts[0];
            problematicCount = counts[1];
        } else {
            // Here counts[0] and counts[1] are the records sent to the correct and problematic
            // files, which together make up the input.
            int[] counts = streamWriteSplitCorrectProblematic(fileType, validationResults);
            mainCount = counts[0];
            problematicCount = counts[1];
        }
        // The report is optional and is written after all record outputs are closed.
        if (reportFile != null) {
            PhaseReportWriter reportWriter = new PhaseReportWriter(reportFile);
            reportWriter.writeReport(validationResults);
        }
        return new ProcessingResult(validationResults, mainCount, problematicCount);
    }

    // Streaming main output and extra output writers
    private int[] streamWriteMainAndExtras(GussorOfGtfAndGff.FileType fileType, Map<String, ValidationResult> validationResults, Map<String, List<String>> geneToTranscripts, Set<String> genesWithCorrectedChild, Set<String> genesWithProblematicChild) throws IOException {
        // Second pass for three-file mode: every record goes to the main file, and each record is
        // checked independently for the corrected-only and problematic-only files.
        GXFReader reader = new GXFReader(inputFile);
        // Records are converted the same way as in the first pass, so the IDs read here match the
        // keys of validationResults.
        GXFconverter gxfConvert = (fileType == GussorOfGtfAndGff.FileType.GTF) ? new GXFconverter() : null;
        GXFWriter mainWriter = null;
        GXFWriter correctedWriter = null;
        GXFWriter problematicWriter = null;
        int mainCount = 0;
        int problematicCount = 0;
        try {
            mainWriter = new GXFWriter(mainOutputFile, fileType);
            correctedWriter = (correctedOnlyFile != null) ? new GXFWriter(correctedOnlyFile, fileType) : null;
            problematicWriter = (problematicOnlyFile != null) ? new GXFWriter(problematicOnlyFile, fileType) : null;
            while (reader.hasNext()) {
                GXF cur = reader.getNext();
                if (gxfConvert != null) gxfConvert.gtf2gff(cur);
                // Gives the record's own ID for mRNA/transcript lines, the first Parent for CDS,
                // exon, UTR and codon lines, and null for anything else.
                String transcriptId = getAssociatedTranscript(cur);
                String geneId = ("gene".equals(cur.getFeature())) ? extractRecordId(cur) : null;
                ValidationResult vr = (transcriptId != null) ? validationResults.get(transcriptId) : null;
                // The phase is rewritten before any writer sees the record, so the main and
                // corrected-only files both carry the corrected value.
                if ("CDS".equals(cur.getFeature()) && vr != null && vr.getStatus() == ValidationResult.Status.CORRECTED) {
                    updateCdsPhase(cur, validationResults, transcriptId);
                }
                // main always gets every record
                mainWriter.writeOneRecord(cur);
                mainCount++;
                // corrected-only
                if (correctedWriter != null && shouldWriteToCorrected(cur, transcriptId, geneId, vr, genesWithCorrectedChild)) {
                    correctedWriter.writeOneRecord(cur);
                }
                // problematic-only
                if (problematicWriter != null && shouldWriteToProblematic(cur, transcriptId, geneId, vr, genesWithProblematicChild)) {
                    problematicWriter.writeOneRecord(cur);
                    problematicCount++;
                }
            }
        } finally {
            // The reader and all opened writers are closed even when reading or writing throws.
            reader.close();
            if (mainWriter != null) mainWriter.close();
            if (correctedWriter != null) correctedWriter.close();
            if (problematicWriter != null) problematicWriter.close();
        }
        return new int[]{mainCount, problematicCount};
    }

    /**
     * Non-gene records follow their transcript's status; gene lines follow the precomputed gene
     * set. E.g. an exon with Parent t1, where t1 is CORRECTED, gives true; a gene line without an
     * ID gets geneId null and gives false.
     */
    private boolean shouldWriteToCorrected(GXF record, String transcriptId, String geneId, ValidationResult vr, Set<String> genesWithCorrectedChild) {
        if (transcriptId != null && vr != null && vr.getStatus() == ValidationResult.Status.CORRECTED) return true;
        if (geneId != null && genesWithCorrectedChild.contains(geneId)) return true;
        return false;
    }
    private boolean shouldWriteToProblematic(GXF record, String transcriptId, String geneId, ValidationResult vr, Set<String> genesWithProblematicChild) {
        // Same rule as shouldWriteToCorrected, with the problematic test and the gene set of
        // problematic children.
        if (transcriptId != null && vr != null && vr.isProblematic()) return true;
        if (geneId != null && genesWithProblematicChild.contains(geneId)) return true;
        return false;
    }

    // Streaming for two-output mode: output all non-problematic records to the correct file (with corrected phase if applicable), and all problematic-related records to the problematic file, no duplicates
    private int[] streamWriteSplitCorrectProblematic(GussorOfGtfAndGff.FileType fileType, Map<String, ValidationResult> validationResults) throws IOException {
        // Second pass for two-file mode: each record is written to exactly one of the two files,
        // so the two counts add up to the input record count.
        GXFReader reader = new GXFReader(inputFile);
        GXFconverter gxfConvert = (fileType == GussorOfGtfAndGff.FileType.GTF) ? new GXFconverter() : null;
        GXFWriter correctWriter = null;
        GXFWriter problematicWriter = null;
        int correctCount = 0;
        int problematicCount = 0;
        try {
            correctWriter = new GXFWriter(outputCorrectFile, fileType);
            problematicWriter = new GXFWriter(outputProblematicFile, fileType);
            while (reader.hasNext()) {
                GXF cur = reader.getNext();
                if (gxfConvert != null) gxfConvert.gtf2gff(cur);
                String transcriptId = getAssociatedTranscript(cur);
                ValidationResult vr = (transcriptId != null) ? validationResults.get(transcriptId) : null;
                // Only records tied to a problematic transcript count here; gene lines and records
                // without a result go to the correct file even when a child transcript of that
                // gene is problematic.
                boolean problematic = (vr != null && vr.isProblematic());
                // Correct phase for CDS of corrected transcript
                if ("CDS".equals(cur.getFeature()) && vr != null && vr.getStatus() == ValidationResult.Status.CORRECTED) {
                    updateCdsPhase(cur, validationResults, transcriptId);
                }
                if (problematic) {
                    problematicWriter.writeOneRecord(cur);
                    problematicCount++;
                } else {
                    correctWriter.writeOneRecord(cur);
                    correctCount++;
                }
            }
        } finally {
            reader.close();
            if (correctWriter != null) correctWriter.close();
            if (problematicWriter != null) problematicWriter.close();
        }
        return new int[]{correctCount, problematicCount};
    }
    
    /**
     * Parse strand string to character
     */
    private char parseStrand(String strandStr) {
        // E.g. "-" gives '-'; null, "" or "." gives '+'.
        if (strandStr != null && strandStr.length() > 0) {
            char c = strandStr.charAt(0);
            if (c == '+' || c == '-') return c;
        }
        return '+'; // Default to plus strand
    }
    
    /**
     * Extract parent ID from GXF record attributes
     */
    private String extractParentId(GXF record) {
        // Only the first Parent value is used. The set is a LinkedHashSet, so this is the first
        // value stored, and a CDS listing several parents joins only that one transcript.
        if (record.getAttributes().containsKey("Parent")) {
            LinkedHashSet<String> parentValues = record.getAttributes().get("Parent");
            if (!parentValues.isEmpty()) {
                return parentValues.iterator().next(); // Get first parent
            }
        }
        return null; // No parent found
    }
    
    /**
     * Extract CDS ID from GXF record attributes
     */
    private String extractCdsId(GXF record) {
        // Try to get ID from attributes
        if (record.getAttributes().containsKey("ID")) {
            LinkedHashSet<String> idValues = record.getAttributes().get("ID");
            if (!idValues.isEmpty()) {
                return idValues.iterator().next(); // Get first ID
            }
        }
        
        // Fall back to a coordinate-based ID if none found
        return record.getChrId() + ":" + record.getStart() + "-" + record.getEnd();
    }
    
    /**
     * Create CdsFeature from GXF record
     */
    private CdsFeature createCdsFeature(GXF record, String parentId) {
        String cdsId = extractCdsId(record);
        // A missing or out-of-range phase becomes -1 before the validator sees it.
        int phase = parsePhase(record.getPhase()); // Handle dot and invalid phases
        char strand = parseStrand(record.getStrand());
        
        // Coordinates are converted to long here; an unreadable start or end becomes 0.
        return new CdsFeature(
            parentId,
            record.getChrId(),
            parseCoordinate(record.getStart()),
            parseCoordinate(record.getEnd()),
            strand,
            phase,
            cdsId
        );
    }
    
    /**
     * Parse coordinate value from GXF start/end field
     */
    private long parseCoordinate(Object coord) {
        // Integer, Long and numeric String are accepted; any other type, or null, gives 0.
        if (coord instanceof Integer) {
            return ((Integer) coord).longValue();
        } else if (coord instanceof Long) {
            return (Long) coord;
        } else if (coord instanceof String) {
            try {
                return Long.parseLong((String) coord);
            } catch (NumberFormatException e) {
                // E.g. "abc" gives 0 instead of throwing.
                return 0L;
            }
        }
        return 0L;
    }
    
    /**
     * Parse phase value, handling dot and invalid values
     */
    private int parsePhase(String phaseStr) {
        // Handle various representations of missing/invalid phase
        if (phaseStr == null || phaseStr.equals(".") || phaseStr.trim().isEmpty()) {
            // E.g. null, "", "  " and "." all give -1.
            return -1; // Invalid/missing phase
        }
        
        try {
            // Trimming lets " 2 " parse as 2, while "3" or "-1" parse but fail the range check and
            // give -1.
            int phase = Integer.parseInt(phaseStr.trim());
            // Validate phase range (0, 1, 2 are valid)
            if (phase < 0 || phase > 2) {
                return -1; // Invalid phase
            }
            return phase;
        } catch (NumberFormatException e) {
            return -1; // Invalid phase value
        }
    }
    
    /**
     * Process all transcripts and validate/correct phases
     */
    private Map<String, ValidationResult> processTranscripts(Map<String, TranscriptModel> transcripts) {
        // Keyed by transcript ID, so processFile can join these results with the gene map and the
        // second-pass records.
        Map<String, ValidationResult> results = new HashMap<>();
        
        // Store transcripts for later lookup
        transcriptCache.putAll(transcripts);
        
        for (Map.Entry<String, TranscriptModel> entry : transcripts.entrySet()) {
            String transcriptId = entry.getKey();
            TranscriptModel transcript = entry.getValue();
            
            // Each transcript is validated on its own; no state is passed from one transcript to
            // the next.
            ValidationResult result = validator.correctPhases(transcript);
            results.put(transcriptId, result);
        }
        return results;
    }

    private void updateCdsPhase(GXF cdsRecord, Map<String, ValidationResult> validationResults, String parentId) {
        // The status is checked again here, so a call for a transcript that is not CORRECTED
        // leaves the record unchanged.
        ValidationResult result = validationResults.get(parentId);
        if (result != null && result.getStatus() == ValidationResult.Status.CORRECTED) {
            // Find the corresponding transcript to get corrected phases
            TranscriptModel transcript = findTranscriptById(parentId);
            // The record keeps its original phase if the transcript is not cached or no CDS
            // feature has the same ID and coordinates.
            if (transcript != null) {
                List<CdsFeature> orderedCds = transcript.getCdsFeaturesInGenomicOrder();
                String cdsId = extractCdsId(cdsRecord);
                
                // Find matching corrected CDS feature
                for (CdsFeature cdsFeature : orderedCds) {
                    // The ID and both coordinates must match, because CDS lines of one transcript
                    // can share a single ID, and only the coordinates then tell the segments
                    // apart.
                    if (cdsFeature.getCdsId().equals(cdsId) && cdsFeature.getStart() == parseCoordinate(cdsRecord.getStart())
                            && cdsFeature.getEnd() == parseCoordinate(cdsRecord.getEnd())) {
                        // Update the record with corrected phase
                        cdsRecord.setPhase(String.valueOf(cdsFeature.getPhase()));
                        break;
                    }
                }
            }
        }
    }
    
    // Cache for transcript models to support findTranscriptById after records are processed
    private Map<String, TranscriptModel> transcriptCache = new HashMap<>();
    
    private TranscriptModel findTranscriptById(String transcriptId) {
        // Returns null for transcripts that had no CDS in the first pass.
        return transcriptCache.get(transcriptId);
    }
    
    private String getAssociatedTranscript(GXF record) {
        String feature = record.getFeature();
        // Transcript lines map to their own ID, so the mRNA line itself follows its transcript's
        // status in every output.
        if ("mRNA".equals(feature) || "transcript".equals(feature)) {
            return extractRecordId(record);
        } else if ("CDS".equals(feature) || "exon".equals(feature) || 
                   "UTR".equals(feature) || "five_prime_UTR".equals(feature) || 
                   "three_prime_UTR".equals(feature) || "5_prime_utr".equals(feature) || 
                   "3_prime_utr".equals(feature) || "start_codon".equals(feature) || 
                   "stop_codon".equals(feature)) {
            // Features with Parent attribute
            return extractParentId(record);
        } else if ("gene".equals(feature)) {
            // Gene features are not associated with a single transcript
            return null;
        }
        // Any feature not listed above (e.g. gene or intron) gets null, so it never gets a
        // validation result and never has its phase changed.
        return null;
    }
    
    private String extractRecordId(GXF record) {
        // Unlike extractCdsId there is no coordinate fallback; a record without an ID gives null.
        if (record.getAttributes().containsKey("ID")) {
            LinkedHashSet<String> idValues = record.getAttributes().get("ID");
            if (!idValues.isEmpty()) return idValues.iterator().next();
        }
        return null;
    }
    
    /**
     * Result of processing operation with statistics
     */
    public static class ProcessingResult {
        /**
         * Results and counts are kept as passed in, so the map here is the same one the report is
         * written from.
         */
        private final Map<String, ValidationResult> validationResults;
        private final int correctRecordCount;
        private final int problematicRecordCount;
        
        public ProcessingResult(Map<String, ValidationResult> validationResults, 
                               int correctRecordCount, int problematicRecordCount) {
            this.validationResults = validationResults;
            this.correctRecordCount = correctRecordCount;
            this.problematicRecordCount = problematicRecordCount;
        }
        
        public Map<String, ValidationResult> getValidationResults() {
            return validationResults;
        }
        
        public int getCorrectRecordCount() {
            // In three-file mode this holds the number of records in the main file, which is every
            // input record, not only correct ones.
            return correctRecordCount;
        }
        
        public int getProblematicRecordCount() {
            return problematicRecordCount;
        }
        
        public int getTotalTranscriptCount() {
            // Counts transcripts that had at least one CDS with a Parent, not every mRNA or
            // transcript line.
            return validationResults.size();
        }
        
        public long getValidTranscriptCount() {
            // Each statistic streams over all results on every call; nothing is cached.
            return validationResults.values().stream()
                .mapToLong(r -> r.isValid() ? 1 : 0)
                .sum();
        }
        
        public long getProblematicTranscriptCount() {
            return validationResults.values().stream()
                .mapToLong(r -> r.isProblematic() ? 1 : 0)
                .sum();
        }
        
        @Override
        public String toString() {
            return String.format("ProcessingResult{totalTranscripts=%d, validTranscripts=%d, " +
                               "problematicTranscripts=%d, correctRecords=%d, problematicRecords=%d}",
                               getTotalTranscriptCount(), getValidTranscriptCount(),
                               getProblematicTranscriptCount(), correctRecordCount, problematicRecordCount);
        }
    }

    // --- Helper for streaming gene-transcript mapping and transcript model construction ---
    private Object[] buildTranscriptsAndGeneMapFromStream(GussorOfGtfAndGff.FileType fileType) throws IOException {
        // First pass: builds CDS-bearing transcript models and the gene-to-transcripts map,
        // without keeping any other record in memory.
        Map<String, TranscriptModel> transcripts = new HashMap<>();
        Map<String, List<String>> geneToTranscripts = new HashMap<>();
        GXFReader reader = new GXFReader(inputFile);
        GXFconverter gxfConvert = (fileType == GussorOfGtfAndGff.FileType.GTF) ? new GXFconverter() : null;
        try {
            while (reader.hasNext()) {
                GXF cur = reader.getNext();
                if (gxfConvert != null) gxfConvert.gtf2gff(cur);
                String feature = cur.getFeature();
                if ("CDS".equals(feature)) {
                    String parentId = extractParentId(cur);
                    if (parentId != null) {
                        TranscriptModel transcript = transcripts.get(parentId);
                        // A model is created at the first CDS seen for a parent, and its strand
                        // comes from that first CDS alone.
                        if (transcript == null) {
                            transcript = new TranscriptModel(parentId, parseStrand(cur.getStrand()));
                            transcripts.put(parentId, transcript);
                        }
                        // CDS features are added in file order; genomic ordering is left to
                        // getCdsFeaturesInGenomicOrder.
                        transcript.addCdsFeature(createCdsFeature(cur, parentId));
                    }
                } else if ("mRNA".equals(feature) || "transcript".equals(feature)) {
                    String transcriptId = extractRecordId(cur);
                    String geneId = extractParentId(cur);
                    // An mRNA or transcript line lacking either ID or Parent is not mapped, so its
                    // gene cannot be flagged through it.
                    if (transcriptId != null && geneId != null) {
                        geneToTranscripts.computeIfAbsent(geneId, k -> new ArrayList<>()).add(transcriptId);
                    }
                }
            }
        } finally {
            reader.close();
        }
        return new Object[]{transcripts, geneToTranscripts};
    }
}
