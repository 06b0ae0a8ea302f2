package pl.dormezo.hyperon.runtime.core;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.tordetra.engine.core.output.MultiValue;
import org.tordetra.engine.core.output.ParamValue;

/**
 * The value of a parameter that has no row for the context: no rows, and no cells.
 */
public class EmptyParamValue implements ParamValue {

    @Override
    public int size() {
        return 0;
    }

    @Override
    public List<MultiValue> rows() {
        return Collections.emptyList();
    }

    @Override
    public MultiValue row(int index) {
        throw new IndexOutOfBoundsException("row " + index + " of an empty value");
    }

    @Override
    public BigDecimal getBigDecimal() {
        return null;
    }

    @Override
    public BigDecimal getBigDecimal(String name) {
        return null;
    }

    @Override
    public Iterator<MultiValue> iterator() {
        return rows().iterator();
    }

    @Override
    public String toString() {
        return "EmptyParamValue";
    }
}
