/*
 * Immutable pair of a profile code and a region code; Lombok equality covers both fields, so two
 * instances built from the same codes find the same map entry.
 */
package pl.dormezo.hyperon.runtime.model.region;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Identifies a region by its profile code and region code. Used as a map key, so equality is by
 * value.
 */
@Getter
@EqualsAndHashCode
public class RegionIdentifier {

    private final String profileCode;
    private final String regionCode;

    public RegionIdentifier(String profileCode, String regionCode) {
        this.profileCode = profileCode;
        this.regionCode = regionCode;
    }

    @Override
    public String toString() {
        return profileCode + "/" + regionCode;
    }
}
