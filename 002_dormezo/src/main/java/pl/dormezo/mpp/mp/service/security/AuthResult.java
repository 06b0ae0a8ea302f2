/*
 * Pairs a success flag with a details string; both are set only in the constructor and read
 * through getters, with no setters.
 */
package pl.dormezo.mpp.mp.service.security;

public class AuthResult {
    private boolean success;
    private String details;

    public boolean isSuccess() {
        return success;
    }

    public String getDetails() {
        return details;
    }

    public AuthResult(boolean success, String details) {
        this.success = success;
        this.details = details;
    }
}
