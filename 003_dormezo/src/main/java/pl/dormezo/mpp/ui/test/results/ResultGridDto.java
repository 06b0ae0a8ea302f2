/*
 * Holds one grid row: an int id plus a column id to value map, filled through chained withMapping
 * calls. Generated columns read values by column id, and the grid filter walks the map's keys.
 * Equality and hash code use both the id and the mapping.
 */
package pl.dormezo.mpp.ui.test.results;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Data Transfer Object for records stored in generated results grid.
 * <p>
 * Package scoped.
 */
@SuppressWarnings({"WeakerAccess", "unused"}) // Bean
class ResultGridDto {

    // A HashMap, so getColumnIds has no defined order. Callers that need column order take it from
    // their own ordered map.
    private Map<String, Object> columnIdToValueMapping = new HashMap<>();
    private int id;

    ResultGridDto() {
        // A default id of 0, as used for the single-value cell in ResultComponentFactory.
        this(0);
    }

    ResultGridDto(int id) {
        this.id = id;
    }

    ResultGridDto withMapping(String columnId, Object value) {
        // A repeated column id replaces the earlier value.
        columnIdToValueMapping.put(columnId, value);
        return this;
    }

    Object get(String columnId) {
        return columnIdToValueMapping.get(columnId);
    }

    // Returns the map's live key set view, not a copy.
    Set<String> getColumnIds() {
        return columnIdToValueMapping.keySet();
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ResultGridDto that = (ResultGridDto) o;
        return id == that.id && Objects.equals(columnIdToValueMapping, that.columnIdToValueMapping);
    }

    @Override
    public int hashCode() {
        return Objects.hash(columnIdToValueMapping, id);
    }
}
