/*
 * Builds JPQL for DomainElement queries as strings at runtime and runs them through the injected
 * EntityManager, serving as the custom half of DomainElementDao. Most methods append the shared
 * work-session visibility fragment from sessionCondition. They can add a region-version filter
 * through three helpers that must be used together, then bind parameters and run the query. The
 * two findAllElementsWithCollWithoutUnassigned variants instead take their statement from
 * DomainElementsQueryBuilder and bind its per-region parameters.
 */
package pl.dormezo.mpp.dao.domain;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import pl.dormezo.mpp.dao.query.DomainElementsQueryBuilder;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.objects.TypeNature;
import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;

/**
 * Dostęp do elementów domenowych jednak nie korzystający z Spring Data JPA.
 *
 */
public class DomainElementDaoImpl implements DomainElementDaoCustom {

    /**
     * Container-managed EntityManager used by every query here; flush() pushes its pending changes
     * to the database.
     */
    @PersistenceContext
    private EntityManager em; // atrybut wstrzykiwany anotacją automatycznie przez Springa

    /**
     * Returns a fragment, starting with andOrWhere, that keeps non-archived rows which are working
     * copies (head = 0) of the session, or head elements with no copy pointing at them in that
     * session, so a session's edit replaces its original. Example: head 10 with copy 25
     * (copyFromId 10) in session 7 gives 25 for session 7 and 10 for session 8. The session id is
     * written into the text as a number, not bound. andOrWhere is prepended as is, so callers
     * supply the spacing.
     */
    private String sessionCondition(String andOrWhere, Integer sessionId) {
        StringBuilder where = new StringBuilder(andOrWhere);

        where.append(" de.archive = 0 and ");
        where.append("((de.head = 0");
        //uwzgledniamy tylko brudne robocze tego uzytkownika
        where.append(" and de.workSessionId = ").append(getCorrectSession(sessionId)).append(")");
        //oraz strukture - tylko czysty head bez ruszenia, lub taki, który nie ma swojego pobrudzonego odpowiednika w pracach
            where.append(" or (de.head = 1 ");
            where.append(" and not exists (from DomainElement de2 where de2.copyFromId=de.id and de2.workSessionId=")
                    .append(getCorrectSession(sessionId)).append(") ) )");
        return where.toString();
    }

    /**
     * A null session becomes -1, so working copies match only rows whose workSessionId is -1.
     */
    private int getCorrectSession(Integer sessionId) {
        return (sessionId == null ? -1 : sessionId);
    }

    /**
     * Projects straight into DomainElementBasicDto, including the collection code; the inner join
     * on collection leaves out elements without one.
     */
    @Override
    public List<DomainElementBasicDto> findChildrenOf(int parentId, Integer sessionId,
                                                      List<RegionVersion> myRegions) {
        StringBuilder statement = new StringBuilder("select new pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto");
        statement.append("(de.id, de.code, de.name, de.head, de.regionVersion.id, dtc.code)");
        statement.append(" from DomainElement de");
        statement.append(" join de.collection dtc");
        appendRegionJoin(myRegions, statement);
        statement.append(" where de.parent.id=:parentId");
        statement.append(sessionCondition(" and", sessionId));
        appendRegionCondition(myRegions, statement);
        statement.append(" order by de.code");
        TypedQuery<DomainElementBasicDto> query = em.createQuery(statement.toString(), DomainElementBasicDto.class);
        query.setParameter("parentId", parentId);
        appendRegionParameter(myRegions, query);
        return query.getResultList();
    }

    /**
     * Binds :regions only under the same non-empty check that adds the placeholder, since setting
     * a parameter the statement lacks throws IllegalArgumentException.
     */
    private void appendRegionParameter(List<RegionVersion> myRegions, TypedQuery<?> query) {
        if (myRegions != null && !myRegions.isEmpty()) {
            query.setParameter("regions", myRegions);
        }
    }

    /**
     * References alias rv, so it needs appendRegionJoin with the same list. It keeps elements with
     * no region version or one of the listed versions; a null or empty list means no region
     * filter.
     */
    private void appendRegionCondition(List<RegionVersion> myRegions, StringBuilder statement) {
        if (myRegions != null && !myRegions.isEmpty()) {
            statement.append(" and (rv is null or rv in (:regions))");
        }
    }

    /**
     * A left join lets elements without a region version survive and satisfy the rv is null
     * branch.
     */
    private void appendRegionJoin(List<RegionVersion> myRegions, StringBuilder statement) {
        if (myRegions != null && !myRegions.isEmpty()) {
            statement.append("  left join de.regionVersion rv");
        }
    }

