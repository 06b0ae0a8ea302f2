/*
 * Equality and hashing follow the list contents, so equal results compare equal.
 */
package pl.dormezo.mpp.mp.manager.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Immutable list of strings, the cached result of a query (MpQueryCache).
 */
@EqualsAndHashCode
@ToString
public final class StringList {

    private final List<String> value;

    public StringList(List<String> value) {
        // Copying first keeps later changes to the caller's list out of the cache; a null list
        // throws here.
        this.value = Collections.unmodifiableList(new ArrayList<>(value));
    }

    public List<String> getValue() {
        return value;
    }

    public int size() {
        return value.size();
    }
}
