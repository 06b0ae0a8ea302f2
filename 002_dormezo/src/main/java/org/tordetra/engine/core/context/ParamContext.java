package org.tordetra.engine.core.context;

/**
 * What a parameter is evaluated for. The engine reads the values of a parameter's input levels
 * from the context: either given outright as level values, or found by path (the level's source
 * property, e.g. "policy.startDate").
 */
public interface ParamContext {

    /**
     * Values for the parameter's input levels, in level order; null when the levels are to be read
     * by path.
     */
    Object[] getLevelValues();

    /**
     * Sets the input level values; null makes the levels be read by path again.
     */
    void setLevelValues(Object... levelValues);

    /**
     * The value found at the path, or null.
     */
    Object get(String path);
}
