package pl.dormezo.mpp.domain;

/**
 * Tokens are also looked up by token together with status, so a token matches only in its current
 * state.
 */
public enum ResetPasswordStatus {
    /**
     * Just being created
     */
    NEW,
    ACTIVE,
    CLOSED
}
