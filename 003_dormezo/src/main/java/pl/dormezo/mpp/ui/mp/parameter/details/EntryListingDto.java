/*
 * One grid row: an entity id plus level values by column position. Equality and hashing use only
 * the id, so rows with the same id but different values are equal. The values array is stored and
 * returned as given, so setLevelValue changes the caller's array too.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import java.util.Objects;

class EntryListingDto {
    private int entityId;
    private String[] values;

    EntryListingDto(int entityId, String[] values) {
        this.entityId = entityId;
        this.values = values;
    }

    String getLevelValue(int index) {
        return values[index];
    }

    void setLevelValue(int index, String value) {
        values[index] = value;
    }

    int getEntityId() {
        return entityId;
    }

    public String[] getValues() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EntryListingDto that = (EntryListingDto) o;
        return entityId == that.entityId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityId);
    }
}
