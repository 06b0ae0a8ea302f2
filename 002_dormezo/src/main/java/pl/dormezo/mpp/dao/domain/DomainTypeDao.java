/*
 * Reads and updates a profile's domain types, where archive 0 marks active rows. A new root is set
 * by calling removePreviousRoot and then setRoot, which leaves one root per profile for findRoot
 * and countRoot to read.
 */
package pl.dormezo.mpp.dao.domain;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;

public interface DomainTypeDao extends CrudRepository<DomainType, Integer> {
    @Query("select new pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto(dt.id, dt.code, dt.name, dt.typeNature, dt.rootType, dt.createdBy,"
            + " dt.createdDate, dt.modifiedBy, dt.modifiedDate) from DomainType dt where dt.profile.code=:profile and dt.archive=0 order by dt.code")
    List<DomainTypeDto> findAllByProfile(@Param("profile") String profile);

    /**
     * Clears the flag on archived types as well, so no earlier root is left set.
     */
    @Modifying
    @Query("update DomainType set rootType=0 where profile.code=:profile and rootType=1")
    void removePreviousRoot(@Param("profile") String profile);

    @Modifying
    @Query("update DomainType set rootType=1 where id=:id")
    void setRoot(@Param("id") Integer id);

    /**
     * Nonzero means another active type in the profile has the code; the given id is excluded so
     * an edited type can keep its own code.
     */
    @Query("select count(*) from DomainType where  id!=:id and profile.code=:profile and code=:code and archive=0")
    long countByCode(@Param("profile") String profile, @Param("code") String code, @Param("id") int id);

    @Query("select count(*) from DomainType where profile.code=:profile and rootType=1  and archive=0")
    long countRoot(@Param("profile") String profile);

    /**
     * The attribute and collection deleteAllInProfile queries find their rows through the
     * profile's types, so they must run before this delete.
     */
    @Modifying
    @Query("delete from DomainType where profile.code=:profile")
    void deleteAllInProfile(@Param("profile") String profile);

    @Query("select dt from DomainType dt where dt.profile.code=:profile and archive=0")
    List<DomainType> findAllEntityByProfile(@Param("profile") String profile);

    /**
     * Returns null when the profile has no active root; more than one would make this
     * single-result query fail.
     */
    @Query("select dt from DomainType dt where dt.profile.code=:profile and dt.rootType=1 and archive=0")
    DomainType findRoot(@Param("profile") String profile);

    @Query("select count(*) from DomainType where profile.code=:profile and archive=0")
    long countBy(@Param("profile") String profile);

    @Modifying
    @Query("update DomainType set code = concat(code,:timestamp), archive=1, modifieddate=:lastUpdate where id=:id")
    void markAsArchive(@Param("id") Integer id, @Param("lastUpdate") Date lastUpdate, @Param("timestamp") String timestamp);
}
