/*
 * Spring Data repository for the links between a user name and a region version, read per user,
 * region or profile and deleted in bulk. The @Modifying methods declare no transaction of their
 * own, so they need one from the caller.
 */
package pl.dormezo.mpp.dao.region;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.domain.region.UserRegionVersion;

public interface UserRegionVersionDAO extends CrudRepository<UserRegionVersion, Integer> {

    @Query("from UserRegionVersion uv  where uv.userName=:login and uv.regionVersion.region.id = :regionId")
    List<UserRegionVersion> findByUser(@Param("login") String userName, @Param("regionId") int regionId);

    /**
     * Returns only links whose version and region are both unarchived and in the given profile.
     */
    @Query("select uv.regionVersion from UserRegionVersion uv  where uv.userName=:login and uv.regionVersion.archive=0 and uv.regionVersion.region.archive=0 and uv.regionVersion.region.profile.code=:profile")
    List<RegionVersion> findRegionVersionByUser(@Param("login") String userName, @Param("profile") String profile);

    /**
     * Counts the links of all users to the version.
     */
    @Query("select count(*) from UserRegionVersion uv  where uv.regionVersion.id = :regionVersionId")
    long countByRegionVersion(@Param("regionVersionId") int id);

    @Modifying
    @Query("delete from UserRegionVersion where userName=:login")
    void deleteByCurrentUser(@Param("login") String login);

    /**
     * Counts this user's links to non-active versions of unarchived regions in the profile.
     */
    @Query("select count(*) from UserRegionVersion uv join uv.regionVersion rv join rv.region r where uv.userName=:login and rv.active=0 and rv.archive=0 and r.archive=0 and r.profile.code=:profile")
    long countByUserAndProfile(@Param("login") String login, @Param("profile") String profile);

    /**
     * Single-result variant for one region code: null when the user has no link there, and more
     * than one link makes Spring Data throw.
     */
    @Query("select uv.regionVersion from UserRegionVersion uv  where uv.userName=:login and uv.regionVersion.archive=0 and uv.regionVersion.region.archive=0 and uv.regionVersion.region.profile.code=:profile and uv.regionVersion.region.code=:regionCode")
    RegionVersion findRegionVersionByUser(@Param("login") String userName, @Param("profile") String profile, @Param("regionCode") String regionCode);

    @Modifying
    @Query("delete from UserRegionVersion where regionVersion.id in (select id from RegionVersion where active=1 and region.id=:regionId)")
    void deleteActiveSystem(@Param("regionId") int regionId);

    /**
     * This overload counts only the given user's links and returns int.
     */
    @Query("select count(*) from UserRegionVersion uv  where uv.regionVersion.id = :regionVersionId and userName=:user")
    int countByRegionVersion(@Param("regionVersionId") Integer id, @Param("user") String user);

    @Modifying
    @Query("update RegionVersion set lastUpdate=CURRENT_TIMESTAMP where id in (select regionVersion.id from UserRegionVersion where userName=:login)")
    void updateLastUpdate(@Param("login") String login);
}
