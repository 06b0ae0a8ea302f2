/*
 * Carries one matrix row as a plain holder: the level value array in column order, the row id and,
 * for global search results, the owning parameter's id.
 */
package pl.dormezo.mpp.mp.api.dto;

import java.util.Arrays;

import lombok.Getter;
import lombok.Setter;

/**
 * One matrix row of a parameter: its level values, inputs first. The id is the row's id; for a row
 * to be added, callers pass the parameter's id in its place.
 */
@Getter
@Setter
public class ParameterEntryDto implements org.tordetra.engine.core.parameter.ParameterEntry {

    private int id;

    private String[] levels;

    /**
     * Id of the parameter the row belongs to, set for rows found by the global search.
     */
    private int parameterId;

    public ParameterEntryDto(int id, String[] levels) {
        this.id = id;
        // The array is stored as passed, so the caller and this row share it, and getRow and
        // getLevels return that same reference.
        this.levels = levels;
    }

    /**
     * The level values (the same array as getLevels).
     */
    public String[] getRow() {
        return levels;
    }

    @Override
    public String toString() {
        return "ParameterEntryDto#" + id + Arrays.toString(levels);
    }
}
