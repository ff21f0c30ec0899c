/*
 * Holds one BLAST job request and checks each value as it is set, so an object built through the
 * constructors already meets the length, character and range rules. The constructors chain down to
 * the three-argument one, which sets species, then database type, then sequence. Optional e-value,
 * hit limit, BLAST program and email are checked by their own setters. validate() rechecks that
 * the three required fields are present, and toJson() writes the fields for the API call, leaving
 * out optional ones that are unset.
 */
package com.dravitor.blastclient.model;

import com.dravitor.blastclient.exception.SequenceProcessingException;
import com.dravitor.blastclient.util.LoggerUtil;

import org.apache.commons.logging.Log;

/**
 * BLAST请求数据模型
 * 
 */
public class BlastRequest {
    
    private static final Log logger = LoggerUtil.getLogger(BlastRequest.class);
    
    private String species;           // 物种名称
    /**
     * Stored trimmed but not matched against the DATABASE_TYPE constants, so any non-blank text is
     * accepted. Only the four listed names, in any case, select a character check in setSequence.
     */
    private String databaseType;      // 数据库类型：Protein, CDS, Genome, Transcript
    private String sequence;          // 序列数据（已清理）
    /**
     * Kept as the trimmed text the caller gave, not as a number, so toJson sends it exactly as
     * typed.
     */
    private String evalue;            // E-value 阈值 (optional)
    private Integer maxTargetSeqs;    // 最大目标序列数 (optional)
    /**
     * Lower-cased by its setter. It stays null when only the three- or five-argument constructor
     * is used, and toJson then leaves blast_type out.
     */
    private String blastType;         // BLAST类型: auto, blastn, blastp, tblastn, blastx (optional, default: auto)
    private String email;             // 邮箱地址 (optional)
    
    // 数据库类型常量
    public static final String DATABASE_TYPE_PROTEIN = "Protein";
    public static final String DATABASE_TYPE_CDS = "CDS";
    public static final String DATABASE_TYPE_GENOME = "Genome";
    public static final String DATABASE_TYPE_TRANSCRIPT = "Transcript";
    
    // BLAST类型常量
    public static final String BLAST_TYPE_AUTO = "auto";
    public static final String BLAST_TYPE_BLASTN = "blastn";
    public static final String BLAST_TYPE_BLASTP = "blastp";
    public static final String BLAST_TYPE_TBLASTN = "tblastn";
    public static final String BLAST_TYPE_BLASTX = "blastx";
    
    /**
     * 默认构造函数，自动记录创建日志
     */
    public BlastRequest() {
        LoggerUtil.debug(logger, "Created new BLAST request");
    }
    
    /**
     * 带参数的构造函数
     * 
     * @param species 物种名称
     * @param databaseType 数据库类型
     * @param sequence 序列（FASTA格式）
     * @throws SequenceProcessingException 如果参数无效
     */
    public BlastRequest(String species, String databaseType, String sequence) throws SequenceProcessingException {
        // setDatabaseType must run before setSequence, because setSequence only checks residue
        // letters when a database type is already present.
        this();
        setSpecies(species);
        setDatabaseType(databaseType);
        setSequence(sequence);
    }
    
    /**
     * 完整参数的构造函数
     * 
     * @param species 物种名称
     * @param databaseType 数据库类型
     * @param sequence 序列数据
     * @param evalue E-value阈值
     * @param maxTargetSeqs 最大目标序列数
     * @throws SequenceProcessingException 如果任何参数无效
     */
    public BlastRequest(String species, String databaseType, String sequence, String evalue, Integer maxTargetSeqs) throws SequenceProcessingException {
        this(species, databaseType, sequence);
        setEvalue(evalue);
        setMaxTargetSeqs(maxTargetSeqs);
    }
    
    /**
     * 完整构造函数，包含BLAST类型
     * 
     * @param species 物种名称
     * @param databaseType 数据库类型
     * @param sequence 序列数据
     * @param evalue E-value阈值
     * @param maxTargetSeqs 最大目标序列数
     * @param blastType BLAST类型
     * @throws SequenceProcessingException 如果任何参数无效
     */
    public BlastRequest(String species, String databaseType, String sequence, String evalue, 
                        Integer maxTargetSeqs, String blastType) throws SequenceProcessingException {
        this(species, databaseType, sequence, evalue, maxTargetSeqs);
        setBlastType(blastType);
    }
    
