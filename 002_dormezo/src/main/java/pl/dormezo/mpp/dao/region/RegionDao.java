/*
 * Spring Data repository for the regions of a profile; every @Query method leaves out archived
 * regions, and one of them builds per-user view DTOs.
 */
package pl.dormezo.mpp.dao.region;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.mp.api.dto.region.RegionMyViewDto;

public interface RegionDao extends CrudRepository<Region, Integer> {
    @Query("from Region where profile.code=:profileCode and archive=0 order by code")
    List<Region> findAllRegions(@Param("profileCode") String profileCode);

    /**
     * Returns null when nothing matches; more than one match makes Spring Data throw.
     */
    @Query("from Region where code=:code and profile.code=:profileCode and archive=0")
    Region findByCode(@Param("code") String code, @Param("profileCode") String profile);

    /**
     * The two scalar subqueries supply the version number this login picked for the region and the
     * region's active version number. Each gives null when no row matches and must not return more
     * than one row.
     */
    @Query("select new pl.dormezo.mpp.mp.api.dto.region.RegionMyViewDto(re.id"
            + ", re.code"
            + ", re.description"
            + ", re.createdDate"
            + ", re.createdBy"
            + ",(select ur.regionVersion.number from UserRegionVersion ur where ur.userName=:userLogin and ur.regionVersion.region=re)"
            + ",(select rvs.number from RegionVersion rvs where rvs.active=1 and rvs.region=re))  from Region re where re.profile.code=:profileCode and re.archive=0 order by re.code")
    List<RegionMyViewDto> findAllRegionsMyView(@Param("userLogin") String userLogin, @Param("profileCode") String profileCode);

    /**
     * Finds parent/root region for a version.
     *
     * @param versionId version id.
     * @return Region for a version id.
     */
    @Query("select r from Region r join r.regionVersions rv where r.archive=0 and rv.id=:versionId")
    Region findByVersion(@Param("versionId") Integer versionId);


    @Query("select id from Region where archive=0")
    List<Integer> getIds();

    /**
     * Derived delete by code and profile code that also covers archived regions; returns the
     * number of rows removed.
     */
    long deleteByCodeAndProfileCode(String code, String profile);
}
