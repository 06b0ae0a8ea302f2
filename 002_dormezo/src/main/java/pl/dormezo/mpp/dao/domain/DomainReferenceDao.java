/*
 * Counts and bulk-deletes domain references, which tie a parent element's path to a collection,
 * filtering on the parent's head and work-session state.
 */
package pl.dormezo.mpp.dao.domain;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.objects.DomainReference;

public interface DomainReferenceDao extends JpaRepository<DomainReference, Integer> {
    /**
     * Counts references at the path as one work session sees them: that session's own non-head
     * elements, plus head elements with no copy made in the session; archived parents never count.
     */
    @Query("select count(dr) from DomainReference dr join dr.parent de where dr.elementPath=:path and de.archive = 0 and (de.head = 0 and de.workSessionId = :sessionId or (de.head = 1  and not exists " +
            "(from DomainElement de2 where " +
            "de2.copyFromId=de.id and de2.workSessionId= :sessionId) ) )")
    long countByPath(@Param("path") String path, @Param("sessionId")Integer id);

    @Query("select count(dr) from DomainReference dr join dr.parent as de where dr.collection.id=:id and de.head=1 and de.archive=0")
    long countAllReferencesInCollecions(@Param("id") Integer id);

    /**
     * A bulk JPQL delete runs without loading the entities, so entities already held in the
     * persistence context are not updated by it.
     */
    @Modifying
    @Query("delete from DomainReference dr where dr.parent.id=:elementId and dr.elementPath=:path and dr.collection.id=:collId")
    void deleteReference(@Param("elementId") int elementId, @Param("path") String path, @Param("collId") int collId);

    @Modifying
    @Query("delete from DomainReference dr where dr.parent.id=:elementId")
    void deleteByParent(@Param("elementId") int elementId);

    /**
     * Only the collection's archive flag is checked here, not the parent element's.
     */
    @Query("select dr from DomainReference dr join dr.parent de join dr.collection co where de.profile.code=:profile and co.archive = 0 order by dr.parent, dr.elementPath")
    List<DomainReference> findAllInProfile(@Param("profile") String profile);
}
