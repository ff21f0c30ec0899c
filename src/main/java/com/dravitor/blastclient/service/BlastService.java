package com.dravitor.blastclient.service;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dravitor.blastclient.core.BlastApiClient;
import com.dravitor.blastclient.exception.BlastApiException;
import com.dravitor.blastclient.model.BlastRequest;
import com.dravitor.blastclient.model.BlastResultsResponse;
import com.dravitor.blastclient.model.BlastStatus;
import com.dravitor.blastclient.model.BlastStatusResponse;
import com.dravitor.blastclient.model.BlastSubmitResponse;
import com.dravitor.blastclient.util.LoggerUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

/**
 * High-level service for BLAST operations
 */
public class BlastService {

    private static final Log logger = LoggerUtil.getLogger(BlastService.class);

    /**
     * Both fields are set once in the constructor, and one Gson instance parses every response
     * this service receives.
     */
    private final BlastApiClient apiClient;
    private final Gson gson;

    /**
     * Constructor
     * @param apiClient the BLAST API client
     */
    public BlastService(BlastApiClient apiClient) {
        // A null client fails here with IllegalArgumentException, while the other methods report
        // bad input as BlastApiException.
        if (apiClient == null) {
            throw new IllegalArgumentException("API client cannot be null");
        }
        this.apiClient = apiClient;
        this.gson = new Gson();
        LoggerUtil.debug(logger, "BlastService initialized with Gson JSON parser");
    }

