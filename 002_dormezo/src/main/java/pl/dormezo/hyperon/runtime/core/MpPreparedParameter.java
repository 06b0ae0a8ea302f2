/*
 * Wraps a loaded parameter definition for the engine. The base class receives the definition with
 * its nullable and cacheable flags. The loaded form stays available for the array separator and
 * for reading the rows again when none are kept.
 */
package pl.dormezo.hyperon.runtime.core;

import java.util.Collections;
import java.util.List;

import org.tordetra.engine.core.prepared.PreparedParameter;

import pl.dormezo.hyperon.runtime.model.MpParameter;

/**
 * A parameter ready for evaluation: its definition, the separator of its array cells and, for a
 * cacheable parameter, its rows (each the text of its levels, input levels first).
 */
public class MpPreparedParameter extends PreparedParameter {

    private final EngineJdbcDao.LoadedParameter loaded;

    private final List<String[]> rows;

    /**
     * @param rows the rows kept in memory; null for a parameter whose rows are read on each use
     */
    public MpPreparedParameter(EngineJdbcDao.LoadedParameter loaded, List<String[]> rows) {
        super(loaded.getParameter(), loaded.getParameter().isNullable(), loaded.getParameter().isCacheable());
        this.loaded = loaded;
        // The given list is wrapped read-only, so callers of getRows cannot change the kept rows
        // through it; null stays null to mean the rows are read on each use.
        this.rows = rows == null ? null : Collections.unmodifiableList(rows);
    }

    public MpParameter getParameter() {
        return (MpParameter) getMetadata();
    }

    /**
     * @return the definition as loaded, to read the rows again from
     */
    public EngineJdbcDao.LoadedParameter getLoaded() {
        return loaded;
    }

    public char getArraySeparator() {
        return loaded.getArraySeparator();
    }

    /**
     * @return the rows kept in memory, or null when they are read on each use
     */
    public List<String[]> getRows() {
        return rows;
    }
}
