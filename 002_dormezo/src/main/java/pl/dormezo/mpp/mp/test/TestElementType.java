/*
 * Turns the type text of a test file into one of three kinds by prefix matching against codes
 * shared with TestElement's constants.
 */
package pl.dormezo.mpp.mp.test;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

/**
 * Kind of a tested element. Each kind has a code ("parameter", "function", "attribute"); in test
 * files a kind may also be written as an abbreviation of its code, e.g. PAR@P_PERSON_AGE.
 */
public enum TestElementType {

    PARAMETER(TestElement.ELEMENT_TYPE_PARAMETER),
    FUNCTION(TestElement.ELEMENT_TYPE_FUNCTION),
    ATTRIBUTE(TestElement.ELEMENT_TYPE_ATTRIBUTE);

    private final String code;

    TestElementType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The kind with this code, or whose code starts with this text (case ignored).
     *
     * @throws HyperonRuntimeException when no kind matches
     */
    public static TestElementType get(String type) {
        // Null or blank text matches nothing and ends in the exception.
        if (StringUtils.isNotBlank(type)) {
            // Kinds are tried in declaration order and the first match wins; e.g. "PAR" or " par "
            // gives PARAMETER and "f" gives FUNCTION, but "PARAMETERS" matches nothing because the
            // code must start with the whole text.
            for (TestElementType elementType : values()) {
                if (StringUtils.startsWithIgnoreCase(elementType.code, type.trim())) {
                    return elementType;
                }
            }
        }
        throw new HyperonRuntimeException("unknown test element type: " + type);
    }
}
