/*
 * Maps a BLAST job status reply from JSON through Gson, including the nested SLURM scheduler
 * identifiers. The status helpers compare the status string case-insensitively against fixed
 * words, so a null or unrecognised status makes all of them return false. isActive groups pending
 * and running as still in progress.
 */
package com.dravitor.blastclient.model;

import com.google.gson.annotations.SerializedName;

/**
 * BLAST状态响应模型
 */
public class BlastStatusResponse {
    
    @SerializedName("job_id")
    private String jobId;
    
    @SerializedName("slurm_info")
    private SlurmInfo slurmInfo;
    
    /**
     * The helpers below match only these four words. Any other value leaves the job neither
     * active, completed nor failed.
     */
    @SerializedName("status")
    private String status; // pending, running, completed, failed
    
    @SerializedName("success")
    private boolean success;
    
    @SerializedName("work_dir")
    private String workDir;
    
    // Inner class for SLURM information
    public static class SlurmInfo {
        @SerializedName("slurm_job_id")
        private String slurmJobId;
        
        @SerializedName("slurm_status")
        private String slurmStatus;
        
        // Constructors
        public SlurmInfo() {}
        
        // Getters and Setters
        public String getSlurmJobId() {
            return slurmJobId;
        }
        
        public void setSlurmJobId(String slurmJobId) {
            this.slurmJobId = slurmJobId;
        }
        
        public String getSlurmStatus() {
            return slurmStatus;
        }
        
        public void setSlurmStatus(String slurmStatus) {
            this.slurmStatus = slurmStatus;
        }
    }
    
    // Constructors
    public BlastStatusResponse() {}
    
    // Getters and Setters
    public String getJobId() {
        return jobId;
    }
    
    public void setJobId(String jobId) {
        this.jobId = jobId;
    }
    
    public SlurmInfo getSlurmInfo() {
        return slurmInfo;
    }
    
    public void setSlurmInfo(SlurmInfo slurmInfo) {
        this.slurmInfo = slurmInfo;
    }
    
    public String getStatus() {
        return status;
    }
    
    public void setStatus(String status) {
        this.status = status;
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    public String getWorkDir() {
        return workDir;
    }
    
    public void setWorkDir(String workDir) {
        this.workDir = workDir;
    }
    
    // Helper methods
    public boolean isCompleted() {
        // Putting the constant first makes this null-safe: a null status returns false instead of
        // throwing.
        return "completed".equalsIgnoreCase(status);
    }
    
    public boolean isRunning() {
        return "running".equalsIgnoreCase(status);
    }
    
    public boolean isPending() {
        return "pending".equalsIgnoreCase(status);
    }
    
    public boolean isFailed() {
        return "failed".equalsIgnoreCase(status);
    }
    
    /**
     * True only for pending or running; completed, failed, null and unknown statuses all give
     * false.
     */
    public boolean isActive() {
        return isPending() || isRunning();
    }
    
    @Override
    public String toString() {
        // SlurmInfo's fields are written out inline because SlurmInfo has no toString of its own.
        return "BlastStatusResponse{" +
                "jobId='" + jobId + '\'' +
                ", status='" + status + '\'' +
                ", success=" + success +
                ", workDir='" + workDir + '\'' +
                ", slurmInfo=" + (slurmInfo != null ? 
                    "SlurmInfo{jobId='" + slurmInfo.getSlurmJobId() + 
                    "', status='" + slurmInfo.getSlurmStatus() + "'}" : "null") +
                '}';
    }
}
