/*
 * Names the two function languages and maps each constant to and from its lower-case code, which
 * serves both for display and for lookup through of.
 */
package pl.dormezo.hyperon.runtime.function;

/**
 * Implementation language of a function. The code is the lower-case name ("groovy", "rhino"),
 * which is how the type is stored and shown.
 */
public enum FunctionType {

    GROOVY, RHINO;

    private final String code;

    FunctionType() {
        this.code = name().toLowerCase();
    }

    public String code() {
        return code;
    }

    @Override
    public String toString() {
        return code;
    }

    /**
     * @param type a type code, case ignored
     * @throws IllegalArgumentException when no type has the code
     */
    public static FunctionType of(String type) {
        for (FunctionType funType : values()) {
            // equalsIgnoreCase is false for null, so a null code ends in the
            // IllegalArgumentException like any unknown code; "GROOVY" finds GROOVY.
            if (funType.code.equalsIgnoreCase(type)) {
                return funType;
            }
        }
        throw new IllegalArgumentException("Illegal argument for FunctionType: " + type);
    }
}
