/*
 * Builds a TranscriptModel for one hard-coded transcript by scanning all records and turning each
 * CDS whose first Parent matches into a CdsFeature. It then runs PhaseValidator on that model and
 * prints the status and problems. The private helpers convert loosely typed record values into the
 * first Parent entry, an ID or a coordinate-based fallback id, numeric coordinates, a phase from
 * -1 to 2, and a strand character.
 */
package brasalor.bioDoer.GXFUtils.GffCdsPhase;

import brasalor.bioIO.GXF.GXF;
import brasalor.bioIO.GXF.GXFReader;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Debug the validation logic for a single transcript
 */
public class DebugValidator {
    public static void main(String[] args) throws IOException {
        System.out.println("=== Phase Validation Debug ===");

        // Load test data
        File inputFile = new File("demodata/pineapple.20150427.gff3");
        GXFReader reader = new GXFReader(inputFile);

        Map<String, TranscriptModel> transcripts = new HashMap<>();

        // The loop has no early exit, so every record in the file is read.
        while (reader.hasNext()) {
            GXF record = reader.getNext();

            if ("CDS".equals(record.getFeature())) {
                String parentId = extractParentId(record);
                if (parentId != null && parentId.equals("Aco000001.1")) {
                    TranscriptModel transcript = transcripts.get(parentId);
                    if (transcript == null) {
                        // The transcript takes its strand from the first matching CDS; later
                        // segments do not change it.
                        char strand = parseStrand(record.getStrand());
                        transcript = new TranscriptModel(parentId, strand);
                        transcripts.put(parentId, transcript);
                    }

                    CdsFeature cdsFeature = createCdsFeature(record, parentId);
                    transcript.addCdsFeature(cdsFeature);

                    System.out.printf("Added CDS: %s:%d-%d, phase=%d, length=%d%n",
                            record.getChrId(), cdsFeature.getStart(), cdsFeature.getEnd(),
                            cdsFeature.getPhase(), cdsFeature.getLength());
                }
            }
        }

        // Analyze the transcript
        if (transcripts.containsKey("Aco000001.1")) {
            TranscriptModel transcript = transcripts.get("Aco000001.1");
            System.out.println("\n=== Transcript Analysis ===");
            System.out.printf("Transcript: %s, strand: %c%n",
                    transcript.getTranscriptId(), transcript.getStrand());
            System.out.printf("Total CDS length: %d%n", transcript.getTotalCdsLength());

            // Test validation
            PhaseValidator validator = new PhaseValidator();
            ValidationResult result = validator.validateTranscript(transcript);

            System.out.printf("Validation status: %s%n", result.getStatus());
            System.out.printf("Problems: %d%n", result.getProblems().size());
            for (String problem : result.getProblems()) {
                System.out.println("  - " + problem);
            }
        }
    }

    private static String extractParentId(GXF record) {
        Object parentAttr = record.getAttributes().get("Parent");
        // A multi-valued Parent yields only its first entry, so a CDS shared by several
        // transcripts is attributed to the first one listed.
        if (parentAttr instanceof Collection) {
            Collection<?> parentIds = (Collection<?>) parentAttr;
            if (!parentIds.isEmpty()) {
                return parentIds.iterator().next().toString();
            }
        } else if (parentAttr != null) {
            return parentAttr.toString();
        }
        return null;
    }

    private static CdsFeature createCdsFeature(GXF record, String parentId) {
        String cdsId = extractCdsId(record);
        int phase = parsePhase(record.getPhase());
        char strand = parseStrand(record.getStrand());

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

    private static String extractCdsId(GXF record) {
        Object idAttr = record.getAttributes().get("ID");
        if (idAttr != null) {
            return idAttr.toString();
        }
        // Without an ID the segment is named chromosome:start-end, for example chr1:100-200.
        return record.getChrId() + ":" + record.getStart() + "-" + record.getEnd();
    }

    private static long parseCoordinate(Object coord) {
        // Accepts Integer, Long or numeric String; anything else, null included, and unparsable
        // text all become 0.
        if (coord instanceof Integer) {
            return ((Integer) coord).longValue();
        } else if (coord instanceof Long) {
            return (Long) coord;
        } else if (coord instanceof String) {
            try {
                return Long.parseLong((String) coord);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    private static int parsePhase(String phaseStr) {
        // The null check comes first, so equals and trim are never called on null; '.' is the GFF
        // marker for no phase.
        if (phaseStr == null || phaseStr.equals(".") || phaseStr.trim().isEmpty()) {
            return -1; // Missing phase
        }

        try {
            int phase = Integer.parseInt(phaseStr.trim());
            // Out-of-range numbers such as 3 become the same -1 as a missing phase, so the two
            // cases cannot be told apart afterwards.
            if (phase < 0 || phase > 2) {
                return -1; // Invalid phase value
            }
            return phase;
        } catch (NumberFormatException e) {
            return -1; // Invalid phase format
        }
    }

    private static char parseStrand(String strandStr) {
        if (strandStr == null || strandStr.trim().isEmpty()) {
            return '+'; // Default to positive
        }

        // Only the first non-blank character is kept, so " -" becomes '-', while a blank or null
        // strand becomes '+'.
        return strandStr.trim().charAt(0);
    }
}
