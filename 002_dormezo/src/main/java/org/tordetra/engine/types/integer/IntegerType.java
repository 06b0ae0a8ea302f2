/*
 * Converts text, numbers and other holders to IntegerHolder for the "integer" type. Text goes
 * through Long.valueOf in decode; BigDecimal, BigInteger, Double, Float and other holders all go
 * through exact, so any fraction or out-of-range value is refused with IllegalArgumentException.
 */
package org.tordetra.engine.types.integer;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.tordetra.engine.core.type.Type;
import org.tordetra.engine.core.type.ValueHolder;

/**
 * The integer type: whole numbers in the long range. A decimal converts only when it has no
 * fraction, so 3.0 gives 3 while 3.5 is refused.
 */
public class IntegerType implements Type<IntegerHolder> {

    @Override
    public String getName() {
        return "integer";
    }

    @Override
    public IntegerHolder decode(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new IntegerHolder(null);
        }
        try {
            // Long.valueOf takes only an optional sign and digits, so "3.0", "1e3" and values past
            // the long range are refused here, although the same 3.0 arriving as a NumberHolder
            // converts.
            return new IntegerHolder(Long.valueOf(text.trim()));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not an integer: " + text, e);
        }
    }

    @Override
    public String encode(IntegerHolder holder) {
        return holder.getString();
    }

    @Override
    public IntegerHolder convert(Object obj) {
        if (obj == null) {
            return new IntegerHolder(null);
        }
        if (obj instanceof IntegerHolder) {
            return (IntegerHolder) obj;
        }
        // Checked after IntegerHolder, so only other holders reach getBigDecimal; a holder with no
        // value gives an empty holder.
        if (obj instanceof ValueHolder) {
            BigDecimal value = ((ValueHolder) obj).getBigDecimal();
            return new IntegerHolder(value != null ? exact(value) : null);
        }
        if (obj instanceof Long || obj instanceof Integer || obj instanceof Short || obj instanceof Byte) {
            return new IntegerHolder(((Number) obj).longValue());
        }
        if (obj instanceof BigDecimal) {
            return new IntegerHolder(exact((BigDecimal) obj));
        }
        if (obj instanceof BigInteger || obj instanceof Double || obj instanceof Float) {
            // toString turns 3.0d into "3.0", which exact accepts; 1.0E20 lies outside the long
            // range, and NaN or infinite values fail in the BigDecimal constructor.
            return new IntegerHolder(exact(new BigDecimal(obj.toString())));
        }
        if (obj instanceof String) {
            return decode((String) obj);
        }
        throw new IllegalArgumentException("cannot convert " + obj.getClass().getName() + " to integer: " + obj);
    }

    private static long exact(BigDecimal value) {
        try {
            // longValueExact throws for a nonzero fraction or a value past the long range;
            // trailing zeros as in 3.00 pass.
            return value.longValueExact();
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("not an integer: " + value, e);
        }
    }

    @Override
    public IntegerHolder[] newArray(int size) {
        return new IntegerHolder[size];
    }
}
