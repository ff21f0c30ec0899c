/*
 * Wraps the improved parser and adds command-line helpers that check and describe an input path
 * before parsing. validateInput accepts an existing, non-blank path that is either a directory
 * holding at least one file ending in .gb, .gbk or .gbf (in any letter case) or a regular file
 * accepted by ImprovedGenbankParser.isGenbankFile. describeInput calls it first, so it only
 * describes paths that pass.
 */
package com.melvafen.extract;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Handles input parsing for both single files and directories.
 */
public class InputHandler {
    
    /**
     * Main method to handle input and return parsed records.
     * Can handle either a single GenBank file or a directory containing GenBank files.
     */
    public static List<ImprovedGenbankRecord> parseGenbankInput(String inputPath) throws IOException {
        // A new parser is created on each call, so no parser state carries over between inputs.
        ImprovedGenbankParser parser = new ImprovedGenbankParser();
        return parser.parseInput(inputPath);
    }
    
    /**
     * Validates input path.
     */
    public static boolean validateInput(String inputPath) {
        if (inputPath == null || inputPath.trim().isEmpty()) {
            return false;
        }
        
        File file = new File(inputPath);
        if (!file.exists()) {
            return false;
        }
        
        if (file.isDirectory()) {
            // Check if directory contains GenBank files
            File[] genbankFiles = file.listFiles((dir, name) -> {
                String lowerName = name.toLowerCase();
                return lowerName.endsWith(".gb") || 
                       lowerName.endsWith(".gbk") || 
                       lowerName.endsWith(".gbf");
            });
            // listFiles returns null when the directory cannot be read, and that counts as
            // invalid, just like a directory without matching files.
            return genbankFiles != null && genbankFiles.length > 0;
        } else if (file.isFile()) {
            // Check if file is a GenBank file
            return ImprovedGenbankParser.isGenbankFile(inputPath);
        }
        
        // Reached for a path that exists but is neither a directory nor a regular file.
        return false;
    }
    
    /**
     * Provides user-friendly description of input.
     */
    public static String describeInput(String inputPath) {
        if (!validateInput(inputPath)) {
            return "Invalid input: " + inputPath;
        }
        
        File file = new File(inputPath);
        if (file.isDirectory()) {
            File[] genbankFiles = file.listFiles((dir, name) -> {
                String lowerName = name.toLowerCase();
                return lowerName.endsWith(".gb") || 
                       lowerName.endsWith(".gbk") || 
                       lowerName.endsWith(".gbf");
            });
            // The null guard covers listFiles failing on this second listing even though
            // validation just succeeded; otherwise the count is at least 1.
            return "Directory containing " + (genbankFiles != null ? genbankFiles.length : 0) + " GenBank files";
        } else {
            return "Single GenBank file: " + file.getName();
        }
    }
    
    /**
     * Prints usage information for command-line interfaces.
     */
    public static void printUsage(String programName, String additionalArgsInfo) {
        // A null additionalArgsInfo adds nothing to the usage line, while a non-null value is
        // appended after a single space.
        System.out.println("Usage: " + programName + " <genbank_file_or_directory>" + 
                          (additionalArgsInfo != null ? " " + additionalArgsInfo : ""));
        System.out.println();
        System.out.println("Input options:");
        System.out.println("  genbank_file_or_directory: Path to either:");
        System.out.println("    - A single GenBank file (.gb, .gbk, or .gbf extension)");
        System.out.println("    - A directory containing one or more GenBank files");
        System.out.println();
        System.out.println("Examples:");
        System.out.println("  " + programName + " demodata/                    # Process all files in directory");
        System.out.println("  " + programName + " demodata/single_file.gbk     # Process single file");
        System.out.println("  " + programName + " /path/to/genbank_data/       # Process directory");
    }
}
