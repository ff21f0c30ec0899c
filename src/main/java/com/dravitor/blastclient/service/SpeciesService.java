package com.dravitor.blastclient.service;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dravitor.blastclient.core.BlastApiClient;
import com.dravitor.blastclient.exception.BlastApiException;
import com.dravitor.blastclient.model.SpeciesResponse;
import com.dravitor.blastclient.util.LoggerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;

/**
 * Service class for species-related operations
 * Provides business logic for BLAST species management using Gson for JSON parsing
 */
public class SpeciesService {

    private static final Log logger = LoggerUtil.getLogger(SpeciesService.class);

    private final BlastApiClient apiClient;
    private final Gson gson;

    // Retry configuration
    private static final int MAX_RETRIES = 3;
    /**
     * With three attempts the waits are 1000 ms and then 2000 ms, so this 10000 ms cap only
     * matters if MAX_RETRIES is raised.
     */
    private static final long INITIAL_RETRY_DELAY_MS = 1000;
    private static final long MAX_RETRY_DELAY_MS = 10000;

    /**
     * Constructs a SpeciesService with the specified API client
     * @param apiClient BLAST API client
     * @throws IllegalArgumentException if apiClient is null
     */
    public SpeciesService(BlastApiClient apiClient) {
        if (apiClient == null) {
            throw new IllegalArgumentException("API client cannot be null");
        }
        this.apiClient = apiClient;
        // One Gson instance is created here and reused for every parse.
        this.gson = new Gson();
        LoggerUtil.debug(logger, "SpeciesService initialized with Gson JSON parser");
    }

