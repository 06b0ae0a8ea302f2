package pl.dormezo.configuration;

import java.io.Serializable;

/**
 * A piece of configuration that concerns some of the configured elements (for example the snapshot
 * elements or the global search categories).
 *
 * @param <T> type of the configured elements
 */
public interface ConfigurationItem<T> extends Serializable {

    /**
     * Tells whether this item concerns the given element.
     */
    boolean applicableTo(T configuredElement);
}
