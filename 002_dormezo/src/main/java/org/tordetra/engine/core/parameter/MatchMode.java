/*
 * These are the values Level.getMatchMode returns for a parameter's levels.
 */
package org.tordetra.engine.core.parameter;

/**
 * How an input level takes part in choosing a parameter's rows: STANDARD is the plain match of
 * the level against the context's value; UNION is set on levels marked "union" in the
 * definition.
 */
public enum MatchMode {
    STANDARD,
    UNION
}
