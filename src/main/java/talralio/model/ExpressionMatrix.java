package talralio.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A gene-by-sample expression table read from a TSV/CSV/TXT file: a header of sample names
 * (optionally after a gene column label), then one row per gene, its ID followed by the values.
 */
public class ExpressionMatrix {

    /** What the values measure; the short name goes into the saved file name. */
    public enum DataType {
        RAW_COUNTS("Raw counts", "counts"),
        TPM("TPM", "TPM"),
        FPKM("FPKM", "FPKM"),
        CPM("CPM", "CPM"),
        OTHER("Other values", "values");

        private final String label;
        private final String shortName;

        DataType(String label, String shortName) {
            this.label = label;
            this.shortName = shortName;
        }

        public String getShortName() {
            return shortName;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private final String id;
    private final String name;
    private final DataType dataType;
    private String[] sampleNames = new String[0];
    private String[] geneIds = new String[0];
    private double[][] values = new double[0][];
    private final List<String> validationErrors = new ArrayList<>();
    private boolean loaded;

    public ExpressionMatrix(String id, String name, DataType dataType) {
        this.id = id;
        this.name = name;
        this.dataType = dataType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    /**
     * Reads the table; the separator is a tab unless the header holds more commas than tabs.
     * Empty and NA cells are missing values (NaN); any other non-number is a validation error.
     * Returns false when the file cannot be read or has no header.
     */
    public boolean loadFromFile(File file) {
        validationErrors.clear();
        loaded = false;
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String header = br.readLine();
            while (header != null && (header.trim().isEmpty() || header.startsWith("#"))) {
                header = br.readLine();
            }
            if (header == null) {
                validationErrors.add("The file is empty");
                return false;
            }
            String sep = header.chars().filter(c -> c == ',').count() > header.chars().filter(c -> c == '\t').count()
                ? "," : "\t";
            List<String[]> rows = new ArrayList<>();
            String line;
            while ((line = br.readLine()) != null) {
                if (!line.trim().isEmpty()) rows.add(line.split(sep, -1));
            }
            String[] head = header.split(sep, -1);
            // A header as wide as the rows starts with the gene column label.
            int skip = !rows.isEmpty() && rows.get(0).length == head.length ? 1 : 0;
            sampleNames = new String[head.length - skip];
            for (int i = 0; i < sampleNames.length; i++) {
                sampleNames[i] = head[i + skip].trim();
            }
            geneIds = new String[rows.size()];
            values = new double[rows.size()][sampleNames.length];
            Set<String> seen = new HashSet<>();
            for (int r = 0; r < rows.size(); r++) {
                String[] row = rows.get(r);
                geneIds[r] = row[0].trim();
                if (!seen.add(geneIds[r])) {
                    validationErrors.add("Duplicate gene ID: " + geneIds[r]);
                }
                if (row.length - 1 != sampleNames.length) {
                    validationErrors.add("Gene " + geneIds[r] + ": " + (row.length - 1) + " values for "
                        + sampleNames.length + " samples");
                }
                for (int s = 0; s < sampleNames.length; s++) {
                    values[r][s] = Double.NaN;
                    String cell = s + 1 < row.length ? row[s + 1].trim() : "";
                    if (!cell.isEmpty() && !cell.equalsIgnoreCase("NA")) {
                        try {
                            values[r][s] = Double.parseDouble(cell);
                        } catch (NumberFormatException e) {
                            validationErrors.add("Gene " + geneIds[r] + ", sample " + sampleNames[s]
                                + ": not a number '" + cell + "'");
                        }
                    }
                }
            }
            if (sampleNames.length == 0) validationErrors.add("No sample columns in the header");
            if (geneIds.length == 0) validationErrors.add("No gene rows");
            if (new HashSet<>(List.of(sampleNames)).size() != sampleNames.length) {
                validationErrors.add("Duplicate sample names in the header");
            }
            loaded = true;
            return true;
        } catch (IOException e) {
            validationErrors.add("Cannot read " + file + ": " + e.getMessage());
            return false;
        }
    }

    public int getGeneCount() {
        return geneIds.length;
    }

    public int getSampleCount() {
        return sampleNames.length;
    }

    public String[] getGeneIds() {
        return geneIds.clone();
    }

    public String[] getSampleNames() {
        return sampleNames.clone();
    }

    /** Values of one gene keyed by sample name, in column order; empty for an unknown gene. */
    public Map<String, Double> getGeneExpression(String geneId) {
        Map<String, Double> result = new LinkedHashMap<>();
        for (int r = 0; r < geneIds.length; r++) {
            if (geneIds[r].equals(geneId)) {
                for (int s = 0; s < sampleNames.length; s++) {
                    result.put(sampleNames[s], values[r][s]);
                }
                break;
            }
        }
        return result;
    }

    public boolean isValid() {
        return loaded && validationErrors.isEmpty();
    }

    public List<String> getValidationErrors() {
        return new ArrayList<>(validationErrors);
    }

    /** Writes a TSV: gene_id and the sample names, then one row per gene. */
    public void saveToFile(File file) throws IOException {
        try (PrintWriter pw = new PrintWriter(file, "UTF-8")) {
            pw.println("gene_id\t" + String.join("\t", sampleNames));
            for (int r = 0; r < geneIds.length; r++) {
                StringBuilder sb = new StringBuilder(geneIds[r]);
                for (double v : values[r]) {
                    sb.append('\t').append(Double.isNaN(v) ? "NA" : formatValue(v));
                }
                pw.println(sb);
            }
        }
    }

    private static String formatValue(double v) {
        return v == Math.rint(v) && Math.abs(v) < 1e15 ? String.valueOf((long) v) : String.valueOf(v);
    }
}
