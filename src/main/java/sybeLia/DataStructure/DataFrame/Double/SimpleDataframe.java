package sybeLia.DataStructure.DataFrame.Double;

import java.util.HashMap;

/**
 * A numeric table with row and column names.
 */
public class SimpleDataframe {

    private final String[] rowNames;
    private final String[] colNames;
    private final double[][] values;
    private final HashMap<String, Integer> rowIndex = new HashMap<>();

    public SimpleDataframe(String[] rowNames, String[] colNames, double[][] values) {
        this.rowNames = rowNames;
        this.colNames = colNames;
        this.values = values;
        for (int i = 0; i < rowNames.length; i++) {
            rowIndex.putIfAbsent(rowNames[i], i);
        }
    }

    public String[] getRowNames() {
        return rowNames;
    }

    /** The values of the named row, or null when there is no such row. */
    public double[] getRow(String rowName) {
        Integer i = rowIndex.get(rowName);
        return i == null ? null : values[i];
    }

    /** Rows become columns. */
    public SimpleDataframe transposition() {
        double[][] t = new double[colNames.length][rowNames.length];
        for (int r = 0; r < rowNames.length; r++) {
            for (int c = 0; c < colNames.length; c++) {
                t[c][r] = values[r][c];
            }
        }
        return new SimpleDataframe(colNames, rowNames, t);
    }
}
