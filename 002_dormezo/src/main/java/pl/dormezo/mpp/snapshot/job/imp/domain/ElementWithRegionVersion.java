/*
 * Immutable value whose Lombok equals and hashCode cover name, region code and version, so
 * identical directories collapse to one entry in a set or map.
 */
package pl.dormezo.mpp.snapshot.job.imp.domain;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A domain element directory found under {@code @regions/<regionCode>/<version>/<name>}.
 */
@Getter
@EqualsAndHashCode
@ToString
public class ElementWithRegionVersion {
    private final String name;
    private final String regionCode;
    private final String version;

    public ElementWithRegionVersion(String name, String regionCode, String version) {
        this.name = name;
        this.regionCode = regionCode;
        this.version = version;
    }
}
