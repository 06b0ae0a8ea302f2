/*
 * Function kinds, each carrying its lowercase name as its code. For example, GROOVY has the code
 * "groovy", which toString also returns.
 */
package pl.dormezo.mpp.mp.api.dto.function;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum FunctionType {

    GROOVY, RHINO;

    private final String code;
    private FunctionType() {
        this.code = name().toLowerCase();
    }

    public String code() {
        return code;
    }

    @Override
    public String toString() {
        return code();
    }

    /**
     * Jackson uses this to read the kind. Matching ignores case, so "RHINO" and "Rhino" both give
     * RHINO, while null or unknown text throws IllegalArgumentException.
     */
    @JsonCreator
    public static FunctionType of(String type) {
        for (FunctionType funType : FunctionType.values()) {
            if (funType.toString().equalsIgnoreCase(type)) {
                return funType;
            }
        }
        throw new IllegalArgumentException("Illegal argument for FunctionType: " + type);
    }

}
