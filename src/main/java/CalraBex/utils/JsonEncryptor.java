/*
 * compressAndEncrypt and decryptAndDecompress are inverses that share only the key helper and the
 * two length constants. Nothing is kept between calls: the salt and IV travel inside the output,
 * so the byte array and the password alone are enough to get the text back.
 */
package CalraBex.utils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stores licence JSON on disk: gzip, then AES-GCM with a key derived from the password (PBKDF2).
 * The output is salt (16 bytes), IV (12 bytes) and the encrypted data.
 */
public class JsonEncryptor {

    private static final int SALT_LEN = 16;
    private static final int IV_LEN = 12;

    public static byte[] compressAndEncrypt(String json, String password) throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // A fresh random salt and IV on each call make two encryptions of the same text differ,
        // and keep GCM from reusing an IV under one key.
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_LEN];
        byte[] iv = new byte[IV_LEN];
        random.nextBytes(salt);
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(password, salt), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(zipped.toByteArray());
        // doFinal appends the 16-byte tag, so 100 gzip bytes become 116 encrypted bytes and a
        // 144-byte result.
        return ByteBuffer.allocate(SALT_LEN + IV_LEN + encrypted.length).put(salt).put(iv).put(encrypted).array();
    }

    public static String decryptAndDecompress(byte[] data, String password) throws Exception {
        if (data.length < SALT_LEN + IV_LEN) {
            throw new GeneralSecurityException("Data too short.");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        byte[] salt = new byte[SALT_LEN];
        byte[] iv = new byte[IV_LEN];
        byte[] encrypted = new byte[data.length - SALT_LEN - IV_LEN];
        buffer.get(salt).get(iv).get(encrypted);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(password, salt), new GCMParameterSpec(128, iv));
        // doFinal checks the tag first: a wrong password or any changed byte throws
        // AEADBadTagException, so the gzip reader never sees bad data.
        byte[] zipped = cipher.doFinal(encrypted);
        try (GZIPInputStream gz = new GZIPInputStream(new java.io.ByteArrayInputStream(zipped))) {
            return new String(gz.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static SecretKeySpec key(String password, byte[] salt) throws GeneralSecurityException {
        // The same password and salt always give the same 256-bit AES key, which is why the salt
        // is stored with the data.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 65536, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
