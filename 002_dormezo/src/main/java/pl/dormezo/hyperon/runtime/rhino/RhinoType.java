/*
 * Turns script values into Java types. Every getter first passes the value through plain, then
 * reads it with either the engine's typed converters from HyperonContext or TypeConverter. The
 * scaled and number variants build on getDecimal.
 */
package pl.dormezo.hyperon.runtime.rhino;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import pl.dormezo.hyperon.runtime.core.HyperonContext;
import pl.dormezo.hyperon.runtime.helper.TypeConverter;

/**
 * Casts for functions ("type", and the shortcuts _int(x), _num(x), _dec(x, 2) ...): a value of any
 * kind (text, number, date, engine value holder) read as the wanted type. Null and blank text give
 * null; a value that does not read as the type throws.
 */
public class RhinoType {

    private final TypeConverter converter = new TypeConverter();

    public Integer getInteger(Object value) {
        // The value is read through the engine's integer type, so its rules, not TypeConverter's,
        // decide which texts are accepted.
        return HyperonContext.getIntegerType().convert(plain(value)).getInteger();
    }

    /**
     * @return the value as a JavaScript number
     */
    public Double getNumber(Object value) {
        BigDecimal decimal = getDecimal(value);
        // The double may not hold the decimal exactly, e.g. 0.1 has no exact binary form.
        return decimal == null ? null : decimal.doubleValue();
    }

    /**
     * @return the value rounded half up to the scale, as a JavaScript number
     */
    public Double getNumber(Object value, int scale) {
        // E.g. "2.345" with scale 2 gives the decimal 2.35 and then the double 2.35.
        BigDecimal decimal = getDecimal(value, scale);
        return decimal == null ? null : decimal.doubleValue();
    }

    public BigDecimal getDecimal(Object value) {
        return converter.getDecimal(plain(value));
    }

    /**
     * @return the value rounded half up to the scale
     */
    public BigDecimal getDecimal(Object value, int scale) {
        BigDecimal decimal = getDecimal(value);
        return decimal == null ? null : decimal.setScale(scale, RoundingMode.HALF_UP);
    }

    public Date getDate(Object value) {
        return converter.getDate(plain(value));
    }

    public Boolean getBoolean(Object value) {
        return converter.getBoolean(plain(value));
    }

    public String getString(Object value) {
        return HyperonContext.getStringType().convert(plain(value)).getValue();
    }

    /**
     * JavaScript strings may reach Java as other character sequences than String.
     */
    static Object plain(Object value) {
        // The method is package-level so RhinoMath shares it; the converters then see a String
        // rather than another CharSequence.
        return value instanceof CharSequence ? value.toString() : value;
    }
}
