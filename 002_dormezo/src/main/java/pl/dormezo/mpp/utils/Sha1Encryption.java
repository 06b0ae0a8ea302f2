/*
 * Computes SHA-1 digests of the UTF-8 bytes of a text as lowercase hex strings. The array overload
 * first joins the trimmed cells with the unit separator character and drops trailing blank cells,
 * so rows differing only in trailing empty cells hash alike. Digest instances come from a
 * per-thread pool and are reset before each use, since a MessageDigest keeps state between
 * updates.
 */
package pl.dormezo.mpp.utils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

/**
 * Encryption using sha-1 algorithm.
 */
public class Sha1Encryption {

    private Sha1Encryption() {
    }

    /**
     * Encryption with ASCII character unit separator (value 29) as separator.
     * @param textTable
     * @return encodedValue value of text encoded in format: originalText[i - 1] + (char) 29 + originalText[i]
     * @throws GeneralSecurityException
     */
    public static String encrypt(String[] textTable) throws GeneralSecurityException {
        StringBuilder text = new StringBuilder();
        // For {"a", " b ", "", null} the last non-blank index is 1, giving "a", separator, "b". An
        // all-blank or empty array gives -1, and an empty string is hashed.
        int lastIndex = lastNotBlankCellIndex(textTable);
        for (int i = 0; i <= lastIndex; i++) {
            if (i > 0) {
                text.append(separator);
            }
            String cell = textTable[i];
            // A null cell inside the range adds nothing but keeps its separators, so {"a", null,
            // "c"} becomes a, two separators, c.
            if (cell != null) {
                text.append(cell.trim());
            }
        }
        return encrypt(text.toString());
    }

    public static String encode(String text) {
        try {
            // Wraps the checked exception for callers that cannot declare it.
            return encrypt(text);
        } catch (GeneralSecurityException e) {
            throw new HyperonRuntimeException("SHA1 encoding failed", e);
        }
    }

    public static String encrypt(String x) throws GeneralSecurityException {
        try {
            MessageDigest digest = pool.get();
            digest.reset();
            digest.update(x.getBytes("UTF-8"));
            return byteToHex(digest.digest());
        } catch (UnsupportedEncodingException e) {
            throw new GeneralSecurityException(Messages.message("authorization.errorComputingSHA1", e.getLocalizedMessage()), e);
        }
    }

    private static String byteToHex(final byte[] hash) {
        return Hex.encodeHexString(hash);
    }

    private static MessageDigest getSha1Algorithm() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new HyperonRuntimeException("failed to obtain SHA-1 algorithm", e);
        }
    }

    private static int lastNotBlankCellIndex(String[] textTable) {
        int i = textTable.length - 1;
        while (i >= 0) {
            if (StringUtils.isBlank(textTable[i])) {
                i--;
            } else {
                break;
            }
        }
        return i;
    }

    public final static char separator = 29;

    /**
     * Holds one MessageDigest per thread, created the first time that thread uses it.
     */
    private static ThreadLocal<MessageDigest> pool = new ThreadLocal<MessageDigest>() {
        @Override
        protected MessageDigest initialValue() {
            return getSha1Algorithm();
        }
    };


}