    /**
     * Retrieves the list of available species with retry mechanism
     * @return List of available species
     * @throws BlastApiException if retrieval fails after retries
     */
    public List<String> getAvailableSpecies() throws BlastApiException {
        LoggerUtil.logMethodStart(logger, "getAvailableSpecies");

        BlastApiException lastException = null;
        long retryDelay = INITIAL_RETRY_DELAY_MS;

        // At most MAX_RETRIES calls are made, with a sleep between attempts but none after the
        // last one.
        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            try {
                LoggerUtil.debug(logger, "Attempting to retrieve species (attempt " + attempt + "/" + MAX_RETRIES + ")");

                String responseJson = apiClient.getAvailableSpecies();
                List<String> species = parseSpeciesResponse(responseJson);

                LoggerUtil.info(logger, "Successfully retrieved " + species.size() + " available species on attempt " + attempt);
                return species;

            } catch (BlastApiException e) {
                lastException = e;
                LoggerUtil.warn(logger, "Failed to retrieve species on attempt " + attempt + ": " + e.getMessage());

                if (attempt < MAX_RETRIES) {
                    try {
                        LoggerUtil.info(logger, "Waiting " + retryDelay + "ms before retry...");
                        TimeUnit.MILLISECONDS.sleep(retryDelay);
                        // Exponential backoff with maximum limit
                        retryDelay = Math.min(retryDelay * 2, MAX_RETRY_DELAY_MS);
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored before throwing so callers can still see
                        // the interruption; no further attempts are made.
                        Thread.currentThread().interrupt();
                        throw new BlastApiException("Species retrieval interrupted during retry delay", ie);
                    }
                }
            } catch (Exception e) {
                // Wrapping keeps lastException a BlastApiException, so the final throw needs no
                // cast and any failure is retried the same way.
                lastException = new BlastApiException("Unexpected error retrieving available species", e);
                LoggerUtil.error(logger, "Unexpected error on attempt " + attempt, e);

                if (attempt < MAX_RETRIES) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(retryDelay);
                        retryDelay = Math.min(retryDelay * 2, MAX_RETRY_DELAY_MS);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw new BlastApiException("Species retrieval interrupted during retry delay", ie);
                    }
                }
            }
        }

        LoggerUtil.error(logger, "Failed to retrieve species after " + MAX_RETRIES + " attempts");
        // lastException is set on every failed attempt, so it is non-null here as long as
        // MAX_RETRIES is at least 1.
        throw lastException;
    }

    /**
     * Checks if a specific species is available
     * @param species Species to check
     * @return true if species is available, false otherwise
     */
    public boolean isSpeciesAvailable(String species) {
        LoggerUtil.logMethodStart(logger, "isSpeciesAvailable");

        // A blank name returns false without contacting the API.
        if (species == null || species.trim().isEmpty()) {
            return false;
        }

        try {
            List<String> availableSpecies = getAvailableSpecies();
            // The match is exact and case-sensitive; it works with padded input only because both
            // sides are trimmed.
            boolean available = availableSpecies.contains(species.trim());

            LoggerUtil.debug(logger, "Species availability check - Species: " + species + ", Available: " + available);
            return available;

        } catch (Exception e) {
            LoggerUtil.warn(logger, "Failed to check species availability for: " + species + " - " + e.getMessage());
            return false;
        } finally {
            LoggerUtil.logMethodEnd(logger, "isSpeciesAvailable");
        }
    }

    /**
     * Searches for species by partial name
     * @param pattern Search pattern
     * @return List of matching species
     * @throws BlastApiException if search fails
     */
    public List<String> searchSpecies(String pattern) throws BlastApiException {
        LoggerUtil.logMethodStart(logger, "searchSpecies");

        if (pattern == null || pattern.trim().isEmpty()) {
            return new ArrayList<>();
        }

        try {
            List<String> allSpecies = getAvailableSpecies();
            List<String> matchingSpecies = new ArrayList<>();

            // The match is a case-insensitive substring test; results keep the API order and
            // original casing.
            String lowerPattern = pattern.trim().toLowerCase();
            for (String species : allSpecies) {
                if (species.toLowerCase().contains(lowerPattern)) {
                    matchingSpecies.add(species);
                }
            }

            LoggerUtil.info(logger, "Found " + matchingSpecies.size() + " species matching pattern: " + pattern);
            return matchingSpecies;

        } catch (BlastApiException e) {
            LoggerUtil.error(logger, "Failed to search species: " + e.getMessage(), e);
            throw e;
        } finally {
            LoggerUtil.logMethodEnd(logger, "searchSpecies");
        }
    }

    /**
     * Gets species suggestions based on partial name
     * @param partialName Partial species name
     * @param maxSuggestions Maximum number of suggestions to return
     * @return List of species suggestions
     * @throws BlastApiException if retrieval fails
     */
    public List<String> getSpeciesSuggestions(String partialName, int maxSuggestions) throws BlastApiException {
        LoggerUtil.logMethodStart(logger, "getSpeciesSuggestions");

        if (partialName == null || partialName.trim().isEmpty()) {
            return new ArrayList<>();
        }

        if (maxSuggestions <= 0) {
            // A zero or negative limit falls back to 10.
            maxSuggestions = 10; // Default limit
        }

        try {
            List<String> matchingSpecies = searchSpecies(partialName);

            // Limit results if necessary
            if (matchingSpecies.size() > maxSuggestions) {
                // The result is a view over the fresh list built by searchSpecies; for example, 25
                // matches with a limit of 10 give the first 10.
                matchingSpecies = matchingSpecies.subList(0, maxSuggestions);
            }

            LoggerUtil.info(logger, "Generated " + matchingSpecies.size() + " suggestions for: " + partialName);
            return matchingSpecies;

        } catch (BlastApiException e) {
            LoggerUtil.error(logger, "Failed to get species suggestions: " + e.getMessage(), e);
            throw e;
        } finally {
            LoggerUtil.logMethodEnd(logger, "getSpeciesSuggestions");
        }
    }

    /**
     * Parses species response JSON and extracts species list using Gson
     * @param responseJson JSON response string
     * @return List of species names
     * @throws BlastApiException if parsing fails or API returns error
     */
    private List<String> parseSpeciesResponse(String responseJson) throws BlastApiException {
        // A null or blank body counts as a failure, so it is retried like any other
        // BlastApiException.
        if (responseJson == null || responseJson.trim().isEmpty()) {
            throw new BlastApiException("Empty response from species API");
        }

        try {
            // Use Gson to parse the response directly into SpeciesResponse object
            LoggerUtil.debug(logger, "Parsing species response with Gson");
            SpeciesResponse response = gson.fromJson(responseJson, SpeciesResponse.class);

            // Gson can yield null instead of throwing, for example on an empty document.
            if (response == null) {
                throw new BlastApiException("Failed to parse species response: null result");
            }

            // Check if the API call was successful
            if (!response.isSuccess()) {
                String errorMsg = response.getMessage() != null ? response.getMessage() : "Unknown error";
                throw new BlastApiException("Species API returned error: " + errorMsg);
            }

            // Extract species data
            SpeciesResponse.SpeciesData data = response.getData();
            if (data == null || !data.hasSpecies()) {
                throw new BlastApiException("No species data available in response");
            }

            // Get all species from all categories
            List<String> allSpecies = data.getAllSpecies();

            if (allSpecies == null || allSpecies.isEmpty()) {
                throw new BlastApiException("No species data found in any category (CDS, Genome, Protein)");
            }

            // Filter out null/empty species and clean up names
            List<String> validSpecies = new ArrayList<>();
            // Names are trimmed here, and isSpeciesAvailable relies on that for its exact match;
            // duplicates are kept.
            for (String species : allSpecies) {
                if (species != null && !species.trim().isEmpty()) {
                    validSpecies.add(species.trim());
                }
            }

            if (validSpecies.isEmpty()) {
                throw new BlastApiException("No valid species names found in response");
            }

            LoggerUtil.info(logger, "Successfully parsed " + validSpecies.size() + " species using Gson");
            return validSpecies;

        } catch (JsonSyntaxException e) {
            LoggerUtil.error(logger, "JSON syntax error parsing species response", e);
            throw new BlastApiException("Invalid JSON response from species API: " + e.getMessage(), e);
        } catch (Exception e) {
            LoggerUtil.error(logger, "Unexpected error parsing species response", e);
            throw new BlastApiException("Failed to parse species response: " + e.getMessage(), e);
        }
    }

    /**
     * Gets the underlying API client
     * @return BlastApiClient instance
     */
    public BlastApiClient getApiClient() {
        return apiClient;
    }
}
