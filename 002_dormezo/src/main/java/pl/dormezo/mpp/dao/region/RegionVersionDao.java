/*
 * Spring Data repository for region versions: lookups by region, profile, number and the active or
 * archive flags, plus bulk updates. The interface-level read-only transaction covers the queries,
 * and each @Modifying method redeclares @Transactional to run read-write. Bulk updates go straight
 * to the database, so RegionVersion entities already loaded keep their old values.
 */
package pl.dormezo.mpp.dao.region;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.domain.region.RegionVersion;

@Transactional(readOnly = true)
public interface RegionVersionDao extends CrudRepository<RegionVersion, Integer> {

    @Query("from RegionVersion rv where rv.region.id=:regionId and rv.archive=0")
    List<RegionVersion> findByRegionId(@Param("regionId") Integer regionId, Sort sort);

    @Query("from RegionVersion rv where rv.active=1 and rv.region not in (:regions) and rv.archive=0 and rv.region.profile.code=:profile")
    List<RegionVersion> findActiveAndRegionNotIn(@Param("regions") List<Region> regions, @Param("profile") String profile);

    @Query("from RegionVersion rv where rv.id in (:versionIds)")
    List<RegionVersion> findByIds(@Param("versionIds") List<Integer> versionIds);

    @Query("from RegionVersion rv where rv.active=1 and rv.archive=0 and rv.region.profile.code=:profile")
    List<RegionVersion> findActive(@Param("profile") String profile);

    @Query("from RegionVersion rv where rv.region.profile.code=:profile and rv.archive=0")
    List<RegionVersion> findByRegionProfileCodeAndArchiveFalse(@Param("profile") String profile);

    /**
     * Returns all non-archived versions of a region except the given one.
     */
    @Query("from RegionVersion rv where rv.id <> :versionId and rv.region.id=:regionId and rv.archive=0")
    List<RegionVersion> findByRegionIdWithoutOne(@Param("regionId") Integer regionId, @Param("versionId") Integer id);

    /**
     * Returns only editable versions, newest id first.
     */
    @Query("from RegionVersion rv where rv.region.id=:regionId and rv.archive=0 and rv.editionDisable=0 order by rv.id desc")
    List<RegionVersion> findByRegionIdWhitoutDisabled(@Param("regionId") Integer regionId);

    /**
     * Counts archived versions too, so a number once used in a region still counts.
     */
    @Query("select count(rv) from RegionVersion rv where rv.region.id=:regionId and rv.number=:number")
    long countBy(@Param("regionId") Integer regionId, @Param("number") String number);

    @Query("from RegionVersion rv where rv.region.id=:regionId")
    List<RegionVersion> findAllByRegionId(@Param("regionId") Integer regionId);

    /**
     * Resolves one version by profile, region code and number, fetching its region in the same
     * query; null when absent.
     */
    @Query("select rv from RegionVersion rv join fetch rv.region where rv.region.profile.code=:profile and rv.region.code=:regionCode and rv.number=:number and rv.archive=0")
    RegionVersion findBy(@Param("profile") String profile, @Param("regionCode") String regionCode, @Param("number") String number);

    @Modifying
    @Transactional
    @Query("update RegionVersion set active = 1, lastupdate = CURRENT_TIMESTAMP where id=:id")
    void setSystemActive(@Param("id") Integer id);

    @Modifying
    @Transactional
    @Query("update RegionVersion rv set rv.active = 0 where rv.active=1 and rv.region.id=:regionId")
    void resetSystemActive(@Param("regionId") Integer regionId);

    /**
     * Returns a single id, so more than one active version in the region makes the call fail; null
     * when there is none.
     */
    @Query("select rv.id from RegionVersion rv where rv.region.id=:regionId and rv.active=1")
    Integer findActiveForRegion(@Param("regionId") Integer regionId);

    @Modifying
    @Transactional
    @Query("update RegionVersion set description=:desc where id=:id")
    void updateDescription(@Param("id") Integer id, @Param("desc") String desc);

    @Modifying
    @Transactional
    @Query("update RegionVersion rv set rv.archive = 1 where rv.region.id=:regionId")
    void setArchive(@Param("regionId") Integer regionId);

    /**
     * This overload, by profile and region code, returns the active non-archived version, or null.
     */
    @Query("select rv from RegionVersion rv where rv.region.profile.code=:profile and rv.region.code=:regionCode and rv.active=1 and rv.archive=0")
    RegionVersion findBy(@Param("profile") String profile, @Param("regionCode") String regionCode);

    @Query("select rv from RegionVersion rv where rv.region.id=:regionId and rv.archive=0 and rv.number=:versionNumber")
    RegionVersion findBy(@Param("regionId") int regionId, @Param("versionNumber") String versionNumber);

    /**
     * Returns regions with at least one non-archived version that appears in a schedule entry.
     */
    @Query("select distinct rv.region.id from RegionVersion rv where rv.archive=0 and rv.id in (select regionVersion.id from RegionVersionSchedule)")
    List<Integer> findRegionIds();

    /**
     * Null when the version is archived or does not exist.
     */
    @Query("select rv.region.id from RegionVersion rv where rv.archive=0 and rv.id = :id")
    Integer findRegion(@Param("id") Integer id);

}
