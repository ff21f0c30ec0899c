package sybeLia.FileReader;

import java.io.File;
import java.io.IOException;

/**
 * A BioFileReader that decodes with the charset CharsetDetector finds in the file.
 */
public class BioFileReader_charSet extends BioFileReader {

    public BioFileReader_charSet(File inFile) throws IOException {
        super(inFile, new CharsetDetector().detectCharset(inFile));
    }
}
