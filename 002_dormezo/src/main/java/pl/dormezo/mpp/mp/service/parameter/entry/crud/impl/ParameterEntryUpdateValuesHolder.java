/*
 * Keeps the new level values as a read-only copy of the given map.
 */
package pl.dormezo.mpp.mp.service.parameter.entry.crud.impl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The new values to write into the modified rows, by level index (0-based, inputs first).
 */
public class ParameterEntryUpdateValuesHolder {

    private final Map<Integer, String> values;

    public ParameterEntryUpdateValuesHolder(Map<Integer, String> values) {
        // Copying into a LinkedHashMap keeps the caller's iteration order and isolates the holder
        // from later edits to the caller's map; a null map fails here.
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Map<Integer, String> getValues() {
        return values;
    }
}
