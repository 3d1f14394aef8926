/*
 * Hashes the UTF-8 bytes of a text with SHA-256 into 32 bytes.
 */
package app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 of a text's UTF-8 bytes.
 */
public abstract class HashUtil {

    public static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has to offer SHA-256, so its absence is thrown as an unchecked
            // error.
            throw new IllegalStateException(e);
        }
    }
}
