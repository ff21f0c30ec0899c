package sybeLia.FileReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import sybeLia.FileTools;

/**
 * Guesses the charset of a text file from its first 64 KiB, decompressed first when the file is
 * gzip-compressed (told by its magic bytes, as BioFileReader does): a UTF-16 byte order mark gives
 * UTF-16, text that decodes as UTF-8 gives UTF-8, anything else GB18030 (the Chinese national
 * charset, a superset of GBK).
 */
public class CharsetDetector {

    public Charset detectCharset(File inFile) throws FileNotFoundException {
        byte[] head;
        try (InputStream raw = new FileInputStream(inFile);
                InputStream in = FileTools.isGzip(inFile) ? new GZIPInputStream(raw) : raw) {
            head = in.readNBytes(65536);
        } catch (FileNotFoundException ex) {
            throw ex;
        } catch (IOException ex) {
            return Charset.defaultCharset();
        }
        if (head.length >= 2 && ((head[0] == (byte) 0xFE && head[1] == (byte) 0xFF)
                || (head[0] == (byte) 0xFF && head[1] == (byte) 0xFE))) {
            return StandardCharsets.UTF_16;
        }
        CharsetDecoder utf8 = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
        // A character cut at the 64 KiB boundary is left undecoded, not reported as malformed.
        boolean ok = !utf8.decode(ByteBuffer.wrap(head), CharBuffer.allocate(head.length), false).isError();
        return ok ? StandardCharsets.UTF_8 : Charset.forName("GB18030");
    }
}
