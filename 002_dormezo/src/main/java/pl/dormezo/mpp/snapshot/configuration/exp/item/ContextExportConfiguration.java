/*
 * Configuration item holding whether context is included in an export. It applies to the PROFILE
 * element alone, compared by identity because enum constants are singletons.
 */
package pl.dormezo.mpp.snapshot.configuration.exp.item;

import static pl.dormezo.mpp.snapshot.SnapshotElement.PROFILE;

import lombok.Value;
import pl.dormezo.configuration.SingleConfigurationItem;
import pl.dormezo.mpp.snapshot.SnapshotElement;

@Value
public class ContextExportConfiguration implements SingleConfigurationItem<SnapshotElement> {

    private final boolean includeContext;

    @Override
    public boolean applicableTo(SnapshotElement snapshotElement) {
        return snapshotElement == PROFILE;
    }
}
