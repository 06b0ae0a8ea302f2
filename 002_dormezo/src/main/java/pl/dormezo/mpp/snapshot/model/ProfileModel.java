/*
 * Holds one profile of a snapshot: its display name, the set of regions it contains and an
 * optional context definition. Regions are added one at a time and exposed only through a
 * read-only view. accept walks the profile, then each region, which in turn walks its versions, so
 * one visitor sees the whole tree.
 */
package pl.dormezo.mpp.snapshot.model;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import pl.dormezo.hyperon.persistence.model.def.BundleDef;
import pl.dormezo.mpp.snapshot.model.visitor.ProfileVisitable;
import pl.dormezo.mpp.snapshot.model.visitor.ProfileVisitor;

public class ProfileModel implements ProfileVisitable {
    private final String displayName;
    /**
     * Adding a region equal to one already present has no effect. RegionModel's hash covers its
     * versions and schedules, so a region should be complete before it is added.
     */
    private final Set<RegionModel> regions;
    private BundleDef contextDefinition;

    public ProfileModel(final String displayName) {
        regions = new HashSet<>();
        this.displayName = displayName;
    }

    /**
     * Adds RegionModel to set of regions
     *
     * @param regionModel region to be added
     */
    public void addRegion(final RegionModel regionModel) {
        regions.add(regionModel);
    }

    public BundleDef getContextDefinition() {
        return contextDefinition;
    }

    public void setContextDefinition(BundleDef contextDefinition) {
        this.contextDefinition = contextDefinition;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The view shows later additions but cannot be used to modify the set.
     */
    public Set<RegionModel> getRegions() {
        return Collections.unmodifiableSet(regions);
    }

    /**
     * contextDefinition takes no part in equality or hashing, and displayName must be non-null or
     * these methods throw.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ProfileModel that = (ProfileModel) o;

        if (!displayName.equals(that.displayName)) {
            return false;
        }
        return regions.equals(that.regions);
    }

    @Override
    public int hashCode() {
        int result = displayName.hashCode();
        result = 31 * result + regions.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ProfileModel{" +
            "displayName='" + displayName + '\'' +
            ", regions=" + regions +
            ", contextDefinition=" + contextDefinition +
            '}';
    }

    /**
     * The profile is visited before its regions, which come in the set's iteration order rather
     * than insertion order.
     */
    @Override
    public void accept(ProfileVisitor visitor) throws IOException {
        visitor.visitProfile(this);
        for (RegionModel region : regions) {
            region.accept(visitor);
        }
    }
}