    // Getters and Setters with validation and logging
    
    public String getSpecies() {
        return species;
    }
    
    public void setSpecies(String species) throws SequenceProcessingException {
        // Limits apply to the trimmed name: " A " is 1 character and fails, while "Zea mays" is 8
        // and passes.
        if (species == null || species.trim().isEmpty()) {
            throw new SequenceProcessingException("Species cannot be null or empty");
        }
        
        // 手动验证物种名称
        String trimmedSpecies = species.trim();
        
        // 基本长度检查
        if (trimmedSpecies.length() < 2) {
            throw new SequenceProcessingException("Species name must be at least 2 characters long");
        }
        
        if (trimmedSpecies.length() > 100) {
            throw new SequenceProcessingException("Species name cannot exceed 100 characters");
        }
        
        // 字符白名单检查（字母数字、下划线、连字符、空白、点）
        if (!trimmedSpecies.matches("^[a-zA-Z0-9_\\-\\s\\.]+$")) {
            throw new SequenceProcessingException("Species name can only contain letters, numbers, underscores, hyphens, spaces, and dots");
        }
        
        this.species = trimmedSpecies;
        LoggerUtil.debug(logger, "Species set to: " + this.species);
    }
    
    public String getDatabaseType() {
        return databaseType;
    }
    
    public void setDatabaseType(String databaseType) throws SequenceProcessingException {
        if (databaseType == null || databaseType.trim().isEmpty()) {
            throw new SequenceProcessingException("Database type cannot be null or empty");
        }
        
        // There is no check against the DATABASE_TYPE constants here: "Foo" is stored, and
        // setSequence then skips its character check for it.
        this.databaseType = databaseType.trim();
        LoggerUtil.debug(logger, "Database type set to: " + this.databaseType);
    }
    
    public String getBlastType() {
        return blastType;
    }
    
    public void setBlastType(String blastType) throws SequenceProcessingException {
        // Null or blank falls back to "auto", so once this setter returns normally blastType is
        // not null.
        if (blastType == null || blastType.trim().isEmpty()) {
            this.blastType = BLAST_TYPE_AUTO; // Default to auto
            return;
        }
        
        // Case is normalised before the comparison, so " BLASTP " is stored as "blastp"; the error
        // message quotes the raw input.
        String normalizedType = blastType.trim().toLowerCase();
        if (normalizedType.equals(BLAST_TYPE_AUTO) || normalizedType.equals(BLAST_TYPE_BLASTN) || 
            normalizedType.equals(BLAST_TYPE_BLASTP) || normalizedType.equals(BLAST_TYPE_TBLASTN) || 
            normalizedType.equals(BLAST_TYPE_BLASTX)) {
            this.blastType = normalizedType;
            LoggerUtil.debug(logger, "BLAST type set to: " + this.blastType);
        } else {
            throw new SequenceProcessingException("Invalid BLAST type: " + blastType + ". Valid types: auto, blastn, blastp, tblastn, blastx");
        }
    }
    
    public String getSequence() {
        return sequence;
    }
    
    public void setSequence(String sequence) throws SequenceProcessingException {
        if (sequence == null || sequence.trim().isEmpty()) {
            throw new SequenceProcessingException("Sequence cannot be null or empty");
        }
        
        // 基本序列清理和验证
        String cleanedSequence = sequence.trim().toUpperCase();
        
        // 如果是FASTA格式，提取序列部分
        if (cleanedSequence.startsWith(">")) {
            int firstNewline = cleanedSequence.indexOf('\n');
            if (firstNewline != -1) {
                cleanedSequence = cleanedSequence.substring(firstNewline + 1);
            } else {
                // 没有换行符时只去掉开头的 '>'
                cleanedSequence = cleanedSequence.substring(1);
            }
        }
        
        // 移除空白字符和换行符
        cleanedSequence = cleanedSequence.replaceAll("\\s+", "");
        
        // Reached for input such as ">", whose only content was the header marker. A header
        // without a newline, like ">q1", keeps "Q1" and then fails the length check below instead.
        if (cleanedSequence.isEmpty()) {
            throw new SequenceProcessingException("Sequence contains no valid characters after cleaning");
        }
        
        // 序列长度验证
        if (cleanedSequence.length() < 5) {
            throw new SequenceProcessingException("Sequence is too short (minimum 5 characters required)");
        }
        
        if (cleanedSequence.length() > 100000) {
            throw new SequenceProcessingException("Sequence is too long (maximum 100,000 characters allowed)");
        }
        
        // 根据数据库类型验证序列字符
        if (this.databaseType != null) {
            try {
                // A mismatch such as an 'N' in a nucleotide sequence only produces a warning log;
                // the cleaned sequence is still stored.
                validateSequenceCharacters(cleanedSequence, this.databaseType);
            } catch (SequenceProcessingException e) {
                // 记录警告但不阻止提交
                LoggerUtil.warn(logger, "Sequence character validation warning: " + e.getMessage());
                LoggerUtil.debug(logger, "Continuing with sequence submission despite validation warning");
            }
        }
        
        this.sequence = cleanedSequence;
        LoggerUtil.debug(logger, "Sequence set (length: " + this.sequence.length() + ")");
    }
    
