/*
 * Spring Data repository for DomainElementAttribute rows: reads those visible in a profile for one
 * work session, bulk-deletes them by profile or by element, and lists the elements that carry a
 * given type attribute.
 */
package pl.dormezo.mpp.dao.domain;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.objects.DomainElementAttribute;

/**
 * Dostęp do atrybutów elementów domenowych.
 */
public interface DomainElementAttributeDao extends CrudRepository<DomainElementAttribute, Integer> {

    /**
     * Keeps attributes of non-archived working copies (head = 0) of the session, plus non-archived
     * head elements that have no copy pointing at them in that session. Results are sorted by the
     * type attribute's attrOrder, then its code.
     */
    @Query("select dea from DomainElementAttribute dea join dea.typeAttribute ta "
            + "where dea.domainElement in (select de from DomainElement de "
            + " where de.profile.code=:profile and de.archive = 0 and "
            + " (de.head = 0 and de.workSessionId = :sessionId or (de.head = 1 "
            + " and not exists (from DomainElement de2 where de2.copyFromId=de.id and de2.workSessionId= :sessionId) ) )) "
            + "order by ta.attrOrder, ta.code")
    List<DomainElementAttribute> findAllInProfile(@Param("profile") String profileCode,
                                                    @Param("sessionId") int sessionId);

    /**
     * The bulk delete bypasses the persistence context and reaches every element of the profile,
     * whether head, copy or archived.
     */
    @Modifying
    @Query("delete from DomainElementAttribute where domainElement "
            + "in (select de from DomainElement de where de.profile.code=:profile)")
    void deleteAllInProfile(@Param("profile") String profileCode);

    @Modifying
    @Query("delete from DomainElementAttribute where domainElement.id=:element")
    void deleteForElement(@Param("element") Integer elementId);

    /**
     * Matches non-archived head elements, and working copies in any OPEN session whichever user
     * owns it.
     */
    @Query("select de from DomainElementAttribute dea join dea.domainElement de "
            + "where dea.typeAttribute.id=:attrId and ((de.head=1 and de.archive=0) or "
            + "(de.head=0 and de.workSessionId in (select id from WorkSession where status ='OPEN')))")
    List<DomainElement> findAllElementsWithAttr(@Param("attrId") int attrId);

    /**
     * Only working copies in OPEN sessions, never head elements.
     */
    @Query("select de from DomainElementAttribute dea join dea.domainElement de "
            + "where dea.typeAttribute.id=:attrId and " 
            + "(de.head=0 and de.workSessionId in (select id from WorkSession where status ='OPEN'))")
    List<DomainElement> findElementsInOpenSessionWithAttr(@Param("attrId") int attrId);

}
