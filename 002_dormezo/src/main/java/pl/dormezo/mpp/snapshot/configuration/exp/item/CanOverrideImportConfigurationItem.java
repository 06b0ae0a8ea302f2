/*
 * Configuration item holding whether an import may override what already exists, applicable only
 * to TAG and PROFILE. FilterUtils.isOverrideImport reads it and returns false when no such item is
 * configured.
 */
package pl.dormezo.mpp.snapshot.configuration.exp.item;

import static pl.dormezo.mpp.snapshot.SnapshotElement.PROFILE;
import static pl.dormezo.mpp.snapshot.SnapshotElement.TAG;

import java.util.EnumSet;
import java.util.Set;

import javax.validation.constraints.NotNull;

import lombok.Value;
import pl.dormezo.configuration.SingleConfigurationItem;
import pl.dormezo.mpp.snapshot.SnapshotElement;

@Value
public class CanOverrideImportConfigurationItem implements SingleConfigurationItem<SnapshotElement> {

    private static final Set<SnapshotElement> APPLIES_TO = EnumSet.of(TAG, PROFILE);

    @NotNull
    boolean overrideIfExists;

    @Override
    public boolean applicableTo(SnapshotElement configuredElement) {
        return appliesTo(configuredElement);
    }

    /**
     * Static form of the check, usable without an instance of the item.
     */
    public static boolean appliesTo(SnapshotElement snapshotElement) {
        return APPLIES_TO.contains(snapshotElement);
    }

}
