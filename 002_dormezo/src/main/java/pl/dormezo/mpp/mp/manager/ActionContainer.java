package pl.dormezo.mpp.mp.manager;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.Trackable;

/**
 * Tracks elements that are pending update or deletion. Each code and version pair is held in at
 * most one of the two lists.
 */
public class ActionContainer<T extends Trackable> {

    private ElementContainer<T> toUpdate = new ElementContainer<>();
    private ElementContainer<T> toDelete = new ElementContainer<>();

    public void setToUpdate(T t) {
        // Removing first moves an element between the lists, so the last call wins for a given
        // code and version.
        remove(t);
        toUpdate.add(t);
    }

    public void setToDelete(T t) {
        remove(t);
        toDelete.add(t);
    }

    public List<T> getToUpdate() {
        return toUpdate.getAll();
    }

    public List<T> getToDelete() {
        return toDelete.getAll();
    }

    public boolean isToUpdate(String code, String ver) {
        return toUpdate.contains(code, ver);
    }

    public boolean isToDelete(String code, String ver) {
        return toDelete.contains(code, ver);
    }

    public T getToUpdate(String code, String ver) {
        return toUpdate.get(code, ver);
    }

    public T getToUpdate(int id) {
        return toUpdate.get(id);
    }

    public T getToDelete(String code, String ver) {
        return toDelete.get(code, ver);
    }

    public void remove(String code, String ver) {
        toUpdate.remove(code, ver);
        toDelete.remove(code, ver);
    }

    public void remove(int id) {
        toUpdate.remove(id);
        toDelete.remove(id);
    }

    public void remove(T t) {
        // A null region version and version "0" map to the same key in ElementContainer.
        String ver = t.getRegionVersion() != null ? t.getRegionVersion().getNumber() : null;
        remove(t.getCode(), ver);
    }

    /**
     * True only when both lists are empty.
     */
    public boolean isEmpty() {
        return toUpdate.isEmpty() && toDelete.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ActionContainer[");
        if (!toUpdate.isEmpty()) {
            sb.append("\n toUpdate:\n").append(toUpdate);
        }
        if (!toDelete.isEmpty()) {
            sb.append("\n toDelete:\n").append(toDelete);
        }
        sb.append(']');
        return sb.toString();
    }
}
