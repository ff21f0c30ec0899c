package talralio.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A species (genome) entry of the hub: its folder, with the expression experiments under
 * <folder>/expression.
 */
public class SpeciesInfo {
    private final String speciesName;
    private final String version;
    private final File speciesDir;
    /** Experiments imported in this session (saved ones are read from the expression folder). */
    private final List<ExpressionExperiment> experiments = new ArrayList<>();

    public SpeciesInfo(String speciesName, String version, File speciesDir) {
        this.speciesName = speciesName;
        this.version = version;
        this.speciesDir = speciesDir;
    }

    public String getSpeciesName() {
        return speciesName;
    }

    public String getVersion() {
        return version;
    }

    public File getExpressionDir() {
        return new File(speciesDir, "expression");
    }

    public void addExpressionExperiment(ExpressionExperiment experiment) {
        experiments.add(experiment);
    }

    @Override
    public String toString() {
        return version == null || version.isEmpty() ? speciesName : speciesName + " (" + version + ")";
    }
}
