/*
 * In-memory record of one expression experiment, filled through setters and add methods, whose
 * output is saveMetadata. That writes a JSON summary in which each matrix appears as a derived TSV
 * file name and its size, not its values. Samples and matrices keep insertion order, and group
 * assignments are kept per sample ID.
 */
package talralio.model;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.GsonBuilder;

/**
 * One expression experiment of a species: its description, samples with their groups, and the
 * expression matrices imported for it.
 */
public class ExpressionExperiment {

    /**
     * toString gives the display label, while saveMetadata stores name(), e.g. SINGLE_CELL_RNA_SEQ
     * rather than Single-cell RNA-seq.
     */
    public enum ExperimentType {
        RNA_SEQ("RNA-seq"),
        MICROARRAY("Microarray"),
        SINGLE_CELL_RNA_SEQ("Single-cell RNA-seq"),
        PROTEOMICS("Proteomics"),
        OTHER("Other");

        private final String label;

        ExperimentType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** Description of one sample (a column of the matrices). */
    public static class SampleInfo {
        /**
         * Only ID and name are fixed at construction; the other descriptors stay null until set,
         * and Gson writes all of them under their field names.
         */
        private final String sampleId;
        private final String sampleName;
        private String tissue;
        private String condition;
        private String treatment;
        private String timePoint;
        private String biologicalReplicate;
        private String technicalReplicate;

        public SampleInfo(String sampleId, String sampleName) {
            this.sampleId = sampleId;
            this.sampleName = sampleName;
        }

        public void setTissue(String tissue) { this.tissue = tissue; }
        public void setCondition(String condition) { this.condition = condition; }
        public void setTreatment(String treatment) { this.treatment = treatment; }
        public void setTimePoint(String timePoint) { this.timePoint = timePoint; }
        public void setBiologicalReplicate(String biologicalReplicate) { this.biologicalReplicate = biologicalReplicate; }
        public void setTechnicalReplicate(String technicalReplicate) { this.technicalReplicate = technicalReplicate; }
    }

    private final String experimentId;
    private final String title;
    private String description;
    private ExperimentType experimentType;
    private String investigator;
    private String institution;
    private String platform;
    private String libraryPrep;
    private String readType;
    private String strandedness;
    private String notes;
    private final List<SampleInfo> samples = new ArrayList<>();
    /**
     * A LinkedHashMap lists groups in the JSON in first-assignment order; reassigning a sample
     * keeps its original position.
     */
    private final Map<String, String> sampleGroups = new LinkedHashMap<>();
    private final List<ExpressionMatrix> matrices = new ArrayList<>();

    public ExpressionExperiment(String experimentId, String title) {
        this.experimentId = experimentId;
        this.title = title;
    }

    public void setDescription(String description) { this.description = description; }
    public void setExperimentType(ExperimentType experimentType) { this.experimentType = experimentType; }
    public void setInvestigator(String investigator) { this.investigator = investigator; }
    public void setInstitution(String institution) { this.institution = institution; }
    public void setPlatform(String platform) { this.platform = platform; }
    public void setLibraryPrep(String libraryPrep) { this.libraryPrep = libraryPrep; }
    public void setReadType(String readType) { this.readType = readType; }
    public void setStrandedness(String strandedness) { this.strandedness = strandedness; }
    public void setNotes(String notes) { this.notes = notes; }

    public void addSample(SampleInfo sample) {
        samples.add(sample);
    }

    /** A sample belongs to one group; assigning it again moves it. */
    public void assignSampleToGroup(String sampleId, String group) {
        sampleGroups.put(sampleId, group);
    }

    public void addMatrix(ExpressionMatrix matrix) {
        matrices.add(matrix);
    }

    /**
     * Writes the experiment as JSON: its fields, samples, sample groups and, for each matrix, its
     * ID, name, data type and size (the values themselves are saved separately).
     */
    public void saveMetadata(File file) throws IOException {
        // A LinkedHashMap keeps the keys in insertion order, and serializeNulls keeps unset fields
        // as explicit nulls, so every file has the same keys.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("experimentId", experimentId);
        json.put("title", title);
        json.put("description", description);
        // An unset type is written as null; otherwise the constant name is written, which
        // TalraLioMainPanel shows in its Type column.
        json.put("experimentType", experimentType == null ? null : experimentType.name());
        json.put("investigator", investigator);
        json.put("institution", institution);
        json.put("platform", platform);
        json.put("libraryPrep", libraryPrep);
        json.put("readType", readType);
        json.put("strandedness", strandedness);
        json.put("notes", notes);
        json.put("samples", samples);
        json.put("sampleGroups", sampleGroups);
        List<Map<String, Object>> matrixInfo = new ArrayList<>();
        for (ExpressionMatrix m : matrices) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("id", m.getId());
            info.put("name", m.getName());
            info.put("dataType", m.getDataType().name());
            // The file name is derived, not stored: experiment ID, a dot, the lower-cased short
            // name, then .tsv; e.g. ID exp1 with TPM gives exp1.tpm.tsv, so two matrices of one
            // data type get the same name.
            info.put("file", experimentId + "." + m.getDataType().getShortName().toLowerCase() + ".tsv");
            // Counts are read at save time; a matrix never loaded reports 0 genes and 0 samples.
            info.put("genes", m.getGeneCount());
            info.put("samples", m.getSampleCount());
            matrixInfo.add(info);
        }
        json.put("matrices", matrixInfo);
        // newBufferedWriter truncates an existing file, so saving again replaces the earlier
        // metadata; the writer closes even if Gson throws.
        try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(json, w);
        }
    }
}
