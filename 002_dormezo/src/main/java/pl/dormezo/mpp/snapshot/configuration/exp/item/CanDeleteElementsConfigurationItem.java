/*
 * Configuration item holding whether deletion is enabled, valid only for FUNCTION and PARAM
 * elements. FilterUtils.isRemoveNotInSnapshot reads the flag and falls back to false when the item
 * is absent.
 */
package pl.dormezo.mpp.snapshot.configuration.exp.item;

import static pl.dormezo.mpp.snapshot.SnapshotElement.FUNCTION;
import static pl.dormezo.mpp.snapshot.SnapshotElement.PARAM;

import com.google.common.collect.Sets;

import java.util.Set;

import javax.validation.constraints.NotNull;

import lombok.Value;
import pl.dormezo.configuration.SingleConfigurationItem;
import pl.dormezo.mpp.snapshot.SnapshotElement;

@Value
public class CanDeleteElementsConfigurationItem implements SingleConfigurationItem<SnapshotElement> {

    private static final Set<SnapshotElement> APPLIES_TO = Sets.immutableEnumSet(FUNCTION, PARAM);

    @NotNull
    boolean shouldDelete;

    @Override
    public boolean applicableTo(SnapshotElement configuredElement) {
        return appliesTo(configuredElement);
    }

    /**
     * Static form of the check, so callers can test an element without creating an item.
     */
    public static boolean appliesTo(SnapshotElement snapshotElement) {
        return APPLIES_TO.contains(snapshotElement);
    }

}
