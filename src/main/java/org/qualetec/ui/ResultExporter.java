package org.qualetec.ui;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.swing.table.TableModel;

/**
 * Exports primer design results to various file formats.
 * <p>
 * Supported formats:
 * <ul>
 *   <li>TSV (Tab-Separated Values) - Spreadsheet compatible</li>
 *   <li>CSV (Comma-Separated Values)</li>
 *   <li>FASTA - Sequence format</li>
 * </ul>
 */
public class ResultExporter {

    /**
     * Exports primer results to TSV and FASTA files.
     * 
     * @param tableModel Table model containing primer data
     * @param baseFile Base file path (extensions will be added)
     * @throws IOException If writing fails
     */
    public static void export(TableModel tableModel, File baseFile) throws IOException {
        // Export to TSV
        File tsvFile = new File(baseFile.getAbsolutePath() + ".tsv");
        // The TSV file is written first; if it throws, no FASTA file is created. Both names are
        // appended to the full path, so "run.txt" yields "run.txt.tsv" and "run.txt.fasta".
        // Existing files with those names are overwritten.
        exportTsv(tableModel, tsvFile);

        // Export to FASTA
        File fastaFile = new File(baseFile.getAbsolutePath() + ".fasta");
        exportFasta(tableModel, fastaFile);
    }

    /**
     * Exports results to TSV format.
     */
    public static void exportTsv(TableModel tableModel, File file) throws IOException {
        // This and the other filtered exports assume this column layout: 0 sequence ID, 1 left
        // primer, 2 left Tm, 3 right primer, 4 right Tm, 5 product size. PrintWriter records write
        // errors in its error flag instead of throwing, so the flag is checked after all rows are
        // written and reported to the caller as an IOException.
        try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(file)))) {
            // Header
            writer.println("SeqID\tLEFT_Primer\tLEFT_Tm\tLEFT_GC\tRIGHT_Primer\tRIGHT_Tm\tRIGHT_GC\tProduct_Size");

            int rowCount = tableModel.getRowCount();

            for (int row = 0; row < rowCount; row++) {
                Object seqId = tableModel.getValueAt(row, 0);
                Object leftPrimer = tableModel.getValueAt(row, 1);
                Object leftTm = tableModel.getValueAt(row, 2);
                Object rightPrimer = tableModel.getValueAt(row, 3);
                Object rightTm = tableModel.getValueAt(row, 4);
                Object productSize = tableModel.getValueAt(row, 5);

                // Skip rows with no primers
                if (leftPrimer == null || leftPrimer.toString().startsWith("No primers")) {
                    // Only the left primer decides whether a row is skipped; the right primer
                    // column is not checked.
                    continue;
                }

                // Calculate GC content
                double leftGc = FastaParser.calculateGcContent(leftPrimer.toString());
                double rightGc = FastaParser.calculateGcContent(rightPrimer.toString());

                // %.1f rounds each GC value to one decimal and formats it with the default locale,
                // so the decimal separator follows that locale.
                writer.printf("%s\t%s\t%s\t%.1f\t%s\t%s\t%.1f\t%s%n",
                    safeString(seqId),
                    safeString(leftPrimer),
                    safeString(leftTm),
                    leftGc,
                    safeString(rightPrimer),
                    safeString(rightTm),
                    rightGc,
                    safeString(productSize));
            }
            if (writer.checkError()) {
                throw new IOException("Failed to write " + file);
            }
        }
    }

    /**
     * Exports results to FASTA format.
     */
    public static void exportFasta(TableModel tableModel, File file) throws IOException {
        // No header line is written, so a model whose rows are all skipped yields an empty file.
        try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(file)))) {
            int rowCount = tableModel.getRowCount();

            for (int row = 0; row < rowCount; row++) {
                Object seqId = tableModel.getValueAt(row, 0);
                Object leftPrimer = tableModel.getValueAt(row, 1);
                Object rightPrimer = tableModel.getValueAt(row, 3);

                // Skip rows with no primers
                if (leftPrimer == null || leftPrimer.toString().startsWith("No primers")) {
                    continue;
                }

                String id = safeString(seqId);
                // Sequences are upper-cased. A row with ID "seq1" produces ">seq1_LEFT", its left
                // primer, ">seq1_RIGHT", then its right primer.
                String leftSeq = safeString(leftPrimer).toUpperCase();
                String rightSeq = safeString(rightPrimer).toUpperCase();

                // Left primer
                writer.println(">" + id + "_LEFT");
                writer.println(leftSeq);

                // Right primer
                writer.println(">" + id + "_RIGHT");
                writer.println(rightSeq);
            }
            if (writer.checkError()) {
                throw new IOException("Failed to write " + file);
            }
        }
    }

    /**
     * Exports results to CSV format.
     */
    public static void exportCsv(TableModel tableModel, File file) throws IOException {
        try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(file)))) {
            // Header
            writer.println("SeqID,LEFT_Primer,LEFT_Tm,LEFT_GC,RIGHT_Primer,RIGHT_Tm,RIGHT_GC,Product_Size");

            int rowCount = tableModel.getRowCount();

            for (int row = 0; row < rowCount; row++) {
                Object seqId = tableModel.getValueAt(row, 0);
                Object leftPrimer = tableModel.getValueAt(row, 1);
                Object leftTm = tableModel.getValueAt(row, 2);
                Object rightPrimer = tableModel.getValueAt(row, 3);
                Object rightTm = tableModel.getValueAt(row, 4);
                Object productSize = tableModel.getValueAt(row, 5);

                // Skip rows with no primers
                if (leftPrimer == null || leftPrimer.toString().startsWith("No primers")) {
                    continue;
                }

                // Calculate GC content
                double leftGc = FastaParser.calculateGcContent(leftPrimer.toString());
                double rightGc = FastaParser.calculateGcContent(rightPrimer.toString());

                // Text fields are quoted with any inner quotes doubled, so ab"c becomes "ab""c".
                // Tm and product size are written unquoted, as their plain string form.
                writer.printf(Locale.ROOT, "\"%s\",\"%s\",%s,%.1f,\"%s\",%s,%.1f,%s%n",
                    escapeCsv(safeString(seqId)),
                    escapeCsv(safeString(leftPrimer)),
                    safeString(leftTm),
                    leftGc,
                    escapeCsv(safeString(rightPrimer)),
                    safeString(rightTm),
                    rightGc,
                    safeString(productSize));
            }
        }
    }

    /**
     * Exports all table data to TSV (no filtering).
     */
    public static void exportDetailedTsv(TableModel tableModel, File file) throws IOException {
        // Unlike the filtered exports, every row and column is written. The header uses the
        // model's own column names, and each null cell becomes an empty field.
        try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(file)))) {
            // Header
            StringBuilder header = new StringBuilder();
            for (int col = 0; col < tableModel.getColumnCount(); col++) {
                if (col > 0) header.append("\t");
                header.append(tableModel.getColumnName(col));
            }
            writer.println(header);

            // Data rows
            for (int row = 0; row < tableModel.getRowCount(); row++) {
                StringBuilder rowData = new StringBuilder();
                for (int col = 0; col < tableModel.getColumnCount(); col++) {
                    if (col > 0) rowData.append("\t");
                    rowData.append(safeString(tableModel.getValueAt(row, col)));
                }
                writer.println(rowData);
            }
        }
    }

    private static String safeString(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    private static String escapeCsv(String value) {
        if (value == null) return "";
        return value.replace("\"", "\"\"");
    }
}
