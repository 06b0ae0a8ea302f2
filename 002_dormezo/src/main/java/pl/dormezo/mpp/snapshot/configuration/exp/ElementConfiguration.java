/*
 * Configuration container keyed by snapshot element, whose string form is just that of its
 * inherited items.
 */
package pl.dormezo.mpp.snapshot.configuration.exp;

import pl.dormezo.configuration.BasicConfigurationContainer;
import pl.dormezo.mpp.snapshot.SnapshotElement;

@SuppressWarnings("serial")
public class ElementConfiguration extends BasicConfigurationContainer<SnapshotElement> {

    @Override
    public String toString() {
        return items.toString();
    }
}
