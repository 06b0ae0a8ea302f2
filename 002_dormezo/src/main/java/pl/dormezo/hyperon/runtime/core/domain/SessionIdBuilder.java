package pl.dormezo.hyperon.runtime.core.domain;

/**
 * Key of a user's cached view of a profile's domain.
 */
public final class SessionIdBuilder {

    private SessionIdBuilder() {
    }

    /**
     * @return "user@profile", e.g. "jsmith@LIFE"
     */
    public static String getId(String user, String profileCode) {
        return user + "@" + profileCode;
    }
}
