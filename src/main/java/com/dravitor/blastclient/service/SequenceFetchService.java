/*
 * Builds a JSON request to extract a gene's sequence with optional upstream and downstream flanks,
 * sends it through the shared API client, and maps the JSON reply onto nested response classes
 * with Gson. fetchSequence is the only operation. It assembles the request body, posts it via
 * extractSequence, parses the reply into SequenceFetchResponse, and turns a reply whose success
 * flag is false into a BlastApiException. The nested classes hold no logic: Gson fills their
 * private fields by reflection, and callers read them only through accessors.
 */
package com.dravitor.blastclient.service;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.dravitor.blastclient.core.BlastApiClient;
import com.dravitor.blastclient.exception.BlastApiException;
import com.dravitor.blastclient.util.LoggerUtil;

import java.util.List;

import org.apache.commons.logging.Log;

/**
 * API服务：提取基因及上下游片段序列
 */
public class SequenceFetchService {

    private static final Log logger = LoggerUtil.getLogger(SequenceFetchService.class);

    private final BlastApiClient apiClient;
    /**
     * A single Gson instance both serializes the request JsonObject and deserializes the reply. It
     * is created once per service and never reconfigured.
     */
    private final Gson gson;

    public SequenceFetchService(BlastApiClient apiClient) {
        this.apiClient = apiClient;
        this.gson = new Gson();
    }

    /**
     * 提取序列（基因+上游/下游）
     * @param jobId BLAST作业ID（可选）
     * @param species 物种（可选）
     * @param geneId 基因ID
     * @param sequenceType 序列类型（可选）
     * @param includeUpstream 是否包含上游
     * @param upstreamLength 上游长度
     * @param includeDownstream 是否包含下游
     * @param downstreamLength 下游长度
     * @param includeGene 是否包含基因
     * @return 序列提取响应
     */
    public SequenceFetchResponse fetchSequence(
            String jobId,
            String species,
            String geneId,
            String sequenceType,
            boolean includeUpstream,
            int upstreamLength,
            boolean includeDownstream,
            int downstreamLength,
            boolean includeGene
    ) throws BlastApiException {

        logger.info("[AcmeGenomicsAPI] \u63d0\u53d6\u5e8f\u5217: job_id=" + jobId + ", species=" + species + ", gene_id=" + geneId);

        try {
            JsonObject request = new JsonObject();

            // 添加job_id字段（如果有）
            if (jobId != null && !jobId.isEmpty()) {
                // job_id, species and sequence_type are each sent only when non-null and
                // non-empty, so an empty string and null produce the same request.
                request.addProperty("job_id", jobId);
            }
            // 添加species字段（如果有）
            if (species != null && !species.isEmpty()) {
                request.addProperty("species", species);
            }
            // gene_id is added on every call, and nothing here checks it for null or empty.
            request.addProperty("gene_id", geneId);
            if (sequenceType != null && !sequenceType.isEmpty()) {
                request.addProperty("sequence_type", sequenceType);
            }
            // Each include flag is always sent, but its length is sent only when the flag is true.
            // For example, includeUpstream=false with upstreamLength=500 yields
            // "include_upstream": false and no upstream_length key, so the length argument is
            // ignored.
            request.addProperty("include_upstream", includeUpstream);
            if (includeUpstream) {
                request.addProperty("upstream_length", upstreamLength);
            }
            request.addProperty("include_downstream", includeDownstream);
            if (includeDownstream) {
                request.addProperty("downstream_length", downstreamLength);
            }
            request.addProperty("include_gene", includeGene);

            String requestBody = gson.toJson(request);
            LoggerUtil.info(logger, "[AcmeGenomicsAPI] \u8bf7\u6c42\u4f53: " + requestBody);

            // 发送请求
            String responseJson = apiClient.extractSequence(requestBody);
            // A null reply fails here with a NullPointerException, which the generic catch below
            // wraps into a BlastApiException.
            LoggerUtil.info(logger, "[AcmeGenomicsAPI] API\u54cd\u5e94\u957f\u5ea6: " + responseJson.length() + " \u5b57\u7b26");

            // 解析响应
            SequenceFetchResponse response = gson.fromJson(responseJson, SequenceFetchResponse.class);

            // An empty reply makes fromJson return null, so this call throws a
            // NullPointerException that is also wrapped below. A parsed reply whose success is
            // absent or false is rejected using the server's error text, which may itself be null.
            if (!response.isSuccess()) {
                logger.warn("[AcmeGenomicsAPI] \u5e8f\u5217\u63d0\u53d6\u5931\u8d25: " + response.getError());
                throw new BlastApiException("\u5e8f\u5217\u63d0\u53d6\u5931\u8d25: " + response.getError());
            }

            logger.info("[AcmeGenomicsAPI] \u5e8f\u5217\u63d0\u53d6\u6210\u529f: " + response.getGeneId() + ", \u957f\u5ea6: " + response.getLength() + " bp");
            return response;

        } catch (BlastApiException e) {
            // The exception is rethrown unchanged so the failure built above is not wrapped a
            // second time by the generic catch.
            throw e;
        } catch (Exception e) {
            // Any other failure, including Gson's JsonSyntaxException for malformed JSON, is
            // logged with its message only. It is then rethrown as a BlastApiException that keeps
            // the original as its cause.
            logger.error("[AcmeGenomicsAPI] \u5e8f\u5217\u63d0\u53d6\u5f02\u5e38: " + e.getMessage());
            throw new BlastApiException("\u5e8f\u5217\u63d0\u53d6\u5931\u8d25: " + e.getMessage(), e);
        }
    }

