/*
 * Abstract description of a parameter column. Subclasses supply the name, type name, value source,
 * matcher code, reverse flag, match mode and array flag; the class itself holds no state or logic.
 */
package org.tordetra.engine.core.parameter;

/**
 * One level (column) of a parameter: an input level, matched against the context, or an output
 * level, giving a cell of the value.
 */
public abstract class Level {

    public abstract String getName();

    /**
     * Value type name, e.g. "string", "integer", "number", "date", "boolean".
     */
    public abstract String getType();

    /**
     * Where an input level's value comes from (a context path or a function); null for output
     * levels.
     */
    public abstract String getLevelCreator();

    /**
     * Matcher code of an input level; null means plain equality.
     */
    public abstract String getMatcher();

    public abstract boolean isReverseMatcher();

    public abstract MatchMode getMatchMode();

    /**
     * Whether an output level holds an array of values.
     */
    public abstract boolean isArray();
}
