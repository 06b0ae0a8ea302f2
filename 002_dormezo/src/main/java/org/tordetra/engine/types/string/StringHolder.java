/*
 * Wraps a possibly null String and answers each typed getter by decoding the text with one shared
 * instance of the matching type, turning its IllegalArgumentException into the wrong-type error.
 * getString and getValue return the text as stored, without trimming.
 */
package org.tordetra.engine.types.string;

import java.math.BigDecimal;
import java.util.Date;

import org.tordetra.engine.core.type.ValueHolder;
import org.tordetra.engine.types.bool.BooleanType;
import org.tordetra.engine.types.date.DateType;
import org.tordetra.engine.types.integer.IntegerType;
import org.tordetra.engine.types.number.NumberType;

/**
 * Holds text. The other getters decode the text with the matching type, so "12,5" reads as the
 * number 12.5 and "yes" as true; text that is not such a value throws
 * {@link org.tordetra.engine.core.output.GettingWrongTypeException}.
 */
public class StringHolder extends ValueHolder {

    /**
     * Shared by all holders; each getter decodes afresh on every call, so no parsed value is
     * cached.
     */
    private static final NumberType NUMBER = new NumberType();
    private static final IntegerType INTEGER = new IntegerType();
    private static final BooleanType BOOLEAN = new BooleanType();
    private static final DateType DATE = new DateType();

    private final String value;

    public StringHolder(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getString() {
        return value;
    }

    @Override
    public BigDecimal getBigDecimal() {
        try {
            // Null or blank text decodes to an empty NumberHolder, so this returns null rather
            // than throwing.
            return NUMBER.decode(value).getBigDecimal();
        } catch (IllegalArgumentException e) {
            throw wrongType("BigDecimal");
        }
    }

    @Override
    public Integer getInteger() {
        try {
            // Goes through IntegerType, so "3.0" and "12,5" are refused here although
            // getBigDecimal reads them; a value past the int range fails inside getInteger.
            return INTEGER.decode(value).getInteger();
        } catch (IllegalArgumentException e) {
            throw wrongType("Integer");
        }
    }

    @Override
    public Long getLong() {
        try {
            return INTEGER.decode(value).getLong();
        } catch (IllegalArgumentException e) {
            throw wrongType("Long");
        }
    }

    @Override
    public Double getDouble() {
        try {
            // Uses NumberType rather than IntegerType, so the comma decimal is accepted: "12,5"
            // gives 12.5.
            return NUMBER.decode(value).getDouble();
        } catch (IllegalArgumentException e) {
            throw wrongType("Double");
        }
    }

    @Override
    public Boolean getBoolean() {
        try {
            return BOOLEAN.decode(value).getBoolean();
        } catch (IllegalArgumentException e) {
            throw wrongType("Boolean");
        }
    }

    @Override
    public Date getDate() {
        try {
            return DATE.decode(value).getDate();
        } catch (IllegalArgumentException e) {
            throw wrongType("Date");
        }
    }
}
