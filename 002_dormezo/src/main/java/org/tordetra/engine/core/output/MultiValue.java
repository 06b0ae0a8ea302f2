/*
 * Output row that stores raw cells and gives typed access to them. Every read by name goes through
 * index(), which maps the level name to a cell position. Every read by position goes through
 * cell(), which checks bounds. The typed getters then call getHolder or getArray, which tell
 * single-value cells from array cells, and pass the work on to ValueHolder conversions. unwrap
 * turns holders into plain Java values, element by element for arrays.
 */
package org.tordetra.engine.core.output;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.tordetra.engine.core.type.ValueHolder;

/**
 * One row of a parameter's output. Each cell is either a {@link ValueHolder} or, for an array
 * level, a holder array such as {@code NumberHolder[]}. Cells are read by index (from 0) or, when
 * the row was built with level names, by name.
 */
public class MultiValue {

    private final Object[] values;

    /**
     * Level name to cell index; empty for a row built without names.
     */
    private final Map<String, Integer> indexMap;

    public MultiValue(Object[] values) {
        // A row built this way has no names, so every read by name throws
        // IllegalArgumentException.
        this(values, Collections.<String, Integer>emptyMap());
    }

    public MultiValue(Object[] values, Map<String, Integer> indexMap) {
        // Neither the array nor the map is copied, so later changes to either one show through in
        // this row.
        this.values = values;
        this.indexMap = indexMap;
    }

    public int size() {
        return values.length;
    }

    /**
     * The cells as they are held: holders and holder arrays.
     */
    public Object[] all() {
        // clone makes a new array, so replacing its elements leaves the row unchanged, but the
        // holder objects themselves are shared.
        return values.clone();
    }

    /**
     * The cells' plain values: a holder gives its value, a holder array an Object[] of values.
     */
    public Object[] unwrap() {
        Object[] result = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = unwrap(values[i]);
        }
        return result;
    }

    /**
     * Level names in cell order; empty for a row built without names.
     */
    public List<String> getKeys() {
        // Each key is placed at its index in an array the size of the row, and nulls are then
        // dropped, which orders the keys by cell. For example, {b=1, a=0} gives [a, b]. A cell
        // without a name leaves a gap that is skipped.
        String[] keys = new String[values.length];
        for (Map.Entry<String, Integer> e : indexMap.entrySet()) {
            keys[e.getValue()] = e.getKey();
        }
        List<String> result = new ArrayList<>(indexMap.size());
        for (String key : keys) {
            if (key != null) {
                result.add(key);
            }
        }
        return result;
    }

    /**
     * The plain value of the cell, as {@link #unwrap()} gives it.
     */
    public Object get(int index) {
        return unwrap(cell(index));
    }

    public Object get(String name) {
        return get(index(name));
    }

    public boolean isArray(int index) {
        // Array covariance makes this true for arrays such as BooleanHolder[]. A null cell is
        // neither a holder nor an array, so it gives false.
        return cell(index) instanceof ValueHolder[];
    }

    public boolean isArray(String name) {
        return isArray(index(name));
    }

    /**
     * The holder of a single-value cell; an array cell throws {@link GettingWrongTypeException}.
     */
    public ValueHolder getHolder(int index) {
        Object cell = cell(index);
        if (cell instanceof ValueHolder) {
            return (ValueHolder) cell;
        }
        // A null cell also ends up here and is reported as "null".
        throw new GettingWrongTypeException("cell " + index + " holds " + describe(cell) + ", not a single value");
    }

    public ValueHolder getHolder(String name) {
        return getHolder(index(name));
    }

    /**
     * The holders of an array cell; a single-value cell throws {@link GettingWrongTypeException}.
     */
    public ValueHolder[] getArray(int index) {
        Object cell = cell(index);
        if (cell instanceof ValueHolder[]) {
            return (ValueHolder[]) cell;
        }
        throw new GettingWrongTypeException("cell " + index + " holds " + describe(cell) + ", not an array");
    }

    public ValueHolder[] getArray(String name) {
        return getArray(index(name));
    }

    public String getString(int index) {
        return getHolder(index).getString();
    }

    public String getString(String name) {
        return getString(index(name));
    }

    public BigDecimal getBigDecimal(int index) {
        return getHolder(index).getBigDecimal();
    }

    public BigDecimal getBigDecimal(String name) {
        return getBigDecimal(index(name));
    }

    public Integer getInteger(int index) {
        return getHolder(index).getInteger();
    }

    public Integer getInteger(String name) {
        return getInteger(index(name));
    }

    public Date getDate(int index) {
        return getHolder(index).getDate();
    }

    public Date getDate(String name) {
        return getDate(index(name));
    }

    /**
     * The text of every element of an array cell; a single-value cell throws
     * {@link GettingWrongTypeException}.
     */
    public String[] getStringArray(int index) {
        ValueHolder[] array = getArray(index);
        String[] result = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            // Null elements stay null instead of failing on getString.
            result[i] = array[i] != null ? array[i].getString() : null;
        }
        return result;
    }

    public String[] getStringArray(String name) {
        return getStringArray(index(name));
    }

    private Object cell(int index) {
        if (index < 0 || index >= values.length) {
            // Bounds are checked here so that every read by index fails with the row's length in
            // the message.
            throw new IndexOutOfBoundsException("cell " + index + " of a row of " + values.length);
        }
        return values[index];
    }

    private int index(String name) {
        Integer index = indexMap.get(name);
        // An unknown name fails with the known names listed, instead of falling through to a null
        // cell.
        if (index == null) {
            throw new IllegalArgumentException("unknown output level: " + name + ", known: " + indexMap.keySet());
        }
        return index;
    }

    private static Object unwrap(Object cell) {
        if (cell instanceof ValueHolder) {
            return ((ValueHolder) cell).getValue();
        }
        if (cell instanceof ValueHolder[]) {
            ValueHolder[] array = (ValueHolder[]) cell;
            Object[] result = new Object[array.length];
            for (int i = 0; i < array.length; i++) {
                result[i] = array[i] != null ? array[i].getValue() : null;
            }
            return result;
        }
        // Anything that is neither a holder nor a holder array, including null, is returned as it
        // is.
        return cell;
    }

    private static String describe(Object cell) {
        return cell == null ? "null" : cell.getClass().getSimpleName();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("MultiValue");
        sb.append('[');
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            Object cell = values[i];
            // Array cells are printed element by element; appending the array itself would print
            // only its type and identity hash.
            if (cell instanceof ValueHolder[]) {
                sb.append(Arrays.toString((ValueHolder[]) cell));
            } else {
                sb.append(cell);
            }
        }
        return sb.append(']').toString();
    }
}