    /**
     * Submit a BLAST job
     * @param request the BLAST request
     * @return the job ID
     * @throws BlastApiException if submission fails
     */
    public String submitBlastJob(BlastRequest request) throws BlastApiException {
        LoggerUtil.logMethodStart(logger, "submitBlastJob");

        // This check runs before the try block, so the failure skips the error logging below and
        // the end-of-method log in finally.
        if (request == null) {
            throw new BlastApiException("BLAST request cannot be null");
        }

        // Any exception from validate, toJson or the client becomes a BlastApiException that keeps
        // the original as its cause.
        try {
            // 验证请求
            request.validate();

            // 序列化请求为JSON
            String requestJson = request.toJson();

            // 提交作业
            String responseJson = apiClient.submitBlastJob(requestJson);

            // 解析响应以提取job_id和额外信息
            BlastSubmitResponse response = parseSubmitResponse(responseJson);

            // Success is checked before the job ID, so a server-side failure reports the server's
            // own message rather than a missing ID.
            if (!response.isSuccess()) {
                String errorMsg = response.getMessage() != null ? response.getMessage() : "Unknown error";
                throw new BlastApiException("Failed to submit BLAST job: " + errorMsg);
            }

            if (!response.hasJobId()) {
                throw new BlastApiException("BLAST job submitted but no job ID returned");
            }

            String jobId = response.getJobId();
            LoggerUtil.info(logger, "BLAST job submitted successfully - Job ID: " + jobId);

            // 如果有摘要信息，记录额外的详细信息
            if (response.getSummary() != null) {
                BlastSubmitResponse.BlastSummary summary = response.getSummary();
                LoggerUtil.info(logger, "BLAST job details - Program: " + summary.getBlastProgram() +
                                ", Database: " + summary.getDatabaseUsed() +
                                ", Hits: " + summary.getTotalHits());
            }

            return jobId;

        } catch (BlastApiException e) {
            // A BlastApiException is rethrown unchanged so its message and error code are not
            // wrapped twice; only other exception types reach the generic handler below.
            LoggerUtil.error(logger, "Failed to submit BLAST job: " + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            LoggerUtil.error(logger, "Unexpected error submitting BLAST job", e);
            throw new BlastApiException("Unexpected error submitting BLAST job", e);
        } finally {
            LoggerUtil.logMethodEnd(logger, "submitBlastJob");
        }
    }

    /**
     * Get the status of a BLAST job
     * @param jobId the job ID
     * @return the job status
     * @throws BlastApiException if status retrieval fails
     */
    public BlastStatus getJobStatus(String jobId) throws BlastApiException {
        LoggerUtil.logMethodStart(logger, "getJobStatus");

        // Whitespace-only IDs are rejected, but an accepted ID is passed on untrimmed.
        if (jobId == null || jobId.trim().isEmpty()) {
            throw new BlastApiException("Job ID cannot be null or empty");
        }

        try {
            String responseJson = apiClient.getJobStatus(jobId);

            // The full raw body is logged at info level on every call, which includes every poll
            // made by waitForJobCompletion.
            logger.info("Raw status response for job " + jobId + ": " + responseJson);

            BlastStatusResponse response = parseStatusResponse(responseJson);

            // 转换 BlastStatusResponse 到 BlastStatus
            BlastStatus status = convertToBlastStatus(response, jobId);

            LoggerUtil.debug(logger, "Job status retrieved - Job: " + jobId +
                        ", Status: " + status.getStatus());

            return status;

        } catch (BlastApiException e) {
            LoggerUtil.error(logger, "Failed to get job status: " + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            LoggerUtil.error(logger, "Unexpected error getting job status", e);
            throw new BlastApiException("Unexpected error getting job status", e);
        } finally {
            LoggerUtil.logMethodEnd(logger, "getJobStatus");
        }
    }

    /**
     * Wait for a BLAST job to complete
     * @param jobId the job ID
     * @param timeoutMs maximum wait time in milliseconds
     * @param pollIntervalMs polling interval in milliseconds
     * @return the final job status
     * @throws BlastApiException if the job fails or times out
     */
    public BlastStatus waitForJobCompletion(String jobId, long timeoutMs, long pollIntervalMs)
            throws BlastApiException {
        LoggerUtil.logMethodStart(logger, "waitForJobCompletion");

        if (jobId == null || jobId.trim().isEmpty()) {
            throw new BlastApiException("Job ID cannot be null or empty");
        }

        // Zero and negative values are rejected before any request is made.
        if (timeoutMs <= 0) {
            throw new BlastApiException("Timeout must be positive");
        }

        if (pollIntervalMs <= 0) {
            throw new BlastApiException("Poll interval must be positive");
        }

        long startTime = System.currentTimeMillis();
        // The deadline is absolute wall-clock time. A timeoutMs close to Long.MAX_VALUE caps
        // endTime at Long.MAX_VALUE, so the wait is effectively unlimited.
        long endTime = timeoutMs > Long.MAX_VALUE - startTime ? Long.MAX_VALUE : startTime + timeoutMs;

        LoggerUtil.info(logger, "Waiting for job completion - Job: " + jobId +
                    ", Timeout: " + timeoutMs + "ms, Poll interval: " + pollIntervalMs + "ms");

        try {
            // The deadline is checked only before each poll, so the real wait can exceed timeoutMs
            // by up to one poll interval plus one request. For example, with timeoutMs 10000 and
            // pollIntervalMs 3000, polls run near 0, 3000, 6000 and 9000 ms, the last sleep ends
            // near 12000 ms, and only then is the timeout thrown.
            while (System.currentTimeMillis() < endTime) {
                // Any failure while fetching status ends the wait at once; a failed poll is not
                // retried.
                BlastStatus status = getJobStatus(jobId);

                if (status.isFinished()) {
                    LoggerUtil.info(logger, "Job completed - Job: " + jobId +
                                ", Status: " + status.getStatus());
                    return status;
                }

                // Log progress if available
                if (status.getProgress() != null) {
                    LoggerUtil.debug(logger, "Job progress - Job: " + jobId +
                                ", Status: " + status.getStatus() +
                                ", Progress: " + status.getProgress() + "%");
                }

                // Wait before next poll
                try {
                    Thread.sleep(pollIntervalMs);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before throwing, so callers further up can
                    // still see that the thread was interrupted.
                    Thread.currentThread().interrupt();
                    throw new BlastApiException("Job monitoring interrupted", e);
                }
            }

            // Timeout reached
            LoggerUtil.warn(logger, "Job completion timeout - Job: " + jobId);
            throw new BlastApiException("Job completion timeout after " + timeoutMs + "ms");

        } catch (BlastApiException e) {
            LoggerUtil.error(logger, "Error waiting for job completion: " + e.getMessage(), e);
            throw e;
        } finally {
            LoggerUtil.logMethodEnd(logger, "waitForJobCompletion");
        }
    }

    /**
     * Get BLAST results
     * @param jobId the job ID
     * @param format the result format
     * @return the results content
     * @throws BlastApiException if results retrieval fails
     */
    public String getBlastResults(String jobId, String format) throws BlastApiException {
        LoggerUtil.logMethodStart(logger, "getBlastResults");

        if (jobId == null || jobId.trim().isEmpty()) {
            throw new BlastApiException("Job ID cannot be null or empty");
        }

        // Format is passed to the client as given; only null and blank values are rejected.
        if (format == null || format.trim().isEmpty()) {
            throw new BlastApiException("Format cannot be null or empty");
        }

        try {
            // Get structured response from API
            String responseJson = apiClient.getBlastResults(jobId, format);

            // Parse the JSON response using Gson
            BlastResultsResponse response = parseResultsResponse(responseJson);

            // Success is checked before content, so a server failure reports the server's message.
            if (!response.isSuccess()) {
                String errorMsg = response.getMessage() != null ? response.getMessage() : "Unknown error";
                throw new BlastApiException("Failed to get BLAST results: " + errorMsg);
            }

            if (!response.hasContent()) {
                throw new BlastApiException("BLAST results returned empty content");
            }

            LoggerUtil.info(logger, "BLAST results retrieved - Job: " + jobId +
                        ", Format: " + format);

            // 返回实际的resultsContent，而不是原始JSON
            return response.getResultsContent();

        } catch (BlastApiException e) {
            // This handler catches the exceptions thrown just above as well as those from the
            // client and the parser.
            LoggerUtil.error(logger, "Failed to get BLAST results: " + e.getMessage(), e);

            // 如果是404错误且请求的是pairwise格式，提供更友好的消息
            if (e.getErrorCode() == 404 && "pairwise".equalsIgnoreCase(format)) {
                String errorMsg = e.getErrorDetails();
                // A 404 with other details, or with none, is still rethrown.
                if (errorMsg != null && errorMsg.contains("not found or not completed")) {
                    String friendlyMessage = "Pairwise format results are not available for this BLAST job.\n" +
                                          "This might be due to server limitations or the job configuration.\n" +
                                          "Try using Tabular format instead for structured results.\n\n" +
                                          "Error details: " + errorMsg;

                    LoggerUtil.info(logger, "Returning friendly message for pairwise 404 error");
                    // The caller receives this explanatory text in place of results and gets no
                    // exception, so its return value cannot be told apart from real content by
                    // type.
                    return friendlyMessage;
                }
            }

            throw e;
        } finally {
            LoggerUtil.logMethodEnd(logger, "getBlastResults");
        }
    }

    /**
     * Download BLAST results file
     * @param jobId the job ID
     * @param format the file format to download
     * @return the file content
     * @throws BlastApiException if download fails
     */
    public String downloadBlastResults(String jobId, String format) throws BlastApiException {
        LoggerUtil.logMethodStart(logger, "downloadBlastResults");

        if (jobId == null || jobId.trim().isEmpty()) {
            throw new BlastApiException("Job ID cannot be null or empty");
        }

        if (format == null || format.trim().isEmpty()) {
            throw new BlastApiException("Format cannot be null or empty");
        }

        try {
            // The downloaded body is returned without any parsing or success check, unlike
            // getBlastResults.
            String results = apiClient.downloadBlastResults(jobId, format);

            LoggerUtil.info(logger, "BLAST results downloaded - Job: " + jobId +
                        ", Format: " + format);

            return results;

        } catch (BlastApiException e) {
            LoggerUtil.error(logger, "Failed to download BLAST results: " + e.getMessage(), e);
            throw e;
        } finally {
            LoggerUtil.logMethodEnd(logger, "downloadBlastResults");
        }
    }

    /**
     * Submit job and wait for completion
     * @param request the BLAST request
     * @param timeoutMs maximum wait time
     * @param pollIntervalMs polling interval
     * @return the final job status
     * @throws BlastApiException if submission or completion fails
     */
    public BlastStatus submitAndWaitForCompletion(BlastRequest request,
                                                 long timeoutMs, long pollIntervalMs)
            throws BlastApiException {
        LoggerUtil.logMethodStart(logger, "submitAndWaitForCompletion");

        try {
            // Submit job
            String jobId = submitBlastJob(request);

            // Wait for completion
            return waitForJobCompletion(jobId, timeoutMs, pollIntervalMs);

        } catch (BlastApiException e) {
            LoggerUtil.error(logger, "Failed to submit and wait for completion: " + e.getMessage(), e);
            throw e;
        } finally {
            LoggerUtil.logMethodEnd(logger, "submitAndWaitForCompletion");
        }
    }

    /**
     * Check if the API is healthy and responsive
     * @return true if healthy, false otherwise
     */
    public boolean isApiHealthy() {
        LoggerUtil.logMethodStart(logger, "isApiHealthy");

        try {
            String response = apiClient.healthCheck();

            // A null or blank body counts as unhealthy and is never parsed.
            if (response == null || response.trim().isEmpty()) {
                LoggerUtil.warn(logger, "Empty health check response");
                return false;
            }

            // Read the "status" field and compare it to "healthy"
            String status = extractJsonField(response, "status");
            // equalsIgnoreCase returns false for a null status, so a missing or non-string
            // "status" field means unhealthy.
            boolean healthy = "healthy".equalsIgnoreCase(status);

            LoggerUtil.debug(logger, "API health check result: " + healthy + " (status: " + status + ")");

            return healthy;

        } catch (Exception e) {
            // This method never throws. Any failure from the client or the parsing is reported as
            // false.
            LoggerUtil.warn(logger, "API health check failed: " + e.getMessage());
            return false;
        } finally {
            LoggerUtil.logMethodEnd(logger, "isApiHealthy");
        }
    }

    /**
     * Extract a field value from JSON response (simple string parsing)
     * @param json the JSON string
     * @param fieldName the field name
     * @return the field value or null if not found
     */
    private String extractJsonField(String json, String fieldName) {
        // Pattern.quote makes the field name match literally. The trailing quote means only string
        // values are found. For example, {"status": "healthy"} yields healthy, while {"status":
        // true} yields null. The first match anywhere in the text wins, including a key inside a
        // nested object.
        String pattern = "\"" + Pattern.quote(fieldName) + "\"\\s*:\\s*\"";
        Matcher matcher = Pattern.compile(pattern).matcher(json);

        if (!matcher.find()) {
            return null;
        }

        int startIndex = matcher.end();
        // The value ends at the next quote character, and escape sequences are not handled. A
        // value holding \" is cut short at that quote.
        int endIndex = json.indexOf("\"", startIndex);

        if (endIndex == -1) {
            return null;
        }

        return json.substring(startIndex, endIndex);
    }

    /**
     * Parse BLAST status response using Gson
     * @param responseJson the JSON response string from the API
     * @return the parsed BlastStatusResponse
     * @throws BlastApiException if parsing fails
     */
    private BlastStatusResponse parseStatusResponse(String responseJson) throws BlastApiException {
        // Blank input is rejected before Gson sees it, so the null check below only catches bodies
        // such as the literal JSON null.
        if (responseJson == null || responseJson.trim().isEmpty()) {
            throw new BlastApiException("Empty response from BLAST status API");
        }

        try {
            LoggerUtil.debug(logger, "Parsing BLAST status response with Gson");

            // Use Gson to parse the JSON response
            BlastStatusResponse response = gson.fromJson(responseJson, BlastStatusResponse.class);

            if (response == null) {
                throw new BlastApiException("Failed to parse BLAST status response: null result");
            }

            // Check if the response indicates an error
            if (!response.isSuccess()) {
                throw new BlastApiException("BLAST status API returned error: Unknown error");
            }

            LoggerUtil.debug(logger, "Successfully parsed BLAST status response - Status: " + response.getStatus());
            return response;

        } catch (JsonSyntaxException e) {
            LoggerUtil.error(logger, "JSON syntax error parsing BLAST status response", e);
            throw new BlastApiException("Invalid JSON response from BLAST status API: " + e.getMessage(), e);
        } catch (Exception e) {
            // The BlastApiExceptions thrown inside this try block also land here. They are wrapped
            // again with a "Failed to parse" prefix, and the original is kept as the cause.
            LoggerUtil.error(logger, "Unexpected error parsing BLAST status response", e);
            throw new BlastApiException("Failed to parse BLAST status response: " + e.getMessage(), e);
        }
    }

    /**
     * Parse BLAST results response using Gson
     * @param responseJson the JSON response string from the API
     * @return the parsed BlastResultsResponse
     * @throws BlastApiException if parsing fails
     */
    private BlastResultsResponse parseResultsResponse(String responseJson) throws BlastApiException {
        // This method only parses. Success and content checks are left to getBlastResults, which
        // can then report the server's message.
        if (responseJson == null || responseJson.trim().isEmpty()) {
            throw new BlastApiException("Empty response from BLAST results API");
        }

        try {
            LoggerUtil.debug(logger, "Parsing BLAST results response with Gson");

            // Use Gson to parse the JSON response
            BlastResultsResponse response = gson.fromJson(responseJson, BlastResultsResponse.class);

            if (response == null) {
                throw new BlastApiException("Failed to parse BLAST results response: null result");
            }

            LoggerUtil.debug(logger, "Successfully parsed BLAST results response - Has content: " + response.hasContent());
            return response;

        } catch (JsonSyntaxException e) {
            LoggerUtil.error(logger, "JSON syntax error parsing BLAST results response", e);
            throw new BlastApiException("Invalid JSON response from BLAST results API: " + e.getMessage(), e);
        } catch (Exception e) {
            LoggerUtil.error(logger, "Unexpected error parsing BLAST results response", e);
            throw new BlastApiException("Failed to parse BLAST results response: " + e.getMessage(), e);
        }
    }

    /**
     * 将 BlastStatusResponse 转换为 BlastStatus
     * @param response 解析后的状态响应
     * @param jobId 作业 ID
     * @return 转换后的 BlastStatus 对象
     */
    private BlastStatus convertToBlastStatus(BlastStatusResponse response, String jobId) {
        // The job ID comes from the caller, not from the response, and progress is always null in
        // the result.
        BlastStatus status = new BlastStatus();
        status.setJobId(jobId);
        status.setStatus(response.getStatus());

        // 注意：当前的 BlastStatusResponse 可能不包含进度信息，这里设为 null
        status.setProgress(null);

        return status;
    }

    /**
     * Parse BLAST submit response using Gson
     * @param responseJson the JSON response string from the API
     * @return the parsed BlastSubmitResponse
     * @throws BlastApiException if parsing fails
     */
    private BlastSubmitResponse parseSubmitResponse(String responseJson) throws BlastApiException {
        // Blank input is rejected before parsing. A body of literal null is caught by the null
        // check below.
        if (responseJson == null || responseJson.trim().isEmpty()) {
            throw new BlastApiException("Empty response from BLAST submit API");
        }

        try {
            LoggerUtil.debug(logger, "Parsing BLAST submit response with Gson");

            // Use Gson to parse the JSON response
            BlastSubmitResponse response = gson.fromJson(responseJson, BlastSubmitResponse.class);

            if (response == null) {
                throw new BlastApiException("Failed to parse BLAST submit response: null result");
            }

            // The job ID is logged only when present, so a failed submission still logs its
            // success flag.
            LoggerUtil.debug(logger, "Successfully parsed BLAST submit response - Success: " + response.isSuccess() +
                        (response.hasJobId() ? ", Job ID: " + response.getJobId() : ""));
            return response;

        } catch (JsonSyntaxException e) {
            LoggerUtil.error(logger, "JSON syntax error parsing BLAST submit response", e);
            throw new BlastApiException("Invalid JSON response from BLAST submit API: " + e.getMessage(), e);
        } catch (Exception e) {
            LoggerUtil.error(logger, "Unexpected error parsing BLAST submit response", e);
            throw new BlastApiException("Failed to parse BLAST submit response: " + e.getMessage(), e);
        }
    }

    /**
     * Get the underlying API client
     * @return the API client
     */
    public BlastApiClient getApiClient() {
        // This returns the same client instance the service uses, not a copy.
        return apiClient;
    }
}
