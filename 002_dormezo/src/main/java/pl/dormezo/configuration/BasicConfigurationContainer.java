/*
 * Keeps an ordered list of configuration items for one element, one item per exact class: every
 * addition goes through add, which drops any item of the same class before appending the new one.
 * Lookups by class accept subclasses and return the first match in list order.
 */
package pl.dormezo.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Holds the configuration items of one configured element, at most one item per class, in the
 * order they were added.
 *
 * @param <T> type of the configured elements
 */
public class BasicConfigurationContainer<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final List<ConfigurationItem<T>> items = new ArrayList<>();

    /**
     * Adds the item, replacing an item of the same class.
     */
    public void addSingleConfigurationItem(SingleConfigurationItem<T> item) {
        add(item);
    }

    /**
     * Adds those of the items that concern the given element.
     */
    public void addApplicableConfigurationItems(Collection<? extends ConfigurationItem<T>> configurationItems, T element) {
        for (ConfigurationItem<T> item : configurationItems) {
            // Each applicable item replaces any held item of its class, so of two applicable items
            // of one class the later in the collection wins.
            if (item.applicableTo(element)) {
                add(item);
            }
        }
    }

    /**
     * The item of the given class, if the container holds one.
     */
    public <I extends ConfigurationItem<T>> Optional<I> getConfigurationItem(Class<I> itemClass) {
        for (ConfigurationItem<T> item : items) {
            if (itemClass.isInstance(item)) {
                return Optional.of(itemClass.cast(item));
            }
        }
        return Optional.empty();
    }

    private void add(ConfigurationItem<T> item) {
        // Classes are compared exactly, so an item of a subclass sits beside its parent's; the
        // replacing item moves to the end of the list.
        items.removeIf(existing -> existing.getClass().equals(item.getClass()));
        items.add(item);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + items;
    }
}
