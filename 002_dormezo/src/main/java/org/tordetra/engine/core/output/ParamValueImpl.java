/*
 * ParamValue backed by a MultiValue array that is kept as given, not copied. rows() wraps the
 * array in a read-only list view, and the iterator comes from that view, so iteration cannot
 * remove rows.
 */
package org.tordetra.engine.core.output;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A parameter value held as an array of rows.
 */
public class ParamValueImpl implements ParamValue {

    private final MultiValue[] rows;

    public ParamValueImpl(MultiValue[] rows) {
        this.rows = rows;
    }

    @Override
    public int size() {
        return rows.length;
    }

    /**
     * A read-only view of the rows.
     */
    @Override
    public List<MultiValue> rows() {
        return Collections.unmodifiableList(Arrays.asList(rows));
    }

    @Override
    public MultiValue row(int index) {
        if (index < 0 || index >= rows.length) {
            throw new IndexOutOfBoundsException("row " + index + " of a value of " + rows.length + " rows");
        }
        return rows[index];
    }

    @Override
    public BigDecimal getBigDecimal() {
        // An empty value gives null. Otherwise cell 0 of the first row is read through getHolder,
        // so an array cell or a non-numeric holder throws GettingWrongTypeException.
        return rows.length > 0 ? rows[0].getBigDecimal(0) : null;
    }

    @Override
    public BigDecimal getBigDecimal(String name) {
        return rows.length > 0 ? rows[0].getBigDecimal(name) : null;
    }

    @Override
    public Iterator<MultiValue> iterator() {
        return rows().iterator();
    }

    @Override
    public String toString() {
        return "ParamValue" + Arrays.toString(rows);
    }
}
