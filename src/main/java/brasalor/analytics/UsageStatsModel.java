package brasalor.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * UsageStatsModel represents the persisted usage statistics payload.
 */
public class UsageStatsModel {

    /** Schema version used for compatibility and migration. */
    public int schemaVersion = 1;

    /** Last update timestamp in epoch milliseconds. */
    public long lastUpdatedEpochMillis = System.currentTimeMillis();

    /** Usage records keyed by feature key. */
    public Map<String, FeatureUsageRecord> features = new LinkedHashMap<>();

    /**
     * FeatureUsageRecord stores aggregated usage fields for one feature.
     */
    public static class FeatureUsageRecord {

        /**
         * Gson fills these public fields from the JSON file. Keys missing from the file keep Java
         * defaults: null for strings and 0 for numbers.
         */
        public String featureKey;
        public String displayName;
        public String sourceType;
        public long launchCount;
        public long lastLaunchedEpochMillis;
    }
}