    @Override
    public void flush() {
        em.flush();
    }

    /**
     * Counts visible elements in the profile and collection whose code begins with newCode,
     * optionally under one parent; a null parentId counts across all parents. Example: newCode ABC
     * becomes pattern ABC%, matching ABC, ABC1 and ABCD; any % or _ inside newCode also acts as a
     * wildcard.
     */
    @Override
    public long howManyClones(int collectionId, Integer parentId, String newCode, Integer sessionId,
                              String profileCode) {
        StringBuilder statement = new StringBuilder("select count(de)");
        statement.append(" from DomainElement de");
        statement.append(" where de.profile.code=:profileCode ");
        statement.append(" and de.collection.id=:collectionId ");
        statement.append(" and de.code like :codePrefix ");
        if (parentId != null) {
            statement.append(" and de.parent.id=:parentId ");
        }
        statement.append(sessionCondition(" and", sessionId));
        Query query = em.createQuery(statement.toString());
        query.setParameter("profileCode", profileCode);
        query.setParameter("collectionId", collectionId);
        query.setParameter("codePrefix", newCode + "%");
        if (parentId != null) {
            query.setParameter("parentId", parentId);
        }
        // The count comes back as a Long, hence the cast before unboxing.
        return ((Long) query.getSingleResult());
    }

    /**
     * Returns visible elements with exactly this code, collection and profile in any version of
     * the region. The path de.regionVersion.region needs a region version, so elements without one
     * never match.
     */
    @Override
    public List<DomainElement> findAllByCodeAndRegion(String code,
                                                      Region region,
                                                      Integer collectionId,
                                                      String profileCode,
                                                      Integer sessionId) {
        StringBuilder statement = new StringBuilder("from DomainElement de ");
        statement.append(" where de.regionVersion.region=:region ");
        statement.append(" and de.code=:code ");
        statement.append(" and de.collection.id=:colId ");
        statement.append(" and de.profile.code=:profileCode ");
        statement.append(sessionCondition(" and", sessionId));
        statement.append(" order by de.code");

        TypedQuery<DomainElement> query = em.createQuery(statement.toString(), DomainElement.class);
        query.setParameter("code", code);
        query.setParameter("colId", collectionId);
        query.setParameter("region", region);
        query.setParameter("profileCode", profileCode);
        return query.getResultList();
    }


    /**
     * Returns every visible element of the profile, optionally limited to the given region
     * versions, ordered by code.
     */
    @Override
    public List<DomainElement> findAllInProfile(String profile, Integer sessionId,
                                                List<RegionVersion> myRegions) {
        StringBuilder statement = new StringBuilder("select de from DomainElement de");
        appendRegionJoin(myRegions, statement);
        statement.append(" where de.profile.code=:profile ");
        statement.append(sessionCondition(" and ", sessionId));
        appendRegionCondition(myRegions, statement);
        statement.append(" order by de.code");
        TypedQuery<DomainElement> query = em.createQuery(statement.toString(), DomainElement.class);
        appendRegionParameter(myRegions,query);
        query.setParameter("profile", profile);
        return query.getResultList();
    }

    /**
     * Groups the visible elements of the collection by parent and returns true when any parent
     * holds more than one. Example: parent 5 with two elements of collection 3 gives group count
     * 2, so the list [5] is non-empty and the result is true. One element per parent gives an
     * empty list and false.
     */
    @Override
    public boolean countElementsInCollections(int collectionId, String profileCode, Integer sessionId) {
        StringBuilder statement = new StringBuilder("select de.parent.id from DomainElement de");
        statement.append(" where de.profile.code=:profile ");
        statement.append(" and de.collection.id=:collectionId");
        statement.append(sessionCondition(" and ", sessionId));
        statement.append(" group by de.parent.id");
        statement.append(" having count(*)>1");
        TypedQuery<Integer> query = em.createQuery(statement.toString(), Integer.class);
        query.setParameter("profile", profileCode);
        query.setParameter("collectionId", collectionId);
        return !query.getResultList().isEmpty();
    }


    /**
     * A null parentId selects root elements through parent is null; :parentId is bound only in the
     * other branch, where its placeholder exists.
     */
    @Override
    public List<DomainElement> findChildrenEntityOf(String profile, Integer parentId, Integer sessionId,
                                                    List<RegionVersion> myRegions) {
        StringBuilder statement = new StringBuilder("select de");
        statement.append(" from DomainElement de");
        appendRegionJoin(myRegions, statement);
        statement.append(" where de.profile.code=:profile");
        if (parentId == null) {
            statement.append(" and de.parent is null");
        } else {
            statement.append(" and de.parent.id=:parentId");
        }
        statement.append(sessionCondition(" and", sessionId));
        appendRegionCondition(myRegions, statement);
        statement.append(" order by de.code");
        TypedQuery<DomainElement> query = em.createQuery(statement.toString(), DomainElement.class);
        query.setParameter("profile", profile);
        if (parentId != null) {
            query.setParameter("parentId", parentId);
        }
        appendRegionParameter(myRegions,query);
        return query.getResultList();
    }

