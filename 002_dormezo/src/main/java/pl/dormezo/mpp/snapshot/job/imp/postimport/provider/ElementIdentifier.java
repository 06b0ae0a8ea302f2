/*
 * Immutable key for matching a snapshot's elements against the system. Lombok generates equality
 * and hashing over all four fields, so instances work as set members and map keys.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport.provider;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Identifies a function or parameter when comparing a snapshot with the system: by code alone for a
 * global element, by code, profile, region and version for a regional one.
 */
@Getter
@EqualsAndHashCode
@ToString
public class ElementIdentifier {
    private final String code;
    private final String profileCode;
    private final String regionCode;
    private final String version;

    /**
     * Leaves profile, region and version null; since nulls take part in equality, this key equals
     * only another with the same code and the same three nulls.
     */
    public ElementIdentifier(String code) {
        this(code, null, null, null);
    }

    public ElementIdentifier(String code, String profileCode, String regionCode, String version) {
        this.code = code;
        this.profileCode = profileCode;
        this.regionCode = regionCode;
        this.version = version;
    }
}
