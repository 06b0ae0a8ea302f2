/*
 * Builds JPQL text that selects a collection's current domain elements, meaning head rows or the
 * non-head rows of one work session. It narrows them by per-region version exclusions taken from
 * the map given at construction. Each public builder appends " and " and then the exclusion clause
 * to the base query.
 */
package pl.dormezo.mpp.dao.query;

import java.util.Map;
import java.util.StringJoiner;

public class DomainElementsQueryBuilder {

    private static final String SELECT_CURRENT_DOMAIN_ELEMENTS_BY_COLLECTION_ID = "select de from DomainElement de where de.collection.id=:collectionId and de.regionVersion is not null and ((de.head = 1 and de.archive = 0) or (de.workSessionId =:workSessionId and de.head = 0 and de.archive = 0))";

    /**
     * Maps region code to excluded version number; each code becomes the suffix of the key and val
     * parameters the caller must bind.
     */
    private final Map<String, Integer> regionCodeAndExcludedVersion;

    public DomainElementsQueryBuilder(final Map<String, Integer> regionCodeAndExcludedVersion) {

        this.regionCodeAndExcludedVersion = regionCodeAndExcludedVersion;
    }

    public String buildSelectQueryCurrentDomainElementsByCollectionId() {

        return buildQuery(SELECT_CURRENT_DOMAIN_ELEMENTS_BY_COLLECTION_ID + " and ");
    }

    private String buildQuery(final String query) {

        final StringBuilder statement = new StringBuilder(query);
        final String criteriaForRegionAndActiveVersionExclusion = buildExcludeVersionForRegion(regionCodeAndExcludedVersion);
        statement.append(criteriaForRegionAndActiveVersionExclusion);

        return statement.toString();
    }

    public String buildSelectQueryCurrentDomainElementsByCollectionIdAndParentId() {

        return buildQuery(SELECT_CURRENT_DOMAIN_ELEMENTS_BY_COLLECTION_ID + " and de.parent.id =:parentId and ");
    }

    private String buildExcludeVersionForRegion(final Map<String, Integer> regionCodeAndExcludedVersion) {

        final StringJoiner stringJoiner = new StringJoiner(" or ", "( ", " )");
        // An empty map yields a condition already in the base query, so the trailing " and " stays
        // valid. For example, {"A": 2} yields "( (de.regionVersion.region.code = :keyA and
        // de.regionVersion.number <> :valA) )". With a non-empty map, regions absent from it are
        // excluded.
        stringJoiner.setEmptyValue("de.regionVersion is not null");


        for (Map.Entry<String, Integer> entry : regionCodeAndExcludedVersion.entrySet()) {
            final String regionAndVersionCriteria = "(de.regionVersion.region.code = :key" + entry.getKey() + " and de.regionVersion.number <> :val" + entry.getKey() + ")";
            stringJoiner.add(regionAndVersionCriteria);
        }
        return stringJoiner.toString();
    }
}
