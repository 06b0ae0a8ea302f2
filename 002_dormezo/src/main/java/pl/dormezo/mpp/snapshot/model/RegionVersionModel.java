/*
 * Leaf of the profile tree: accept calls back visitRegionVersion, so the visitor, not this class,
 * decides what a version means during traversal. Equality and hashing use the display name only.
 */
package pl.dormezo.mpp.snapshot.model;

import java.io.IOException;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import pl.dormezo.mpp.snapshot.model.visitor.ProfileVisitable;
import pl.dormezo.mpp.snapshot.model.visitor.ProfileVisitor;

/**
 * A region version in the snapshot's profile tree, named by its number.
 */
@Getter
@EqualsAndHashCode
@ToString
public class RegionVersionModel implements ProfileVisitable {
    private final String displayName;

    public RegionVersionModel(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public void accept(ProfileVisitor visitor) throws IOException {
        visitor.visitRegionVersion(this);
    }
}
