/*
 * Immutable key whose Lombok equals and hashCode compare all three fields, so it serves as a map
 * key. Separately built keys with equal values are equal.
 */
package pl.dormezo.mpp.snapshot.job.exp;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Groups exported functions and parameters by the region version they belong to: profile, region
 * and version number. Global elements share {@link #GLOBAL}.
 */
@Getter
@EqualsAndHashCode
@ToString
public final class RegionVersionKey {

    /**
     * All three fields are null, so any key built from three nulls equals it.
     */
    public static final RegionVersionKey GLOBAL = new RegionVersionKey(null, null, null);

    private final String profileCode;
    private final String regionCode;
    private final String versionNumber;

    public RegionVersionKey(String profileCode, String regionCode, String versionNumber) {
        this.profileCode = profileCode;
        this.regionCode = regionCode;
        this.versionNumber = versionNumber;
    }
}
