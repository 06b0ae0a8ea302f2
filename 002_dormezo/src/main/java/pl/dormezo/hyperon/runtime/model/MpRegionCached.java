/*
 * Value object naming the region version of a cached domain element; Lombok equality covers all
 * three fields, so instances can be compared or used as keys.
 */
package pl.dormezo.hyperon.runtime.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Region version a cached domain element belongs to. Global elements have no region code and a
 * null version id.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class MpRegionCached {

    private String regionCode;
    private String versionNumber;
    private Integer versionId;

    @Override
    public String toString() {
        // Global elements print as "global", others as region and version, e.g. "EU/3".
        return regionCode == null ? "global" : regionCode + "/" + versionNumber;
    }
}
