/*
 * Immutable key pairing a RegionIdentifier with a version text; Lombok equality compares both and
 * relies on the region identifier's own value equality.
 */
package pl.dormezo.hyperon.runtime.model.region;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Identifies one version of a region.
 */
@Getter
@EqualsAndHashCode
public class RegionVersionIdentifier {

    private final RegionIdentifier regionIdentifier;
    private final String version;

    public RegionVersionIdentifier(RegionIdentifier regionIdentifier, String version) {
        this.regionIdentifier = regionIdentifier;
        this.version = version;
    }

    @Override
    public String toString() {
        // Prints e.g. "LIFE/EU/3" by joining the region identifier's text with the version.
        return regionIdentifier + "/" + version;
    }
}
