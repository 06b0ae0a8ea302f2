/*
 * Converts text, numbers and other holders to NumberHolder for the "number" type. Text is trimmed,
 * its commas become dots and the result goes to the BigDecimal constructor. BigDecimal,
 * BigInteger, Double, Float and holders keep their value; other Number types go through longValue.
 */
package org.tordetra.engine.types.number;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.tordetra.engine.core.type.Type;
import org.tordetra.engine.core.type.ValueHolder;

/**
 * The number type: decimals of any precision. Text may use a dot or a comma as the decimal
 * separator and may carry an exponent: "12.5", "12,5" and "1.25E1" all decode to 12.5.
 */
public class NumberType implements Type<NumberHolder> {

    @Override
    public String getName() {
        return "number";
    }

    @Override
    public NumberHolder decode(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new NumberHolder(null);
        }
        // Every comma is replaced, so a thousands separator makes the text invalid: "1,234.5"
        // becomes "1.234.5" and is refused.
        String normalized = text.trim().replace(',', '.');
        try {
            return new NumberHolder(new BigDecimal(normalized));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + text, e);
        }
    }

    @Override
    public String encode(NumberHolder holder) {
        return holder.getString();
    }

    @Override
    public NumberHolder convert(Object obj) {
        if (obj == null) {
            return new NumberHolder(null);
        }
        if (obj instanceof NumberHolder) {
            return (NumberHolder) obj;
        }
        // Any other holder gives its getBigDecimal, so an IntegerHolder of 7 becomes 7 with scale
        // 0.
        if (obj instanceof ValueHolder) {
            return new NumberHolder(((ValueHolder) obj).getBigDecimal());
        }
        if (obj instanceof BigDecimal) {
            return new NumberHolder((BigDecimal) obj);
        }
        if (obj instanceof BigInteger) {
            return new NumberHolder(new BigDecimal((BigInteger) obj));
        }
        if (obj instanceof Double || obj instanceof Float) {
            // through the shortest decimal text, so 0.1d gives 0.1 and not its binary expansion
            return new NumberHolder(new BigDecimal(obj.toString()));
        }
        // Reached after the Double and Float checks, so only other Number types such as AtomicLong
        // pass through longValue, which drops any fraction they carry.
        if (obj instanceof Number) {
            return new NumberHolder(BigDecimal.valueOf(((Number) obj).longValue()));
        }
        if (obj instanceof String) {
            return decode((String) obj);
        }
        throw new IllegalArgumentException("cannot convert " + obj.getClass().getName() + " to number: " + obj);
    }

    @Override
    public NumberHolder[] newArray(int size) {
        return new NumberHolder[size];
    }
}
