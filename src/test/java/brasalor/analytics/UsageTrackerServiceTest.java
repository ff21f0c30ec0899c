/*
 * Checks that UsageTrackerService keeps a launch tracked by another thread while a flush is saving
 * the records. A UsageStatsStorage subclass starts a second thread inside save, the first time it
 * walks the feature keys; that thread calls trackLaunch, and save waits at most 500 ms for it
 * before the real save runs. The test then waits for the thread, flushes again, and reads the file
 * back to see each of the three launches counted once. user.home and the static TBtools.config are
 * swapped out for the test and restored in finally.
 */
package brasalor.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import brasalor.GUIexcutors.TBtools;
import brasalor.GUIexcutors.TBtoolsConfig;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UsageTrackerServiceTest {

    @TempDir
    Path home;

    /**
     * A launch tracked on another thread while a save goes through the records waits for the save,
     * and both launches end up in the file.
     */
    @Test
    void launchTrackedDuringASaveIsKept() throws Exception {
        String oldHome = System.getProperty("user.home");
        TBtoolsConfig config = TBtools.config;
        try {
            System.setProperty("user.home", home.toString());
            TBtools.config = null;
            // AtomicReferences let the anonymous storage and the lambda reach the tracker, which
            // is created only after the storage, and the single thread started inside save.
            AtomicReference<UsageTrackerService> tracker = new AtomicReference<>();
            AtomicReference<Thread> other = new AtomicReference<>();
            UsageStatsStorage storage = new UsageStatsStorage() {
                @Override
                public void save(UsageStatsModel model) throws IOException {
                    // Goes through the records as the JSON writer does; at the first one another
                    // feature is launched.
                    for (String key : model.features.keySet()) {
                        // Only the first key starts the thread. The join is bounded to 500 ms, so
                        // a trackLaunch that blocks until the save finishes does not stall the
                        // save; the test joins the thread unconditionally later.
                        if (other.get() == null) {
                            other.set(new Thread(() -> tracker.get().trackLaunch("blast", "BLAST", null)));
                            other.get().start();
                            try {
                                other.get().join(500);
                            } catch (InterruptedException e) {
                                throw new IOException(e);
                            }
                        }
                    }
                    super.save(model);
                }
            };
            tracker.set(new UsageTrackerService(storage));
            // Two launches give save two records to walk, so the second launch comes in the middle
            // of that walk.
            tracker.get().trackLaunch("fasta", "Fasta Stats", null);
            tracker.get().trackLaunch("gff", "GFF Extract", null);
            tracker.get().flushNow();
            // Once the other thread has recorded the blast launch, the second flush must write it.
            other.get().join();
            tracker.get().flushNow();

            // A fresh storage reads what was written under the temporary home; a count of 1 for
            // every feature means no launch was lost or counted twice.
            UsageStatsModel saved = new UsageStatsStorage().load();
            assertEquals(1, saved.features.get("fasta").launchCount);
            assertEquals(1, saved.features.get("gff").launchCount);
            assertEquals(1, saved.features.get("blast").launchCount);
        } finally {
            System.setProperty("user.home", oldHome);
            TBtools.config = config;
        }
    }
}
