package org.lantaren.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.lantaren.enums.SimilarityFileType;

/**
 * Tells a BLAST tabular file from a two-column homology file by its first data line.
 */
public final class FileTypeDetector {

    private FileTypeDetector() {
    }

    /**
     * BLAST when the first non-blank, non-comment line has at least 11 tab fields with a numeric
     * 11th field (the e-value); HOMOLOGY when it has at least two tab fields.
     */
    public static SimilarityFileType detectSimilarityFileType(String path) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] fields = line.split("\t");
                if (fields.length >= 11) {
                    try {
                        Double.parseDouble(fields[10].trim());
                        return SimilarityFileType.BLAST;
                    } catch (NumberFormatException e) {
                        // not an e-value: fall through to the homology test
                    }
                }
                if (fields.length >= 2) {
                    return SimilarityFileType.HOMOLOGY;
                }
                throw new IOException("Unrecognised similarity file (expected tab-separated columns): " + path);
            }
        }
        throw new IOException("Similarity file has no data lines: " + path);
    }
}
