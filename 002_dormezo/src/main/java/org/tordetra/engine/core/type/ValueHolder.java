/*
 * Base class for typed values. Subclasses override getValue and the getters for the kinds they can
 * give, and every other getter falls back to wrongType. The primitive getters build on the boxed
 * ones, mapping null to 0 or false. compareTo, equals and hashCode all work on getValue.
 */
package org.tordetra.engine.core.type;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import org.tordetra.engine.core.output.GettingWrongTypeException;

/**
 * One typed value of the engine: a cell of a parameter's output, or a decoded level value. Each
 * subclass holds one Java type (see {@link #getValue()}) and converts it to the others it can
 * stand for; a conversion it cannot make throws {@link GettingWrongTypeException}. A holder may
 * hold null, in which case every getter returns null and the primitive getters 0 or false.
 */
public abstract class ValueHolder implements Comparable<ValueHolder> {

    /**
     * The held value, of the subclass's own type, or null.
     */
    public abstract Object getValue();

    public boolean isNull() {
        return getValue() == null;
    }

    /**
     * The value as text; every holder has a text form.
     */
    public String getString() {
        // String.valueOf relies on the value's toString; subclasses such as DateHolder override
        // this method for their own text.
        return isNull() ? null : String.valueOf(getValue());
    }

    public BigDecimal getBigDecimal() {
        // Each base getter throws. A subclass overrides only the conversions it supports;
        // BooleanHolder, for example, overrides only getBoolean, so its getInteger throws.
        throw wrongType("BigDecimal");
    }

    public Integer getInteger() {
        throw wrongType("Integer");
    }

    public Long getLong() {
        throw wrongType("Long");
    }

    public Double getDouble() {
        throw wrongType("Double");
    }

    public Boolean getBoolean() {
        throw wrongType("Boolean");
    }

    public Date getDate() {
        throw wrongType("Date");
    }

    public int intValue() {
        Integer v = getInteger();
        // A null Integer gives 0, so a held null and a held 0 look the same here.
        return v != null ? v : 0;
    }

    public long longValue() {
        Long v = getLong();
        return v != null ? v : 0L;
    }

    public double doubleValue() {
        Double v = getDouble();
        return v != null ? v : 0.0;
    }

    public boolean booleanValue() {
        Boolean v = getBoolean();
        return v != null && v;
    }

    /**
     * Orders holders by value, nulls first. Holders of the same kind compare their values, two
     * numeric holders compare as numbers (so 2 equals 2.00), and any other pair compares its text
     * forms.
     */
    @Override
    public int compareTo(ValueHolder other) {
        Object v1 = getValue();
        Object v2 = other != null ? other.getValue() : null;
        if (v1 == null || v2 == null) {
            // Nulls sort first: (null, 5) gives -1, (5, null) gives 1, and two nulls give 0. A
            // null other counts as a null value.
            return v1 == null ? (v2 == null ? 0 : -1) : 1;
        }
        if (v1 instanceof Number && v2 instanceof Number) {
            // BigDecimal.compareTo ignores scale, so 2 and 2.00 compare as 0.
            return getBigDecimal().compareTo(other.getBigDecimal());
        }
        if (v1.getClass() == v2.getClass() && v1 instanceof Comparable) {
            @SuppressWarnings("unchecked")
            Comparable<Object> c1 = (Comparable<Object>) v1;
            return c1.compareTo(v2);
        }
        return getString().compareTo(other.getString());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Equality requires the same holder class, so two numeric holders of different classes are
        // never equal even when compareTo gives 0.
        return obj != null && obj.getClass() == getClass() && Objects.equals(getValue(), ((ValueHolder) obj).getValue());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getValue());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getString() + "]";
    }

    protected GettingWrongTypeException wrongType(String requested) {
        return new GettingWrongTypeException("cannot read " + getClass().getSimpleName() + " [" + getString() + "] as " + requested);
    }
}
