/*
 * Lists the kinds of element a work session can hold, and lets Jackson turn a JSON string into one
 * of them.
 */
package pl.dormezo.mpp.mp.api.dto.worksession;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * work session's element types.
 */
public enum MpElementType {
    PARAMETER("PARAMETER"),
    FUNCTION("FUNCTION"),
    DOMAIN_OBJECT("DOMAIN_OBJECT");

    private String value;

    MpElementType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @JsonCreator
    public static MpElementType create(String value) {
        if (value == null) {
            return null;
        }
        // The match is on the constant name, ignoring case, so "domain_object" gives
        // DOMAIN_OBJECT; an unknown string gives null rather than an exception.
        for (MpElementType op : values()) {
            if (op.toString().equalsIgnoreCase(value)) {
                return op;
            }
        }
        return null;
    }
}
