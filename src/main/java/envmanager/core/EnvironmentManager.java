package envmanager.core;

import envmanager.model.EnvironmentVariable;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The variables to add to a launched terminal, one per name, in the order they were added.
 */
public class EnvironmentManager {
    private final List<EnvironmentVariable> variables = new ArrayList<>();

    /** Adds a variable; one with the same name is replaced in place. */
    public void addVariable(EnvironmentVariable variable) {
        for (int i = 0; i < variables.size(); i++) {
            if (variables.get(i).getName().equals(variable.getName())) {
                variables.set(i, variable);
                return;
            }
        }
        variables.add(variable);
    }

    public void removeVariable(String name) {
        variables.removeIf(v -> v.getName().equals(name));
    }

    /** The variables themselves (not copies), so edits through the table reach the manager. */
    public List<EnvironmentVariable> getAllVariables() {
        return variables;
    }

    public int getVariableCount() {
        return variables.size();
    }

    public int getEnabledVariableCount() {
        return (int) variables.stream().filter(EnvironmentVariable::isEnabled).count();
    }

    /**
     * The enabled variables as name to value. A prepend variable's value goes in front of the
     * current value of that variable in this process, joined by the path separator.
     */
    public Map<String, String> buildCustomEnvironmentMap() {
        Map<String, String> env = new LinkedHashMap<>();
        for (EnvironmentVariable v : variables) {
            if (!v.isEnabled()) {
                continue;
            }
            String current = System.getenv(v.getName());
            if (v.isPrepend() && current != null && !current.isEmpty()) {
                env.put(v.getName(), v.getValue() + File.pathSeparator + current);
            } else {
                env.put(v.getName(), v.getValue());
            }
        }
        return env;
    }
}
