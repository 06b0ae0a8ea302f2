/*
 * Null-tolerant add helpers and a duplicate finder for collections.
 */
package pl.dormezo.collection;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Small helpers for collections.
 */
public final class CollectionTools {

    private CollectionTools() {
        // Throwing also blocks instantiation through reflection.
        throw new IllegalStateException("Can't be invoked. This is util class.");
    }

    /**
     * Adds the element unless it is null.
     *
     * @return true when the collection changed
     */
    public static <T> boolean addIfNotNull(Collection<? super T> collection, T element) {
        // The null check short-circuits, so collections that refuse nulls are never handed one;
        // false also comes back when a set already holds the element.
        return element != null && collection.add(element);
    }

    /**
     * Adds all elements unless the source is null.
     *
     * @return true when the collection changed
     */
    public static <T> boolean addAllIfNotNull(Collection<? super T> collection, Collection<? extends T> elements) {
        return elements != null && collection.addAll(elements);
    }

    /**
     * Elements that occur more than once (by equals), in the order of their second occurrence.
     */
    public static <T> Set<T> findDuplicatedElements(Collection<T> elements) {
        Set<T> seen = new HashSet<>();
        Set<T> duplicates = new LinkedHashSet<>();
        for (T element : elements) {
            // HashSet.add returns false on a repeat, so [b, a, a, b] gives {a, b} and an element
            // seen three times is listed once; a repeated null is reported like any other value.
            if (!seen.add(element)) {
                duplicates.add(element);
            }
        }
        return duplicates;
    }
}
