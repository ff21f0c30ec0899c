/*
 * Persists the EnvironmentManager's variables to a UTF-8 properties file under the user's home and
 * rebuilds a manager from it. Saving numbers the variables from 0 in the manager's iteration order
 * and writes their count; loading walks the indices below that count, so order survives a round
 * trip.
 */
package envmanager.core;

import envmanager.model.EnvironmentVariable;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Saves and loads the variables in ~/.envmanager/settings.properties
 * (keys variable.count and variable.N.name/value/enabled/prepend).
 */
public class ConfigurationManager {
    private final File configFile;

    public ConfigurationManager() {
        configFile = new File(new File(System.getProperty("user.home"), ".envmanager"), "settings.properties");
    }

    public boolean configurationExists() {
        return configFile.isFile();
    }

    public EnvironmentManager loadConfiguration() throws IOException {
        // With no settings file yet, e.g. on a fresh home, start from an empty configuration.
        if (!configurationExists()) {
            return new EnvironmentManager();
        }
        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(configFile.toPath(), StandardCharsets.UTF_8)) {
            props.load(in);
        }
        EnvironmentManager manager = new EnvironmentManager();
        // A missing count gives 0 and so an empty manager; a non-numeric count throws
        // NumberFormatException out of this method.
        int count = Integer.parseInt(props.getProperty("variable.count", "0"));
        for (int i = 0; i < count; i++) {
            String name = props.getProperty("variable." + i + ".name");
            // An index without a name is skipped, and loading goes on with the next index.
            if (name == null || name.isEmpty()) {
                continue;
            }
            // Missing keys default to an empty value, enabled true and prepend false; parseBoolean
            // reads anything but "true", in any case, as false.
            manager.addVariable(new EnvironmentVariable(name, props.getProperty("variable." + i + ".value", ""),
                    Boolean.parseBoolean(props.getProperty("variable." + i + ".enabled", "true")),
                    Boolean.parseBoolean(props.getProperty("variable." + i + ".prepend", "false"))));
        }
        return manager;
    }

    public void saveConfiguration(EnvironmentManager manager) throws IOException {
        // A fresh Properties on each save rewrites the whole file, so indices left over from a
        // longer earlier list disappear.
        Properties props = new Properties();
        int i = 0;
        for (EnvironmentVariable v : manager.getAllVariables()) {
            props.setProperty("variable." + i + ".name", v.getName());
            props.setProperty("variable." + i + ".value", v.getValue());
            props.setProperty("variable." + i + ".enabled", String.valueOf(v.isEnabled()));
            props.setProperty("variable." + i + ".prepend", String.valueOf(v.isPrepend()));
            i++;
        }
        props.setProperty("variable.count", String.valueOf(i));
        // Creates the .envmanager folder on first save, since the writer would fail without it.
        Files.createDirectories(configFile.getParentFile().toPath());
        try (Writer out = Files.newBufferedWriter(configFile.toPath(), StandardCharsets.UTF_8)) {
            props.store(out, "Environment Manager settings");
        }
    }

    public boolean deleteConfiguration() {
        // Returns false when the file is absent or could not be removed.
        return configFile.delete();
    }
}
