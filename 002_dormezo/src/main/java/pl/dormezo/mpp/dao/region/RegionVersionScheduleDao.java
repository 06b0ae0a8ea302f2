/*
 * Spring Data repository reading schedule entries that tie region versions to validFrom dates.
 */
package pl.dormezo.mpp.dao.region;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.region.RegionVersionSchedule;

public interface RegionVersionScheduleDao extends CrudRepository<RegionVersionSchedule, Integer> {

    /**
     * Fetches each entry with its version, newest validFrom first; archived versions are not
     * filtered out.
     */
    @Query("select rvs from RegionVersionSchedule rvs join fetch rvs.regionVersion rv where rv.region.id=:regionId order by rvs.validFrom desc")
    List<RegionVersionSchedule> getScheduleByRegion(@Param("regionId") int regionId);

    /**
     * Earliest validFrom of one version; null when it has no schedule entries.
     */
    @Query("select min(validFrom) from RegionVersionSchedule where regionVersion.id=:versionId")
    Date findMinValidDateFor(@Param("versionId") Integer versionId);

    /**
     * Latest validFrom over the non-archived versions of a region in a profile, or null when there
     * is none.
     */
    @Query("select max(rvs.validFrom) from RegionVersionSchedule rvs join rvs.regionVersion rv " +
            " join rv.region r where rv.region.profile.code=:profile " +
            " and rv.region.code=:regionCode " +
            " and rv.archive=0")
    Date findMaxValidFrom(@Param("profile") String profile, @Param("regionCode") String regionCode);
}
