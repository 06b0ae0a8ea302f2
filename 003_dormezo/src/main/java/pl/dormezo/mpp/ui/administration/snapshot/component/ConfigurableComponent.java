/*
 * Contract for UI pieces that turn their current state into snapshot configuration items.
 */
package pl.dormezo.mpp.ui.administration.snapshot.component;

import java.util.List;

import pl.dormezo.configuration.ConfigurationItem;
import pl.dormezo.mpp.snapshot.SnapshotElement;

@FunctionalInterface
public interface ConfigurableComponent {

	List<ConfigurationItem<SnapshotElement>> getConfigurationItems();
}
