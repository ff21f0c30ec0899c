/*
 * Describes one BLAT run as a database path, a query path, an output path and a list of
 * dash-prefixed options, assembled through a Builder that validates each value as it is set. build
 * rechecks the three paths, then the request copies the options so later builder calls do not
 * alter it. toArguments lays the values out as a command line, options first and the three paths
 * last.
 */
package org.zenriria.blat.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class BlatRequest {
    private final String databasePath;
    private final String queryPath;
    private final String outputPath;
    private final List<String> options;

    private BlatRequest(Builder builder) {
        this.databasePath = builder.databasePath;
        this.queryPath = builder.queryPath;
        this.outputPath = builder.outputPath;
        this.options = List.copyOf(builder.options);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getDatabasePath() {
        return databasePath;
    }

    public String getQueryPath() {
        return queryPath;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public List<String> getOptions() {
        return options;
    }

    /**
     * Options precede the three positional paths in database, query, output order; a fresh list is
     * built on each call.
     */
    public List<String> toArguments() {
        List<String> args = new ArrayList<>(options.size() + 3);
        args.addAll(options);
        args.add(databasePath);
        args.add(queryPath);
        args.add(outputPath);
        return Collections.unmodifiableList(args);
    }

    public String[] toArgArray() {
        return toArguments().toArray(new String[0]);
    }

    public static final class Builder {
        private String databasePath;
        private String queryPath;
        private String outputPath;
        private final List<String> options = new ArrayList<>();

        public Builder database(String databasePath) {
            this.databasePath = requireText(databasePath, "databasePath");
            return this;
        }

        public Builder query(String queryPath) {
            this.queryPath = requireText(queryPath, "queryPath");
            return this;
        }

        public Builder output(String outputPath) {
            this.outputPath = requireText(outputPath, "outputPath");
            return this;
        }

        public Builder addRawOption(String option) {
            String raw = requireText(option, "option");
            if (!raw.startsWith("-")) {
                throw new IllegalArgumentException("BLAT options must start with '-': " + raw);
            }
            options.add(raw);
            return this;
        }

        /**
         * Adds a leading dash only when missing, so 'minScore' and '-minScore' both give
         * '-minScore'.
         */
        public Builder addFlag(String flagName) {
            options.add(normalizeOptionName(flagName));
            return this;
        }

        /**
         * Joins name and value with '=', so ('minScore', '20') gives '-minScore=20'.
         */
        public Builder addOption(String optionName, String value) {
            String normalized = normalizeOptionName(optionName);
            String normalizedValue = requireText(value, "value");
            options.add(normalized + "=" + normalizedValue);
            return this;
        }

        /**
         * Each entry goes through addRawOption, so one bad entry throws after the entries before
         * it have already been added.
         */
        public Builder addOptions(List<String> options) {
            Objects.requireNonNull(options, "options");
            for (String option : options) {
                addRawOption(option);
            }
            return this;
        }

        /**
         * Path setters may never have been called, so a missing path throws NullPointerException
         * naming the field.
         */
        public BlatRequest build() {
            requireText(databasePath, "databasePath");
            requireText(queryPath, "queryPath");
            requireText(outputPath, "outputPath");
            return new BlatRequest(this);
        }

        private static String normalizeOptionName(String optionName) {
            String normalized = requireText(optionName, "optionName");
            return normalized.startsWith("-") ? normalized : "-" + normalized;
        }

        /**
         * Null gives NullPointerException and whitespace-only text IllegalArgumentException; the
         * value is returned untrimmed.
         */
        private static String requireText(String value, String fieldName) {
            Objects.requireNonNull(value, fieldName);
            if (value.trim().isEmpty()) {
                throw new IllegalArgumentException(fieldName + " must not be blank");
            }
            return value;
        }
    }
}
