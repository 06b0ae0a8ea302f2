/*
 * Stateless static helper: getKeys hands back the engine row's own key list unchanged, so a null
 * row ends in a NullPointerException.
 */
package pl.dormezo.mpp.utils;

import java.util.List;

import org.tordetra.engine.core.output.MultiValue;

/**
 * Helpers for reading the engine's multi-valued results in the UI.
 */
public final class MultiValueUtil {

    private MultiValueUtil() {
    }

    /**
     * @return the names of the row's cells (output level codes), in cell order
     */
    public static List<String> getKeys(MultiValue row) {
        return row.getKeys();
    }
}
