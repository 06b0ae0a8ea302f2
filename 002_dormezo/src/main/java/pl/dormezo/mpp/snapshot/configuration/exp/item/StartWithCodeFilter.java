/*
 * Configuration item holding the code prefixes used to filter exported FUNCTION and PARAM
 * elements. FilterUtils.getStartWithCodeFilterValues returns them, or an empty set when the item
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
public class StartWithCodeFilter implements SingleConfigurationItem<SnapshotElement> {

    private static final Set<SnapshotElement> APPLIES_TO = Sets.immutableEnumSet(FUNCTION, PARAM);

    /**
     * The Lombok-generated constructor stores the given set without copying it, unlike
     * ProfileFilter, so changes to the caller's set show in the filter.
     */
    @NotNull
    Set<String> codePrefixes;

    @Override
    public boolean applicableTo(SnapshotElement configuredElement) {
        return appliesTo(configuredElement);
    }

    public static boolean appliesTo(SnapshotElement snapshotElement) {
        return APPLIES_TO.contains(snapshotElement);
    }

}
