package brasalor.GUIexcutors.FastaExtractor;

import brasalor.bioIO.FastX.Fasta;
import brasalor.bioIO.FastX.FastaReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Core logic for FastaSeqManipulator GUI: read FASTA from file, apply options,
 * write formatted result.
 */
public final class FastaSeqManipulatorService {

    /**
     * Processes the FASTA file with the given options and writes to outFile.
     *
     * @param inFile input FASTA file
     * @param outFile output file path
     * @param options processing options (reverse, complement, RNA, case, line
     * width, etc.)
     * @throws IOException on read/write error
     */
    public void process(File inFile, File outFile, FastaSeqManipulatorOptions options) throws IOException {
        // Created before the try, so a failure here leaves nothing to close. The finally block
        // closes the reader even when opening the writer fails.
        FastaReader fr = new FastaReader(inFile);
        // Use try-with-resources, BufferedWriter is closed automatically even when exceptions happen.
        try ( BufferedWriter bw = new BufferedWriter(
                        new FileWriter(outFile, StandardCharsets.UTF_8))) {
            while (fr.hasNext()) {
                Fasta curFa = fr.getNext();
                processOneRecord(curFa, options, bw);
            }
        } finally {
            fr.close();
        }

    }

    /**
     * Processes one or more FASTA records from string input and returns the
     * formatted result (e.g. for preview in the output text area). Uses a
     * temporary file internally.
     *
     * @param fastaText raw FASTA text (may contain multiple records)
     * @param options processing options
     * @return formatted FASTA string for all records
     * @throws IOException on read/write error
     */
    public String process(String fastaText, FastaSeqManipulatorOptions options) throws IOException {
        // Blank input returns "" without creating temp files.
        if (fastaText == null || fastaText.trim().isEmpty()) {
            return "";
        }
        String normalized = fastaText.trim();
        File tmpIn = File.createTempFile("TBtools", ".fasta");
        File tmpOut = File.createTempFile("TBtools", ".fasta");
        try {
            // The trailing newline terminates the last line for the reader.
            Files.writeString(tmpIn.toPath(), normalized + "\n", StandardCharsets.UTF_8);
            process(tmpIn, tmpOut, options);
            return Files.readString(tmpOut.toPath(), StandardCharsets.UTF_8);
        } finally {
            // Both temp files are deleted on success and on failure; a failed delete is ignored.
            tmpIn.delete();
            tmpOut.delete();
        }
    }

    private void processOneRecord(Fasta curFa, FastaSeqManipulatorOptions options,
            BufferedWriter bw) throws IOException {
        // Strips digits and all whitespace. For example, "1 ACGT 60\nTT" becomes "ACGTTT".
        curFa.setSeq(curFa.getSeq().replaceAll("[0-9]|\\s+", ""));

        String curId;
        // Records with an ID beginning "Query" get no header line. This matches the GUI
        // placeholder but also applies to real IDs such as "QueryGene1".
        if (curFa.getId().startsWith("Query")) {
            curId = "";
        } else {
            curId = ">" + curFa.getId() + "\n";
        }

        String curSeq;
        int basePerLine = options.getBasesPerLine();
        if (options.isReverse() && options.isComplement()) {
            Fasta formatFa = new Fasta();
            // Line breaks are removed so that getFormatSeq alone sets the line width.
            formatFa.setSeq(curFa.getRevAndComp().replaceAll("\\r?\\n", ""));
            curSeq = formatFa.getFormatSeq(basePerLine) + "\n";
        } else if (options.isReverse() && !options.isComplement()) {
            Fasta formatFa = new Fasta();
            formatFa.setSeq(curFa.getReverse().replaceAll("\\r?\\n", ""));
            curSeq = formatFa.getFormatSeq(basePerLine) + "\n";
        } else if (!options.isReverse() && options.isComplement()) {
            Fasta formatFa = new Fasta();
            formatFa.setSeq(curFa.getComplement().replaceAll("\\r?\\n", ""));
            curSeq = formatFa.getFormatSeq(basePerLine) + "\n";
        } else {
            curSeq = curFa.getFormatSeq(basePerLine) + "\n";
        }

        // Runs after formatting and only on the sequence. Without the RNA option, U is always
        // turned into T.
        if (options.isRna()) {
            curSeq = curSeq.replace('T', 'U').replace('t', 'u');
        } else {
            curSeq = curSeq.replace('U', 'T').replace('u', 't');
        }
        // Lower is applied before upper, so upper wins if both are set.
        if (options.isLowerCase()) {
            curSeq = curSeq.toLowerCase();
        }
        if (options.isUpperCase()) {
            curSeq = curSeq.toUpperCase();
        }

        // With onlyIds, the header is written without its ">" (still ending in a newline), and
        // nothing is written for "Query" records.
        if (!options.isOnlySeqs()) {
            if (options.isOnlyIds()) {
                if (!curId.isEmpty()) {
                    bw.write(curId.substring(1)); // remove ">"
                }
            } else {
                bw.write(curId);
            }
        }
        if (!options.isOnlyIds()) {
            bw.write(curSeq);
        }
    }
}
