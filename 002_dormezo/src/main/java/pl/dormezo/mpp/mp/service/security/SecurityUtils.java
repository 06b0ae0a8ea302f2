/*
 * Static helpers that turn bytes into lower-case hex. encryptPassword feeds toHex an MD5 digest of
 * the password and generateToken a block of random bytes; both share the one toHex routine and its
 * lookup table.
 */
package pl.dormezo.mpp.mp.service.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Password and token helpers of user management and login. A stored password is the lower-case
 * hexadecimal MD5 digest of the UTF-8 password, without salt, which is what the login's MD5
 * password encoder compares against.
 */
public final class SecurityUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * 32 random bytes give 64 hex characters, two per byte.
     */
    private static final int TOKEN_BYTES = 32;

    private static final SecureRandom RANDOM = new SecureRandom();

    private SecurityUtils() {
    }

    /**
     * @return the lower-case hex MD5 digest of the password's UTF-8 bytes; null for a null password
     */
    public static String encryptPassword(String password) {
        if (password == null) {
            return null;
        }
        try {
            // A new MessageDigest per call, since an instance keeps state between updates and is
            // not meant to be shared across threads.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return toHex(md5.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is not available", e);
        }
    }

    /**
     * @return a new random token (64 hex characters), e.g. for a password reset link
     */
    public static String generateToken() {
        byte[] bytes = new byte[TOKEN_BYTES];
        RANDOM.nextBytes(bytes);
        return toHex(bytes);
    }

    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask strips the sign extension of the shift: byte 0xA7 (-89) >> 4 is -6, and -6
            // & 0xF is 10, giving 'a'; the low nibble 7 gives '7', so 0xA7 becomes "a7".
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            chars[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(chars);
    }
}
