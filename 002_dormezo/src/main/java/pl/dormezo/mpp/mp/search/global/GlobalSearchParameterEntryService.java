/*
 * Package-private contract for searching parameter matrix entries in three scopes: the current
 * view, historic entries and all entries. Each method takes the criteria, a like-matching flag and
 * a row limit.
 */
package pl.dormezo.mpp.mp.search.global;

import java.util.Collection;

import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.service.parameter.entry.search.GlobalSearchCriteria;

interface GlobalSearchParameterEntryService {

    /**
     * The implementation drops head entries of parameters that already appear in the criteria's
     * work session.
     */
    Collection<ParameterEntryDto> findInCurrentViewEntries(GlobalSearchCriteria searchCriteria,
                                                           boolean likeSearch,
                                                           int queryLimit);

    Collection<ParameterEntryDto> findInHistoricEntries(GlobalSearchCriteria searchCriteria,
                                                        boolean likeSearch,
                                                        int queryLimit);

    /**
     * Filtered by work session in the same way as findInCurrentViewEntries.
     */
    Collection<ParameterEntryDto> findInAllEntries(GlobalSearchCriteria searchCriteria,
                                                   boolean likeSearch,
                                                   int queryLimit);

}
