package pl.dormezo.configuration;

/**
 * A configuration item of which a container holds at most one per class: adding another item of
 * the same class replaces it.
 *
 * @param <T> type of the configured elements
 */
public interface SingleConfigurationItem<T> extends ConfigurationItem<T> {
}
