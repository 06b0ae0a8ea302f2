/*
 * Lists the argument types a function can declare and maps them to and from Java classes and class
 * names. getByClass and getByClassName choose a constant for a class. decode turns argument text
 * into a value of a simple type and fails for the two complex types.
 */
package pl.dormezo.mpp.domain.mp.functions;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.exception.MpException;
import pl.dormezo.mpp.utils.DateUtil;

/**
 * Data type of a formal argument of a function. Simple types carry their Java class and can be
 * decoded from text (for example the value of a test argument). SPECIFIED_CLASS names any class on
 * the classpath, EXTERNAL_CLASS a class that is not loadable here; values of these complex types
 * cannot be decoded from text.
 */
public enum FunctionArgumentDataType {

    STRING(String.class),
    INTEGER(Integer.class),
    LONG(Long.class),
    DECIMAL(BigDecimal.class),
    BOOLEAN(Boolean.class),
    DATE(Date.class),
    /**
     * Matches only Object.class itself; any other class that is not listed falls to
     * SPECIFIED_CLASS.
     */
    OBJECT(Object.class),
    SPECIFIED_CLASS(null),
    EXTERNAL_CLASS(null);

    /**
     * Unmodifiable, so callers cannot change the set that getComplexTypes hands out.
     */
    private static final Set<FunctionArgumentDataType> COMPLEX_TYPES =
            Collections.unmodifiableSet(EnumSet.of(SPECIFIED_CLASS, EXTERNAL_CLASS));

    /**
     * Java class of a simple type; null for SPECIFIED_CLASS and EXTERNAL_CLASS.
     */
    public final Class<?> argumentClass;

    FunctionArgumentDataType(Class<?> argumentClass) {
        this.argumentClass = argumentClass;
    }

    /**
     * Types whose values are not decoded from text.
     */
    public static Set<FunctionArgumentDataType> getComplexTypes() {
        return COMPLEX_TYPES;
    }

    /**
     * The simple type of the class, or SPECIFIED_CLASS for any other class.
     */
    public static FunctionArgumentDataType getByClass(Class<?> clazz) {
        for (FunctionArgumentDataType type : values()) {
            // Equality is exact: a primitive such as int.class does not match Integer.class, so
            // getByClass(int.class) gives SPECIFIED_CLASS.
            if (type.argumentClass != null && type.argumentClass.equals(clazz)) {
                return type;
            }
        }
        return SPECIFIED_CLASS;
    }

    /**
     * The simple type whose class has this canonical name; SPECIFIED_CLASS for another loadable
     * class.
     *
     * @throws MpException when the class cannot be loaded
     */
    public static FunctionArgumentDataType getByClassName(String className) {
        for (FunctionArgumentDataType type : values()) {
            // Names of the simple types match without loading anything; for example
            // java.math.BigDecimal gives DECIMAL directly.
            if (type.argumentClass != null && type.argumentClass.getCanonicalName().equals(className)) {
                return type;
            }
        }
        try {
            return getByClass(Class.forName(className));
        } catch (ClassNotFoundException | LinkageError e) {
            throw new MpException("Class " + className + " not found", e);
        }
    }

    /**
     * Decodes a text value into this type. Blank text gives null (except for STRING and OBJECT,
     * which keep the text); dates use the format yyyy-MM-dd.
     *
     * @throws IllegalStateException for the complex types
     * @throws IllegalArgumentException when the text does not hold a value of this type
     */
    public Object decode(String text) {
        if (this == STRING || this == OBJECT) {
            // The text is returned unchanged, including null and surrounding spaces.
            return text;
        }
        if (COMPLEX_TYPES.contains(this)) {
            throw new IllegalStateException("values of " + this + " cannot be decoded from text");
        }
        if (StringUtils.isBlank(text)) {
            return null;
        }
        // Trimming lets " 42 " decode to 42 for INTEGER.
        String value = text.trim();
        switch (this) {
            case INTEGER:
                // NumberFormatException is an IllegalArgumentException, so text such as 1.5 for
                // INTEGER fails as documented.
                return Integer.valueOf(value);
            case LONG:
                return Long.valueOf(value);
            case DECIMAL:
                return new BigDecimal(value);
            case BOOLEAN:
                return decodeBoolean(value);
            case DATE:
                return decodeDate(value);
            default:
                // Reached only if a constant is added without a case here, since STRING, OBJECT
                // and the complex types have already returned or thrown.
                throw new IllegalStateException("unsupported type " + this);
        }
    }

    private static Boolean decodeBoolean(String value) {
        // Case-insensitive: TRUE and False decode, while yes or 1 are rejected.
        if ("true".equalsIgnoreCase(value)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(value)) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException("not a boolean: " + value);
    }

    private static Date decodeDate(String value) {
        SimpleDateFormat format = new SimpleDateFormat(DateUtil.SHORT_DATE_FORMAT);
        // Non-lenient, so a day 31 in a 30-day month is rejected instead of rolling over into the
        // next month.
        format.setLenient(false);
        try {
            return format.parse(value);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date (" + DateUtil.SHORT_DATE_FORMAT + "): " + value, e);
        }
    }
}
