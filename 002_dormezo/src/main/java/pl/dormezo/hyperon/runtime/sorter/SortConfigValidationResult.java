/*
 * Carries the outcome of checking a sort configuration, where a null error means success. Only
 * code in its package can create one, through ok() or error(reason).
 */
package pl.dormezo.hyperon.runtime.sorter;

/**
 * Outcome of checking a sort configuration: success, or the reason it fails.
 */
public final class SortConfigValidationResult {

    private final String error;

    private SortConfigValidationResult(String error) {
        this.error = error;
    }

    static SortConfigValidationResult ok() {
        return new SortConfigValidationResult(null);
    }

    static SortConfigValidationResult error(String reason) {
        return new SortConfigValidationResult(reason);
    }

    public boolean isSuccess() {
        // Success means only that no message is present, so error(null) also reports success.
        return error == null;
    }

    /**
     * @return why the configuration is wrong, or null on success
     */
    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        return isSuccess() ? "ok" : error;
    }
}
