/*
 * Receives a BLAST results reply decoded by Gson and gives callers one text body for display or
 * table parsing. A non-blank raw content string takes priority. Otherwise the structured results
 * list is rendered as a fixed-width table headed by total_hits. hasContent and getResultsContent
 * use the same priority, so when hasContent is true getResultsContent returns non-empty text.
 */
package com.dravitor.blastclient.model;

import com.google.gson.annotations.SerializedName;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

/**
 * BLAST结果响应模型
 */
public class BlastResultsResponse {
    
    @SerializedName("content")
    private String content;  // BLAST结果内容
    
    @SerializedName("format")
    private String format;   // 结果格式
    
    @SerializedName("job_id")
    private String jobId;    // 任务ID
    
    @SerializedName("success")
    private boolean success; // 是否成功
    
    @SerializedName("message")
    private String message;  // 消息信息
    
    /**
     * Each row is a map keyed by BLAST tabular column names such as qseqid and evalue. Gson fills
     * untyped maps with Double for every JSON number, and the casts in formatTabularResults depend
     * on that.
     */
    @SerializedName("results")
    private List<Map<String, Object>> results;  // 结构化结果数据
    
    /**
     * Taken from the reply as sent rather than counted from results, and shown only in the table
     * title.
     */
    @SerializedName("total_hits")
    private int totalHits;   // 总命中数
    
    // Constructors
    public BlastResultsResponse() {}
    
    // Getters and Setters
    public String getContent() {
        return content;
    }
    
    public void setContent(String content) {
        this.content = content;
    }
    
    public String getFormat() {
        return format;
    }
    
    public void setFormat(String format) {
        this.format = format;
    }
    
    public String getJobId() {
        return jobId;
    }
    
    public void setJobId(String jobId) {
        this.jobId = jobId;
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    public String getMessage() {
        return message;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    /**
     * 检查是否有结果内容
     */
    public boolean hasContent() {
        // 检查content字段
        if (content != null && !content.trim().isEmpty()) {
            return true;
        }
        // 检查results字段
        return results != null && !results.isEmpty();
    }
    
    /**
     * 获取BLAST结果内容（用于表格解析）
     */
    public String getResultsContent() {
        // 如果有直接的content，返回它
        if (content != null && !content.trim().isEmpty()) {
            return content;
        }
        
        // 如果有results数组，格式化为表格文本
        if (results != null && !results.isEmpty()) {
            return formatTabularResults();
        }
        
        // Returns an empty string, not null, when neither source has data.
        return "";
    }
    
    /**
     * 将results格式化为固定列宽的表格文本
     */
    private String formatTabularResults() {
        if (results == null || results.isEmpty()) {
            return "No results found.";
        }
        
        StringBuilder sb = new StringBuilder();
        
        // 添加标题行
        sb.append("BLAST Results (").append(totalHits).append(" hits found)\n");
        // The rule lines are fixed at 120 characters whatever the row width.
        sb.append("=".repeat(120)).append("\n");
        
        // 添加列标题
        sb.append(String.format("%-15s %-20s %8s %8s %8s %8s %8s %8s %8s %8s %12s %10s\n",
            "Query ID", "Subject ID", "%Ident", "Length", "Mismatch", "GapOpen", "QStart", "QEnd", "SStart", "SEnd", "E-value", "BitScore"));
        sb.append("-".repeat(120)).append("\n");
        
        // 添加数据行
        DecimalFormat df = new DecimalFormat("0.00");
        // Prints e-values with a mantissa of up to two decimals, so 0.000123 becomes "1.23E-4".
        DecimalFormat sciDf = new DecimalFormat("0.##E0");
        
        for (Map<String, Object> result : results) {
            String qseqid = (String) result.get("qseqid");
            String sseqid = (String) result.get("sseqid");
            // Positions and counts also arrive as Double, which is why they are printed with
            // %8.0f; 245.0 shows as "245".
            Double pident = (Double) result.get("pident");
            Double length = (Double) result.get("length");
            Double mismatch = (Double) result.get("mismatch");
            Double gapopen = (Double) result.get("gapopen");
            Double qstart = (Double) result.get("qstart");
            Double qend = (Double) result.get("qend");
            Double sstart = (Double) result.get("sstart");
            Double send = (Double) result.get("send");
            Double evalue = (Double) result.get("evalue");
            Double bitscore = (Double) result.get("bitscore");
            
            // Missing values print as 0 or an empty identifier instead of failing, so a row with
            // only qseqid still produces a line. A missing e-value shows as "0.0".
            sb.append(String.format("%-15s %-20s %8.2f %8.0f %8.0f %8.0f %8.0f %8.0f %8.0f %8.0f %12s %10.1f\n",
                qseqid != null ? qseqid : "",
                sseqid != null ? sseqid : "",
                pident != null ? pident : 0.0,
                length != null ? length : 0.0,
                mismatch != null ? mismatch : 0.0,
                gapopen != null ? gapopen : 0.0,
                qstart != null ? qstart : 0.0,
                qend != null ? qend : 0.0,
                sstart != null ? sstart : 0.0,
                send != null ? send : 0.0,
                evalue != null ? sciDf.format(evalue) : "0.0",
                bitscore != null ? bitscore : 0.0));
        }
        
        sb.append("=".repeat(120)).append("\n");
        return sb.toString();
    }
    
    @Override
    public String toString() {
        // Calls hasContent, so it reports whether content is present without building the table.
        return "BlastResultsResponse{" +
                "jobId='" + jobId + '\'' +
                ", format='" + format + '\'' +
                ", success=" + success +
                ", hasContent=" + hasContent() +
                ", message='" + message + '\'' +
                '}';
    }
}
