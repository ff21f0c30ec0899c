package sybeLia.DataStructure.DataFrame.Double;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import sybeLia.FileReader.BioFileReader;

/**
 * Loads a tab-separated numeric table. With column names the first line names the columns (a
 * header one field shorter than the rows leaves out the row-name column); with row names the
 * first field of each line names the row. Missing names become V1, V2, ... and R1, R2, ...;
 * empty lines are skipped, a field that is not a number is NaN.
 */
public class DataFrameReader {

    private File inFileTable;
    private boolean isRowNames;
    private boolean isColNames;

    public DataFrameReader setInFileTable(File inFileTable) {
        this.inFileTable = inFileTable;
        return this;
    }

    public DataFrameReader setInFileTable(String inFileTable) {
        return setInFileTable(new File(inFileTable));
    }

    public DataFrameReader setIsRowNames(boolean isRowNames) {
        this.isRowNames = isRowNames;
        return this;
    }

    public DataFrameReader setIsColNames(boolean isColNames) {
        this.isColNames = isColNames;
        return this;
    }

    public SimpleDataframe loadFromFile() throws IOException {
        BioFileReader bio = new BioFileReader(inFileTable);
        String[] header = null;
        ArrayList<String> rowNames = new ArrayList<>();
        ArrayList<double[]> rows = new ArrayList<>();
        String inLine;
        try {
            while ((inLine = bio.readLine()) != null) {
                if (inLine.isEmpty()) {
                    continue;
                }
                String[] cols = inLine.split("\t", -1);
                if (isColNames && header == null) {
                    header = cols;
                    continue;
                }
                int first = isRowNames ? 1 : 0;
                rowNames.add(isRowNames ? cols[0] : "R" + (rows.size() + 1));
                double[] row = new double[cols.length - first];
                for (int i = first; i < cols.length; i++) {
                    try {
                        row[i - first] = Double.parseDouble(cols[i].trim());
                    } catch (NumberFormatException ex) {
                        row[i - first] = Double.NaN;
                    }
                }
                rows.add(row);
            }
        } finally {
            bio.close();
        }
        int n = rows.isEmpty() ? 0 : rows.get(0).length;
        String[] colNames = new String[n];
        for (int i = 0; i < n; i++) {
            colNames[i] = header == null ? "V" + (i + 1) : header[header.length - n + i];
        }
        return new SimpleDataframe(rowNames.toArray(new String[0]), colNames, rows.toArray(new double[0][]));
    }
}
