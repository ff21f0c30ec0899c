package brasalor.Trial.UserStat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MacUserStatTest {

    @TempDir
    Path dir;

    /**
     * The three tools read and write the given files: line 2 repeats line 1's device on the same
     * day, line 3 on the next day (kept per day, dropped globally).
     */
    @Test
    void toolsUseTheGivenFiles() throws Exception {
        String d1 = "2024-01-01 AA:BB:CC:DD:EE:01,AA:BB:CC:DD:EE:02", d2 = "2024-01-02 11:22:33:44:55:66";
        String same = "2024-01-01 aa-bb-cc-dd-ee-01,aa-bb-cc-dd-ee-02", next = "2024-01-02 AA:BB:CC:DD:EE:01,AA:BB:CC:DD:EE:02";
        Path in = Files.write(dir.resolve("in.tab"), List.of(d1, same, next, d2));

        MacDeduplicator.main(new String[]{in.toString(), dir.resolve("daily.tab").toString()});
        MacGrowthCounter.main(new String[]{in.toString(), dir.resolve("global.tab").toString()});
        MacGrowthCounterOptimized.main(new String[]{in.toString(), dir.resolve("global1.tab").toString()});

        assertEquals(List.of(d1, next, d2), Files.readAllLines(dir.resolve("daily.tab")));
        assertEquals(List.of(d1, d2), Files.readAllLines(dir.resolve("global.tab")));
        assertEquals(List.of(d1, d2), Files.readAllLines(dir.resolve("global1.tab")));
    }
}
