/*
 * Reads the whole file into memory, keeping header lines in their input order and parsing every
 * other non-blank line into a SAM. It then sorts the records and writes the headers first,
 * followed by the records.
 */
package brasalor.bioIO.SAM;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts a plain-text SAM file in memory: header lines first, then records by reference name and
 * position.
 */
public class SAMFileSorter {

    public void sortByPos(File inSam, File outSam) throws IOException {
        List<String> header = new ArrayList<>();
        List<SAM> records = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(inSam))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("@")) {
                    header.add(line);
                } else if (!line.trim().isEmpty()) {
                    // Blank lines are dropped. A line with fewer than 11 columns throws, and
                    // nothing is written.
                    records.add(new SAM(line));
                }
            }
        }
        // Reference names compare as text, so "chr10" sorts before "chr2". Positions compare as
        // numbers, so 9 comes before 100. Ties keep their input order because List.sort is stable.
        records.sort(Comparator.comparing(SAM::getRname).thenComparingLong(s -> Long.parseLong(s.getPos())));
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(outSam))) {
            for (String h : header) {
                bw.write(h + "\n");
            }
            for (SAM s : records) {
                bw.write(s + "\n");
            }
        }
    }
}
