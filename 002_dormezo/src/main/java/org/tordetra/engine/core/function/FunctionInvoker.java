package org.tordetra.engine.core.function;

/**
 * Runs functions of one type.
 */
public interface FunctionInvoker {

    /**
     * Runs the function with the given arguments, in the order of its formal arguments, and
     * returns its result.
     */
    Object invoke(Function function, Object... args);
}
