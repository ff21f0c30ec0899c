package brasalor.bioDoer.DependencyCheck;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of the PATH check: each tool id with the file found for it, or null when missing.
 */
public class PathCheckReport {

    private final LinkedHashMap<String, File> id2File = new LinkedHashMap<>();

    void put(String id, File found) {
        id2File.put(id, found);
    }

    Map<String, File> getResults() {
        return id2File;
    }

    public boolean isAllFound() {
        return getMissingIds().isEmpty();
    }

    public List<String> getMissingIds() {
        List<String> missing = new ArrayList<>();
        id2File.forEach((id, f) -> {
            if (f == null) {
                missing.add(id);
            }
        });
        return missing;
    }
}