    /**
     * 序列提取响应
     */
    public static class SequenceFetchResponse {
        /**
         * Multi-word fields have explicit snake_case JSON names, such as "job_id" or "output_files",
         * and also accept their Java names. Single-word fields use their Java names.
         * Absent keys leave null, false or 0.
         */
        private boolean success;
        private String error;
        @SerializedName(value = "job_id", alternate = {"jobId"})
        private String jobId;
        /**
         * Unlike the other multi-word fields, geneId has no alternate name, so a reply that uses
         * the key "geneId" leaves it null.
         */
        @SerializedName("gene_id")
        private String geneId;
        private String sequence;
        /**
         * An int field here or in the nested classes stays 0 when its key is absent, so a real 0
         * cannot be told apart from a missing value.
         */
        private int length;
        private String species;
        @SerializedName(value = "extraction_mode", alternate = {"extractionMode"})
        private String extractionMode;
        @SerializedName(value = "sequence_type", alternate = {"sequenceType"})
        private String sequenceType;
        /**
         * upstream, gene and downstream stay null when the reply omits that object, so callers
         * must null-check them before using their accessors.
         */
        private UpstreamSequence upstream;
        private GeneSequence gene;
        private DownstreamSequence downstream;
        /**
         * The parts are kept as strings exactly as sent. A missing key leaves the list null, not
         * empty.
         */
        @SerializedName(value = "sequence_parts", alternate = {"sequenceParts"})
        private List<String> sequenceParts;
        @SerializedName(value = "output_files", alternate = {"outputFiles"})
        private OutputFiles outputFiles;

        // Getters
        public boolean isSuccess() { return success; }
        public String getError() { return error; }
        public String getJobId() { return jobId; }
        public String getGeneId() { return geneId; }
        public String getSequence() { return sequence; }
        public int getLength() { return length; }
        public String getSpecies() { return species; }
        public String getExtractionMode() { return extractionMode; }
        public String getSequenceType() { return sequenceType; }
        public UpstreamSequence getUpstream() { return upstream; }
        public GeneSequence getGene() { return gene; }
        public DownstreamSequence getDownstream() { return downstream; }
        public List<String> getSequenceParts() { return sequenceParts; }
        public OutputFiles getOutputFiles() { return outputFiles; }

        // 序列标识符即geneId
        public String getSequenceId() { return geneId; }
    }

    /**
     * 上游序列
     */
    public static class UpstreamSequence {
        private String sequence;
        private int length;
        private PositionInfo position;

        /**
         * These accessors use record-style names without a get prefix, unlike PositionInfo and
         * OutputFiles, so callers call sequence(), length() and position() here.
         */
        public String sequence() { return sequence; }
        public int length() { return length; }
        public PositionInfo position() { return position; }
    }

    /**
     * 基因序列
     */
    public static class GeneSequence {
        private String sequence;
        private int length;
        @SerializedName(value = "sequence_type", alternate = {"sequenceType"})
        private String sequenceType;
        private PositionInfo position;

        public String sequence() { return sequence; }
        public int length() { return length; }
        public String sequenceType() { return sequenceType; }
        public PositionInfo position() { return position; }
    }

    /**
     * 下游序列
     */
    public static class DownstreamSequence {
        private String sequence;
        private int length;
        private PositionInfo position;

        public String sequence() { return sequence; }
        public int length() { return length; }
        public PositionInfo position() { return position; }
    }

    /**
     * 位置信息
     */
    public static class PositionInfo {
        private String chromosome;
        /**
         * start and end default to 0 when absent, and no ordering between them is checked here.
         */
        private int start;
        private int end;
        private String strand;

        public String getChromosome() { return chromosome; }
        public int getStart() { return start; }
        public int getEnd() { return end; }
        public String getStrand() { return strand; }
    }

    /**
     * 输出文件
     */
    public static class OutputFiles {
        private String txt;
        private String xml;

        public String getTxt() { return txt; }
        public String getXml() { return xml; }
    }
}
