/*
 * Collects, in three separate lists, the elements a cache synchronisation found created, updated
 * or deleted, in the order they were added. The getters return the live lists, not copies, so a
 * caller's changes show in the result. hasAnyChanges reports whether any of the lists holds an
 * element.
 */
package pl.dormezo.hyperon.runtime.sync;

import java.util.ArrayList;
import java.util.List;

/**
 * What a synchronisation of a cache with its source found: the elements created, updated and
 * deleted.
 *
 * @param <T> cached element
 */
public class SyncResult<T> {

    private final List<T> created = new ArrayList<>();
    private final List<T> updated = new ArrayList<>();
    private final List<T> deleted = new ArrayList<>();

    public void addCreated(T element) {
        created.add(element);
    }

    public void addUpdated(T element) {
        updated.add(element);
    }

    public void addDeleted(T element) {
        deleted.add(element);
    }

    public List<T> getCreated() {
        return created;
    }

    public List<T> getUpdated() {
        return updated;
    }

    public List<T> getDeleted() {
        return deleted;
    }

    public boolean hasAnyChanges() {
        return !created.isEmpty() || !updated.isEmpty() || !deleted.isEmpty();
    }

    @Override
    public String toString() {
        return "SyncResult[created=" + created.size() + ", updated=" + updated.size() + ", deleted="
                + deleted.size() + "]";
    }
}
