/*
 * Holds one region of a profile snapshot: its id, display name, a set of versions and an ordered
 * list of schedules. Versions are added one at a time and schedules in batches, and both are
 * exposed only as read-only views. accept visits the region and then each version, while schedules
 * are carried as data and never visited.
 */
package pl.dormezo.mpp.snapshot.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.dormezo.mpp.snapshot.model.visitor.ProfileVisitable;
import pl.dormezo.mpp.snapshot.model.visitor.ProfileVisitor;

public class RegionModel implements ProfileVisitable {
    private final Integer id;
    private final String displayName;
    /**
     * A version equal to one already present is dropped, while the schedule list below keeps order
     * and duplicates.
     */
    private final Set<RegionVersionModel> regionVersions;
    private final List<RegionScheduleModel> schedules;

    public RegionModel(final Integer id, final String displayName) {
        this.id = id;
        regionVersions = new HashSet<>();
        schedules = new ArrayList<>();
        this.displayName = displayName;
    }

    public Integer getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Dodaje RegionVersionu do zbioru wersji regionu
     *
     * @param regionVersionModel Region version
     */
    public void addRegionVersion(final RegionVersionModel regionVersionModel) {
        regionVersions.add(regionVersionModel);
    }

    /**
     * Dodaje listę harmonogramów do regionu
     */
    public void addSchedules(final List<RegionScheduleModel> schedules) {
        // Copies the elements of the given list, so later changes to the caller's list are not
        // seen here; a null list throws NullPointerException.
        this.schedules.addAll(schedules);
    }

    public Set<RegionVersionModel> getRegionVersions() {
        return Collections.unmodifiableSet(regionVersions);
    }

    public List<RegionScheduleModel> getSchedules() {
        return Collections.unmodifiableList(schedules);
    }

    /**
     * All four fields take part, so id and displayName must be non-null. Because versions and
     * schedules count too, adding to a region changes its hash, which matters once it sits in a
     * ProfileModel's region set.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final RegionModel that = (RegionModel) o;

        if (!id.equals(that.id)) {
            return false;
        }
        if (!displayName.equals(that.displayName)) {
            return false;
        }
        if (!regionVersions.equals(that.regionVersions)) {
            return false;
        }
        return schedules.equals(that.schedules);
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + displayName.hashCode();
        result = 31 * result + regionVersions.hashCode();
        result = 31 * result + schedules.hashCode();
        return result;
    }

    /**
     * The id is left out of the text.
     */
    @Override
    public String toString() {
        return "RegionModel{" +
            "displayName='" + displayName + '\'' +
            ", regionVersions=" + regionVersions +
            ", schedules=" + schedules +
            '}';
    }

    /**
     * The region is visited before its versions, which come in set iteration order.
     */
    @Override
    public void accept(ProfileVisitor visitor) throws IOException {
        visitor.visitRegion(this);
        for (RegionVersionModel regionVersion : regionVersions) {
            regionVersion.accept(visitor);
        }
    }
}
