/*
 * Reads and updates the collections that a domain type declares, each pointing at a second type
 * that supplies its elements. Archive 0 marks active rows; archiving sets the flag and appends a
 * suffix to the code, and countBy checks code uniqueness within the owning type.
 */
package pl.dormezo.mpp.dao.domain;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;

public interface DomainTypeCollectionDao extends CrudRepository<DomainTypeCollection, Integer> {
    /**
     * The collection, its element type and its owning type must all be active, so a collection
     * whose element type was archived drops out.
     */
    @Query("select new pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto(dtc.id, dtc.code, dtc.name, dtc.multiple, dtc.visible, dtc.collOrder"
            + ", dtc.createdDate, dtc.createdBy, dtc.modifiedDate, dtc.modifiedBy, dt2.code, dt2.name, dt.id, dt2.id) from DomainTypeCollection dtc join dtc.collectionType dt2"
            + " join dtc.type dt where dtc.type.id=:typeId and dtc.archive=0 and dt2.archive=0 and dt.archive=0"
            + " order by dtc.collOrder")
    List<DomainTypeCollectionDto> findAllByTypeId(@Param("typeId") int typeId);

    /**
     * Nonzero means another active collection of the same owning type uses the code; the given id
     * is excluded so an edited collection can keep its own.
     */
    @Query("select count(*) from DomainTypeCollection dtc where dtc.type.id = :typeId and dtc.code = :code and dtc.archive=0 and dtc.id != :id")
    long countBy(@Param("typeId") int typeId, @Param("code") String code, @Param("id") int id);

    /**
     * Counts active collections whose element type is the given type, which shows whether that
     * type is still in use as one.
     */
    @Query("select count(*) from DomainTypeCollection dtc where dtc.collectionType.id=:typeId and dtc.archive=0")
    long countByCollectionType(@Param("typeId") Integer typeId);

    /**
     * Goes from an element to its collection and on to that collection's element type, returning
     * null when no active collection matches.
     */
    @Query("select dtc.collectionType.id from DomainTypeCollection dtc where dtc.id = (select de.collection.id from DomainElement de where de.id = :elementId) and dtc.archive=0")
    Integer findCollectionTypeIdBy(@Param("elementId") Integer elementId);

    @Query(" select dtc from DomainTypeCollection dtc where dtc.type.profile.code = :profile and dtc.archive=0 "
            + "order by dtc.collOrder, dtc.code")
    List<DomainTypeCollection> findCollectionInProfile(@Param("profile") String profile);

    @Modifying
    @Query("delete from DomainTypeCollection where type in (from DomainType where profile.code=:profile)")
    void deleteAllInProfile(@Param("profile") String profile);

    /**
     * Builds tree nodes for the active collections of the profile's root type; the code is passed
     * twice and fills two constructor slots.
     */
    @Query("select new pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto"
            + "(dtc.id, dtc.code, dtc.name, dtc.visible, dtc.multiple, dtc.code, dt.code) from DomainTypeCollection dtc"
            + " join dtc.type dt "
            + "where dt.profile.code = :profile and dtc.archive=0 and dt.archive=0 and dt.rootType = 1 order by dtc.collOrder")
    List<DomainTreeElementDto> findCollectionOfRootType(@Param("profile") String profile);

    @Modifying
    @Query("update DomainTypeCollection set code = concat(code, :timestamp), archive=1, modifieddate=:lastUpdate where id=:id")
    void markAsArchive(@Param("id") Integer id, @Param("lastUpdate") Date lastUpdate, @Param("timestamp") String timestamp);

    /**
     * Counts the active collections that the type owns.
     */
    @Query("select count(*) from DomainTypeCollection dtc where dtc.type.id=:typeId and dtc.archive=0")
    int countActiveSubTypes(@Param("typeId") Integer typeId);
}
