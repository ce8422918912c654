package dk.daldelia.android.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash values of strings.
 */
public class HashUtils {

    /**
     * MD5 of the UTF-8 bytes as 32 lower-case hex digits.
     */
    public static String getMd5HashValue(String value) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // Masking keeps negative bytes as two digits, e.g. -1 becomes ff; 16 bytes give 32
            // digits.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
