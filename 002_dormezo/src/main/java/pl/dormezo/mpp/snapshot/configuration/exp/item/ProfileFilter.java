/*
 * Configuration item holding the profile codes to export, applicable to PROFILE, FUNCTION, PARAM
 * and DOMAIN. FilterUtils.getProfiles reads the codes and returns an empty set when the item is
 * absent.
 */
package pl.dormezo.mpp.snapshot.configuration.exp.item;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;

import pl.dormezo.configuration.SingleConfigurationItem;
import pl.dormezo.mpp.snapshot.SnapshotElement;

public class ProfileFilter implements SingleConfigurationItem<SnapshotElement> {

    private static final Set<SnapshotElement> APPLIES_TO_SET = Collections.unmodifiableSet(EnumSet.of(SnapshotElement.PROFILE, SnapshotElement.FUNCTION, SnapshotElement.PARAM, SnapshotElement.DOMAIN));

    @NotNull
    private final Set<String> selectedProfileCodes = new HashSet<>();

    public ProfileFilter(@NotNull Set<String> profileCodes) {
        // Copies the given codes into the filter's own set, so later changes to the caller's set
        // do not reach the filter, and duplicate codes collapse.
        selectedProfileCodes.addAll(profileCodes);
    }

    public @NotNull
    Set<String> getProfilesToExport() {
        // Callers get a read-only view, so the selection can only be set through the constructor.
        return Collections.unmodifiableSet(selectedProfileCodes);
    }

    @NotNull
    @Override
    public boolean applicableTo(SnapshotElement snapshotElement) {
        return APPLIES_TO_SET.contains(snapshotElement);
    }

    @Override
    public String toString() {
        return "ProfileFilter(selectedProfileCodes=" + this.selectedProfileCodes + ")";
    }

}
