/*
 * Maps the reply to a BLAST job submission from JSON through Gson, field by field via the
 * SerializedName keys. Besides the job identifiers and success flag, it can carry results and a
 * nested summary of the program, database, SLURM settings, hit count and output files. hasJobId
 * tells whether a usable job identifier came back, and toString reduces the nested parts to
 * presence and a hit count.
 */
package com.dravitor.blastclient.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * BLAST提交响应模型
 */
public class BlastSubmitResponse {
    
    @SerializedName("job_id")
    private String jobId;
    
    @SerializedName("message")
    private String message;
    
    /**
     * The scheduler's job identifier, kept apart from jobId.
     */
    @SerializedName("slurm_job_id")
    private String slurmJobId;
    
    /**
     * This is a primitive, so it reads false when the key is absent from the reply.
     */
    @SerializedName("success")
    private boolean success;
    
    /**
     * Elements are left untyped, so Gson turns JSON objects inside them into maps and numbers into
     * Double.
     */
    @SerializedName("results")
    private List<Object> results;
    
    @SerializedName("summary")
    private BlastSummary summary;
    
    // Inner class for BLAST Summary
    public static class BlastSummary {
        @SerializedName("blast_program")
        private String blastProgram;
        
        @SerializedName("database_used")
        private String databaseUsed;
        
        @SerializedName("query_type")
        private String queryType;
        
        @SerializedName("sequence_type")
        private String sequenceType;
        
        @SerializedName("slurm_cores")
        private String slurmCores;
        
        @SerializedName("slurm_partition")
        private String slurmPartition;
        
        @SerializedName("species")
        private String species;
        
        @SerializedName("total_hits")
        private int totalHits;
        
        /**
         * Keys and values are strings exactly as the reply gives them; the map is null when the
         * key is missing.
         */
        @SerializedName("output_files")
        private Map<String, String> outputFiles;
        
        // Constructors
        public BlastSummary() {}
        
        // Getters and Setters
        public String getBlastProgram() {
            return blastProgram;
        }
        
        public void setBlastProgram(String blastProgram) {
            this.blastProgram = blastProgram;
        }
        
        public String getDatabaseUsed() {
            return databaseUsed;
        }
        
        public void setDatabaseUsed(String databaseUsed) {
            this.databaseUsed = databaseUsed;
        }
        
        public String getQueryType() {
            return queryType;
        }
        
        public void setQueryType(String queryType) {
            this.queryType = queryType;
        }
        
        public String getSequenceType() {
            return sequenceType;
        }
        
        public void setSequenceType(String sequenceType) {
            this.sequenceType = sequenceType;
        }
        
        public String getSlurmCores() {
            return slurmCores;
        }
        
        public void setSlurmCores(String slurmCores) {
            this.slurmCores = slurmCores;
        }
        
        public String getSlurmPartition() {
            return slurmPartition;
        }
        
        public void setSlurmPartition(String slurmPartition) {
            this.slurmPartition = slurmPartition;
        }
        
        public String getSpecies() {
            return species;
        }
        
        public void setSpecies(String species) {
            this.species = species;
        }
        
        public int getTotalHits() {
            return totalHits;
        }
        
        public void setTotalHits(int totalHits) {
            this.totalHits = totalHits;
        }
        
        public Map<String, String> getOutputFiles() {
            return outputFiles;
        }
        
        public void setOutputFiles(Map<String, String> outputFiles) {
            this.outputFiles = outputFiles;
        }
    }
    
    // Constructors
    public BlastSubmitResponse() {}
    
    // Getters and Setters
    public String getJobId() {
        return jobId;
    }
    
    public void setJobId(String jobId) {
        this.jobId = jobId;
    }
    
    public String getMessage() {
        return message;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    public String getSlurmJobId() {
        return slurmJobId;
    }
    
    public void setSlurmJobId(String slurmJobId) {
        this.slurmJobId = slurmJobId;
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    public List<Object> getResults() {
        return results;
    }
    
    public void setResults(List<Object> results) {
        this.results = results;
    }
    
    public BlastSummary getSummary() {
        return summary;
    }
    
    public void setSummary(BlastSummary summary) {
        this.summary = summary;
    }
    
    // Helper method to check if job ID is valid
    public boolean hasJobId() {
        // A whitespace-only identifier counts as missing, so "  " returns false just as null does.
        return jobId != null && !jobId.trim().isEmpty();
    }
    
    @Override
    public String toString() {
        // Shows only whether results exist and the summary's hit count, so long result lists and
        // file maps are not printed.
        return "BlastSubmitResponse{" +
                "jobId='" + jobId + '\'' +
                ", success=" + success +
                ", slurmJobId='" + slurmJobId + '\'' +
                ", hasResults=" + (results != null && !results.isEmpty()) +
                ", summary=" + (summary != null ? 
                    "BlastSummary{hits=" + summary.getTotalHits() + "}" : "null") +
                '}';
    }
}
