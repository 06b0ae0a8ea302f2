package pl.dormezo.hyperon.runtime.constants;

/**
 * Names under which function scripts reach the runtime's global objects (e.g. "mpp", "math").
 */
public enum FunctionCode {

    MPP, HYPERON, LOG, DATE, MATH, STR, UTIL, TYPE, DOMAIN;

    private final String code;

    FunctionCode() {
        this.code = name().toLowerCase();
    }

    /**
     * @return the script name of the object, the lower-case constant name
     */
    public String code() {
        return code;
    }
}
