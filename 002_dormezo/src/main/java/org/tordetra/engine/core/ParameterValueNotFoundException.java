/*
 * Unchecked exception whose message names the parameter and lists the level values that matched no
 * row.
 */
package org.tordetra.engine.core;

import java.util.Arrays;

/**
 * Thrown when a parameter exists but none of its rows matches the context's level values and the
 * parameter is not nullable.
 */
public class ParameterValueNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ParameterValueNotFoundException(String parameterName, Object[] levelValues) {
        // Arrays.toString prints the elements, e.g. [A, 2020-01-01], and prints "null" when
        // levelValues is null.
        super("No value found for parameter [" + parameterName + "] and level values " + Arrays.toString(levelValues));
    }
}
