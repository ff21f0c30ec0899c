package brasalor.bioDoer.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a file as 32 lowercase hex digits.
 */
public class FileMD5Sum {

    /** @return the digest, or null when the file cannot be read */
    public static String digest(File inFile) {
        try (InputStream in = new DigestInputStream(new FileInputStream(inFile), MessageDigest.getInstance("MD5"))) {
            byte[] buf = new byte[1 << 16];
            while (in.read(buf) != -1) {
                // reading feeds the digest
            }
            StringBuilder sb = new StringBuilder(32);
            for (byte b : ((DigestInputStream) in).getMessageDigest().digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
