package com.dravitor.blastclient.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents the response containing species information from the API.
 * This class maps to the JSON response structure with success, message, and data fields.
 */
public class SpeciesResponse {

    /**
     * A response without "success" reads as false.
     */
    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private SpeciesData data;

    // Default constructor for Gson
    public SpeciesResponse() {}

    /**
     * Creates a new SpeciesResponse with the specified parameters.
     *
     * @param success Whether the request was successful
     * @param message Response message from the server
     * @param data    The species data payload
     */
    public SpeciesResponse(boolean success, String message, SpeciesData data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    // Getters and Setters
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

    public SpeciesData getData() {
        return data;
    }

    public void setData(SpeciesData data) {
        this.data = data;
    }

    // ==================== INNER CLASS: SpeciesData ====================

    /**
     * Represents the data section of the species response.
     * Contains lists of species by category (CDS, Genome, Protein).
     */
    public static class SpeciesData {

        /**
         * The JSON keys are capitalized and matched exactly. Each list stays null when its key is
         * absent.
         */
        @SerializedName("CDS")
        private List<String> cdsList;

        @SerializedName("Genome")
        private List<String> genomeList;

        @SerializedName("Protein")
        private List<String> proteinList;

        // Getters and Setters
        public List<String> getCdsList() {
            return cdsList;
        }

        public void setCdsList(List<String> cdsList) {
            this.cdsList = cdsList;
        }

        public List<String> getGenomeList() {
            return genomeList;
        }

        public void setGenomeList(List<String> genomeList) {
            this.genomeList = genomeList;
        }

        public List<String> getProteinList() {
            return proteinList;
        }

        public void setProteinList(List<String> proteinList) {
            this.proteinList = proteinList;
        }

        /**
         * Gets all species from all categories, removing duplicates.
         *
         * @return A combined list of all species
         */
        public List<String> getAllSpecies() {
            // LinkedHashSet keeps the order of first appearance, CDS first, then Genome, then
            // Protein. Example: CDS [a, b] and Genome [b, c] give [a, b, c]. Duplicates are exact,
            // case-sensitive string matches.
            Set<String> allSpecies = new LinkedHashSet<>();

            if (cdsList != null) {
                allSpecies.addAll(cdsList);
            }
            if (genomeList != null) {
                allSpecies.addAll(genomeList);
            }
            if (proteinList != null) {
                allSpecies.addAll(proteinList);
            }

            // A new list is returned on every call, so changing it does not touch the category
            // lists.
            return new ArrayList<>(allSpecies);
        }

        /**
         * Checks if any species data is available.
         *
         * @return true if at least one category has species, false otherwise
         */
        public boolean hasSpecies() {
            // Null and empty lists count the same. When this returns false, getAllSpecies returns
            // an empty list.
            return (cdsList != null && !cdsList.isEmpty()) ||
                    (genomeList != null && !genomeList.isEmpty()) ||
                    (proteinList != null && !proteinList.isEmpty());
        }
    }

    @Override
    public String toString() {
        // The count is the number of distinct species, and the set is rebuilt on every call.
        return "SpeciesResponse{" +
                "success=" + success +
                ", message='" + message + '\'' +
                ", data=" + (data != null ? "SpeciesData{speciesCount=" + data.getAllSpecies().size() + "}" : "null") +
                '}';
    }
}
