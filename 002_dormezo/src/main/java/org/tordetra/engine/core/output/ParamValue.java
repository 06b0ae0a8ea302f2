package org.tordetra.engine.core.output;

import java.math.BigDecimal;
import java.util.List;

/**
 * The value of a parameter for one context: the output of every matching row, in row order.
 * Iterating gives the rows.
 */
public interface ParamValue extends Iterable<MultiValue> {

    /**
     * Number of rows.
     */
    int size();

    /**
     * All rows, in order.
     */
    List<MultiValue> rows();

    /**
     * The row at the index, from 0.
     */
    MultiValue row(int index);

    /**
     * The first cell of the first row as a number; null when there is no row.
     */
    BigDecimal getBigDecimal();

    /**
     * The named cell of the first row as a number; null when there is no row.
     */
    BigDecimal getBigDecimal(String name);
}
