/*
 * Maps engine holder classes to shared engine type instances, and uses those types or its own
 * rules to turn values into holders, decimals, booleans and dates. getType selects the type, and
 * toHolder and the boolean and date getters hand the conversion to that type's convert. getDecimal
 * converts plain Java numbers and text itself.
 */
package pl.dormezo.hyperon.runtime.helper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import org.tordetra.engine.core.type.Type;
import org.tordetra.engine.core.type.ValueHolder;
import org.tordetra.engine.types.bool.BooleanHolder;
import org.tordetra.engine.types.bool.BooleanType;
import org.tordetra.engine.types.date.DateHolder;
import org.tordetra.engine.types.date.DateType;
import org.tordetra.engine.types.integer.IntegerHolder;
import org.tordetra.engine.types.integer.IntegerType;
import org.tordetra.engine.types.number.NumberHolder;
import org.tordetra.engine.types.number.NumberType;
import org.tordetra.engine.types.string.StringHolder;
import org.tordetra.engine.types.string.StringType;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

/**
 * Converts plain values and engine value holders into one another.
 */
public class TypeConverter {

    /**
     * One instance of each engine type, shared by all converters.
     */
    private static final StringType STRING = new StringType();
    private static final IntegerType INTEGER = new IntegerType();
    private static final NumberType NUMBER = new NumberType();
    private static final BooleanType BOOLEAN = new BooleanType();
    private static final DateType DATE = new DateType();

    /**
     * @return the engine type whose holder is of the given class
     * @throws HyperonRuntimeException for a class no type holds
     */
    public Type<? extends ValueHolder> getType(Class<?> holderClass) {
        // Classes are compared by identity, so a subclass of a holder class finds no type and
        // reaches the exception at the end.
        if (holderClass == StringHolder.class) {
            return STRING;
        }
        if (holderClass == IntegerHolder.class) {
            return INTEGER;
        }
        if (holderClass == NumberHolder.class) {
            return NUMBER;
        }
        if (holderClass == BooleanHolder.class) {
            return BOOLEAN;
        }
        if (holderClass == DateHolder.class) {
            return DATE;
        }
        throw new HyperonRuntimeException("no engine type for holder class: " + holderClass);
    }

    /**
     * Converts the value (text, number, date, another holder ...) into a holder of the given
     * class.
     */
    public ValueHolder toHolder(Object value, Class<?> holderClass) {
        return getType(holderClass).convert(value);
    }

    public IntegerHolder toIntegerHolder(Object value) {
        return INTEGER.convert(value);
    }

    /**
     * @return the value as a decimal; null for null and blank text
     * @throws NumberFormatException for text that is not a number
     */
    public BigDecimal getDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof ValueHolder) {
            // Holders, including those made by toHolder, answer through their own getBigDecimal.
            return ((ValueHolder) value).getBigDecimal();
        }
        if (value instanceof BigInteger) {
            // BigInteger converts exactly, with scale 0.
            return new BigDecimal((BigInteger) value);
        }
        if (value instanceof Double || value instanceof Float) {
            // Going through toString keeps the short decimal form: 0.1d gives 0.1, not the long
            // binary expansion that new BigDecimal(double) gives. "NaN" and "Infinity" make the
            // constructor throw NumberFormatException.
            return new BigDecimal(value.toString());
        }
        if (value instanceof Number) {
            // Any other Number is read through longValue, which drops any fraction such a type may
            // carry; Integer 5 gives 5.
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        // A comma is taken as the decimal point: "12,50" gives 12.50, while "1,234.5" becomes
        // "1.234.5" and throws NumberFormatException.
        return new BigDecimal(text.replace(',', '.'));
    }

    /**
     * @return the value as a boolean ("true", "yes", "1" ... and their opposites); null for null
     *         and blank text
     * @throws IllegalArgumentException for text that is not a boolean
     */
    public Boolean getBoolean(Object value) {
        return BOOLEAN.convert(value).getValue();
    }

    /**
     * @return the value as a date (a date, a holder or date text); null for null and blank text
     * @throws IllegalArgumentException for text that is not a date
     */
    public Date getDate(Object value) {
        return DATE.convert(value).getValue();
    }
}
