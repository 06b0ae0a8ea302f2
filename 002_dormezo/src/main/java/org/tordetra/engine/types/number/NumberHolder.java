/*
 * Wraps a possibly null BigDecimal and answers the ValueHolder getters from it, each returning
 * null for a null value.
 */
package org.tordetra.engine.types.number;

import java.math.BigDecimal;

import org.tordetra.engine.core.type.ValueHolder;

/**
 * Holds a decimal number. The integer getters drop the fraction, so 12.7 reads as 12.
 */
public class NumberHolder extends ValueHolder {

    private final BigDecimal value;

    public NumberHolder(BigDecimal value) {
        this.value = value;
    }

    @Override
    public BigDecimal getValue() {
        return value;
    }

    /**
     * Plain notation without an exponent, e.g. "1500" rather than "1.5E+3".
     */
    @Override
    public String getString() {
        return value != null ? value.toPlainString() : null;
    }

    @Override
    public BigDecimal getBigDecimal() {
        return value;
    }

    @Override
    public Integer getInteger() {
        if (value == null) {
            return null;
        }
        try {
            // toBigInteger truncates toward zero, so -12.7 gives -12; intValueExact then throws
            // for a value outside the int range, such as 3E9, which becomes the wrong-type error.
            return value.toBigInteger().intValueExact();
        } catch (ArithmeticException e) {
            throw wrongType("Integer");
        }
    }

    @Override
    public Long getLong() {
        return value != null ? value.longValue() : null;
    }

    @Override
    public Double getDouble() {
        // doubleValue rounds to the nearest double, so digits beyond double precision are lost.
        return value != null ? value.doubleValue() : null;
    }
}
