/*
 * Row contract whose single getter returns all level texts in one array.
 */
package org.tordetra.engine.core.parameter;

/**
 * One row of a parameter: the text of its input levels followed by its output levels.
 */
public interface ParameterEntry {

    String[] getLevels();
}