    /**
     * Counts visible elements of one region version. The fragment is appended with a bare and
     * because the previous piece ends in a space.
     */
    @Override
    public long countBy(int regionVersionId, int sessionId) {
        StringBuilder statement = new StringBuilder();
        statement.append("select count(de) from DomainElement de ");
        statement.append(" where de.regionVersion.id=:regionVersionId ");
        statement.append(" and de.archive = 0 ");
        statement.append(sessionCondition("and", sessionId));
        Query query = em.createQuery(statement.toString());
        query.setParameter("regionVersionId", regionVersionId);
        return (long) query.getSingleResult();
    }

    /**
     * Returns ids of visible elements in the version whose collection type has TypeNature.PRODUCT,
     * ordered by code.
     */
    @Override
    public List<Integer> findProductsWhichAreIn(Integer regionVersionId, Integer sessionId) {
        StringBuilder statement = new StringBuilder();
        statement.append("select de.id from DomainElement de ");
        statement.append(" join de.collection c ");
        statement.append(" join c.collectionType ct ");
        statement.append(" where de.regionVersion.id=:regionVersionId ");
        statement.append(sessionCondition("and", sessionId));
        statement.append(" and ct.typeNature=:typeNature ");
        statement.append(" order by de.code ");
        TypedQuery<Integer> query = em.createQuery(statement.toString(), Integer.class);
        query.setParameter("regionVersionId", regionVersionId);
        query.setParameter("typeNature", TypeNature.PRODUCT);
        return query.getResultList();
    }

    /**
     * The statement text comes from DomainElementsQueryBuilder built over the same map. The shared
     * helper then binds the collection, session and per-region parameters.
     */
    @Override
    public List<DomainElement> findAllElementsWithCollWithoutUnassigned(Integer collectionId, Map<String, Integer> regionCodeAndExcludedVersion, int workSessionId) {
        DomainElementsQueryBuilder queryBuilder = new DomainElementsQueryBuilder(regionCodeAndExcludedVersion);
        String statement =  queryBuilder.buildSelectQueryCurrentDomainElementsByCollectionId();
        TypedQuery<DomainElement> query = buildDefaultQueryWithParametersFromStatement(statement, collectionId, regionCodeAndExcludedVersion, workSessionId);
        return query.getResultList();
    }

    /**
     * Same as the overload above, with :parentId bound after the shared parameters.
     */
    @Override
    public List<DomainElement> findAllElementsWithCollWithoutUnassigned(Integer collectionId, Integer parentId, Map<String, Integer> regionCodeAndExcludedVersion, int workSessionId) {
        DomainElementsQueryBuilder queryBuilder = new DomainElementsQueryBuilder(regionCodeAndExcludedVersion);
        String statement =  queryBuilder.buildSelectQueryCurrentDomainElementsByCollectionIdAndParentId();
        TypedQuery<DomainElement> query = buildDefaultQueryWithParametersFromStatement(statement, collectionId, regionCodeAndExcludedVersion, workSessionId);
        query.setParameter("parentId", parentId);
        return query.getResultList();
    }

    /**
     * Binds collectionId, workSessionId and, for each map entry, key plus the region code to the
     * code and val plus the region code to the version as a string. Example: entry R1=3 binds
     * keyR1 to "R1" and valR1 to "3". The names must match the builder's placeholders or
     * setParameter throws IllegalArgumentException. Each map value must be non-null because
     * toString is called on it.
     */
    private TypedQuery<DomainElement> buildDefaultQueryWithParametersFromStatement(String statement, Integer collectionId, Map<String, Integer> regionCodeAndExcludedVersion, int workSessionId) {
        TypedQuery<DomainElement> query = em.createQuery(statement, DomainElement.class);
        query.setParameter("collectionId", collectionId);
        query.setParameter("workSessionId", workSessionId);
        for (Map.Entry<String, Integer> entry :regionCodeAndExcludedVersion.entrySet()) {
            query.setParameter("key" + entry.getKey(), entry.getKey());
            query.setParameter("val" + entry.getKey(), entry.getValue().toString());
        }
        return query;
    }

}
