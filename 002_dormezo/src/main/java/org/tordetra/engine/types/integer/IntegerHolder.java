/*
 * Wraps a possibly null Long and answers the ValueHolder getters from it; every getter returns
 * null for a null value.
 */
package org.tordetra.engine.types.integer;

import java.math.BigDecimal;

import org.tordetra.engine.core.type.ValueHolder;

/**
 * Holds a whole number as a long.
 */
public class IntegerHolder extends ValueHolder {

    private final Long value;

    public IntegerHolder(Long value) {
        this.value = value;
    }

    @Override
    public Long getValue() {
        return value;
    }

    @Override
    public BigDecimal getBigDecimal() {
        // BigDecimal.valueOf keeps the exact value with scale 0, which lets other types convert
        // this holder through getBigDecimal.
        return value != null ? BigDecimal.valueOf(value) : null;
    }

    /**
     * A value outside the int range throws
     * {@link org.tordetra.engine.core.output.GettingWrongTypeException}.
     */
    @Override
    public Integer getInteger() {
        if (value == null) {
            return null;
        }
        // Example: 3000000000 exceeds Integer.MAX_VALUE, so it throws instead of wrapping to a
        // negative int.
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw wrongType("Integer");
        }
        return value.intValue();
    }

    @Override
    public Long getLong() {
        return value;
    }

    @Override
    public Double getDouble() {
        return value != null ? value.doubleValue() : null;
    }
}
