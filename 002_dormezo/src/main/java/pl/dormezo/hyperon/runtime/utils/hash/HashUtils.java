/*
 * Hashes text with a chosen digest algorithm and writes the bytes as lower-case hexadecimal.
 */
package pl.dormezo.hyperon.runtime.utils.hash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

/**
 * Hashing of texts.
 */
public final class HashUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private HashUtils() {
    }

    /**
     * @return the digest of the text's UTF-8 bytes as lower-case hex
     */
    public static String hashText(DigestAlgorithm algorithm, String text) {
        MessageDigest digest;
        try {
            // A new MessageDigest is made for each call, so no digest state is shared; a missing
            // algorithm becomes a runtime exception.
            digest = MessageDigest.getInstance(algorithm.getJcaName());
        } catch (NoSuchAlgorithmException e) {
            throw new HyperonRuntimeException("digest algorithm not available: " + algorithm, e);
        }
        byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
        char[] out = new char[hash.length * 2];
        for (int i = 0; i < hash.length; i++) {
            // Each byte gives two characters, high half first, and & 0xf removes the sign
            // extension of negative bytes, so byte 0xA3 gives "a3".
            out[2 * i] = HEX[(hash[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[hash[i] & 0xf];
        }
        return new String(out);
    }
}
