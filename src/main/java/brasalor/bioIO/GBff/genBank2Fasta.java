/*
 * Reads a GenBank file line by line as a small state machine. seq is non-null only between ORIGIN
 * and the closing //, and id is non-null from LOCUS until that record is written. Header lines
 * update id and definition, and // writes the record with the sequence wrapped at 60 bases per
 * line.
 */
package brasalor.bioIO.GBff;

import brasalor.bioIO.FastX.Fasta;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Converts GenBank flat files (one or more LOCUS ... ORIGIN ... // records) to FASTA. The header is
 * the VERSION (else ACCESSION, else LOCUS name) and the DEFINITION; text outside records is skipped.
 */
public class genBank2Fasta {

    private File inGenBankFile;
    private File outFastaFile;

    public void setInGenBankFile(File inGenBankFile) {
        this.inGenBankFile = inGenBankFile;
    }

    public void setOutFastaFile(File outFastaFile) {
        this.outFastaFile = outFastaFile;
    }

    public void process() throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader(inGenBankFile));
             BufferedWriter bw = new BufferedWriter(new FileWriter(outFastaFile))) {
            String line, id = null, definition = "", lastKey = "";
            StringBuilder seq = null;
            while ((line = br.readLine()) != null) {
                // Lines starting with a space continue the previous keyword, so a DEFINITION
                // spread over several lines is joined.
                String key = line.length() > 0 && line.charAt(0) != ' ' ? line.split("\\s+")[0] : lastKey;
                // Values start at column 12 of GenBank keyword lines.
                String value = line.length() > 12 ? line.substring(12).trim() : "";
                if (seq != null) {
                    if (line.startsWith("//")) {
                        bw.write(">" + id + (definition.isEmpty() ? "" : " " + definition) + "\n"
                                + new Fasta("", seq.toString()).getFormatSeq(60) + "\n");
                        seq = null;
                        id = null;
                    } else {
                        // Digits and whitespace are dropped, so '        1 gatcc tagca' becomes
                        // gatcctagca.
                        seq.append(line.replaceAll("[\\d\\s]", ""));
                    }
                } else if (key.equals("LOCUS") && line.startsWith("LOCUS")) {
                    id = value.split("\\s+")[0];
                    definition = "";
                } else if (id != null && key.equals("DEFINITION")) {
                    definition = (definition + " " + value).trim();
                } else if (id != null && line.startsWith("ACCESSION") && !value.isEmpty()) {
                    id = value.split("\\s+")[0];
                } else if (id != null && line.startsWith("VERSION") && !value.isEmpty()) {
                    id = value.split("\\s+")[0];
                } else if (id != null && line.startsWith("ORIGIN")) {
                    // A record without ORIGIN never gets seq and writes nothing. The next LOCUS
                    // starts afresh.
                    seq = new StringBuilder();
                }
                lastKey = key;
            }
        }
    }
}
