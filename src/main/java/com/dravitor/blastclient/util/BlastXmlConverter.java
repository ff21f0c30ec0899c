/*
 * Converts BLAST XML text into tabular or pairwise text with the BlastXml parsers, which work on
 * files rather than strings. convertXmlToFormat checks and lowercases the format, returns the
 * input unchanged for "xml", and otherwise writes the XML to a temporary file, runs the matching
 * parser into a second temporary file, reads that file back as UTF-8 and deletes both files in a
 * finally block. isSupportedFormat applies the same normalization to the same three names, so it
 * can be used to check a format before converting.
 */
package com.dravitor.blastclient.util;

import brasalor.bioIO.BlastXml.BlastXMLToPairwise;
import brasalor.bioIO.BlastXml.BlastXmlToBlastFoolTable;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.logging.Log;

/**
 * BLAST XML converter utility class
 * 使用BlastXml解析器，将XML格式转换为表格或成对比对格式
 */
public class BlastXmlConverter {
    
    private static final Log logger = LoggerUtil.getLogger(BlastXmlConverter.class);
    
    /**
     * 将XML字符串转换为指定格式的字符串
     * 
     * @param xmlContent XML格式字符串
     * @param outputFormat 输出格式：xml, tabular, pairwise
     * @return 转换后的字符串
     * @throws Exception 转换失败时抛出异常
     */
    public static String convertXmlToFormat(String xmlContent, String outputFormat) throws Exception {
        // Blank input is rejected before any file is created, so callers get an
        // IllegalArgumentException rather than the wrapped Exception thrown later.
        if (xmlContent == null || xmlContent.trim().isEmpty()) {
            throw new IllegalArgumentException("XML content cannot be null or empty");
        }
        
        if (outputFormat == null || outputFormat.trim().isEmpty()) {
            throw new IllegalArgumentException("Output format cannot be null or empty");
        }
        
        // Normalizes case and surrounding spaces, so " Tabular " is handled as "tabular".
        String format = outputFormat.toLowerCase().trim();
        
        // 如果格式是xml，直接返回原始内容
        if ("xml".equals(format)) {
            LoggerUtil.debug(logger, "Output format is XML, returning original XML content");
            // The original string is returned as given, with no parsing or trimming.
            return xmlContent;
        }
        
        LoggerUtil.info(logger, "Converting BLAST XML to " + format + " format");
        
        // 创建临时文件
        File tempXmlFile = null;
        File tempOutputFile = null;
        
        try {
            // 创建临时XML文件
            tempXmlFile = File.createTempFile("blast_xml_", ".xml");
            // The XML is written as UTF-8 and the result is read back as UTF-8, so text passes
            // through the parser with the same encoding in both directions.
            Files.write(tempXmlFile.toPath(), xmlContent.getBytes("UTF-8"));
            LoggerUtil.debug(logger, "Created temporary XML file: " + tempXmlFile.getAbsolutePath());
            
            // 创建临时输出文件
            String outputExtension = "tabular".equals(format) ? ".txt" : ".pairwise";
            tempOutputFile = File.createTempFile("blast_output_", outputExtension);
            LoggerUtil.debug(logger, "Created temporary output file: " + tempOutputFile.getAbsolutePath());
            
            // 使用BlastXml解析器进行转换
            if ("tabular".equals(format)) {
                LoggerUtil.debug(logger, "Calling BlastXmlToBlastFoolTable.xml2ShowerTable()");
                BlastXmlToBlastFoolTable.xml2ShowerTable(tempXmlFile, tempOutputFile);
            } else if ("pairwise".equals(format)) {
                LoggerUtil.debug(logger, "Calling BlastXMLToPairwise.parse()");
                BlastXMLToPairwise.parse(tempXmlFile, tempOutputFile);
            } else {
                // Thrown inside the try, so it is caught below and rethrown as a plain Exception,
                // and both temporary files are still removed by the finally block.
                throw new IllegalArgumentException("Unsupported output format: " + outputFormat + 
                                                 ". Supported formats: xml, tabular, pairwise");
            }
            
            // 读取转换后的内容
            String result = new String(Files.readAllBytes(tempOutputFile.toPath()), "UTF-8");
            LoggerUtil.info(logger, "Successfully converted XML to " + format + " format (" + 
                           result.length() + " characters)");
            
            return result;
            
        } catch (Exception e) {
            LoggerUtil.error(logger, "Failed to convert XML to " + format + " format", e);
            // The original exception is kept as the cause, and its message is added to the new
            // one.
            throw new Exception("Failed to convert BLAST XML to " + format + " format: " + e.getMessage(), e);
            
        } finally {
            // 清理临时文件
            if (tempXmlFile != null && tempXmlFile.exists()) {
                try {
                    // File.delete reports failure through its return value, so the catch below
                    // only covers exceptions thrown during deletion.
                    tempXmlFile.delete();
                    LoggerUtil.debug(logger, "Deleted temporary XML file");
                } catch (Exception e) {
                    LoggerUtil.warn(logger, "Failed to delete temporary XML file: " + e.getMessage());
                }
            }
            
            if (tempOutputFile != null && tempOutputFile.exists()) {
                try {
                    tempOutputFile.delete();
                    LoggerUtil.debug(logger, "Deleted temporary output file");
                } catch (Exception e) {
                    LoggerUtil.warn(logger, "Failed to delete temporary output file: " + e.getMessage());
                }
            }
        }
    }
    
    /**
     * 检查是否支持某个输出格式
     * 
     * @param format 格式名称
     * @return 是否支持
     */
    public static boolean isSupportedFormat(String format) {
        // Null returns false; a blank string also returns false because it matches none of the
        // three names.
        if (format == null) {
            return false;
        }
        
        String normalizedFormat = format.toLowerCase().trim();
        return "xml".equals(normalizedFormat) || 
               "tabular".equals(normalizedFormat) || 
               "pairwise".equals(normalizedFormat);
    }
    
    /**
     * 测试方法：检查格式支持情况
     */
    public static void main(String[] args) {
        // Prints whether each of the three format names is reported as supported.
        try {
            // 测试数据
            String sampleXml = "<?xml version=\"1.0\"?>\n" +
                "<!DOCTYPE BlastOutput PUBLIC \"-//NCBI//NCBI BlastOutput/EN\" \"http://www.ncbi.nlm.nih.gov/dtd/NCBI_BlastOutput.dtd\">\n" +
                "<BlastOutput>\n" +
                "  <BlastOutput_program>blastp</BlastOutput_program>\n" +
                "  <BlastOutput_version>BLASTP 2.10.0+</BlastOutput_version>\n" +
                "  <BlastOutput_reference>Reference info</BlastOutput_reference>\n" +
                "  <BlastOutput_db>test_db</BlastOutput_db>\n" +
                "  <BlastOutput_query-ID>Query_1</BlastOutput_query-ID>\n" +
                "  <BlastOutput_query-def>test_sequence</BlastOutput_query-def>\n" +
                "  <BlastOutput_query-len>100</BlastOutput_query-len>\n" +
                "  <BlastOutput_iterations>\n" +
                "  </BlastOutput_iterations>\n" +
                "</BlastOutput>";
            
            System.out.println("Testing XML converter...");
            System.out.println("XML format: " + (isSupportedFormat("xml") ? "SUPPORTED" : "NOT SUPPORTED"));
            System.out.println("Tabular format: " + (isSupportedFormat("tabular") ? "SUPPORTED" : "NOT SUPPORTED"));
            System.out.println("Pairwise format: " + (isSupportedFormat("pairwise") ? "SUPPORTED" : "NOT SUPPORTED"));
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