    public String getEvalue() {
        return evalue;
    }
    
    public void setEvalue(String evalue) throws SequenceProcessingException {
        if (evalue != null && !evalue.trim().isEmpty()) {
            // The trimmed text is both checked and stored. Null or blank clears any earlier
            // e-value.
            evalue = evalue.trim();
            if (!isValidEvalue(evalue)) {
                throw new SequenceProcessingException("Invalid e-value format: " + evalue + ". Expected formats: 1e-3, 0.001, 10, etc.");
            }
            
            // 转换为数值进行合理性检查
            double evalueNum = parseEvalueToDouble(evalue);
            if (evalueNum <= 0) {
                throw new SequenceProcessingException("E-value must be positive");
            }
            
            if (evalueNum > 1000) {
                throw new SequenceProcessingException("E-value is too large (maximum 1000)");
            }
            
            this.evalue = evalue;
            LoggerUtil.debug(logger, "E-value set to: " + this.evalue);
        } else {
            this.evalue = null;
        }
    }
    
    public Integer getMaxTargetSeqs() {
        return maxTargetSeqs;
    }
    
    public void setMaxTargetSeqs(Integer maxTargetSeqs) throws SequenceProcessingException {
        if (maxTargetSeqs != null) {
            // The range is 1 to 1000 inclusive. Null is allowed and clears the limit, which toJson
            // then omits.
            if (maxTargetSeqs <= 0 || maxTargetSeqs > 1000) {
                throw new SequenceProcessingException("Max target sequences must be between 1 and 1000");
            }
        }
        this.maxTargetSeqs = maxTargetSeqs;
        if (this.maxTargetSeqs != null) {
            LoggerUtil.debug(logger, "Max target sequences set to: " + this.maxTargetSeqs);
        }
    }
    
    public String getEmail() {
        return email;
    }
    
    public void setEmail(String email) throws SequenceProcessingException {
        // Null or blank clears the address. No constructor takes an email, so this setter is the
        // only way to set it.
        if (email != null && !email.trim().isEmpty()) {
            email = email.trim();
            if (!isValidEmail(email)) {
                throw new SequenceProcessingException("Invalid email format: " + email);
            }
            this.email = email;
            LoggerUtil.debug(logger, "Email set to: " + this.email);
        } else {
            this.email = null;
        }
    }
    
    /**
     * 验证整个请求对象
     * 
     * @throws SequenceProcessingException 如果请求无效
     */
    public void validate() throws SequenceProcessingException {
        // Checks presence only, because the setters already enforce format and range. It catches
        // objects made with the no-argument constructor whose required setters were never called.
        if (species == null || species.trim().isEmpty()) {
            throw new SequenceProcessingException("Species is required");
        }
        
        if (databaseType == null || databaseType.trim().isEmpty()) {
            throw new SequenceProcessingException("Database type is required");
        }
        
        if (sequence == null || sequence.trim().isEmpty()) {
            throw new SequenceProcessingException("Sequence is required");
        }
        
        LoggerUtil.debug(logger, "BLAST request validation passed");
    }
    
