package brasalor.analytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import sybeLia.DevTools;

/**
 * UsageTrackerService keeps in-memory stats and batches persistence.
 */
public class UsageTrackerService {

    /**
     * QuickEntryItem is an immutable snapshot of one feature's usage.
     */
    public static class QuickEntryItem {
        /**
         * Fields are copied from a record while holding the lock, so callers can read an item
         * without locking.
         */
        public final String featureKey;
        public final String displayName;
        public final String sourceType;
        public final long launchCount;
        public final long lastLaunchedEpochMillis;

        public QuickEntryItem(String featureKey, String displayName, String sourceType,
                              long launchCount, long lastLaunchedEpochMillis) {
            this.featureKey = featureKey;
            this.displayName = displayName;
            this.sourceType = sourceType;
            this.launchCount = launchCount;
            this.lastLaunchedEpochMillis = lastLaunchedEpochMillis;
        }
    }

    private final UsageStatsStorage storage;
    private final Object lock = new Object();
    private final ScheduledExecutorService ioExecutor;

    // All stats mutations happen in memory under lock, then are persisted asynchronously.
    private UsageStatsModel model;
    private volatile boolean enabled = true;
    private volatile boolean dirty = false;

    public UsageTrackerService(UsageStatsStorage storage) {
        this.storage = storage;
        // loadOrInit never returns null, so model is non-null from here on.
        this.model = storage.loadOrInit();
        // Runs before ioExecutor exists. Any save it triggers goes through the synchronous
        // flushNow.
        normalizeLoadedDisplayNames();
        this.ioExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "usage-stats-io");
                // Daemon thread, so the JVM can exit without waiting. A save still pending at exit
                // is lost unless flushNow is called first.
                t.setDaemon(true);
                return t;
            }
        });
    }

    /** Enable/disable usage tracking globally. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Records one launch of a feature and schedules a save.
     */
    public void trackLaunch(String featureKey, String displayName, String sourceType) {
        // When disabled or the key is blank, nothing is recorded and no save is scheduled.
        if (!enabled || isBlank(featureKey)) {
            return;
        }
        synchronized (lock) {
            UsageStatsModel.FeatureUsageRecord rec = model.features.get(featureKey);
            if (rec == null) {
                rec = new UsageStatsModel.FeatureUsageRecord();
                rec.featureKey = featureKey;
                rec.launchCount = 0;
                model.features.put(featureKey, rec);
            }
            // Display name and source are overwritten on every launch, so the last caller wins. A
            // blank name falls back to the key, and a blank source to "builtin".
            rec.displayName = canonicalDisplayName(isBlank(displayName) ? featureKey : displayName);
            rec.sourceType = isBlank(sourceType) ? "builtin" : sourceType;
            rec.launchCount += 1;
            rec.lastLaunchedEpochMillis = System.currentTimeMillis();
            model.lastUpdatedEpochMillis = rec.lastLaunchedEpochMillis;
            dirty = true;
        }
        scheduleSave();
    }

    /**
     * Returns items ordered by launch count, then by most recent launch.
     *
     * @param maxItems limit for return size (<=0 means all)
     * @param excludeDisplayNames names to be excluded (for deduplicating with fixed list)
     */
    public List<QuickEntryItem> topFrequent(int maxItems, Set<String> excludeDisplayNames) {
        List<QuickEntryItem> items = new ArrayList<>();
        Set<String> normalizedExcludes = new LinkedHashSet<>();
        if (excludeDisplayNames != null) {
            for (String name : excludeDisplayNames) {
                // Normalize both sides to support old names with HTML tags.
                normalizedExcludes.add(canonicalDisplayName(name));
            }
        }
        synchronized (lock) {
            for (UsageStatsModel.FeatureUsageRecord rec : model.features.values()) {
                // Records with zero or negative counts are never offered.
                if (rec == null || rec.launchCount <= 0) {
                    continue;
                }
                String canonicalName = canonicalDisplayName(rec.displayName);
                if (isBlank(canonicalName)) {
                    // A name that is blank after stripping falls back to the key, both for
                    // exclusion and for display.
                    canonicalName = rec.featureKey;
                }
                if (normalizedExcludes.contains(canonicalName)) {
                    continue;
                }
                items.add(new QuickEntryItem(
                        rec.featureKey,
                        canonicalName,
                        rec.sourceType,
                        rec.launchCount,
                        rec.lastLaunchedEpochMillis));
            }
        }
            // Sort by frequency first, then recency.
            items.sort(new Comparator<QuickEntryItem>() {
                @Override
                public int compare(QuickEntryItem o1, QuickEntryItem o2) {
                    // Descending count, then most recent first. Counts 5 and 3 put the 5 first;
                    // equal counts put the later launch first.
                    int countCmp = Long.compare(o2.launchCount, o1.launchCount);
                    if (countCmp != 0) {
                        return countCmp;
                    }
                    return Long.compare(o2.lastLaunchedEpochMillis, o1.lastLaunchedEpochMillis);
                }
            });

        if (maxItems > 0 && items.size() > maxItems) {
            // Copies the sublist so the result does not share storage with the full list.
            return new ArrayList<>(items.subList(0, maxItems));
        }
        return items;
    }

    /**
     * Returns the frequent entries that are not among the fixed display names;
     * the caller composes the fixed entries.
     */
    public List<QuickEntryItem> mergeFixedAndFrequent(List<String> fixedDisplayNames, int maxFrequent) {
        Set<String> excludes = new LinkedHashSet<>();
        if (fixedDisplayNames != null) {
            excludes.addAll(fixedDisplayNames);
        }
        return topFrequent(maxFrequent, excludes);
    }

    /** Returns aggregated launch count for a display name. */
    public long getLaunchCountByDisplayName(String displayName) {
        String canonical = canonicalDisplayName(displayName);
        if (isBlank(canonical)) {
            return 0L;
        }
        long total = 0L;
        synchronized (lock) {
            for (UsageStatsModel.FeatureUsageRecord rec : model.features.values()) {
                if (rec == null) {
                    continue;
                }
                if (canonical.equals(canonicalDisplayName(rec.displayName))) {
                    // Several keys may share one canonical name. Their counts are summed, and
                    // negative counts add nothing.
                    total += Math.max(0L, rec.launchCount);
                }
            }
        }
        return total;
    }

    /** Clears all stats and persists an empty model. */
    public void clearStats() throws IOException {
        synchronized (lock) {
            // Memory is cleared before the file. If storage.clear throws, the in-memory stats are
            // already empty.
            model = new UsageStatsModel();
            model.schemaVersion = UsageStatsStorage.CURRENT_SCHEMA_VERSION;
            model.features.clear();
            model.lastUpdatedEpochMillis = System.currentTimeMillis();
            dirty = false;
        }
        storage.clear();
    }

    /** Force immediate persistence when data is dirty. */
    public void flushNow() {
        UsageStatsModel snapshot = null;
        synchronized (lock) {
            if (!dirty) {
                return;
            }
            // The live model is saved, not a copy, so it is written while the lock is held and no
            // launch changes it meanwhile. dirty is cleared before saving, so a failed save is not
            // retried until the next change.
            snapshot = model;
            dirty = false;
            try {
                storage.save(snapshot);
            } catch (IOException ex) {
                DevTools.recordLog("UsageTracker flush failed: " + ex.getMessage());
            }
        }
    }

    // Debounced save: bursts of trackLaunch calls are merged into one write.
    private void scheduleSave() {
        // Every launch queues its own task 3 seconds out. The first to run writes everything
        // pending; later ones return at once if nothing changed since. Five launches within a
        // second give one write.
        ioExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                flushNow();
            }
        }, 3, TimeUnit.SECONDS);
    }

    private boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private String canonicalDisplayName(String name) {
        if (name == null) {
            return "";
        }
        // Normalize legacy labels so fixed/frequent entries avoid duplicate recommendations.
        String canonical = name.replaceAll("<.*?>", "");
        return canonical.replaceAll("\\s+", " ").trim();
    }

    // Normalize persisted stats once at startup for compatibility with earlier label formats.
    private void normalizeLoadedDisplayNames() {
        boolean changed = false;
        synchronized (lock) {
            if (model.features == null) {
                return;
            }
            for (UsageStatsModel.FeatureUsageRecord rec : model.features.values()) {
                if (rec == null) {
                    continue;
                }
                String old = rec.displayName;
                String canonical = canonicalDisplayName(old);
                if (isBlank(canonical)) {
                    canonical = rec.featureKey;
                }
                // Only names that actually change mark the model dirty, so an already-normalised
                // file is not rewritten at startup.
                if (!canonical.equals(old)) {
                    rec.displayName = canonical;
                    changed = true;
                }
            }
            if (changed) {
                dirty = true;
            }
        }
        if (changed) {
            flushNow();
        }
    }
}
