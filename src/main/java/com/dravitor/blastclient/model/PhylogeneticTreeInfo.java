/*
 * Holds status details about a tree file, filled by Gson from a JSON object whose keys come from
 * the SerializedName annotations, with a plain getter and setter for each field.
 */
package com.dravitor.blastclient.model;

import com.google.gson.annotations.SerializedName;

/**
 * Phylogenetic Tree Information Class
 * 种系发生树信息类
 */
public class PhylogeneticTreeInfo {
    /**
     * Gson reads and writes these fields directly by their annotated keys, so renaming a field or
     * accessor leaves the JSON mapping unchanged; a key absent from the JSON leaves its field at
     * the Java default, false or 0.
     */
    @SerializedName("exists")
    private boolean exists;

    /**
     * Declared as int, so a JSON size above Integer.MAX_VALUE cannot be held here.
     */
    @SerializedName("file_size")
    private int fileSize;

    @SerializedName("is_valid_newick")
    private boolean isValidNewick;

    @SerializedName("last_modified")
    private double lastModified;

    @SerializedName("line_count")
    private int lineCount;

    @SerializedName("species_count")
    private int speciesCount;

    // Getters and setters
    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isValidNewick() {
        return isValidNewick;
    }

    /**
     * The setter drops the "is" prefix while the field keeps it; only the annotation ties the
     * field to its JSON key.
     */
    public void setValidNewick(boolean validNewick) {
        isValidNewick = validNewick;
    }

    public double getLastModified() {
        return lastModified;
    }

    public void setLastModified(double lastModified) {
        this.lastModified = lastModified;
    }

    public int getLineCount() {
        return lineCount;
    }

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    public int getSpeciesCount() {
        return speciesCount;
    }

    public void setSpeciesCount(int speciesCount) {
        this.speciesCount = speciesCount;
    }
}
