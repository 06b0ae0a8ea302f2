/*
 * Spring Data repository for DomainElementExtraAttr: projects one element's extra attributes into
 * DTOs, reads those visible in a profile for a session, and bulk-deletes them by profile or by
 * element.
 */
package pl.dormezo.mpp.dao.domain;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.objects.DomainElementExtraAttr;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;

/**
 * Dostęp do dodatkowych atrybutów elementów domeny.
 *
 */
public interface DomainElementExtraAttrDao extends CrudRepository<DomainElementExtraAttr, Integer> {

    /**
     * Results are DomainElementExtraAttrDto projections rather than entities, sorted by attribute
     * code.
     */
    @Query("select new pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto(deea.id, deea.code, " +
            "deea.name, deea.attrType, deea.refType, deea.attrValue) from DomainElementExtraAttr deea where deea" +
            ".domainElement.id = :elementId order by deea.code")
    List<DomainElementExtraAttrDto> findAttributes(@Param("elementId") Integer domainElementId);

    /**
     * Keeps extra attributes of non-archived working copies of the session, plus non-archived head
     * elements that have no copy in it.
     */
    @Query("select deea from DomainElementExtraAttr deea where deea.domainElement in "
            + "(select de from DomainElement de "
            + " where de.profile.code=:profile and de.archive = 0 and "
            + " (de.head = 0 and de.workSessionId = :sessionId or (de.head = 1 "
            + " and not exists (from DomainElement de2 where de2.copyFromId=de.id and de2.workSessionId= :sessionId) ) ))"
            + " order by deea.code")
    List<DomainElementExtraAttr> findAllInProfile(@Param("profile") String profile,
                                                    @Param("sessionId") Integer sessionId);

    /**
     * Bulk delete over every element of the profile, archived ones included; it skips the
     * persistence context, so loaded entities are not updated.
     */
    @Modifying
    @Query("delete from DomainElementExtraAttr where domainElement in (from DomainElement where profile.code=:profile)")
    void deleteAllInProfile(@Param("profile") String profileCode);

    @Modifying
    @Query("delete from DomainElementExtraAttr where domainElement.id=:element")
    void deleteForElement(@Param("element") int elementId);
}
