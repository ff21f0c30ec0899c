package com.dravitor.blastclient.model;

/**
 * State of a BLAST job as the client sees it while polling.
 * Status values are those of BlastStatusResponse: pending, running, completed, failed.
 */
public class BlastStatus {

    private String jobId;
    private String status;
    private Integer progress;

    public BlastStatus() {}

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return progress in percent, or null when the server gives none
     */
    public Integer getProgress() {
        return progress;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public boolean isCompleted() {
        return "completed".equalsIgnoreCase(status);
    }

    /**
     * Polling stops once this is true: the job has completed or failed.
     */
    public boolean isFinished() {
        return isCompleted() || "failed".equalsIgnoreCase(status);
    }

    /**
     * The status response carries no error text, so the message names the job and its final
     * status; null while the job has not ended without success.
     */
    public String getErrorMessage() {
        if (status == null || isCompleted() || !isFinished()) {
            return null;
        }
        return "job " + jobId + " ended with status '" + status + "'";
    }

    @Override
    public String toString() {
        return "BlastStatus{jobId='" + jobId + "', status='" + status + "', progress=" + progress + "}";
    }
}
