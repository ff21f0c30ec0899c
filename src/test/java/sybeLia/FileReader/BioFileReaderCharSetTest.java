package sybeLia.FileReader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BioFileReaderCharSetTest {

    /** A gzip file holding UTF-8 text is decoded as UTF-8 after decompression. */
    @Test
    void readsGzipCompressedUtf8Text(@TempDir Path dir) throws Exception {
        File gz = dir.resolve("genes.txt.gz").toFile();
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            out.write("α-tubulin\n".getBytes(StandardCharsets.UTF_8));
        }
        BioFileReader_charSet bio = new BioFileReader_charSet(gz);
        try {
            assertEquals("α-tubulin", bio.readLine());
        } finally {
            bio.close();
        }
    }
}
