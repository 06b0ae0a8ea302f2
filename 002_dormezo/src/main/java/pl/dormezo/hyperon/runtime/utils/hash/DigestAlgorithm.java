/*
 * Names the digest algorithms callers can choose, each mapped to the name
 * MessageDigest.getInstance expects.
 */
package pl.dormezo.hyperon.runtime.utils.hash;

/**
 * Message digest algorithms, by their JCA names.
 */
public enum DigestAlgorithm {

    MD5("MD5");

    private final String jcaName;

    DigestAlgorithm(String jcaName) {
        this.jcaName = jcaName;
    }

    public String getJcaName() {
        return jcaName;
    }
}