    /**
     * 转换为JSON格式字符串，用于API调用
     * 
     * @return JSON字符串
     */
    public String toJson() {
        // Keys use the API's snake_case names. The three required fields are always written, as ""
        // when unset, because escapeJson maps null to an empty string. max_target_seqs is written
        // as a bare number and every other value as a quoted string.
        StringBuilder json = new StringBuilder();
        json.append("{");
        json.append("\"species\":\"").append(escapeJson(species)).append("\",");
        json.append("\"database_type\":\"").append(escapeJson(databaseType)).append("\",");
        json.append("\"sequence\":\"").append(escapeJson(sequence)).append("\"");
        
        if (evalue != null && !evalue.trim().isEmpty()) {
            json.append(",\"evalue\":\"").append(escapeJson(evalue)).append("\"");
        }
        
        if (maxTargetSeqs != null) {
            json.append(",\"max_target_seqs\":").append(maxTargetSeqs);
        }
        
        if (blastType != null && !blastType.trim().isEmpty()) {
            json.append(",\"blast_type\":\"").append(escapeJson(blastType)).append("\"");
        }
        
        if (email != null && !email.trim().isEmpty()) {
            json.append(",\"email\":\"").append(escapeJson(email)).append("\"");
        }
        
        json.append("}");
        return json.toString();
    }
    
    // Validation helper methods
    
    private boolean isValidDatabaseType(String type) {
        return DATABASE_TYPE_PROTEIN.equalsIgnoreCase(type) ||
               DATABASE_TYPE_CDS.equalsIgnoreCase(type) ||
               DATABASE_TYPE_GENOME.equalsIgnoreCase(type) ||
               DATABASE_TYPE_TRANSCRIPT.equalsIgnoreCase(type);
    }
    
    /**
     * 验证序列字符是否符合数据库类型的要求
     * 
     * @param sequence 清理后的序列
     * @param databaseType 数据库类型
     * @throws SequenceProcessingException 如果序列包含无效字符
     */
    private void validateSequenceCharacters(String sequence, String databaseType) throws SequenceProcessingException {
        String validChars;
        String sequenceTypeDesc;
        
        // The type is matched case-insensitively. Any name other than Protein and the three
        // nucleotide types returns without checking.
        switch (databaseType.toUpperCase()) {
            case "PROTEIN":
                // 标准氨基酸字符
                validChars = "ACDEFGHIKLMNPQRSTVWY*"; // 包含终止符
                sequenceTypeDesc = "protein";
                break;
            case "CDS":
            case "GENOME":
            case "TRANSCRIPT":
                // 核苷酸字符
                validChars = "ATCG";
                sequenceTypeDesc = "nucleotide";
                break;
            default:
                // 未知类型，不进行验证
                return;
        }
        
        // 检查每个字符
        for (int i = 0; i < sequence.length(); i++) {
            char c = sequence.charAt(i);
            // The first bad character stops the scan and its position is reported 1-based, so
            // "ATXG" is reported at position 3.
            if (validChars.indexOf(c) == -1) {
                throw new SequenceProcessingException(
                    "Invalid character '" + c + "' found in " + sequenceTypeDesc + 
                    " sequence at position " + (i + 1));
            }
        }
    }
    
    private boolean isValidEmail(String email) {
        return email != null && email.matches("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    }
    
    private boolean isValidEvalue(String evalue) {
        // Valid means parseEvalueToDouble finishes without a NumberFormatException; setEvalue
        // checks the range separately.
        try {
            parseEvalueToDouble(evalue);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    
    private double parseEvalueToDouble(String evalue) throws NumberFormatException {
        // 处理科学计数法 (如 1e-3)
        if (evalue.contains("e") || evalue.contains("E")) {
            String[] parts = evalue.toLowerCase().split("e");
            if (parts.length != 2) {
                throw new NumberFormatException("Invalid scientific notation");
            }
            double base = Double.parseDouble(parts[0]);
            int exponent = Integer.parseInt(parts[1]);
            return base * Math.pow(10, exponent);
        }
        
        return Double.parseDouble(evalue);
    }
    
    private String escapeJson(String str) {
        // Backslashes are escaped first so that the backslashes added by the later replacements
        // are not doubled again.
        if (str == null) return "";
        return str.replace("\\", "\\\\")
                 .replace("\"", "\\\"")
                 .replace("\n", "\\n")
                 .replace("\r", "\\r")
                 .replace("\t", "\\t");
    }
    
    @Override
    public String toString() {
        // Reports the sequence length instead of its residues, and leaves out email.
        return "BlastRequest{" +
                "species='" + species + '\'' +
                ", databaseType='" + databaseType + '\'' +
                ", sequenceLength=" + (sequence != null ? sequence.length() : 0) +
                ", evalue='" + evalue + '\'' +
                ", maxTargetSeqs=" + maxTargetSeqs +
                ", blastType='" + blastType + '\'' +
                '}';
    }
}
