/*
 * Spring Data repository for DomainElement, with the hand-built queries of DomainElementDaoCustom
 * mixed in. Its declared queries pick elements by profile, collection, parent or region version.
 * Most of them keep non-archived head elements plus working copies (head = 0) of a work session. A
 * few bulk updates rewrite copyFromId or undo archiving.
 */
package pl.dormezo.mpp.dao.domain;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;

/**
 * Elementy domenowe.
 */
@SuppressWarnings("squid:MaximumInheritanceDepth")
public interface DomainElementDao extends CrudRepository<DomainElement,Integer>, DomainElementDaoCustom {

    /**
     * Returns the count of non-archived elements in the profile, not a boolean; zero means the
     * profile holds none.
     */
    @Query("select count(*) from DomainElement where profile.code=:profile and archive = 0 ")
    long isEmpty(@Param("profile") String code);

    /**
     * Join fetch loads the collection and its type in the same select. These are inner joins, so
     * an element without a collection gives null.
     */
    @Query("select de from DomainElement de "
            + " join fetch de.collection dec"
            + " join fetch dec.collectionType where de.id=:elementId")
    DomainElement findComplete(@Param("elementId") Integer elementId);

    @Query("select de from DomainElement de  join fetch de.collection dec where de.id=:elementId")
    DomainElement findOneWithCollectionData(@Param("elementId") Integer elementId);

    /**
     * The subquery is compared with =, so the user must have at most one OPEN work session. The
     * result is empty when the element is not a copy in that session.
     */
    @Query("select de from DomainElement de "
            + " join fetch de.collection dec"
            + " where de.id=:elementId and de.workSessionId = (select id from WorkSession where status ='OPEN' and userName=:userName)")
    Optional<DomainElement> findOneWithCollectionDataForMatchedUser(@Param("elementId") int elementId, @Param("userName") String userName);

    @Query("select de from DomainElement de" +
            " where de.collection.id=:collectionId " +
            " and ((de.head=1 and de.archive=0) or (de.head=0 and de.workSessionId in (select id from WorkSession where status ='OPEN')))")
    List<DomainElement> findAllElementsWithColl(@Param("collectionId") Integer collectionId);

    /**
     * Unlike sessionCondition in DomainElementDaoImpl, this query and findAllChildElements keep a
     * head element even when the session holds a copy of it, so both can be returned.
     */
    @Query("select de from DomainElement de" +
        " where de.collection.id=:collectionId " +
        " and ((de.head=1 and de.archive=0) or (de.workSessionId =:workingSessionId and de.head=0 and de.archive=0))")
    List<DomainElement> findAllHeadOrWorkSessionElementsWithColl(@Param("collectionId") int collectionId, @Param("workingSessionId") int workingSessionId);


    /**
     * A JPQL bulk update, so DomainElement instances already loaded keep their old copyFromId;
     * newId may be null.
     */
    @Modifying
    @Query("update DomainElement set copyFromId=:newId where id=:id")
    void rebaseElement(@Param("id") int id, @Param("newId") Integer newId);

    /**
     * Finds the roots of a version: head, non-archived elements whose parent is absent (kept by
     * the left join) or has no region version.
     */
    @Query("select new pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto( de.id, de.code, de.name, de.head, de.regionVersion.id ) "
            + "from DomainElement de left join de.parent pa"
            + " where de.regionVersion.id = :verId and de.head = 1 and de.archive = 0 and "
            + "(pa is null or pa.regionVersion is null)")
    List<DomainElementBasicDto> findRootElementInVersion(@Param("verId") Integer regionVersionId);


    /**
     * Undoes archiving and points the element back at baseId.
     */
    @Modifying
    @Query("update DomainElement set archive=0, copyFromId=:baseId where id=:id")
    void resetDelete(@Param("id") int id, @Param("baseId") int baseId);

    @Query("select de from DomainElement de"
            + " where de.parent.id=:parentId "
            + " and ((de.head=1 and de.archive=0) or (de.workSessionId =:workSessionId and de.head=0 and de.archive=0))")
    List<DomainElement> findAllChildElements(@Param("parentId") Integer parentId, @Param("workSessionId") int workingSessionId);


    /**
     * Excludes elements without a region version, of another region, or whose version number
     * equals the given one.
     */
    @Query("select de from DomainElement de where de.collection.id=:collectionId and de.regionVersion is not null " +
        "and ((de.head=1 and de.archive=0) or (de.workSessionId =:workSessionId and de.head=0 and de.archive=0)) " +
        "and de.regionVersion.region.code =:regionCode " +
        " and de.regionVersion.number <>:version")
    List<DomainElement> findAllElementsWithCollWithoutUnassigned(@Param("collectionId") Integer collectionId,
        @Param("regionCode") String regionCode,
        @Param("version") String version,
        @Param("workSessionId") int workingSessionId);

}
