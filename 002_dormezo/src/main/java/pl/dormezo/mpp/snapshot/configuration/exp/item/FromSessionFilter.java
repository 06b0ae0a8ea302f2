/*
 * Configuration item holding whether an export is taken from the session, applicable to DOMAIN,
 * FUNCTION and PARAM. FilterUtils.isSessionExport reads the flag and treats a missing item as
 * false.
 */
package pl.dormezo.mpp.snapshot.configuration.exp.item;

import static pl.dormezo.mpp.snapshot.SnapshotElement.DOMAIN;
import static pl.dormezo.mpp.snapshot.SnapshotElement.FUNCTION;
import static pl.dormezo.mpp.snapshot.SnapshotElement.PARAM;

import java.util.EnumSet;
import java.util.Set;

import lombok.Value;
import pl.dormezo.configuration.SingleConfigurationItem;
import pl.dormezo.mpp.snapshot.SnapshotElement;

@Value
public class FromSessionFilter implements SingleConfigurationItem<SnapshotElement> {

    private static final Set<SnapshotElement> APPLIES_TO = EnumSet.of(DOMAIN, FUNCTION, PARAM);

    private final boolean exportFromSession;

    @Override
    public boolean applicableTo(SnapshotElement configuredElement) {
        return appliesTo(configuredElement);
    }

    /**
     * Static form of the check, usable without creating an item.
     */
    public static boolean appliesTo(SnapshotElement snapshotElement) {
        return APPLIES_TO.contains(snapshotElement);
    }

}
