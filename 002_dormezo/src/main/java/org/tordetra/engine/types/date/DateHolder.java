/*
 * Holder of a Date that copies the date when it is stored and on every read, so changing a passed
 * or returned Date does not affect the holder. getString uses DateType.format.
 */
package org.tordetra.engine.types.date;

import java.util.Date;

import org.tordetra.engine.core.type.ValueHolder;

/**
 * Holds a point in time. Its text form is the shortest of the {@link DateType} patterns that keeps
 * it whole: "2020-03-01" at midnight, "2020-03-01 10:15:30" with a time, and milliseconds only
 * when there are any.
 */
public class DateHolder extends ValueHolder {

    private final Date value;

    public DateHolder(Date value) {
        this.value = value != null ? new Date(value.getTime()) : null;
    }

    @Override
    public Date getValue() {
        // getDate goes through this method, so it also returns a fresh copy each time.
        return value != null ? new Date(value.getTime()) : null;
    }

    @Override
    public Date getDate() {
        return getValue();
    }

    @Override
    public String getString() {
        return value != null ? DateType.format(value) : null;
    }
}
