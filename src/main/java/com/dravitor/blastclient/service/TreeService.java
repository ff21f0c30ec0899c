package com.dravitor.blastclient.service;

import com.dravitor.blastclient.core.BlastApiClient;
import com.dravitor.blastclient.exception.BlastApiException;
import com.dravitor.blastclient.util.LoggerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

/**
 * Service class for phylogenetic tree operations
 * Provides business logic for tree retrieval and management
 */
public class TreeService {

    private static final Log logger = LoggerUtil.getLogger(TreeService.class);

    private final BlastApiClient apiClient;

    /**
     * Constructs a TreeService with the specified API client
     * @param apiClient BLAST API client
     * @throws IllegalArgumentException if apiClient is null
     */
    public TreeService(BlastApiClient apiClient) {
        if (apiClient == null) {
            throw new IllegalArgumentException("API client cannot be null");
        }
        this.apiClient = apiClient;
        LoggerUtil.debug(logger, "TreeService initialized");
    }

    /**
     * Retrieves the phylogenetic tree data from the BLAST API
     * @return PhylogeneticTreeResponse containing tree string and species list
     * @throws BlastApiException if retrieval fails
     */
    public PhylogeneticTreeResponse getPhylogeneticTree() throws BlastApiException {
        LoggerUtil.logMethodStart(logger, "getPhylogeneticTree");

        // Unlike species retrieval, a failed tree fetch is not retried.
        try {
            String responseJson = apiClient.getPhylogeneticTree();
            // Parsing never throws; a missing or malformed body yields a response with a null tree
            // and an empty list.
            PhylogeneticTreeResponse treeResponse = parseTreeResponse(responseJson);

            LoggerUtil.info(logger, "Retrieved phylogenetic tree with " +
                    treeResponse.getSpeciesList().size() + " species");
            return treeResponse;

        } catch (BlastApiException e) {
            LoggerUtil.error(logger, "Failed to retrieve phylogenetic tree: " + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            LoggerUtil.error(logger, "Unexpected error retrieving phylogenetic tree", e);
            throw new BlastApiException("Unexpected error retrieving phylogenetic tree", e);
        } finally {
            LoggerUtil.logMethodEnd(logger, "getPhylogeneticTree");
        }
    }

    /**
     * Gets only the tree data (Newick format)
     * @return Newick format tree string
     * @throws BlastApiException if retrieval fails
     */
    public String getTreeData() throws BlastApiException {
        LoggerUtil.logMethodStart(logger, "getTreeData");

        try {
            // Every call fetches the tree again; nothing is cached between calls.
            PhylogeneticTreeResponse response = getPhylogeneticTree();
            String treeData = response.getTree();

            LoggerUtil.debug(logger, "Retrieved tree data (length: " +
                    (treeData != null ? treeData.length() : 0) + ")");
            return treeData;

        } catch (BlastApiException e) {
            LoggerUtil.error(logger, "Failed to get tree data: " + e.getMessage(), e);
            throw e;
        } finally {
            LoggerUtil.logMethodEnd(logger, "getTreeData");
        }
    }

    /**
     * Gets only the species list from the tree
     * @return List of species names in the tree
     * @throws BlastApiException if retrieval fails
     */
    public List<String> getTreeSpeciesList() throws BlastApiException {
        LoggerUtil.logMethodStart(logger, "getTreeSpeciesList");

        try {
            PhylogeneticTreeResponse response = getPhylogeneticTree();
            List<String> speciesList = response.getSpeciesList();

            LoggerUtil.info(logger, "Retrieved " + speciesList.size() + " species from tree");
            return speciesList;

        } catch (BlastApiException e) {
            LoggerUtil.error(logger, "Failed to get tree species list: " + e.getMessage(), e);
            throw e;
        } finally {
            LoggerUtil.logMethodEnd(logger, "getTreeSpeciesList");
        }
    }

    /**
     * Searches for species in the tree by partial name
     * @param pattern Search pattern
     * @return List of matching species
     * @throws BlastApiException if search fails
     */
    public List<String> searchTreeSpecies(String pattern) throws BlastApiException {
        LoggerUtil.logMethodStart(logger, "searchTreeSpecies");

        if (pattern == null || pattern.trim().isEmpty()) {
            return new ArrayList<>();
        }

        try {
            // Matching is case-insensitive, and results keep tree order and original casing.
            List<String> allSpecies = getTreeSpeciesList();
            List<String> matchingSpecies = new ArrayList<>();

            String lowerPattern = pattern.trim().toLowerCase();
            for (String species : allSpecies) {
                if (species.toLowerCase().contains(lowerPattern)) {
                    matchingSpecies.add(species);
                }
            }

            LoggerUtil.info(logger, "Found " + matchingSpecies.size() +
                    " tree species matching pattern: " + pattern);
            return matchingSpecies;

        } catch (BlastApiException e) {
            LoggerUtil.error(logger, "Failed to search tree species: " + e.getMessage(), e);
            throw e;
        } finally {
            LoggerUtil.logMethodEnd(logger, "searchTreeSpecies");
        }
    }

    /**
     * Checks if a species exists in the tree
     * @param species Species to check
     * @return true if species is in tree, false otherwise
     */
    public boolean isSpeciesInTree(String species) {
        LoggerUtil.logMethodStart(logger, "isSpeciesInTree");

        if (species == null || species.trim().isEmpty()) {
            return false;
        }

        try {
            List<String> treeSpecies = getTreeSpeciesList();
            // The match is exact and case-sensitive against names that were already trimmed during
            // parsing.
            boolean exists = treeSpecies.contains(species.trim());

            LoggerUtil.debug(logger, "Species tree existence check - Species: " + species +
                    ", Exists: " + exists);
            return exists;

        } catch (Exception e) {
            LoggerUtil.warn(logger, "Failed to check species existence in tree for: " +
                    species + " - " + e.getMessage());
            // Any failure is reported as false, the same as a species that is not in the tree.
            return false;
        } finally {
            LoggerUtil.logMethodEnd(logger, "isSpeciesInTree");
        }
    }

    /**
     * Parses tree response by directly accessing JSON fields.
     * @param data JSON response string
     * @return PhylogeneticTreeResponse
     */
    private PhylogeneticTreeResponse parseTreeResponse(String data) {
        // tree starts as null, so the extraction branch below always runs for a non-blank body.
        String tree = null;
        List<String> speciesList = new ArrayList<>();

        if (data == null || data.trim().isEmpty()) {
            LoggerUtil.warn(logger, "No tree data available");
            return new PhylogeneticTreeResponse(tree, speciesList);
        }

        // Extract the fields manually from the raw JSON
        if (tree == null || speciesList == null || speciesList.isEmpty()) {
            LoggerUtil.warn(logger, "Gson parsing failed or returned incomplete data. Attempting manual extraction.");

            try {
                // Manually extract tree data
                String manuallyExtractedTree = extractJsonField(data, "tree");
                if (manuallyExtractedTree != null) {
                    tree = manuallyExtractedTree.replace("\\\"", "\"").replace("\\n", "\n").replace("\\r", "").replace("\\t", "\t");
                    LoggerUtil.info(logger, "Manually extracted tree data (length: " + tree.length() + ")");
                }

                // Manually extract species list
                String speciesListStr = extractJsonField(data, "species_list");
                if (speciesListStr != null) {
                    // extractJsonField returns arrays with their brackets, and any non-array value
                    // is ignored here.
                    if (speciesListStr.startsWith("[") && speciesListStr.endsWith("]")) {
                        List<String> manuallyExtractedSpecies = new ArrayList<>();
                        // Basic JSON array parsing
                        String jsonContent = speciesListStr.substring(1, speciesListStr.length() - 1);
                        if (!jsonContent.trim().isEmpty()) {
                            // Split potentially quoted strings
                            String[] speciesArray = jsonContent.split(",");
                            for (String s : speciesArray) {
                                // Remove leading/trailing whitespace and quotes
                                String cleaned = s.trim().replaceAll("^\"|\"$", "").replace("\\\"", "\"");
                                if (!cleaned.isEmpty()) {
                                    manuallyExtractedSpecies.add(cleaned);
                                }
                            }
                        }
                        // An empty or all-blank array leaves the list empty, which allows the
                        // Newick fallback below.
                        if (!manuallyExtractedSpecies.isEmpty()) {
                            speciesList = manuallyExtractedSpecies;
                        }
                    }
                }

                // If species list is still empty after manual extraction, try to get it from the Newick string.
                if ((speciesList == null || speciesList.isEmpty()) && tree != null && !tree.isEmpty()) {
                    LoggerUtil.warn(logger, "Species list is empty, attempting to extract from Newick string as a fallback.");
                    speciesList = extractSpeciesFromNewick(tree);
                    LoggerUtil.info(logger, "Extracted " + speciesList.size() + " species directly from Newick string.");
                }

            } catch (Exception e) {
                // Whatever was extracted before the failure is still returned; this method never
                // throws.
                LoggerUtil.error(logger, "Manual extraction also failed: " + e.getMessage());
            }
        }

        return new PhylogeneticTreeResponse(tree, speciesList);
    }

    /**
     * A simple regex-based extractor for species names from a Newick string.
     * @param newickString The tree data.
     * @return A list of species names.
     */
    private List<String> extractSpeciesFromNewick(String newickString) {
        List<String> species = new ArrayList<>();
        // Regex to capture a label: a whole run of word characters, dots, dashes, quotes or whitespace
        // that does not follow ':' and is followed by ',', ')', ':' or ';'.
        Pattern pattern = Pattern.compile("(?<![\\w.\\-_'\\s:])([\\w.\\-_'\\s]+)(?=[,):;])");
        Matcher matcher = pattern.matcher(newickString);

        while (matcher.find()) {
            // group(1) is the captured label.
            String name = matcher.group(1).trim();
            // Remove potential quotes around names
            name = name.replaceAll("^'|'$", "").replaceAll("^\"|\"$","");
            // Skip empty names and names containing '('
            if (!name.isEmpty() && !name.contains("(")) {
                species.add(name);
            }
        }
        return species;
    }

    /**
     * Helper method to extract a JSON field from a JSON string manually,
     * accounting for escaped quotes and nested brackets.
     * @param json The JSON string.
     * @param fieldName The name of the field to extract.
     * @return The value of the field as a String, or null if not found.
     */
    private String extractJsonField(String json, String fieldName) {
        // Only the first occurrence of the key is used, wherever it is nested, and no whitespace
        // is allowed between the key and the colon.
        String searchPattern = "\"" + fieldName + "\":";
        int startIndex = json.indexOf(searchPattern);
        if (startIndex == -1) {
            return null;
        }
        startIndex += searchPattern.length();

        // Skip whitespace
        while (startIndex < json.length() && Character.isWhitespace(json.charAt(startIndex))) {
            startIndex++;
        }

        if (startIndex >= json.length()) {
            return null;
        }

        // Only array and string values are handled; numbers, objects, booleans and null give null.
        if (json.charAt(startIndex) == '[') {
            // Handle array value
            int endIndex = findMatchingBracket(json, startIndex, '[', ']');
            if (endIndex != -1) {
                return json.substring(startIndex, endIndex + 1);
            }
        } else if (json.charAt(startIndex) == '"') {
            // Handle string value, accounting for escaped quotes
            int endIndex = findEndQuote(json, startIndex + 1);
            if (endIndex != -1) {
                // The surrounding quotes are removed, but escape sequences are left for the caller
                // to handle.
                return json.substring(startIndex + 1, endIndex);
            }
        }
        return null;
    }

    /**
     * Scans from startPos for the first double quote that is not directly preceded by a backslash,
     * and returns -1 if none is found.
     */
    private int findEndQuote(String text, int startPos) {
        for (int i = startPos; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                // Check if the quote is escaped
                if (i == 0 || text.charAt(i-1) != '\\') {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * startPos must point at the opening character, which is why the depth starts at 1 and the
     * scan starts after it. Returns -1 if the brackets never balance.
     */
    private int findMatchingBracket(String text, int startPos, char open, char close) {
        int count = 1;
        for (int i = startPos + 1; i < text.length(); i++) {
            if (text.charAt(i) == open) {
                count++;
            } else if (text.charAt(i) == close) {
                count--;
                if (count == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Gets the underlying API client
     * @return BlastApiClient instance
     */
    public BlastApiClient getApiClient() {
        return apiClient;
    }

    /**
     * Response object for phylogenetic tree data
     */
    public static class PhylogeneticTreeResponse {
        private final String tree; // Newick format tree
        private final List<String> speciesList; // List of species in tree

        public PhylogeneticTreeResponse(String tree, List<String> speciesList) {
            this.tree = tree;
            // A null list is stored as empty, so getSpeciesList and toString never see null.
            this.speciesList = speciesList != null ? speciesList : new ArrayList<>();
        }

        public String getTree() {
            return tree;
        }

        public List<String> getSpeciesList() {
            // Each call returns a new list, so callers may modify it without affecting this
            // response.
            return new ArrayList<>(speciesList); // Return defensive copy
        }

        public boolean hasTree() {
            // A tree that is only whitespace counts as absent.
            return tree != null && !tree.trim().isEmpty();
        }

        public boolean hasSpeciesList() {
            return !speciesList.isEmpty();
        }

        @Override
        public String toString() {
            return "PhylogeneticTreeResponse{" +
                    "hasTree=" + hasTree() +
                    ", speciesCount=" + speciesList.size() +
                    '}';
        }
    }
}
